/*
 * Returns a single published workspace as a form model, located by a two-part repository/workspace
 * path. getObject checks the path length, then that the repository exists, then that the item
 * exists, and wraps the workspace with the published-parameter model acquired for the request.
 * handleType works on each serialized object, stripping the options list from vector parameters
 * that are not option lists.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.ParamManager;
import COM.elrolix.fmeserver.webui.beans.PubParamMeta;
import COM.elrolix.fmeserver.webui.beans.VectorParamBean;
import COM.elrolix.fmeserver.webui.beans.WorkspaceWrapperBean;
import COM.elrolix.fmeserver.webui.jobrun.PubParamModel;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpExtJSONFormModel;
import COM.elrolix.web.servlet.RESTException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkspaceREST extends HttpExtJSONFormModel<WorkspaceWrapperBean>
{
    private static final long serialVersionUID = -2554054326256728153L;

    @Override
    protected SerializationProps applySerializationProps(SerializationProps props)
    {
        // ParamManager's serialization settings are applied first, then the wrapper is tagged and
        // its repository, publishDate, workspace, propertyAccessor and resources properties are
        // kept out of the output.
        ParamManager.applySerializationProperties(props);
        props.tagClasses(WorkspaceWrapperBean.class);
        props.hideProps(WorkspaceWrapperBean.class, "repository", "publishDate",
                        "workspace", "propertyAccessor", "resources");
        return props;
    }

    @Override
    protected WorkspaceWrapperBean getObject(HttpServletRequest request,Pather ident)
    throws ServletException, RESTException
    {
        IFMERepositoryManager conn = ConnectionManager.getRepoMan(request, this);
        try
        {
            // Only a path with exactly two parts is accepted: "repo/ws" passes, while "repo" or
            // "repo/ws/x" fails with EInvalid and the relative path.
            if (ident.count != 2)
            {
                throw new RESTException(RESTException.ErrorCodes.EInvalid, ident.toRelativeString());
            }
            // A missing repository is reported with its name alone; a missing item inside it is
            // reported with the full relative path.
            if (!conn.repositoryExists(ident.component[0]))
            {
                throw new RESTException(RESTException.ErrorCodes.EExist, ident.component[0]);
            }

            IFMERepository repo = conn.getRepository(ident.component[0]);
            if (!repo.itemExists(ident.component[1]))
            {
                throw new RESTException(RESTException.ErrorCodes.EExist, ident.toRelativeString());
            }

            IFMEWorkspace workspace = repo.getWorkspace(ident.component[1]);
            // The published-parameter model is obtained for this request, keyed by repository and
            // workspace name.
            PubParamModel ppmodel =
                PubParamModel.acquire(request, repo.getName(), workspace.getName());
            return new WorkspaceWrapperBean(workspace, repo, ppmodel);
        }
        catch (FMEServerException e)
        {
            switch (e.getExceptionType())
            {
            // Both AUTHENTICATION and AUTHORIZATION become EAuth, and the cause is not attached,
            // unlike in the account and role servlets.
            case AUTHENTICATION:
            case AUTHORIZATION:
                throw new RESTException(RESTException.ErrorCodes.EAuth);

            default:
                throw new ServletException(e);
            }
        }
    }

    @Override
    protected void putObject(HttpServletRequest request, Pather path,
        WorkspaceWrapperBean pojo)
    throws ServletException, RESTException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object handleType(Object original, Object ret) throws JSONException, SerializeException
    {
        // Only vector parameter beans are changed; every other object's serialized form is
        // returned untouched.
        if (original instanceof VectorParamBean)
        {
            PubParamMeta meta = ((VectorParamBean) original).getMeta();
            // The serialized "options" entry is kept only when the metadata marks an option-list
            // parameter, so other vector parameters are sent without it.
            if (!ParamManager.isOptionListParam(meta))
            {
                ((JSONObject) ret).remove("options");
            }
        }
        return ret;
    }
}
