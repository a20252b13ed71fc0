/*
 * Shows the login form and handles its posts. fetchDefault forwards to login.jsp with the given
 * failure status. On a login/end URI outside an SSO exchange, it first removes the stored
 * FMEServerUser and sets the session's SingleSignOnProperties state to Disabled. doPost either
 * sets that same session state to Unauthenticated and redirects to a referer checked by
 * localRedirectTarget, or passes the post to the parent form handling. getAuthDetails builds an
 * FMEServerUser from the username and password fields.
 */
package COM.elrolix.fmeserver.webui.servlet.page;

import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.webservices.security.AuthFormServlet;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.SingleSignOnProperties;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends AuthFormServlet {

  private static final String kReqLoginPassword = "password";
  private static final String kReqLoginUsername = "username";
  private static final String kReqLoginInProgress = "loginInProgress";

  protected void fetchDefault(HttpServletRequest req,
      HttpServletResponse resp, AuthFormServlet.StatusType enFailure)
      throws ServletException, IOException {
    HttpSession sess = req.getSession(true);
    boolean ssoInProgress = false;
    // The attribute is read only when present, so a missing attribute leaves ssoInProgress false.
    // A login/end request made during an SSO exchange therefore keeps the stored user and the SSO
    // state.
    if (sess != null && sess.getAttribute("ssoInProgress") != null) {
      ssoInProgress = (Boolean) sess.getAttribute("ssoInProgress");
    }
    if (req.getRequestURI().contains("login/end") && !ssoInProgress) {
      if (sess != null) {
        // Setting the attribute to null removes it, so the form that follows starts with no
        // FMEServerUser in the session.
        sess.setAttribute(FMEServerUser.class.getName(), null);
      }
      SingleSignOnProperties.getFrom(req.getSession(true)).setState(
          SingleSignOnProperties.State.Disabled);
    }
    req.setAttribute("status", enFailure);
    // Both attributes are set on the request rather than the session, so login.jsp sees them for
    // this forward only.
    req.setAttribute(kReqLoginInProgress, true);
    req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req, resp);
  }

  protected FMEServerUser getAuthDetails(HttpServletRequest req,
      HttpServletResponse resp) {
    // getParameter returns null for a field missing from the post, so either credential can be
    // null here.
    return new FMEServerUser(req.getParameter(kReqLoginUsername),
        req.getParameter(kReqLoginPassword));
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    boolean sso = Boolean.parseBoolean(req.getParameter("sso"));
    ApplicationProperties properties = ApplicationProperties.getInstance(super.getContext());
    // The sso flag, false unless the parameter is "true" ignoring case, turns SSO on for the
    // ApplicationProperties instance before branching; a non-SSO post leaves it on.
    properties.ssoLogin |= sso;
    if(sso){
      // The target comes from a form parameter, not the Referer header, and goes through
      // localRedirectTarget before use.
      String sReferer = req.getParameter("referer");
      SingleSignOnProperties ssoProps = SingleSignOnProperties.getFrom(req.getSession(true));
      ssoProps.setState(SingleSignOnProperties.State.Unauthenticated);
      resp.sendRedirect(localRedirectTarget(req, sReferer));
    }else{
      super.doPost(req, resp);
    }
  }

  /**
   * A relative target such as "/app/#/jobs" is returned as is. An http or https URL is returned
   * only when its host equals req.getServerName(), ignoring case. Anything else yields the context
   * path plus "/", e.g. "/app/": null, empty, a "//"-prefixed string, another scheme, another
   * host, or text URI cannot parse.
   */
  private static String localRedirectTarget(HttpServletRequest req,
      String target) {
    String fallback = req.getContextPath() + "/";
    if (target == null || target.isEmpty()) {
      return fallback;
    }
    try {
      URI uri = new URI(target);
      String scheme = uri.getScheme();
      // The startsWith test rejects every "//"-prefixed target, whatever the parser reports for
      // its authority.
      if (scheme == null && uri.getRawAuthority() == null && !target.startsWith("//")) {
        return target;
      }
      if (scheme != null
          && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
          && uri.getHost() != null
          && uri.getHost().equalsIgnoreCase(req.getServerName())) {
        return target;
      }
    } catch (URISyntaxException e) {
      return fallback;
    }
    return fallback;
  }
}
