/*
 * Serves the signed-in user's password-change form. `init` loads a form validator from a servlet
 * resource once. On each write, `putObject` checks the raw request parameters against that
 * validator and asks the server's security manager to change the password, which requires the
 * current password. Only after the server accepts the change does it cache the new password on the
 * session user and drop that HTTP session's server sessions. Reads return an empty bean, and
 * serialization removes the three password fields from the outgoing JSON.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.webui.beans.security.Password;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpExtJSONFormModel;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.servlet.RESTFormValidationException;
import COM.elrolix.web.validator.HttpVarReader;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;
import COM.elrolix.webservices.security.FMEServerUser;

import java.net.MalformedURLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

public class PasswordREST extends HttpExtJSONFormModel<Password> {

	/**
	 * Created once in `init` and shared by all requests, so it stays null, and `putObject` cannot
	 * validate, until `init` has completed.
	 */
	private XMLValidator vdtor_;

	private final LoggerReporter logreporter_ = new LoggerReporter(
			PasswordREST.class.getName());

	public void init() throws ServletException {
		super.init();

		try {
			// A parse failure of password.xml or a bad resource URL becomes a `ServletException`,
			// so the servlet fails to initialise rather than running without a validator.
			vdtor_ = new XMLValidator(getServletContext().getResource(
					"/form-validation/security/password.xml"));
			// Turns off the validator's "unique" procedure, so that procedure does not run when
			// this form is checked.
			vdtor_.setProcEnabled("unique", false);
		} catch (DocumentException e) {
			throw new ServletException(e);
		} catch (MalformedURLException e) {
			throw new ServletException(e);
		}
	}

	protected SerializationProps applySerializationProps(SerializationProps props) {
		props.tagClass(Password.class);
		return props;
	}

	/**
	 * No password state is read back from the server; every GET yields a fresh, empty `Password`.
	 */
	protected Password getObject(HttpServletRequest request, Pather path)
			throws ServletException, RESTException {
		return new Password();
	}

	protected void putObject(HttpServletRequest request, Pather path,
			Password pojo) throws ServletException, RESTException {
		try {
			// Validation reads the HTTP request variables through `HttpVarReader` rather than the
			// bound `pojo`, and reports problems to `logreporter_`.
			XMLValidatorSession session = new XMLValidatorSession(vdtor_,
					new HttpVarReader(request), logreporter_);

			// A failed check throws with the collected failures before any server call, so nothing
			// has changed on the server or in the session.
			if (!session.run())
				throw new RESTFormValidationException(session.getFailures());

			final FMEServerUser user = FMEServerUser.getCurrentUser(request
					.getSession());

			// A false result from the server becomes an `EFail` error, and the cached user
			// password and server sessions are left as they were.
			if (!ConnectionManager.getServer(request, this)
					.getSecurityManager()
					.updateUserAccountPassword(pojo.getPassword(),
							user.getUsername(), pojo.getCurrentPassword()))
				throw new RESTException(RESTException.ErrorCodes.EFail);

			// Cache the new password on the FMEServerUser object and clear out
			// all cached server connections.
			user.setPassword(pojo.getPassword());
			// Runs only after the server has accepted the new password, so a rejected change
			// leaves existing connections in place.
			ConnectionManager.acquireInstance(getServletContext())
					.destroySeverSessions(request.getSession());

		} catch (FMEServerException e) {
			// Server authentication and authorization failures get their own exception types;
			// every other server error becomes a generic `ServletException`.
			switch (e.getExceptionType()) {
			case AUTHENTICATION:
				throw new AuthenticationFailureException(e);
			case AUTHORIZATION:
				throw new AuthorizationFailureException(e);
			default:
				throw new ServletException(e);
			}
		} catch (DocumentException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * For `Password` nodes the base JSON is built first, and then "password", "currentPassword"
	 * and "passwordConfirm" are removed; other nodes pass through unchanged.
	 */
	protected Object serialize(Object node) throws SerializeException {
		if (node instanceof Password) {
			final JSONObject jsobj = (JSONObject) super.serialize(node);
			jsobj.remove("password");
			jsobj.remove("currentPassword");
			jsobj.remove("passwordConfirm");
			return jsobj;
		}
		return super.serialize(node);
	}
}
