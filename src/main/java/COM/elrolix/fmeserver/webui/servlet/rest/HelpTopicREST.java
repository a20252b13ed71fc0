/*
 * Returns the context help topic for a web UI page as JSON. The topic is looked up in the site map
 * using this request's breadcrumb tracker and the URI parameter. The optional state parameter is
 * applied to the tracker before the lookup. Serialization tags HelpTopic and hides its state
 * property.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.webui.sitemap.BreadcrumbTracker;
import COM.elrolix.fmeserver.webui.sitemap.HelpTopic;
import COM.elrolix.fmeserver.webui.sitemap.SiteMap;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.RESTException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Fetches webui context help.
 *
 */
public class HelpTopicREST extends HttpRESTModel {
protected SerializationProps applySerializationProps(SerializationProps props) {
	props.tagClass(HelpTopic.class);
	props.hideProps(HelpTopic.class, new String[] { "state" });
	return props;
}

protected void doGet(HttpServletRequest request,
        HttpServletResponse response, JSONWriter out, Pather path)
		throws ServletException,
			IOException,
			SerializeException,
			JSONException,
			RESTException {
	final String sURI = request.getParameter("URI");
	final String sState = request.getParameter("state");
	final SiteMap sm = SiteMap.getInstance(getServletContext());
	final BreadcrumbTracker bt = BreadcrumbTracker.createInstance(
					getServletContext(), request);
	// State is set before findHelpTopic, which receives the tracker, so the lookup sees the state
	// sent by the client.
	if (sState != null)
		bt.setState(sState);

	final HelpTopic topic = sm.findHelpTopic(bt, sURI);
	// When no topic matches, the response goes through sendError with status 204 and no JSON is
	// written.
	if (topic == null)
		response.sendError(HttpServletResponse.SC_NO_CONTENT);
	else {
		// The reply has the shape {"topic": {...}}, holding the serialized HelpTopic.
		out.object();
		appendObject(out, topic, "topic");
		out.endObject();
	}
}
}
