package COM.elrolix.fmeserver.configuration.migration;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A file or directory entry attached to an item under a type. Its paths are built lazily from the
 * parent item's paths.
 */
public class FMEConfigurationItemFile implements IFMEConfigurationItemFile, IFMEConfigurationMigrationConstants {
    String name_;
    String type_;
    String uri_;
    String iri_;
    File file_;
    private IFMEConfigurationItemParent parent_;
    
    public FMEConfigurationItemFile(String type, String name, File file) {
        name_ = name;
        type_ = type;
        file_ = file;
    }

    /**
     * Called by the owning item when its own URI changes, since this file's URI embeds it.
     */
    public void clearURI() {
        uri_ = null;
        iri_ = null;
    }

    private void updateURI() {
        // Parent "/repositories/R", type "resource" and name "a b.txt" give
        // "/repositories/R/resource/a+b.txt".
        String percentEncodedName = name_;
        try {
            percentEncodedName = URLEncoder.encode(name_, "UTF-8");
        } catch (UnsupportedEncodingException unlikely) {
            // UTF-8 exists everywhere; keep the unencoded name.
        }
        
        // Only an item parent contributes a prefix to the URI
        if (parent_ != null && parent_ instanceof IFMEConfigurationItem) {
            // Unlike an item, a file always gets a path. An empty name still yields a path ending
            // in "/type/".
            iri_ = ((IFMEConfigurationItem) parent_).getIRI() + "/" + type_ + "/" + name_;
            uri_ = ((IFMEConfigurationItem) parent_).getURI() + "/" + type_ + "/" + percentEncodedName;
        
        } else {
            iri_ = "/" + type_ + "/" + name_;
            uri_ = "/" + type_ + "/" + percentEncodedName;
        
        }
    }

    @Override
    public String getType() {
        return type_;
    }

    public void setType(String type) {
        type_ = type;

        // Clear the URI since changing its type changes its URI
        clearURI();
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String getURI() {
        if (uri_ == null) {
            updateURI();
        }

        return uri_;
    }

    @Override
    public File getFile() {
        return file_;
    }

    @Override
    public void setFile(File file) {
        file_ = file;
    }

    public void setParent(IFMEConfigurationItemParent parent) {
        parent_ = parent;

        // Clear the URI since changing its parent changes its URI
        clearURI();
    }

    public void clearParent() {
        parent_ = null;

        // Clear the URI since changing its parent changes its URI
        clearURI();
    }
}
