package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Result of validating one automation node.
 */
public interface IFMEAutomationNodeStatus extends IEncodable {
    public enum Type {
        Valid,
        Invalid,
        Error
    }

    public Type getType();
    public String getMessage();

    /**
     * True only for Valid.
     */
    public boolean isSuccess();
}
