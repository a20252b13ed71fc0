/*
 * Helpers that map a delivery-mode name to its JMS constant and read the body of stream and bytes
 * messages.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.StreamMessage;

public class
JMSUtility {
  private static final String kValuePersistentDeliveryMode = "PERSISTENT";
  private static final String kValueNonPersistentDeliveryMode = "NON_PERSISTENT";

  public static int
  stringToDeliveryMode(String string) {
    // Matching is exact and case-sensitive, so any other name, such as "persistent", falls back to
    // PERSISTENT. A null string throws NullPointerException.
    switch (string) {
    case kValuePersistentDeliveryMode:
      return DeliveryMode.PERSISTENT;
    case kValueNonPersistentDeliveryMode:
      return DeliveryMode.NON_PERSISTENT;
    default:
      return DeliveryMode.PERSISTENT;
    }
  }

  /**
   * Reads the stream's values in order, up to its end.
   */
  public static List<Object>
  read(StreamMessage message) throws JMSException {
    List<Object> objects = new ArrayList<Object>();
    try {
      while (true) {
        // readObject throws MessageEOFException past the last value, which ends the loop; an empty
        // stream gives an empty list.
        objects.add(message.readObject());
      }
    } catch (MessageEOFException e) {
      // end of the stream
    }
    return objects;
  }

  /**
   * Reads the whole body as UTF-8 text.
   */
  public static String
  read(BytesMessage message) throws JMSException {
    // The array is sized to the full body length and filled by one readBytes call.
    byte[] bytes = new byte[(int) message.getBodyLength()];
    message.readBytes(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
