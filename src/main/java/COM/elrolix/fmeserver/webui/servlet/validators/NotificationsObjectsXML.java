/*
 * Serves, for GET requests of the form /<type>/<name>, an XML document of validator rules and
 * elements built from the properties of a named subscriber or publisher. doGet splits the path
 * info, picks a fetch method by the first component and maps failures to HTTP statuses: unknown
 * types give 404, authentication or authorization failures give 401, and other server errors
 * become a ServletException. Both fetch methods look the object up through a connection manager
 * and build a skeleton document with createValidationDocument. They convert the object's
 * properties with XMLValidatorGUITypeFormatter and append all rules before all elements. init must
 * have stored the DTD path first, since createValidationDocument puts it into the doctype's system
 * ID.
 */
package COM.elrolix.fmeserver.webui.servlet.validators;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.utility.gui.GUILinesException;
import COM.elrolix.utility.gui.GUITypesHelper;
import COM.elrolix.utility.gui.XMLValidatorGUITypeFormatter;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.NotifierConnectionManager;
import COM.elrolix.web.conn.RelayerConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.dom.DOMDocumentType;
import org.dom4j.dom.DOMElement;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultDocument;

public class NotificationsObjectsXML extends HttpServlet {
    /**
     * Allowed first path components; doGet resolves them with valueOf, so each constant name must
     * equal its URL segment exactly, including case.
     */
    private static enum ObjectType {
	subscriber,
	publisher;
    };
    /**
     * Path of the validator DTD, read once in init and joined to each request's context path to
     * form the document's system ID.
     */
    private String validatorDTDPath_;

    public void init() throws ServletException {
	validatorDTDPath_ = getInitParameter("validator-dtd");
	if (validatorDTDPath_ == null) {
	    // Throwing UnavailableException keeps the servlet out of service when the parameter is
	    // absent, instead of failing later on every request.
	    throw new UnavailableException("validator-dtd servlet initialization parameter is required");
	}
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	Pather path = Pather.of(request.getPathInfo());
	// Exactly two components are accepted, for example /subscriber/email gives type 'subscriber'
	// and name 'email'; any other count is answered with 400.
	if (path.count == 2) {
	    try {
		// Set before dispatch so the content type is in place before a fetch method writes to the
		// response writer.
		response.setContentType("application/xml");
		// A first component that names no constant, such as 'topic', makes valueOf throw
		// IllegalArgumentException, which is answered below with 404.
		switch (ObjectType.valueOf(path.component[0])) {
		case subscriber:
		    fetchSubscriberDoc(path.component[1], request, response);
		    break;
		case publisher:
		    fetchPublisherDoc(path.component[1], request, response);
		    break;
		default:
		    response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	    } catch (IllegalArgumentException e) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	    } catch (FMEServerException e) {
		// Only authentication and authorization failures become a 401 carrying the server's
		// message; every other exception type is rethrown wrapped in a ServletException.
		switch (e.getExceptionType()) {
		case AUTHENTICATION:
		case AUTHORIZATION:
		    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
		    break;
		default:
		    throw new ServletException(e);
		}
	    } catch (GUILinesException e) {
		throw new ServletException(e);
	    }
	} else {
	    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}
    }

    private void fetchPublisherDoc(String sName, HttpServletRequest request, HttpServletResponse response)
	throws ConnectionException, FMEServerException, IOException, GUILinesException {
	// The relay manager is obtained per request; a publisher name that the manager does not know
	// comes back as null and is answered with 404.
	IFMERelayManager relayman = RelayerConnectionManager.getRelayMan(request, this);
	IFMEPublisher relayer = relayman.getPublisher(sName);
	if (relayer != null) {
	    DefaultDocument doc = createValidationDocument(request);
	    DOMElement root = (DOMElement) doc.getRootElement();

	    // Convert the publisher properties into validator rules and elements
	    XMLValidatorGUITypeFormatter xmlfmtter = new XMLValidatorGUITypeFormatter();
	    // Each pair holds a rule and its element; the document lists every rule first and then
	    // every element, both in the order the formatter returned them.
	    List<XMLValidatorGUITypeFormatter.RuleElementPair> list =
		xmlfmtter.toNative(GUITypesHelper.createDefaultFactory(), relayer.getPropertyAccessor(), "FMEPUBLISHERSCHEMA", null);
	    // Append all the rules
	    for (XMLValidatorGUITypeFormatter.RuleElementPair elem : list) root.add(elem.rule);
	    // Append all the elements
	    for (XMLValidatorGUITypeFormatter.RuleElementPair elem : list) root.add(elem.element);

	    // Spit out the doc
	    doc.write(response.getWriter());
	} else {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
    }

    private void fetchSubscriberDoc(String sName, HttpServletRequest request, HttpServletResponse response)
	throws ConnectionException, FMEServerException, IOException, GUILinesException {
	IFMENotificationManager notifman = NotifierConnectionManager.getNotMan(request, this);
	IFMESubscriber subscriber = notifman.getSubscriber(sName);
	// Empty by default so the filtering loop below drops nothing when the request has no ignore
	// parameter.
	List<String> ignoreList = new ArrayList<String>();

	if (request.getParameterMap().containsKey("ignore")) {
		// Parameter map values are String arrays, so every repeated value is kept, e.g.
		// ?ignore=a&ignore=b gives [a, b].
		ignoreList = Arrays.asList((request.getParameterMap().get("ignore")));
	}

	if (subscriber != null) {
	    DefaultDocument doc = createValidationDocument(request);
	    DOMElement root = (DOMElement) doc.getRootElement();

	    // Convert the subscriber properties into validator rules and elements
	    XMLValidatorGUITypeFormatter xmlfmtter = new XMLValidatorGUITypeFormatter();
	    List<XMLValidatorGUITypeFormatter.RuleElementPair> list =
		xmlfmtter.toNative(GUITypesHelper.createDefaultFactory(), subscriber.getPropertyAccessor(), "FMESUBSCRIBERSCHEMA", null);
	    // Append all the rules, skipping those named in the ignore parameter
	    for (XMLValidatorGUITypeFormatter.RuleElementPair elem : list) {
	    	try {
	    		boolean ignore = false;
		    	// Rules are matched by their 'for' attribute; with ignore=a a rule whose for is
		    	// 'a' is left out, while its element is still appended below.
		    	String ruleName = ((DefaultAttribute)elem.rule.attribute("for")).getValue();
		    	for (String ignoreItem : ignoreList) if (ignoreItem.equals(ruleName)) ignore = true;
		    	if (!ignore) root.add(elem.rule);
	    	} catch (Error e) {
	    		root.add(elem.rule);
	    	}
	    }
	    // Append all the elements
	    for (XMLValidatorGUITypeFormatter.RuleElementPair elem : list) root.add(elem.element);

	    // Spit out the doc
	    doc.write(response.getWriter());
	} else {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
    }

    /**
     * Builds an empty document whose doctype is SafeXMLValidator, with a system ID of context path
     * plus the configured DTD path, and whose root carries version 1.1; callers then add rules and
     * elements to that root.
     */
    private DefaultDocument createValidationDocument(HttpServletRequest req) {
	// Create the document
	DefaultDocument doc = new DefaultDocument(
	    new DOMDocumentType(
		"SafeXMLValidator",
		"-//Safe Software Inc//DTD XMLValidator Rules Configuration 1.0//EN",
		Pather.of(req.getContextPath()).plus(validatorDTDPath_).toString()
	    )
	);
	DOMElement root = new DOMElement("SafeXMLValidator");
	root.addAttribute("version", "1.1");
	doc.setRootElement(root);

	return doc;
    }
}
