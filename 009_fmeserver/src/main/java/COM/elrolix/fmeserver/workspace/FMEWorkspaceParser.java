/*
 * Chooses the JSON or the XML parser for a workspace file by looking at its first line, and
 * returns the workspace that the chosen parser builds. The constructor only stores the name, the
 * file and the resource bundle. Each parse call passes these, with the length, user name and
 * publish date, to a new parser.
 */
package COM.elrolix.fmeserver.workspace;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.util.Date;
import java.util.Optional;

public class FMEWorkspaceParser {


  private final String workspaceName_;
  private final File workspaceFile_;
  private final IFMEResourceBundle resBundle_;

  private static final String kJsonWorkspace = "# application/x-fme-json-workspace";


  public FMEWorkspaceParser(String workspaceName, File workspaceFile, IFMEResourceBundle resBundle) {
    workspaceName_ = workspaceName;
    workspaceFile_ = workspaceFile;
    resBundle_ = resBundle;
  }

  public FMEWorkspace parse(long workspaceFileLength, String userName, Date lastPublishDate) throws FMEServerException {

    Optional<String> line = Utils.readFirstLine(workspaceFile_);

    // The comparison is exact, so an absent first line, or any other first line (even one with
    // trailing spaces), goes to the XML parser.
    if (line.isPresent() && line.get().equals(kJsonWorkspace)) {
      JsonWorkspaceParser parser;
      parser = new JsonWorkspaceParser(workspaceName_, workspaceFile_, workspaceFileLength, userName, lastPublishDate, resBundle_);
      return parser.parse();
    }
    else {
      XmlWorkspaceParser parser;
      parser = new XmlWorkspaceParser(workspaceName_, workspaceFile_, workspaceFileLength, userName, lastPublishDate, resBundle_);
      return parser.parse();
    }

  }

}
