/*
 * Lists relay publishers from the relay manager as a JSON store under "relayers", mapping server
 * authentication and authorization failures to their own exception types. During serialization, a
 * publisher's raw `propertyAccessor` is hidden. The accessor is instead formatted against the
 * "FMEPUBLISHERSCHEMA" schema by `SenchaGUITypeFormatter4` and written as a "properties" field.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.utility.gui.GUILinesException;
import COM.elrolix.utility.gui.GUITypesHelper;
import COM.elrolix.utility.gui.SenchaGUITypeFormatter4;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.RelayerConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.RESTException;

import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayerREST extends HttpExtJSONStoreModel<IFMEPublisher> {

	public RelayerREST() {
		super("relayers");
	}

	protected SerializationProps applySerializationProps(
			SerializationProps props) {
		// The accessor is not serialised as is; its content reaches the client only through the
		// "properties" field added in `serialize`.
		props.hideProps(IFMEPublisher.class,
				new String[] { "propertyAccessor" });
		return props;
	}

	protected Collection<IFMEPublisher> getRootCollection(
			HttpServletRequest request) throws ServletException, RESTException {
		final IFMERelayManager relayman = RelayerConnectionManager
				.getRelayMan(request, this);
		try {
			// The null argument is passed straight to the relay manager, and its list is returned
			// without filtering.
			return relayman.getPublishers(null);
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

	protected Object serialize(Object node) throws SerializeException {
		// The base serialisation runs for every node; only publisher nodes are then extended, and
		// their result is assumed to be a `JSONObject`.
		final Object obj = super.serialize(node);

		if (node instanceof IFMEPublisher) {
			final IFMEPublisher relayer = (IFMEPublisher) node;

			// Formats the publisher's property accessor with a default GUI type factory and the
			// "FMEPUBLISHERSCHEMA" schema, then stores the result under "properties".
			try {
				((JSONObject) obj)
						.put(
								"properties",
								new SenchaGUITypeFormatter4().toNative(
										GUITypesHelper.createDefaultFactory(),
										relayer.getPropertyAccessor(),
										"FMEPUBLISHERSCHEMA", null));
			} catch (JSONException e) {
				// A failure to write the JSON field is wrapped so that callers see only
				// `SerializeException`.
				throw new SerializeException(e);
			} catch (GUILinesException e) {
				// The publisher schema could not be formatted for the UI.
				throw new SerializeException(e);
			}
		}

		return obj;
	}

}
