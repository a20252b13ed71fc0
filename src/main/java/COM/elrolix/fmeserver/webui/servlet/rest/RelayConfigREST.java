/*
 * Provides a paged REST store of relay publications under the "publishers" root. `init` loads a
 * form validator, and `validate` runs it on each incoming JSON object. Reads convert every
 * `IFMEPublication` into a `RelayConfig` bound to the HTTP session's temporary store. The paged
 * read passes its offset and quantity to the server as the "PUBLISHER_CONFIG_LIMIT" option and
 * pairs the page with a separately fetched count. Creates and updates turn the `RelayConfig` back
 * into a server configuration, and delete removes the publication named by the path leaf. Server
 * exceptions are wrapped as `ServletException` in every method.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.fmeserver.webui.beans.notifications.RelayConfig;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.RelayerConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.upload.temp.HttpSessionTempStore;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.DocumentException;
import org.json.JSONObject;

public class RelayConfigREST extends HttpExtJSONStoreModel<RelayConfig> {

	/**
	 * Set in `init` and shared by all requests; `validate` depends on it being initialised.
	 */
	private XMLValidator vdtor_;

	private final LoggerReporter logreporter_ = new LoggerReporter(
			RelayConfigREST.class.getName());

	public RelayConfigREST() {
		super("publishers");
	}

	public void init() throws ServletException {
		super.init();
		try {
			vdtor_ = new XMLValidator(getServletContext().getResource(
					"/form-validation/notifications/publication.xml"));
			// Turns off the validator's "unique" procedure, so that procedure does not run when a
			// publication is validated.
			vdtor_.setProcEnabled("unique", false);
		} catch (DocumentException e) {
			throw new ServletException(e);
		} catch (MalformedURLException e) {
			throw new ServletException(e);
		}
	}

	protected SerializationProps applySerializationProps(SerializationProps props) {
		props.tagClass(RelayConfig.class);
		return props;
	}

	/**
	 * The method declares no checked exceptions, so a `DocumentException` from the validator is
	 * rethrown as an unchecked `IllegalStateException`.
	 */
	protected boolean validate(JSONObject obj, HttpServletRequest request) {
		try {
			return XMLValidatorSession.run(vdtor_, logreporter_, obj);
		} catch (DocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	private IFMERelayManager getRelayMan(HttpServletRequest request)
			throws ConnectionException {
		return RelayerConnectionManager.getRelayMan(request, this);
	}

	protected Collection<RelayConfig> getRootCollection(
			HttpServletRequest request) throws ServletException, RESTException {
		final IFMERelayManager relayman = getRelayMan(request);
		try {
			final List<IFMEPublication> confs = relayman.getPublications(null);
			final HttpSession session = request.getSession();

			// Every element is converted by `form` from the fetched publication list, and `size()`
			// reports that list's length directly.
			return new FilteredCollection<RelayConfig, IFMEPublication>(confs) {
				@Override
				protected RelayConfig form(IFMEPublication object) {
					// The session is captured once before the collection is built, and each config
					// receives that session's temp store.
					return RelayConfig.from(object, HttpSessionTempStore.acquireInstance(session));
				}

				public int size() {
					return confs.size();
				}

			};
		} catch (FMEServerException e) {
			throw new ServletException(e);
		}
	}

	protected HttpRESTModel.Slice<RelayConfig> getRootCollection(
			HttpServletRequest request, int nOffset, int nQuantity)
			throws ServletException, RESTException {
		final IFMERelayManager relayman = getRelayMan(request);
		try {
			// The limit value is the offset and quantity joined by a space; for example, offset 20
			// and quantity 10 send "20 10".
			final List<IFMEPublication> confs = relayman
					.getPublications(Util.mapmake(
							"PUBLISHER_CONFIG_LIMIT",
							nOffset + " " + nQuantity));

			final HttpSession session = request.getSession();

			// The page holds only the fetched publications, while the total comes from a second
			// call, `getNumPublications(null)`, made when the slice is built.
			return new HttpRESTModel.Slice<RelayConfig>(
					new FilteredCollection<RelayConfig, IFMEPublication>(confs) {
						@Override
						protected RelayConfig form(IFMEPublication object) {
							return RelayConfig.from(object, HttpSessionTempStore.acquireInstance(session));
						}

						public int size() {
							return confs.size();
						}

					},
					relayman.getNumPublications(null));

		} catch (FMEServerException e) {
			throw new ServletException(e);
		}
	}

	protected RelayConfig getObject(HttpServletRequest request, Pather ident)
			throws ServletException, RESTException {
		try {
			final IFMERelayManager relayman = getRelayMan(request);

			// Checks existence first, so a missing name produces `EExist` with the leaf name
			// instead of a server lookup error.
			if (relayman.publicationExists(ident.leaf()))
				return RelayConfig.from(relayman.getPublication(ident.leaf()),
						HttpSessionTempStore.acquireInstance(request.getSession()));

			throw new ParamException(RESTException.ErrorCodes.EExist, ident
					.leaf());
		} catch (FMEServerException e) {
			throw new ServletException(e);
		}
	}

	protected RelayConfig putObject(HttpServletRequest request, Pather ident,
			RelayConfig pojo) throws ServletException, RESTException {
		final IFMERelayManager relayman = getRelayMan(request);

		try {
			// The bean is converted with the relay manager's help and sent as an update; the same
			// `pojo` is returned, not a copy re-read from the server.
			relayman.updatePublication(pojo
					.createIFMERelayerConfiguration(relayman));
			return pojo;
		} catch (FMEServerException e) {
			throw new ServletException(e);
		}
	}

	protected RelayConfig createObject(HttpServletRequest request, Pather ident)
			throws ServletException {
		// New configs start empty but are bound to the session temp store, as are configs read
		// from the server.
		return new RelayConfig(HttpSessionTempStore.acquireInstance(request.getSession()));
	}

	protected RelayConfig addObject(HttpServletRequest request, Pather ident,
			RelayConfig pojo) throws ServletException, RESTException {
		final IFMERelayManager relayman = getRelayMan(request);

		try {
			relayman.addPublication(pojo
					.createIFMERelayerConfiguration(relayman));
			return pojo;
		} catch (FMEServerException e) {
			throw new ServletException(e);
		}
	}

	protected boolean deleteObject(HttpServletRequest request, Pather path)
			throws ServletException, RESTException {
		try {
			// Returns the server's own result for removing the publication named by the path leaf.
			return getRelayMan(request).removePublication(path.leaf());
		} catch (FMEServerException e) {
			throw new ServletException(e);
		}
	}

}
