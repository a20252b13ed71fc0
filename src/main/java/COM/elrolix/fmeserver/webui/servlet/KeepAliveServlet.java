package COM.elrolix.fmeserver.webui.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responds to requests from HTTP clients with the current time to keep the
 * session alive.
 */
public class KeepAliveServlet extends HttpServlet {

  /**
   * Handles an HTTP GET request from a client.
   * 
   * @param req
   *          Client HTTP request.
   * @param resp
   *          Server HTTP response.
   * @exception ServletException
   * @exception IOException
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    JSONObject jsobj = new JSONObject();
    try {
      // The content type must be set before getWriter, or the writer's character encoding will not
      // reflect it.
      resp.setContentType("text/javascript");
      PrintWriter pw = resp.getWriter();
      // The value is epoch milliseconds, a long such as 1700000000000, so each response differs
      // and is not served from a cache.
      jsobj.put("date", Calendar.getInstance().getTimeInMillis());
      jsobj.write(pw);
    } catch (JSONException e) {
      // A JSON failure is rethrown as ServletException, so the client gets a server error instead
      // of partial output.
      throw new ServletException(e);
    }
  }

}
