package COM.elrolix.fmeserver.plugin.jms;

import javax.jms.DeliveryMode;

public class
JMSUtility {
  private static final String kValuePersistentDeliveryMode = "PERSISTENT";
  private static final String kValueNonPersistentDeliveryMode = "NON_PERSISTENT";

  public static int
  stringToDeliveryMode(String string) {
    switch (string) {
    case kValuePersistentDeliveryMode:
      return DeliveryMode.PERSISTENT;
    case kValueNonPersistentDeliveryMode:
      return DeliveryMode.NON_PERSISTENT;
    default:
      return DeliveryMode.PERSISTENT;
    }
  }
}
