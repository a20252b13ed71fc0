package COM.elrolix.fmeserver.api.project;

/**
 * One problem found while testing a project, with the item it concerns (null if none).
 */
public interface IFMEProjectStatusMessage {
    public String getMessage();
    public IFMEProjectItem getItem();
}
