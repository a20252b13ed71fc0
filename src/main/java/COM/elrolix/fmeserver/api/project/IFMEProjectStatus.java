package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * Result of testing a project: whether every item passed, and a message for each problem found.
 */
public interface IFMEProjectStatus extends IEncodable {
    public boolean isSuccess();
    public void setIsSuccess(boolean isSuccess);
    public List<IFMEProjectStatusMessage> getMessages();
    public void addMessage(IFMEProjectStatusMessage message);

    /**
     * Returns the message added last, or null when there is none.
     */
    public IFMEProjectStatusMessage getLastMessage();
}
