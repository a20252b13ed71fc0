package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEWorkspace;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.util.Date;

/**
 * Determines the workspace type from the file, then passes that type and every constructor value
 * to WorkspaceParser.
 */
public class FMEWorkspaceParser {

    /** 
     * The workspace name.
     */
    private final String workspaceName_;

    /** 
     * The workspace file.
     */
    private final File workspaceFile_;

    /** 
     * The last publish date.
     */
    private final Date lastPublishDate_;

    /** 
     * The message logger.
     */
    private final MessageLogger msgLogger_;

    /**
     * The workspace file size (in bytes).
     */
    private final long workspaceFileLength_;

    /**
     * Constructs a parser for the specified workspace.
     *
     * @param  workspaceName           the workspace name
     * @param  workspaceFile           the workspace file
     * @param  workspaceFileLength     the workspace file size (in bytes)
     * @param  lastPublishDate         the last publish date
     * @param  msgLogger               the message logger
     */
    public FMEWorkspaceParser(String workspaceName, File workspaceFile, long workspaceFileLength, Date lastPublishDate,
            MessageLogger msgLogger) {

        workspaceName_ = workspaceName;
        workspaceFile_ = workspaceFile;
        // The length comes from the caller and is not read from workspaceFile_.
        workspaceFileLength_ = workspaceFileLength;
        lastPublishDate_ = lastPublishDate;
        msgLogger_ = msgLogger;
    }

    /**
     * Parse the specified workspace.
     *
     * @throws FMEServerException the parse failed
     */
    public FMEWorkspace parse() throws FMEServerException {

        // determine workspace type
        FMEWorkspaceType type = ParserUtils.determineWorkspaceType(workspaceFile_);

        // parse the workspace
        WorkspaceParser parser = new WorkspaceParser(workspaceName_, workspaceFile_, workspaceFileLength_,
                lastPublishDate_, msgLogger_, type);

        // Each call determines the type again and builds a new WorkspaceParser, so the file is
        // inspected on every call.
        return parser.parse();
    }
}
