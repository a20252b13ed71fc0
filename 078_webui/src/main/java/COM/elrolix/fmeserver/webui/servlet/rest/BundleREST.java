package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.webui.BundleHelper;
import COM.elrolix.fmeserver.webui.beans.ResourceBundleMapInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The BundleREST will access the localization and dynamic bundles, marshal them
 * into an JSON object and bind it to the <code>bundle</code> variable.
 * This method of accessing the message bundle is not properly REST (there's
 * no collection URI for example).
 *
 */
public class BundleREST extends HttpServlet {

    /**
     * The doGet method is the unique service for this servlet. The bundle is marshaled down 
     * to JavaScript.
     * The two bundles are loaded and assembled into the <code>bundle</code> variable
     * used by the client side localization module.
     * @param request   The <code>HttpServletRequest</code>.
     * @param response  The <code>HttpServletResponse</code> to write on.
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Both bundles share one JSONObject, so a key present in both ends up with a single value.
        ResourceBundleMapInterface localBundle = BundleHelper.loadBundle(getServletContext(), "localization");
        ResourceBundleMapInterface dynamicBundle = BundleHelper.loadBundle(getServletContext(), "dynamic");
        JSONObject jsobj = new JSONObject();
        try {
            // The dynamic bundle goes in first so that the localization bundle, written second,
            // overwrites any key the two share.
            transformToJSON(dynamicBundle, jsobj);
            transformToJSON(localBundle, jsobj);

            response.setContentType("application/javascript;charset=utf-8");
            PrintWriter pw = response.getWriter();
            // The body is a JavaScript statement rather than bare JSON, so the client must load it
            // as a script that defines the global bundle.
            pw.append("var bundle=");
            jsobj.write(pw);
            pw.append(';');

        } catch (JSONException e) {
            // This can also come from jsobj.write after "var bundle=" has already gone to the
            // writer.
            throw new ServletException(e);
        }
    }

    /**
     * 
     * @param bundle The <code>ResourceBundleMapInterface</code> to be marshaled in JSON.
     * @param jsobj The <code>JSONObject</code> to write in.
     * @throws JSONException
     */
    private void transformToJSON(ResourceBundleMapInterface bundle, JSONObject jsobj) throws JSONException {
        for (Map.Entry<String, String> ent : bundle.entrySet()) {
            jsobj.put(ent.getKey(), ent.getValue());
        }
    }
}
