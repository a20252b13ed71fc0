/*
 * A lookup failure that carries a reason and any number of detail objects, which readers take by
 * position according to the reason.
 */
package COM.elrolix.fmeserver.plugin.jms;

public class
JMSLookupException
extends Exception {
  public enum Reason {
    LookupReturnedReference,
    LookupFailed,
  };

  private Reason reason_;
  private Object[] objects_;

  public
  JMSLookupException(Reason reason, Throwable cause, Object ... objects) {
    super(cause);
    reason_ = reason;
    objects_ = objects;
  }

  public Reason
  reason() {
    return reason_;
  }

  public Object[]
  objects() {
    return objects_;
  }
}
