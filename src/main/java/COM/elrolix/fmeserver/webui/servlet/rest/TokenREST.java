/*
 * Answers GET with a token for the session's current user, reusing, renewing or creating the token
 * held by the server's security manager. The token lifetime and renewal spacing come from init
 * parameters given in minutes and kept in milliseconds. An expired token is replaced, a live token
 * is given a fresh timeout once enough time has passed, and a user without a token gets a new one.
 * The result is wrapped in TokenBean, which adds the user name and the time remaining.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONWriter;

/** 
 * User session token generation REST provider.
 * When given a GET request, this provider will fetch or generate a token for
 * direct communication with the FME Server engine running in the back.
 */
public class TokenREST
extends HttpRESTModel
{
  
  // Source of unpredictable input for generated tokens
  private static final SecureRandom RANDOM = new SecureRandom();
  
  /**
   * Token lifetime in milliseconds, set in init.
   */
  private long expiration;
  /**
   * Minimum time in milliseconds between timeout renewals of a live token.
   */
  private long extend;
  
  /**
   * A serializable view of a token, fixed at the moment it was wrapped.
   */
  public static class TokenBean {
    private final IFMEUserToken original;
    private final Date now;
    private final String user;
    
    private TokenBean(IFMEUserToken tkn_, String sUsername_, Date now_) {
      this.original = tkn_;
      this.user = sUsername_;
      this.now = now_;
    }
    public static TokenBean wrap(IFMEUserToken tkn_, FMEServerUser user_) {
      // A null token gives a null bean. Otherwise the current time is captured for getRemaining.
      return (tkn_ == null) ? null : new TokenBean(tkn_, user_.getUsername(), new Date());
    }
    
    public String getUser() {
      return this.user;
    }
    
    public String getToken() {
      return original.getToken();
    }
    public Long getRemaining() {
      // Milliseconds from wrapping until expiry. For example, a token expiring at 10:30 and
      // wrapped at 10:00 gives 1800000. The value is null when there is no expiration date.
      return original.getExpirationDate() == null ? null : 
             original.getExpirationDate().getTime() - now.getTime();
    }
    public Long getTimeout() {
      return original.getExpirationTimeout();
    }
  }
  
  public void init() throws ServletException {
    super.init();
    // Converts minutes to milliseconds. For example, "30" gives 1800000.
    this.expiration = Long.parseLong(getInitParameter("expiration")) * 60l * 1000l;
    this.extend = Long.parseLong(getInitParameter("extend-every")) * 60l * 1000l;
  }
  
  protected SerializationProps applySerializationProps(SerializationProps props_)
  {
    SerializationProps props2 = new SerializationProps(props_);
    props2.tagClass(TokenBean.class);
    return props2;
  }
  
  protected void doGet(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
  throws ServletException, IOException, SerializeException, JSONException, RESTException
  {
    FMEServerUser user = FMEServerUser.getCurrentUser(request.getSession());
    IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
    try {
      IFMEUserToken token;
      // Three outcomes: the expired token is replaced, the live token is renewed, or the live
      // token is reused unchanged. A user with no token falls through to creation below.
      if(secman.userTokenExists(user.getUsername())) {
        // Grab the existing token
        IFMEUserToken existingToken = secman.getUserToken(user.getUsername());
        
        // If the existing token has expired, add a new one
        Date dtExisting = existingToken.getExpirationDate();
        Date dtNow = new Date();
        if (dtNow.after(dtExisting))
        {
          token = createUserToken(request, user);
          // The timeout is stored as expiration divided by 1000. For example, 30 minutes gives
          // 1800.
          token.setExpirationTimeout(expiration/1000l);
          secman.updateUserToken(user.getUsername(), token);
          
          // Re-fetch the stored token
          token = secman.getUserToken(user.getUsername());
        }
        // If the expiration date needs to be extended, update it
        else if ((dtNow.getTime() + expiration) > (dtExisting.getTime() + extend)) 
        {
          // Reached when now + expiration > expiry + extend. For example, with expiration 60 and
          // extend 15 minutes, a token with 30 minutes left gives 60 > 45, so it is renewed. A
          // token with 50 minutes left gives 60 > 65, which is false, so it is reused.
          existingToken.setExpirationTimeout(expiration/1000l);
          secman.updateUserToken(user.getUsername(), existingToken);
          token = existingToken;
        } else {
          token = existingToken;
        }
      } else {
        token = createUserToken(request, user);
        token.setExpirationTimeout(expiration/1000l);
        secman.addUserToken(user.getUsername(), token);
      }
      // The serialized bean is written directly to the response writer, not through the out
      // parameter.
      response.getWriter().append(serialize(TokenBean.wrap(token, user)).toString());
    } catch (FMEServerException e) {
      switch(e.getExceptionType()) {
        case AUTHENTICATION: 
        // Both authentication and authorization failures send 401 with the exception's message.
        // Every other server failure becomes a ServletException.
        case AUTHORIZATION:response.sendError(401, e.getLocalizedMessage());
                           break;
        default: throw new ServletException(e);
      }
    }
  }
  
  private IFMEUserToken createUserToken(HttpServletRequest request, FMEServerUser user) throws ConnectionException {
    IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
    // The input is username:millis:fixed string:random, where the random part is 32 random bytes
    // written as positive hexadecimal.
    StringBuffer sbToken = new StringBuffer();
    sbToken.append(user.getUsername());
    sbToken.append(':');
    sbToken.append(System.currentTimeMillis());
    sbToken.append(':');
    sbToken.append("<token-salt>");
    byte[] abRandom = new byte[32];
    RANDOM.nextBytes(abRandom);
    sbToken.append(':');
    sbToken.append(new BigInteger(1, abRandom).toString(16));
    // SHA-1 of that input as 40 hexadecimal characters, which becomes the token value.
    String sToken = DigestUtils.shaHex(sbToken.toString());
    
    // Unlike setExpirationTimeout, this call receives expiration in milliseconds.
    return secman.createUserToken(sToken, "", expiration);
  }
  
}
