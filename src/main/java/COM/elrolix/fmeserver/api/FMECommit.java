package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMECommit implements IFMECommit, IFMEServerMessageConstants {
  private String message_;

  private String sha_;

  private Date time_;

  private String committerName_;

  private UUID committerID_;

  private String itemName_;

  public FMECommit(String message, String sha, Date time, String committerName) {
    message_ = message;
    sha_ = sha;
    time_ = time;
    committerName_ = committerName;
  }

  /**
   * Form the server builds from a commit row: the committer by ID (null when unknown) and name, and
   * the name of the item committed.
   */
  public FMECommit(String message, String sha, Date time, UUID committerID, String committerName, String itemName) {
    this(message, sha, time, committerName);
    committerID_ = committerID;
    itemName_ = itemName;
  }

  /**
   * The time is parsed with FMEServerUtils.parseDateValue, the counterpart of the formatDate used
   * in addElement. The other attributes are copied as they are.
   */
  public FMECommit(Node node) {
    message_ = node.valueOf("@message");
    sha_ = node.valueOf("@sha");
    time_ = FMEServerUtils.parseDateValue(node.valueOf("@time"));
    committerName_ = node.valueOf("@committername");
    String committerID = node.valueOf("@committerid");
    committerID_ = committerID.isEmpty() ? null : UUID.fromString(committerID);
    itemName_ = node.valueOf("@itemname");
  }

  public String getMessage() {
    return message_;
  }

  public String getSHA() {
    return sha_;
  }

  public java.util.Date getTime() {
    return time_;
  }

  public String getCommitterName() {
    return committerName_;
  }

  public UUID getCommitterID() {
    return committerID_;
  }

  public String getItemName() {
    return itemName_;
  }

  /**
   * Create an element <code>COMMIT</code> to represent the commit <code>commit</code> and add that element to the element
   * <code>root</code>.
   * 
   * @param commit
   *            the commit to be added to the element
   * @param root
   *            where the commit element to be added
   * @return the added element
   */
  public static Element addElement(IFMECommit commit, Element root) {
    // These attribute names must stay in step with those read by FMECommit(Node).
    Element elem = root.addElement("COMMIT");

    elem.addAttribute("message", commit.getMessage());
    elem.addAttribute("sha", commit.getSHA());
    elem.addAttribute("time", FMEServerUtils.formatDate(commit.getTime()));
    elem.addAttribute("committername", commit.getCommitterName());
    if (commit.getCommitterID() != null)
      elem.addAttribute("committerid", commit.getCommitterID().toString());
    elem.addAttribute("itemname", commit.getItemName());

    return elem;
  }

  static ArrayList<IFMECommit> getCommitsFromNode(Node commitNodes) {
    ArrayList<IFMECommit> commits = new ArrayList<IFMECommit>();
    // Only direct COMMIT children are read, in document order. None found gives an empty list.
    List<Node> nodes = commitNodes.selectNodes("./COMMIT");

    for (Node node : nodes) {
      FMECommit commit = new FMECommit(node);
      commits.add(commit);
    }
    return commits;
  }

  @Override
  public void encodeTo(Element root) {
    addElement(this, root);
  }
}
