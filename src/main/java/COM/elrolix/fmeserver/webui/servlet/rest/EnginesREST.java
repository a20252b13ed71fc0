/*
 * Serves the FME engine list as a JSON store named "engines". The root collection wraps the
 * server's engines in a FilteredCollection whose form turns each IFMEEngine into an Engine bean,
 * the class tagged for serialization. Authentication and authorization failures both become
 * AuthorizationFailureException, and other server errors become ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEEngine;
import COM.elrolix.fmeserver.webui.beans.Engine;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.RESTException;

import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class EnginesREST extends HttpExtJSONStoreModel {

	public EnginesREST() {
		super("engines");
	}

	protected SerializationProps applySerializationProps(SerializationProps
	                                                     props) {
		props.tagClass(Engine.class);
		return props;
	}

	protected Collection getRootCollection(HttpServletRequest request)
			throws ServletException,
			RESTException {
		try {
			return new FilteredCollection<Engine, IFMEEngine>(ConnectionManager
								.getServer(request, this)
								.getTransformationManager()
								.getFMEEngines(null)) {
				@Override
				protected Engine form(final IFMEEngine object) {
					return new Engine(object);
				}
			};
		} catch (FMEServerException e) {
			switch (e.getExceptionType()) {
				case AUTHENTICATION:
					throw new AuthorizationFailureException(e);
				case AUTHORIZATION:
					throw new AuthorizationFailureException(e);
				default:
					throw new ServletException(e);
			}
		}
	}
}
