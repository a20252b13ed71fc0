/*
 * Carries, for one HTTP request, the page URI, a state name and template attributes that SiteMap
 * uses to pick a page and build its breadcrumb trail. createInstance stores one tracker per
 * request as a request attribute, and acquire fetches it later, failing if none was created.
 * Callers set the state, attributes and resource bundle before the first trail query. Each getter
 * that needs the trail calls SiteMap.calculateBreadcrumbTrail while the trail is null, which
 * writes the trail and section back through the package-private setters; later calls reuse that
 * result. The SiteMap must already be registered on the servlet context, or getInstance throws.
 */
package COM.elrolix.fmeserver.webui.sitemap;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.template.MapScopeResolver;
import COM.elrolix.web.template.ScopeReader;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class BreadcrumbTracker {
    private final String uri_;
    /**
     * Compared by checkState against a page's states and a help topic's state; null until setState
     * is called.
     */
    private String state_;
    /**
     * A Hashtable, so a null name or value passed to setAttribute throws NullPointerException; it
     * is read through scr_ when titles and URIs are resolved.
     */
    private final Map<String, Object> attributes_ = new Hashtable<String, Object>();
    /**
     * Built over attributes_ and the request, and handed to ViewState when titles and URIs are
     * resolved during trail calculation.
     */
    private final MapScopeResolver scr_;
    private final ServletContext ctx_;
    private final HttpServletRequest request_;
    private ResourceBundle bundle_;

    /**
     * Null means not yet calculated; the getters only calculate while it is null, so state or
     * attributes set after the first query do not change the trail.
     */
    private Collection<Breadcrumb> trail_ = null;
    private String section_ = null;


    // Construction

    private BreadcrumbTracker(String sURI, HttpServletRequest request, ServletContext ctx) {
        scr_ = new MapScopeResolver(attributes_, request);
        request_ = request;
        ctx_ = ctx;
        // The context root (empty servlet path) is the site map's "/", as in SiteMap.findHelpTopic.
        String sPath = Pather.of(sURI).toString();
        uri_ = sPath.isEmpty() ? "/" : sPath;
    }


    // Accessing

    public void setResourceBundle(ResourceBundle bundle) {
        bundle_ = bundle;
    }

    public static BreadcrumbTracker createInstance(ServletContext ctx, HttpServletRequest req) {
        // Keyed by the class name, so every later call on the same request returns the first
        // tracker unchanged, with the URI it was created with.
        BreadcrumbTracker sc = (BreadcrumbTracker) req.getAttribute(BreadcrumbTracker.class.getName());
        if (sc == null) req.setAttribute(
                BreadcrumbTracker.class.getName(),
                sc = new BreadcrumbTracker(
                        Pather.of(req.getServletPath()).plus(req.getPathInfo()).toString(),
                        req,
                        ctx
                )
        );
        return sc;
    }

    public static BreadcrumbTracker acquire(HttpServletRequest req) {
        BreadcrumbTracker sc = (BreadcrumbTracker) req.getAttribute(BreadcrumbTracker.class.getName());
        if (sc == null) {
            // Callers must have run createInstance on the same request first.
            throw new NullPointerException(
                    "Search criteria object was not previously instantiated on this request object");
        }
        return sc;
    }

    public HttpServletRequest getRequest() {
        return request_;
    }

    public ResourceBundle getResourceBundle() {
        return bundle_;
    }

    public void setState(String sState) {
        state_ = sState;
    }

    public void setAttribute(String sName, Object obj) {
        attributes_.put(sName, obj);
    }

    void setBreadcrumbTrail(Collection<Breadcrumb> trail) {
        trail_ = trail;
    }

    void setCurrentSection(String sSection) {
        section_ = sSection;
    }


    // Information

    public Collection<Breadcrumb> getTrail() {
        if (trail_ == null) SiteMap.getInstance(ctx_).calculateBreadcrumbTrail(this);
        return trail_;
    }

    public int getCount() {
        if (trail_ == null) SiteMap.getInstance(ctx_).calculateBreadcrumbTrail(this);
        // Can be 0, because the calculation stores an empty list when no page matched.
        return trail_.size();
    }

    public Breadcrumb getLastCrumb() {
        if (trail_ == null) SiteMap.getInstance(ctx_).calculateBreadcrumbTrail(this);
        // Walks the whole trail keeping the last item; null when the trail is empty.
        Breadcrumb crumb = null;
        for (Iterator<Breadcrumb> it = trail_.iterator(); it.hasNext(); ) {
            crumb = it.next();
        }
        return crumb;
    }

    public String getCurrentSection() {
        // Null when no page matched, because the section is only set for a found page.
        if (trail_ == null) SiteMap.getInstance(ctx_).calculateBreadcrumbTrail(this);
        return section_;
    }

    public Breadcrumb getPreviousCrumb() {
        if (trail_ == null) SiteMap.getInstance(ctx_).calculateBreadcrumbTrail(this);
        // Keeps the item before the last one: for trail [A, B, C] it returns B, and it returns
        // null for a trail of one or zero crumbs.
        Breadcrumb crumb = null;
        Breadcrumb crumb2 = null;
        for (Iterator<Breadcrumb> it = trail_.iterator(); it.hasNext(); ) {
            crumb2 = crumb;
            crumb = it.next();
        }
        return crumb2;
    }

    public Breadcrumb getFirstCrumb() {
        if (trail_ == null) SiteMap.getInstance(ctx_).calculateBreadcrumbTrail(this);
        if (trail_.size() > 0)
            return trail_.iterator().next();
        else
            return null;
    }

    ScopeReader getScopeReader() {
        return scr_;
    }
    
    boolean checkState(ViewState vs) {
        // Page-level check, delegated to the page's own state set with this request's state.
        return vs.hasState(state_);
    }

    boolean checkState(HelpTopic topic) {
        // A topic with no state matches any request; otherwise its state must equal state_
        // exactly, so a null state_ matches only stateless topics.
        return (topic.getState() == null || topic.getState().equals(state_));
    }
    
    String getURI() {
        return uri_;
    }

    public String toString() {
        return "{ URI: '" + uri_ + "', state: '" + state_ + "', attributes: " + attributes_ + " }";
    }
}
// end of class BreadcrumbTracker
