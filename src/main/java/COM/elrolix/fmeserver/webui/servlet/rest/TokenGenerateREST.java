package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.util.RequestInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// REST servlet for the purpose of creating a token.  It retrieves the token
// service URL from the application properties, formulates an HTTP request
// to the token generation RPC, and dumps the output upon return.

public class TokenGenerateREST extends HttpServlet
{
  @Override protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try {
      // This first retrieves the token service endpoint addressed, and if
      // represented by only an absolute path, complete the URL using the
      // protocol/host/port on which this server received the request.
      
      String tokenUrl = ApplicationProperties.getInstance(getServletContext()).getTokenUrl();
      if (tokenUrl.charAt(0) == '/'){
        String localHost = request.getLocalName();
        if (localHost.indexOf(':') >= 0)
          localHost = '[' + localHost + ']';
        tokenUrl = request.getScheme() + "://" + localHost + ':' + request.getLocalPort() + tokenUrl;
      }
      tokenUrl = tokenUrl + kTokenGeneratePath;
      
      // Using the URL created above, as well as the servlet request object
      // from the client, complete the generation service RPC call.
      
      URI uri = URI.create(tokenUrl);
      RequestInfo reqInfo = new RequestInfo(); 
      reqInfo.setParameters(request);
      
      HTTPClientFacade client = HTTPClientFacade.getStatelessContextInstance(getServletContext());
      DefaultHTTPRequestFacade relayReq = client.createRequest(uri, reqInfo, AbstractHTTPRequestFacade.RequestMethod.POST);
      client.execute(relayReq).dump(response);
    } 
    
    // Map failures of the processing above to 4XX responses; a malformed
    // URL is treated as a generic bad request.
    
    catch (IllegalArgumentException e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    } catch (FileNotFoundException e) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
  
  private static final String kTokenGeneratePath = "/service/generate.json";
}
