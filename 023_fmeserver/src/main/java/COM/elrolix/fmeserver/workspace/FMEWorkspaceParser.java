package COM.elrolix.fmeserver.workspace;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.util.Date;
import java.util.Optional;

public class FMEWorkspaceParser {
    /**
     * Must equal the whole first line exactly; any difference in case, spacing or trailing
     * characters sends the file to the XML parser.
     */
    private static final String kJsonWorkspace = "# application/x-fme-json-workspace";

    private final String workspaceName_;
    private final File workspaceFile_;
    private final IFMEResourceBundle resBundle_;

    public FMEWorkspaceParser(String workspaceName, File workspaceFile, IFMEResourceBundle resBundle) {
        workspaceName_ = workspaceName;
        workspaceFile_ = workspaceFile;
        resBundle_ = resBundle;
    }

    /**
     * Returns a parsed FMEWorkspace instance for the workspace.
     * @param workspaceFileLength length of the workspace
     * @param lastPublishDate last time the workspace was published
     * @return FMEWorkspace instance
     * @throws FMEServerException
     */
    public FMEWorkspace parse(long workspaceFileLength, Date lastPublishDate) throws FMEServerException {
        // check to see if workspace is json based
        // if it is, we handle differently
        Optional<String> line = Utils.readFirstLine(workspaceFile_);
        // An empty Optional, as for an empty file, also falls through to the XML parser.
        if (line.isPresent() && line.get().equals(kJsonWorkspace)) {
            JsonWorkspaceParser jsonParser = new JsonWorkspaceParser(workspaceName_, workspaceFile_, workspaceFileLength, lastPublishDate, resBundle_);
            return jsonParser.parse();
        } else {
            XmlWorkspaceParser xmlParser = new XmlWorkspaceParser(workspaceName_, workspaceFile_, workspaceFileLength, lastPublishDate, resBundle_);
            return xmlParser.parse();
        }
    }
}
