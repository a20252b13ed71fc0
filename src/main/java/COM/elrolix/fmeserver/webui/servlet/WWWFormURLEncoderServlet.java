/*
 * Converts a JSON object posted in the request body into an application/x-www-form-urlencoded
 * string written to the response. Each top-level key and its value become a RequestInfo parameter,
 * and RequestInfo then writes the query string to the response writer using UTF-8. Any other
 * content type, a JSON value that is not an object, or a JSONException gets a 400 response.
 */
package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.web.util.RequestInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WWWFormURLEncoderServlet extends HttpServlet
{
    private static final Charset UTF8 = Charset.forName( "UTF-8" );

	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/x-www-form-urlencoded");

        // Check the content-type
        String sContentType = request.getContentType();
        
        // Only the media type before any ';' is compared, so "application/json; charset=utf-8" is
        // accepted.
        if (sContentType != null && "application/json".equalsIgnoreCase(sContentType.split(";")[0].trim()))
        {
            try {
                // Run this as a JSONTokener
		        JSONTokener tok = new JSONTokener(request.getReader());
		    
 		        // Read the first JSON value from the body
		        Object o = tok.nextValue();
		    
		        // Only the first JSON value in the body is read; a top-level array, string or
		        // number is rejected.
		        if (o instanceof JSONObject) {
		            // If it's a JSONObject, we're off and running
		       		JSONObject jsobj = (JSONObject) o;
		        
			   	    RequestInfo reqinfo = new RequestInfo();
				    PrintWriter w = response.getWriter();
			    
				    Iterator<String> i = jsobj.keys();
			    
				    while (i.hasNext()) {
				        String sKey = i.next();
				        // Values are read with getString, and any JSONException raised while
				        // reading keys or values is caught below along with parse errors.
				        reqinfo.addParam(sKey, jsobj.getString(sKey));
				    }
			    
				    reqinfo.generateQueryString(w, UTF8);
		        } else {
		            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected a JSON object");
		        }
		    } catch (JSONException e) {
                // The exception is logged at WARNING level before the 400 reply is sent.
                Logger.getLogger(WWWFormURLEncoderServlet.class.getName()).log(Level.WARNING, "Expected a JSON object", e);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected a JSON object");
		    }
        }
        else {
		    // Unexpected content-type
		    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid content-type");
        }
	}
	
	
}
