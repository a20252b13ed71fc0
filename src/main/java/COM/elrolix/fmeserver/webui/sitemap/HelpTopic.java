/*
 * Links one help document to the URI patterns and optional state that select it;
 * SiteMap.findHelpTopic combines mappingMatch with the tracker's state check, and getDocumentURI
 * joins the site map's help base URI with the document path each time it is called.
 */
package COM.elrolix.fmeserver.webui.sitemap;

import COM.elrolix.utility.ds.Pather;

public class HelpTopic {
    private final String document_;
    private final MappingSet mappings_ = new MappingSet();
    private final SiteMap parent_;
    private final String state_;


    // Construction
    
    public HelpTopic(SiteMap sm, String doc) {
        this(sm, doc, null);
    }

    public HelpTopic(SiteMap sm, String doc, String state) {
        document_ = doc;
        parent_ = sm;
        state_ = state;
    }

    
    public void addMapping(String sMapping) {
        mappings_.addMapping(sMapping);
    }
    
    public boolean mappingMatch(String sURI) {
        return mappings_.matches(sURI);
    }

    public String getState() {
        return state_;
    }
    
    public String getDocumentURI() {
        return Pather.of(parent_.getHelpBaseURI()).plus(document_).toString();
    }

    public String toString() {
        return getDocumentURI();
    }
}
// end of class HelpTopic
