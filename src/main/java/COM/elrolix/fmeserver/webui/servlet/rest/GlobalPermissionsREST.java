/*
 * Serves global permissions as a tree model with "sections" as its child property. The root tier
 * asks the security manager for permissions using the query Util.mapmake builds from
 * PERMISSION_TYPE and CATEGORY. Each permission is wrapped in a GlobalPrivilege together with that
 * manager. getTier returns null for every deeper path. Authentication and authorization failures
 * become a RESTException with EAuth, and other server errors become ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.beans.security.GlobalPrivilege;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONTreeModel;
import COM.elrolix.web.servlet.RESTException;

import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class GlobalPermissionsREST extends HttpExtJSONTreeModel
implements IFMEServerAPIConstants {

	public GlobalPermissionsREST() {
		super(new String[] { "sections" });
	}

	protected SerializationProps applySerializationProps(SerializationProps
	                                                     props) {
		props.tagClass(GlobalPrivilege.class);
		return props;
	}

	protected Collection<?> getTier(HttpServletRequest request,
	                                Pather path) throws ServletException,
	        RESTException {
		return null;
	}

	protected Collection<?> getRootTier(HttpServletRequest request)
			throws ServletException,
			RESTException {
		try {
			IFMESecurityManager secman = ConnectionManager.getServer(request,
					this).getSecurityManager();
			return new FilteredCollection<GlobalPrivilege, IFMEPermission>(
					secman.getPermissions(Util.mapmake("PERMISSION_TYPE",
							"CATEGORY"))) {
				@Override
				protected GlobalPrivilege form(IFMEPermission object) {
					return new GlobalPrivilege(object, secman);
				}
			};
		} catch (FMEServerException e) {
			switch (e.getExceptionType()) {
				case AUTHENTICATION:
				case AUTHORIZATION:
					throw new RESTException(RESTException.ErrorCodes.EAuth);
				default:
					throw new ServletException(e);
			}
		}
	}
}
