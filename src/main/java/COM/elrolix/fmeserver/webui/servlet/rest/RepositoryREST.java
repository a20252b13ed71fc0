/*
 * Serves a three-level REST tree over the server's repository manager: the repositories
 * themselves, the items inside one repository, and the enabled services for one workspace in that
 * repository. Each handler picks its level from the depth of the request path (path.count) and
 * gets a fresh manager for the request from ConnectionManager. Server objects are wrapped into web
 * beans through FilteredCollection's form method, and paged variants return a Slice holding one
 * page plus a total count. Every FMEServerException becomes an authentication failure, an
 * authorization failure or a ServletException, by its exception type. validate relies on the
 * validator that init builds.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEItemSummary;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEWorkspaceService;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.beans.Item;
import COM.elrolix.fmeserver.webui.beans.Repository;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONTreeModel;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import java.net.MalformedURLException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

/**
 * Tree model whose tiers are addressed by path depth; the superclass calls these overrides for
 * reads, creation, adds and deletes.
 */
public class RepositoryREST extends HttpExtJSONTreeModel {
    
    /**
     * Built in init from the repository form rules; until init has run it is null and validate
     * cannot work.
     */
    private XMLValidator    vdtor_;
    /**
     * Receives the reports of each validation run and sends them to a logger named after this
     * class.
     */
    private final LoggerReporter   logreporter_ = new LoggerReporter(RepositoryREST.class.getName());
    
    private static final long serialVersionUID = -2554054326256728153L;
    
    public RepositoryREST() {
        // Tier names listed by depth: repositories at the root (count 0), items under a repository
        // (count 1), and services under a workspace (count 2), matching the branches in getTier.
        super(new String[] { "repositories", "items", "services" } );
    }
    
    public void init() throws ServletException {
        super.init();
        try {
            // A missing or bad resource URL, or rules that fail to parse, stop the servlet from
            // starting because both are rethrown as ServletException.
            vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/repository.xml"));
            // The "unique" check is switched off, so the other rules in the file still run but
            // that one does not.
            vdtor_.setProcEnabled("unique", false);
        } catch (DocumentException e) {
            throw new ServletException(e);
        } catch (MalformedURLException e) {
            throw new ServletException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected SerializationProps applySerializationProps(SerializationProps props) {
        // Item beans are tagged with their class in the serialized output.
        props.tagClass(Item.class);
        // The listed properties are left out of the JSON for repositories and services.
        props.hideProps(Repository.class, new String[] { "class", "repository", "descriptionHTML", "descriptionPlain", "descriptionRaw" } );
        props.hideProps(IFMEService.class, new String[] { "class", "description", "URLPattern", "isEnabled", "isWorkspaceRegistrationAllowed", "propertyAccessor" } );
        return props;
    }
    
    
    @SuppressWarnings("unchecked")
    protected boolean validate(JSONObject obj) {
        try {
            // validate cannot throw a checked exception, so a DocumentException from the run is
            // rethrown unchecked as an IllegalStateException.
            return XMLValidatorSession.run(vdtor_, logreporter_, obj);
        } catch (DocumentException e) {
            throw new IllegalStateException(e);
        }
    }
    
    
    @SuppressWarnings("unchecked")
    protected Collection<Repository> getRootTier(HttpServletRequest request) throws ServletException, RESTException {
        // Passing null options asks the manager for every repository, with no page limit.
        IFMERepositoryManager repoMan = ConnectionManager.getRepoMan(request, this);
        try {
            return new FilteredCollection<Repository,IFMERepository>(repoMan.getRepositories(null)) {
                @Override
                protected Repository form(IFMERepository object) {
                    return new Repository(object);
                }};
        } catch (FMEServerException e) {
            // FMEServerException types are mapped to the web layer's own auth exceptions; any
            // other type, including unknown ones, becomes a ServletException. The same mapping is
            // repeated in each handler below.
            switch (e.getExceptionType()) {
            case AUTHENTICATION:
                throw new AuthenticationFailureException(e);
            case AUTHORIZATION:
                throw new AuthorizationFailureException(e);
            default:
                throw new ServletException(e);
            }
        }
    }
   
    
    @SuppressWarnings("unchecked")
    protected HttpRESTModel.Slice<Repository> getRootTier(HttpServletRequest request, final int nOffset, final int nQuantity) throws ServletException, RESTException {
        IFMERepositoryManager repoMan = ConnectionManager.getRepoMan(request, this);
        try {
            // The limit option is the offset and quantity joined by a space, so offset 20 and
            // quantity 10 send "20 10". The total count is fetched separately without a limit, so
            // the slice reports every repository while holding only the page.
            return new HttpRESTModel.Slice<Repository>(new FilteredCollection<Repository,IFMERepository>(repoMan.getRepositories(Util.mapmake("REPOSITORY_LIMIT", Integer.toString(nOffset) + ' ' + Integer.toString(nQuantity)))) {
                @Override
                protected Repository form(IFMERepository object) {
                    return new Repository(object);
                }}, repoMan.getNumRepositories(null));
        } catch (FMEServerException e) {
            switch (e.getExceptionType()) {
            case AUTHENTICATION:
                throw new AuthenticationFailureException(e);
            case AUTHORIZATION:
                throw new AuthorizationFailureException(e);
            default:
                throw new ServletException(e);
            }
        }
    }
    
    
    @SuppressWarnings("unchecked")
    protected Collection<?> getTier(HttpServletRequest request, Pather path) throws ServletException, RESTException {
        try {
            // With one path component, that component is a repository name and the tier is its
            // items.
            if (path.count == 1) {
                final IFMERepository repo = ConnectionManager.getRepoMan(request, this).getRepository(path.component[0]);
                if (repo != null) {
                    return new FilteredCollection<Item,IFMEItemSummary>(repo.getItemSummaries(null)) {
                        @Override
                        protected Item form(IFMEItemSummary object) {
                            return new Item(repo, object);
                        }};
                } else {
                    // An unknown repository name is reported as EExist instead of an empty list.
                    throw new RESTException(RESTException.ErrorCodes.EExist);
                }
            } else if (path.count == 2) {
                // With two components, the first is the repository and the second is a workspace
                // name inside it.
                final IFMERepository repo = ConnectionManager.getRepoMan(request, this).getRepository(path.component[0]);
                if (repo == null) {
                    throw new RESTException(RESTException.ErrorCodes.EExist);
                }
                // Only enabled services registered for that workspace are asked for; form unwraps
                // each workspace service to its plain service.
                return new FilteredCollection<IFMEService,IFMEWorkspaceService>(repo.getWorkspaceServices(Util.mapmake("ENABLE_FILTER", "ENABLED", "WORKSPACE_NAME", path.component[1]))) {
                    @Override
                    protected IFMEService form(IFMEWorkspaceService object) {
                        return object.getService();
                    }};
            } else {
                // Paths deeper than two components have no tier and give null.
                return null;
            }
        } catch (FMEServerException e) {
            switch (e.getExceptionType()) {
            case AUTHENTICATION:
                throw new AuthenticationFailureException(e);
            case AUTHORIZATION:
                throw new AuthorizationFailureException(e);
            default:
                throw new ServletException(e);
            }
        }
    }
    
    
    @SuppressWarnings("unchecked")
    protected HttpRESTModel.Slice<?> getTier(HttpServletRequest request, Pather path, final int offset, final int quantity) throws ServletException, RESTException {
        try {
            if (path.count == 1) { // items
                final IFMERepository repo = ConnectionManager.getRepoMan(request, this).getRepository(path.component[0]);
                if (repo != null) {
                    // Items are paged the same way as repositories, as "offset quantity", and the
                    // total comes from an unlimited count of item summaries.
                    return new HttpRESTModel.Slice<Item>(new FilteredCollection<Item,IFMEItemSummary>(repo.getItemSummaries(Util.mapmake("ITEMSUMMARY_LIMIT", offset + " " + quantity))) {
                        @Override
                        protected Item form(IFMEItemSummary object) {
                            return new Item(repo, object);
                        }}, repo.getNumItemSummaries(null));
                } else {
                    throw new RESTException(RESTException.ErrorCodes.EExist);
                }
            } else if (path.count == 2) { // services
                final IFMERepository repo = ConnectionManager.getRepoMan(request, this).getRepository(path.component[0]);
                if (repo == null) {
                    throw new RESTException(RESTException.ErrorCodes.EExist);
                } else {
                    // Services are not paged: offset and quantity are ignored and every enabled
                    // service for the workspace is returned.
                    FilteredCollection<IFMEService,IFMEWorkspaceService> col = new FilteredCollection<IFMEService,IFMEWorkspaceService>(repo.getWorkspaceServices(Util.mapmake("ENABLE_FILTER", "ENABLED", "WORKSPACE_NAME", path.component[1]))) {
                        @Override
                        protected IFMEService form(IFMEWorkspaceService object) {
                            return object.getService();
                        }};
                    // The total is the size of the returned collection, so it always equals the
                    // number of services in this slice.
                    return new HttpRESTModel.Slice<IFMEService>(col, col.size());
                }
            } else {
                return null;
            }
        } catch (FMEServerException e) {
            switch (e.getExceptionType()) {
            case AUTHENTICATION:
                throw new AuthenticationFailureException(e);
            case AUTHORIZATION:
                throw new AuthorizationFailureException(e);
            default:
                throw new ServletException(e);
            }
        }
    }
    
    
    protected Repository createObject(HttpServletRequest request, Pather path) throws ServletException {
        if (path.count == 0) {
            // Only the root tier can create objects: a blank Repository that the superclass fills
            // from the request. Any other depth gives null.
            return new Repository();
        } else {
            return null;
        }
    }

    
    @SuppressWarnings("unchecked")
    protected Object addObject(HttpServletRequest request, Pather path, Object pojo) throws ServletException, RESTException {
        try {
            if (path.count == 0) {
                Repository repo = (Repository)pojo;
                IFMERepositoryManager repoMan = ConnectionManager.getRepoMan(request, this);
                // Only the name and raw description are sent to the server; the same bean is
                // returned as the added object.
                repoMan.addRepository(repo.getName(), repo.getDescriptionRaw());
                return pojo;
            } else {
                // Items and services cannot be added through this model, so any non-root path is
                // EInvalid.
                throw new RESTException(RESTException.ErrorCodes.EInvalid);
            }
        } catch (FMEServerException e) {
            switch (e.getExceptionType()) {
            case AUTHENTICATION:
                throw new AuthenticationFailureException(e);
            case AUTHORIZATION:
                throw new AuthorizationFailureException(e);
            default:
                throw new ServletException(e);
            }
        }
    }

    
    protected Object getObject(HttpServletRequest request, Pather path, Object id) throws ServletException {
        if (path.count == 0) {
            try {
                // At the root the id is a repository name; an unknown name or any other path gives
                // null.
                IFMERepository repo = ConnectionManager.getRepoMan(request, this).getRepository((String)id);
                return repo == null ? null : new Repository(repo);
            } catch (FMEServerException e) {
                switch (e.getExceptionType()) {
                case AUTHENTICATION:
                    throw new AuthenticationFailureException(e);
                case AUTHORIZATION:
                    throw new AuthorizationFailureException(e);
                default:
                    throw new ServletException(e);
                }
            }
        } else {
            return null;
        }
    }
    
    
    protected boolean deleteObject(HttpServletRequest request, Pather path, String id) throws ServletException, RESTException {
        try {
            IFMERepositoryManager repoMan = ConnectionManager.getRepoMan(request, this);
            if (path.count == 0) {
                // Existence is checked first, so an unknown repository gives false rather than
                // reaching removeRepository.
                if (repoMan.repositoryExists(id)) {
                    return repoMan.removeRepository(id);
                } else {
                    return false;
                }
            } else if (path.count == 1) {
                // At depth one, id names an item in the repository given by the first path
                // component; a missing repository or item gives false.
                if (repoMan.repositoryExists(path.component[0])) {
                    IFMERepository repo = repoMan.getRepository(path.component[0]);
                    if (repo.itemExists(id)) {
                        return repo.removeItem(id);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                // Deletes below the item tier, such as services, are rejected as EInvalid.
                throw new RESTException(RESTException.ErrorCodes.EInvalid);
            }
        } catch (FMEServerException e) {
            switch (e.getExceptionType()) {
            case AUTHENTICATION:
                throw new AuthenticationFailureException(e);
            case AUTHORIZATION:
                throw new AuthorizationFailureException(e);
            default:
                throw new ServletException(e);
            }
        }
    }
}
