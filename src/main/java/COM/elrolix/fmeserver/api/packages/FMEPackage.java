/*
 * Immutable record of a server package, built from explicit values, from a dependency name and
 * version, from a parsed package file, or from a PACKAGE element. encodeTo writes the attributes
 * that the private Element constructor reads back. Dates go out through FormattedDate.formatDate
 * and come back through parseDateValue. isStub depends only on whether a file path is set.
 */
package COM.elrolix.fmeserver.api.packages;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.utility.ds.FormattedDate;
import COM.elrolix.utility.packages.ParsedPackage;

import java.util.Date;
import java.util.Optional;

import org.dom4j.Element;

/**
 * An FME package known to the server, encoded as a PACKAGE element.
 */
public class FMEPackage implements IFMEPackage, IEncodable {
    private final long id_;
    private final String uid_;
    private final String publisherUid_;
    private final String name_;
    private final String version_;
    private final String filePath_;
    private final long size_;
    private final Date created_;
    private final Date lastUpdated_;

    public FMEPackage(long id, String uid, String publisherUid, String name, String version, String filePath, long size,
                      Date created, Date lastUpdated) {
        id_ = id;
        uid_ = uid;
        publisherUid_ = publisherUid;
        name_ = name;
        version_ = version;
        filePath_ = filePath;
        size_ = size;
        created_ = created;
        lastUpdated_ = lastUpdated;
    }

    /**
     * A package a workspace depends on. The workspace names it by its full id, the publisher uid
     * and the uid joined by the first "."; it has no file, size or dates on the server yet.
     */
    public FMEPackage(String name, String version) {
        // Splits the full id at its first dot: "pub.pkg" gives uid "pkg" and publisher uid "pub".
        // A name without a dot gives index -1, so the uid is the whole name and the publisher uid
        // is "". The null file path makes this package a stub.
        this(0L, name.substring(name.indexOf('.') + 1), name.substring(0, Math.max(name.indexOf('.'), 0)), name,
            version, null, 0L, null, null);
    }

    /**
     * A package read from an .fpkg file that is not registered yet (id 0): created and updated now.
     */
    public FMEPackage(ParsedPackage parsed, String filePath, long size) {
        // Id 0 marks it as not yet registered; the two dates are separate new Date() calls.
        this(0L, parsed.getUid(), parsed.getPublisherUid(), parsed.getName(), parsed.getVersion(), filePath, size,
            new Date(), new Date());
    }

    private FMEPackage(Element node) {
        // Long.parseLong throws NumberFormatException when the id or size attribute is missing or
        // not numeric.
        this(Long.parseLong(node.attributeValue("id")), node.attributeValue("uid"), node.attributeValue("publisherUid"),
            node.attributeValue("name"), node.attributeValue("version"), node.attributeValue("path"),
            Long.parseLong(node.attributeValue("size")), FormattedDate.parseDateValue(node.attributeValue("created")),
            FormattedDate.parseDateValue(node.attributeValue("lastUpdated")));
    }

    /**
     * Reads the first PACKAGE child; null when there is none.
     */
    public static IFMEPackage getPackageFromNode(Element root) {
        // Only the first direct PACKAGE child is read, and it is built through the private
        // constructor.
        return Optional.ofNullable(root.element("PACKAGE")).map(FMEPackage::new).orElse(null);
    }

    @Override
    public long getId() {
        return id_;
    }

    @Override
    public String getUid() {
        return uid_;
    }

    @Override
    public String getPublisherUid() {
        return publisherUid_;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String getVersion() {
        return version_;
    }

    @Override
    public String getFilePath() {
        return filePath_;
    }

    @Override
    public long getSize() {
        return size_;
    }

    @Override
    public Date getCreated() {
        return created_;
    }

    @Override
    public Date getLastUpdated() {
        return lastUpdated_;
    }

    @Override
    public String getFormattedIdPair() {
        // The reverse of the dependency split: "pub" and "pkg" give back "pub.pkg". A dotless name
        // gives "" as the publisher uid, so the result starts with ".".
        return publisherUid_ + "." + uid_;
    }

    @Override
    public boolean isStub() {
        // The dependency constructor always passes a null path, so it always makes a stub.
        return filePath_ == null;
    }

    @Override
    public void encodeTo(Element root) {
        // These attribute names must stay in step with the private constructor, which parses them
        // back.
        Element elem = root.addElement("PACKAGE");
        elem.addAttribute("id", String.valueOf(id_));
        elem.addAttribute("uid", uid_);
        elem.addAttribute("publisherUid", publisherUid_);
        elem.addAttribute("name", name_);
        elem.addAttribute("version", version_);
        elem.addAttribute("path", filePath_);
        elem.addAttribute("size", String.valueOf(size_));
        elem.addAttribute("created", FormattedDate.formatDate(created_));
        elem.addAttribute("lastUpdated", FormattedDate.formatDate(lastUpdated_));
    }
}
