/*
 * Loads a site map XML document describing help topics and a tree of pages, and answers which page
 * and which help topic apply to a request. The private constructor reads or receives the document
 * and checks the SafeSiteMap doctype and version. It then reads one optional help section into
 * HelpTopic objects and the views section into ViewState objects, flattening the page tree into
 * pages_ while each page keeps its parent. createInstance registers the map on the servlet context
 * so that getInstance, and through it BreadcrumbTracker, can reach it. calculateBreadcrumbTrail
 * picks the best matching page and writes its ancestor trail into the tracker; findHelpTopic
 * returns the first matching topic.
 */
package COM.elrolix.fmeserver.webui.sitemap;

import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.template.TemplateException;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SiteMap {
    /**
     * Kept in document order; findHelpTopic returns the first match, so earlier topics take
     * precedence.
     */
    private final Collection<HelpTopic> helps_ = new ArrayList<HelpTopic>();
    /**
     * Holds pages at every depth, each added before its nested pages, so a parent always precedes
     * its children here.
     */
    private final Collection<ViewState> pages_ = new ArrayList<ViewState>();
    /**
     * Null when the document has no help element or that element has no base-uri attribute.
     */
    private final String helpBaseURI_;


    // Constructors

    public SiteMap(URL urlXMLFile) throws DocumentException {
        this(urlXMLFile, null);
    }

    public SiteMap(Document doc) throws DocumentException {
        this(null, doc);
    }

    /**
     * Replaces any site map already stored on the context under the class name.
     */
    public static SiteMap createInstance(ServletContext ctx, URL urlXMLFile)
    throws DocumentException {
        SiteMap sm = new SiteMap(urlXMLFile);
        ctx.setAttribute(SiteMap.class.getName(), sm);
        return sm;
    }

    public static SiteMap createInstance(ServletContext ctx, Document doc)
    throws DocumentException {
        SiteMap sm = new SiteMap(doc);
        ctx.setAttribute(SiteMap.class.getName(), sm);
        return sm;
    }

    /**
     * Callers must have run createInstance on this context first.
     */
    public static SiteMap getInstance(ServletContext ctx) throws NoSuchElementException {
        SiteMap sm = (SiteMap) ctx.getAttribute(SiteMap.class.getName());
        if (sm == null) {
            throw new NoSuchElementException("No site map object on this servlet context");
        }
        return sm;
    }

    // Implementation

    private void iterateTitle(ViewState vs, Element elemChild)
    throws TemplateException {
        // Sets the title from a title element's key attribute and a list of the text of each param
        // child in document order; the filter accepts every param, and form maps each one to its
        // string value.
        vs.setTitle(
                elemChild.attributeValue("key"),
                new ArrayListExt<String>(
                        new FilteredCollection<String, Element>(
                                elemChild.elementIterator("param")
                        ) {
                            protected boolean meetsCriteria(Element search) {
                                return true;
                            }

                            protected String form(Element elemParam) {
                                return elemParam.getStringValue();
                            }
                        }.iterator()
                )
        );
    }

    private void iterateViewStates(ViewState parent, Element elemPage)
    throws DocumentException {
        // Each nested page element recurses with this page as parent. An unknown child element
        // aborts loading with a DocumentException, while bad titles, URIs, mappings and states are
        // only logged and skipped.
        Logger logger = Logger.getLogger(SiteMap.class.getName());
        // Fetch the top level data
        String sTitle = elemPage.attributeValue("title");
        String sSection = elemPage.attributeValue("section");

        ViewState vs;
        // Added before its children are read, so pages_ holds each parent ahead of its nested
        // pages.
        pages_.add(vs = new ViewState(parent));
        try {
            if (sTitle != null) {
                vs.setTitle(sTitle);
            }
        } catch (TemplateException ex) {
            logger.log(
                    Level.WARNING,
                    "Problem parsing page title attribute '" + sTitle +
                    "', no title will be set for this page element",
                    ex);
        }
        if (sSection != null) vs.setSection(sSection);


        // Loop through the query criteria to determine the matching page
        for (Iterator<?> ij = elemPage.elementIterator(); ij.hasNext(); ) {
            Element elemChild = (Element) ij.next();

            String nn = elemChild.getName();

            if (nn.equals("title")) {
                try {
                    iterateTitle(vs, elemChild);
                } catch (TemplateException e) {
                    logger.log(Level.WARNING, "Could not apply title from template");
                }
            } else if (nn.equals("uri") || nn.equals("relative-uri")) {
                String sURI = elemChild.getStringValue();
                try {
                    if (nn.equals("uri")) {
                        vs.setURI(sURI);
                    } else {
                        vs.setRelativeURI(sURI);
                    }
                } catch (TemplateException ex) {
                    logger.log(
                            Level.WARNING,
                            "Could not parse URI attribute '" + sURI + "'",
                            ex);
                }
            } else if (nn.equals("has-param")) {
                // With text content the check receives both the name and the value; an empty
                // element passes only the name.
                if (elemChild.hasContent()) {
                    vs.addParamCheck(
                            elemChild.attributeValue("name"),
                            elemChild.getStringValue());
                } else {
                    vs.addParamCheck(elemChild.attributeValue("name"));
                }
            } else if (nn.equals("mapping")) {
                String sMapping = elemChild.getStringValue();
                // Checked here so an invalid mapping is logged and skipped while the rest of the
                // page still loads.
                if (MappingSet.isMappingValid(sMapping)) {
                    vs.addMapping(sMapping);
                } else {
                    logger.log(Level.WARNING, "URI mapping criteria invalid: " + sMapping + ", skipping");
                }
            } else if (nn.equals("state")) {
                String sState = elemChild.getStringValue();
                if (ViewState.isStateValid(sState)) {
                    vs.addState(sState);
                } else {
                    logger.log(Level.WARNING, "State name criteria is invalid: " + sState + ", skipping");
                }
            } else if (nn.equals("page")) {
                iterateViewStates(vs, elemChild);
            } else {
                throw new DocumentException(
                        "Unexpected element found in document beneath 'views' or 'page': " + nn);
            }
            
        }
    }

    /**
     * A given document wins over the URL, and passing neither is a NullPointerException.
     */
    private SiteMap(URL urlXMLFile, Document doc) throws DocumentException {
        if (doc == null && urlXMLFile != null) {
            try {
                SAXReader reader = new SAXReader();
                // DTD declarations are not added to the document model, so only the doctype itself
                // is kept.
                reader.setIncludeExternalDTDDeclarations(false);
                reader.setIncludeInternalDTDDeclarations(false);
                doc = reader.read(urlXMLFile);
            } catch (DocumentException ex) {
                // A missing file, such as an unreachable DTD system ID, is reported with the
                // document URL; other parse errors propagate unchanged.
                if (ex.getNestedException() instanceof FileNotFoundException) {
                    throw new DocumentException(
                            "DTD system ID file not found attempting to load: " + urlXMLFile);
                } else {
                    throw ex;
                }
            }
        } else if (doc == null) {
            throw new NullPointerException("Document specified was null");
        }

        // The document type declaration must match the declaration!
        DocumentType doctype = doc.getDocType();
        // Only the doctype's element name is checked; its public and system IDs are not.
        if (doctype == null) {
            throw new DocumentException(
                    "No document type DTD was set on this validator XML document");
        } else if (!doctype.getElementName().equals("SafeSiteMap")) {
            throw new DocumentException("The document specified is not a valid one: " +
                    doctype.getElementName());
        }

        // Ensure version is supportable
        String sVer = doc.getRootElement().attributeValue("version");
        try {
            // '1.0' and '1.05' pass this check, while '1.1' is rejected.
            if (Float.parseFloat(sVer) > 1.050001) {
                throw new DocumentException("Cannot handle this version of document: " +
                        sVer);
            }
        } catch (NumberFormatException ex) {
            throw new DocumentException("Version was malformed", ex);
        } catch (NullPointerException ex) {
            throw new DocumentException("Version is required", ex);
        }


        Element elem;
        Element root = doc.getRootElement();
        String sHelpBaseURI = null;
        boolean bHelpSeen = false;


        // Runs through the document and reads the help topic and views sections
        for (Iterator<?> ir = root.elementIterator(); ir.hasNext(); ) {
            if ((elem = (Element) ir.next()).getNodeType() == Element.ELEMENT_NODE) {

                if (elem.getName().equals("help")) {
                    // A second help element is refused, so the base URI cannot be overwritten.
                    if (bHelpSeen) {
                        throw new DocumentException(
                                "Duplicate 'help' element encountered in site map");
                    }
                    bHelpSeen = true;
                    sHelpBaseURI = elem.attributeValue("base-uri");

                    // Start the help topic section
                    for (Iterator<?> it = elem.elementIterator("topic"); it.hasNext(); ) {
                        Element elemTopic = (Element) it.next();
                        Element elemState = elemTopic.element("state");
                        // Each topic is expected to have a help-uri child; state is optional, and
                        // a topic without one matches any tracker state.
                        String sDoc = elemTopic.element("help-uri").getStringValue();

                        // Create our topic object
                        HelpTopic topic = elemState == null ?
                                new HelpTopic(this, sDoc) :
                                new HelpTopic(this, sDoc, elemState.getStringValue());

                        // Iterate the mapping values and add it to the topic we created
                        for (Iterator<?> im = elemTopic.elementIterator("mapping"); im.hasNext(); ) {
                            String sMapping = ((Element) im.next()).getStringValue();

                            // Checking first means an invalid mapping is logged and skipped
                            // instead of MappingSet.addMapping throwing IllegalArgumentException
                            // and aborting the whole load.
                            if (MappingSet.isMappingValid(sMapping)) {
                                topic.addMapping(sMapping);
                            } else {
                                Logger.getLogger(SiteMap.class.getName()).log(
                                        Level.WARNING, "URI mapping invalid: " + sMapping + ", skipping");
                            }
                        }
                        helps_.add(topic);
                    }
                } else if (elem.getName().equals("views")) {
                    // Only page children of views are read; other children of views are passed
                    // over.
                    for (Iterator<?> it = elem.elementIterator("page"); it.hasNext(); ) {
                        iterateViewStates(null, (Element) it.next());
                    }
                } else {
                    throw new DocumentException("Unexpected element found in document at root: " +
                            elem.getName());
                }
            }
        }

        helpBaseURI_ = sHelpBaseURI;
    }



    // Work stuff


    public void calculateBreadcrumbTrail(BreadcrumbTracker sc) {

        // Choose the best page to build the breadcrumbs for
        ViewState vsFound = null;
        // Candidates must match the tracker's URI criteria and its state. A later candidate
        // replaces the current choice when it has more ancestors or more parameter checks, e.g. a
        // depth-2 page with one check beats a depth-1 page with none, and with equal depth and
        // counts the earlier page stays.
        for (Iterator<ViewState> it = pages_.iterator(); it.hasNext(); ) {
            ViewState vs = it.next();
            if (vs.match(sc) && sc.checkState(vs)) {
                if (vsFound == null) {
                    // Pick the first instance
                    vsFound = vs;
                } else if (vsFound.getAncestorCount() < vs.getAncestorCount() ||
                        vs.getParamCount() > vsFound.getParamCount()) {
                    // Out of multiple pages prefer the one with the longest breadcrumb trail
                    // or the one with more parameter checks
                    vsFound = vs;
                }
            }
        }

        // Traverse the tree upwards concatenating to the beginning of the list
        ArrayList<Breadcrumb> retval = new ArrayList<Breadcrumb>();
        if (vsFound != null) {
            // Walking parents from the chosen page and inserting at index 0 puts the root first:
            // for the chain Home > Jobs > Run the trail is [Home, Jobs, Run].
            for (ViewState current = vsFound; current != null; current = current.getParent()) {
                String sTitle, sURI;
                try {
                    sTitle = current.resolveTitle(
                            sc.getScopeReader(),
                            sc.getResourceBundle());
                    sURI = current.resolveURI(sc.getScopeReader());
                } catch (TemplateException e) {
                    Logger.getLogger(SiteMap.class.getName()).log(
                            Level.WARNING,
                            "Problem determining " +
                            "a breadcrumb title, will use empty",
                            e);
                    // A failed resolution still adds a crumb with empty title and URI, so the
                    // trail length equals the number of pages from the root to the chosen one.
                    sTitle = "";
                    sURI = "";
                }
                Breadcrumb crumb = new Breadcrumb(
                        sTitle,
                        sURI);
                retval.add(0, crumb);
            }
            sc.setCurrentSection(vsFound.calculateSection());
        }
        // Stored even when no page matched, so the tracker's getters see an empty list instead of
        // recalculating; the section then keeps its previous value.
        sc.setBreadcrumbTrail(retval);
    }

    public HelpTopic findHelpTopic(BreadcrumbTracker sc, String sURI) {
        // Normalises the URI with Pather, treating an empty result as the root '/', then returns
        // the first topic in document order whose mappings match and whose state suits the
        // tracker, or null.
        sURI = Pather.of(sURI).toString();
        if (sURI == null || sURI.equals("")) sURI = "/";

        for (Iterator<HelpTopic> it = helps_.iterator(); it.hasNext(); ) {
            HelpTopic topic = it.next();
            if (topic.mappingMatch(sURI) && sc.checkState(topic)) {
                return topic;
            }
        }
        return null;
    }

    /**
     * Read by HelpTopic when building document URIs; may be null.
     */
    String getHelpBaseURI() {
        return helpBaseURI_;
    }
}
