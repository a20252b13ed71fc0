/*
 * Wraps each project operation as a request message sent over one shared channel. Each public
 * method asks channel_ for a request named by a command string, appends named parameters, sends it
 * with genericRequest, and reads one typed part of the reply: a project, a list, a delete result,
 * a boolean, a number or a status. The list methods share two helpers that add optional
 * parameters, so a null username or null directives map simply leaves those parameters out. The
 * channel passed to the constructor is the only state, and every call goes through it.
 */
package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;
import java.util.Map;

/**
 * FME Server project manager provides the implementation of the project 
 * management. Each operation is sent as a request message over the 
 * assigned FME Server channel. 
 */
public class FMEProjectManager implements IFMEProjectManager, IFMEServerMessageConstants {
    /**
     * Set once by the constructor and used by every operation; nothing here reassigns or checks
     * it.
     */
    private IFMEServerChannel channel_ = null;

    /**
     * Constructs a new FMEProjectManager object and assigns the Project Manager Interface.
     * 
     * @param channelHelper The local or remote channel to the FME Server Engine
     * @throws FMEServerException If an FMEServerExecption occurs
     */
    public FMEProjectManager(IFMEServerChannel channelHelper) throws FMEServerException {
        channel_ = channelHelper;
    }

    public IFMEProject createProject(String name, String description) {
        return new FMEProject(name, null, null, description, "", null);
    }

    public void addProject(IFMEProject project) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_ADDPROJECT");
        requestMsg.append("projectObject", project); //$NON-NLS-1$
        channel_.genericRequest(requestMsg);
    }

    /**
     * The old name is sent apart from the project object, so a rename can be looked up on the
     * server under its previous name.
     */
    public void updateProject(String originalName, IFMEProject project) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_UPDATEPROJECT");
        requestMsg.appendString("projectName", originalName); //$NON-NLS-1$
        requestMsg.append("projectObject", project); //$NON-NLS-1$
        channel_.genericRequest(requestMsg);
    }

    public IFMEProject getProject(String name) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_GETPROJECT");
        requestMsg.appendString("projectName", name); //$NON-NLS-1$
        return channel_.genericRequest(requestMsg).getProject();
    }

    /**
     * removeProject and deepRemoveProject send the same PROJ_REMOVEPROJECT command and differ only
     * in the projectDeleteItems flag. Here it is false, and only the deleted flag of the reply's
     * delete result is returned.
     */
    public boolean removeProject(String name) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_REMOVEPROJECT");
        requestMsg.appendString("projectName", name); //$NON-NLS-1$ 
        requestMsg.appendBool("projectDeleteItems", false); //$NON-NLS-1$
        return channel_.genericRequest(requestMsg).getProjectDeleteResult().isProjectDeleted();
    }

    /**
     * The flag is true, and the whole delete result is returned so the caller can see the items
     * the server did not delete.
     */
    public IFMEProjectDeleteResult deepRemoveProject(String name) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_REMOVEPROJECT");
        requestMsg.appendString("projectName", name); //$NON-NLS-1$
        requestMsg.appendBool("projectDeleteItems", true); //$NON-NLS-1$
        return channel_.genericRequest(requestMsg).getProjectDeleteResult();
    }

    public boolean projectExists(String name) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_EXISTSPROJECT");
        requestMsg.appendString("projectName", name); //$NON-NLS-1$
        return channel_.genericRequest(requestMsg).getBoolean();
    }

    /**
     * A null directives map sends the bare request; otherwise only the two keys read by
     * extractListProjectsDirectives are forwarded.
     */
    public List<IFMEProject> getProjects(Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_GETPROJECTS");
        if (directives != null)
            extractListProjectsDirectives(directives, requestMsg);
        return channel_.genericRequest(requestMsg).getProjects();
    }

    /**
     * The username is appended before the directives. A null userName leaves the request without a
     * username parameter.
     */
    public List<IFMEProject> getProjectsOwned(String userName, Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_GETPROJECTSBYOWNER");
        appendUserName(requestMsg, userName);
        if (directives != null)
            extractListProjectsDirectives(directives, requestMsg);
        return channel_.genericRequest(requestMsg).getProjects();
    }

    public long getNumProjects(Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_GETNUMPROJECTS");
        return channel_.genericRequest(requestMsg).getNumber();
    }

    public long getNumProjectsOwned(String userName, Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_GETNUMPROJECTSBYOWNER");
        appendUserName(requestMsg, userName);
        return channel_.genericRequest(requestMsg).getNumber();
    }

    /**
     * Built like getProjectsOwned, but with the recent-projects command, and answered with a list
     * of projects.
     */
    public List<IFMEProject> getProjectsRecent(String userName, Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_GETRECENTPROJECTSBYUSER");
        appendUserName(requestMsg, userName);
        if (directives != null)
            extractListProjectsDirectives(directives, requestMsg);
        return channel_.genericRequest(requestMsg).getProjects();
    }

    public long getNumProjectsRecent(String userName, Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_GETNUMRECENTPROJECTSBYUSER");
        appendUserName(requestMsg, userName);
        return channel_.genericRequest(requestMsg).getNumber();
    }

    /**
     * Sends the project under the same projectObject parameter as addProject, but with
     * PROJ_TESTPROJECT. The reply's status is returned instead of nothing.
     */
    public IFMEProjectStatus testProject(IFMEProject project) throws FMEServerException {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("PROJ_TESTPROJECT");
        requestMsg.append("projectObject", project); //$NON-NLS-1$
        return channel_.genericRequest(requestMsg).getProjectStatus();
    }

    /**
     * Reads only PROJECT_LIMIT and PROJECT_INCLUDE_ITEMS and ignores every other key. Each value
     * present is forwarded as an unchanged string, so a PROJECT_LIMIT of "10" becomes projectLimit
     * "10". A missing key adds nothing.
     */
    private void extractListProjectsDirectives(Map<String, String> directives, IFMEServerRequestMessage requestMsg) throws FMEServerException {
        String directiveValue = directives.get("PROJECT_LIMIT");
        if (directiveValue != null)
            requestMsg.appendString("projectLimit", directiveValue); //$NON-NLS-1$

        directiveValue = directives.get("PROJECT_INCLUDE_ITEMS");
        if (directiveValue != null)
            requestMsg.appendString("projectIncludeItems", directiveValue); //$NON-NLS-1$

    }

    /**
     * Shared by the owned and recent methods and their counts. Each of them calls it right after
     * creating the request.
     */
    private void appendUserName(IFMEServerRequestMessage request, String userName) {
        if (userName != null)
            request.appendString("username", userName); //$NON-NLS-1$
    }
}
