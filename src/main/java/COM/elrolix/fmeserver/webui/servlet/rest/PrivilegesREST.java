/*
 * Exposes security privileges as a two-level tree. The root tier lists the security manager's
 * categories. A single-component path names a category, and its tier lists the repositories,
 * topics or services behind it, each wrapped in a privilege set built from the same security
 * manager and category. `getObject` resolves one such item by id. Category names are matched
 * case-insensitively against "Repositories", "Topics" and "Services": `getTier` rejects any other
 * name, while `getObject` returns null for it. Each method fetches the security manager before its
 * try block and then maps `FMEServerException` by type to authentication, authorization or generic
 * servlet failures.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.webui.beans.security.AbstractPrivilegeSet;
import COM.elrolix.fmeserver.webui.beans.security.RepositoryPrivilegeSet;
import COM.elrolix.fmeserver.webui.beans.security.ServicePrivilegeSet;
import COM.elrolix.fmeserver.webui.beans.security.TopicPrivilegeSet;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.conn.NotifierConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONTreeModel;
import COM.elrolix.web.servlet.RESTArgException;
import COM.elrolix.web.servlet.RESTException;

import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class PrivilegesREST extends HttpExtJSONTreeModel implements
		IFMEServerAPIConstants {

	/**
	 * Names the tree's two levels, matching the category root tier and the per-category object
	 * tier below it.
	 */
	public PrivilegesREST() {
		super(new String[] { "categories", "objects" });
	}

	protected SerializationProps applySerializationProps(SerializationProps props) {
		// Categories serialise with only their name; privilege sets and their `Privilege` entries
		// are tagged by class for the JSON writer.
		props.tagProps(IFMECategory.class, new String[] { "name" });
		props.tagClasses(
				new Class[] { AbstractPrivilegeSet.class,
						AbstractPrivilegeSet.Privilege.class });
		return props;
	}

	protected Collection<?> getTier(HttpServletRequest request, Pather path)
			throws ServletException, RESTException {
		// Called outside the try block, so anything `getServer` throws is not passed through the
		// `FMEServerException` mapping below.
		final IFMESecurityManager secman = ConnectionManager.getServer(request,
				this).getSecurityManager();

		try {

			// Only a path of depth one has children; for example, "Repositories" yields a tier,
			// while "Repositories/x" (count 2) or the empty path yields null.
			if (path.count != 1)
				return null;

			final IFMECategory cat = secman
					.getCategory(path.component[0]);

			// An unknown category is reported as `EExist`, naming the component the client asked
			// for.
			if (cat == null)
				throw new RESTArgException(RESTException.ErrorCodes.EExist,
						new String[] { path.component[0] });

			// The comparison ignores case, so a category named "repositories" or "REPOSITORIES"
			// takes this branch.
			if (cat.getName().equalsIgnoreCase("Repositories")) {
				// The filtered collection wraps the server's repository list, and `form` turns
				// each repository into a `RepositoryPrivilegeSet` that shares the captured
				// `secman` and `cat`.
				return new FilteredCollection<RepositoryPrivilegeSet, IFMERepository>(
						ConnectionManager.getRepoMan(request, this)
								.getRepositories(null)) {

					protected RepositoryPrivilegeSet form(
							IFMERepository object) {
						return new RepositoryPrivilegeSet(secman, cat, object);
					}

				};
			} else if (cat.getName().equalsIgnoreCase("Topics")) {
				// Topics come from the notification manager, not from the repository manager that
				// supplies repositories and services.
				return new FilteredCollection<TopicPrivilegeSet, IFMETopic>(
						NotifierConnectionManager.getNotMan(request, this)
								.getTopics(null)) {

					protected TopicPrivilegeSet form(IFMETopic object) {
						return new TopicPrivilegeSet(secman, cat, object);
					}

				};
			} else if (cat.getName().equalsIgnoreCase("Services")) {
				return new FilteredCollection<ServicePrivilegeSet, IFMEService>(
						ConnectionManager.getRepoMan(request, this)
								.getServices(null)) {

					protected ServicePrivilegeSet form(IFMEService object) {
						return new ServicePrivilegeSet(secman, cat, object);
					}

				};
			} else
				throw new RESTArgException(RESTException.ErrorCodes.EExist,
						new String[] { cat.getName() });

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

	protected Object getObject(HttpServletRequest request, Pather path,
			Object id) throws ServletException, RESTException {
		final IFMESecurityManager secman = ConnectionManager.getServer(request,
				this).getSecurityManager();

		try {

			// Unlike `getTier`, a path of the wrong depth here is an `EInvalid` error rather than
			// a null result.
			if (path.count != 1)
				throw new RESTArgException(RESTException.ErrorCodes.EInvalid,
						new String[] { path.toString() });

			final IFMECategory cat = secman
					.getCategory(path.component[0]);

			// An unknown category yields null here instead of the `EExist` error that `getTier`
			// raises.
			if (cat == null)
				return null;

			if (cat.getName().equalsIgnoreCase("Repositories")) {
				final IFMERepositoryManager repoman = ConnectionManager
						.getRepoMan(request, this);

				// The id is cast to `String` and checked for existence before lookup, so a missing
				// repository yields null rather than a server error.
				if (repoman.repositoryExists((String) id))
					return new RepositoryPrivilegeSet(secman, cat, repoman
							.getRepository((String) id));
				else
					return null;

			} else if (cat.getName().equalsIgnoreCase("Topics")) {
				final IFMENotificationManager notman = NotifierConnectionManager
						.getNotMan(request, this);

				if (notman.topicExists((String) id))
					return new TopicPrivilegeSet(secman, cat, notman
							.getTopic((String) id));
				else
					return null;

			} else if (cat.getName().equalsIgnoreCase("Services")) {
				final IFMERepositoryManager repoman = ConnectionManager
						.getRepoMan(request, this);

				if (repoman.serviceExists((String) id))
					return new ServicePrivilegeSet(secman, cat, repoman
							.getService((String) id));
				else
					return null;

			} else
				return null;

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

	protected Collection<?> getRootTier(HttpServletRequest request)
			throws ServletException, RESTException {
		final IFMESecurityManager secman = ConnectionManager.getServer(request,
				this).getSecurityManager();

		try {
			// The null argument is passed straight through; the root tier is whatever list the
			// security manager returns.
			return secman.getCategories(null);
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
