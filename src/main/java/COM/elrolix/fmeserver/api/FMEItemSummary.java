/*
 * Holds one repository item's summary and converts it to and from ITEM_SUMMARY XML elements with
 * dom4j. Reading goes through getItemSummariesFromNode, which builds one instance per matching
 * child element with the private Element constructor. Writing goes through encodeTo or addElement,
 * which read every value back through the getters. Because the string getters prettify, a
 * parse-then-encode round trip writes prettified text, not the original attribute text. Two values
 * are derived rather than stored: the item type comes from the raw name, and the CPU percentage
 * comes from the average CPU and elapsed times.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.ds.FormattedDate;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Immutable item summary. Fields keep raw values, and the string getters return them passed
 * through prettyUpString.
 */
public class FMEItemSummary implements IFMEItemSummary, IFMEServerMessageConstants {

    /**
     * Raw name as parsed or passed in. getName prettifies it, but getType reads it unchanged.
     */
    private final String name_;
    private final String title_;
    private final String description_;
    private final String lastSaveDate_;
    private final UUID userID_;
    private final String userName_;
    private final Date lastPublishDate_;
    private final long totalFileSize_;
    private final long fileCount_;
    private final String repositoryName_;
    private final long avgElapsedTime_;
    private final long avgCpuTime_;
    private final long avgPeakMemUsage_;
    private final long totalRuns_;
    private final Date favoriteDate_;

    /**
     * Values are stored as given, with no checks.
     */
    public FMEItemSummary(
            String name, String title, String description, String lastSaveDate,
            UUID userID, String userName, Date lastPublishDate,
            long totalFilesSize, long fileCount, String repositoryName,
            long avgElapsedTime, long avgCpuTime, long avgPeakMemUsage, long totalRuns,
            Date favoriteDate
    ) {
        this.name_ = name;
        this.title_ = title;
        this.description_ = description;
        this.lastSaveDate_ = lastSaveDate;
        this.userID_ = userID;
        this.userName_ = userName;
        this.lastPublishDate_ = lastPublishDate;
        this.totalFileSize_ = totalFilesSize;
        this.fileCount_ = fileCount;
        this.repositoryName_ = repositoryName;
        this.avgElapsedTime_ = avgElapsedTime;
        this.avgCpuTime_ = avgCpuTime;
        this.avgPeakMemUsage_ = avgPeakMemUsage;
        this.totalRuns_ = totalRuns;
        this.favoriteDate_ = favoriteDate;
    }

    /**
     * Every numeric attribute and the user ID must be present and well formed. Long.parseLong
     * throws on a missing or non-numeric value, and UUID.fromString throws on a missing or
     * malformed ID. One bad ITEM_SUMMARY element therefore fails the whole list.
     */
    private FMEItemSummary(Element node) {
        this.name_ = node.attributeValue(kXmlItemSummary_Name);
        this.title_ = node.attributeValue(kXmlItemSummary_Title);
        this.description_ = node.attributeValue(kXmlItemSummary_Description);
        this.lastSaveDate_ = node.attributeValue(kXmlItemSummary_LastSaveDate);
        this.userName_ = node.attributeValue(kXmlItemSummary_UserName);
        // The user ID is parsed eagerly, so a malformed ID fails here before any later attribute
        // is read.
        this.userID_ = UUID.fromString(node.attributeValue(kXmlItemSummary_LastSaveUserID));
        // Both dates go through FormattedDate here and through FormattedDate.formatDate in
        // addElement, so reading and writing use the same helper class.
        this.lastPublishDate_
                = FormattedDate.parseDateValue(node.attributeValue(kXmlItemSummary_LastPublishDate));
        this.totalFileSize_
                = Long.parseLong(node.attributeValue(kXmlItemSummary_TotalFileSize));
        this.fileCount_
                = Long.parseLong(node.attributeValue(kXmlItemSummary_FileCount));
        this.repositoryName_ = node.attributeValue(kXmlItemSummary_RepositoryName);
        this.avgElapsedTime_
                = Long.parseLong(node.attributeValue(kXmlItemSummary_AvgElapsedTime));
        this.avgCpuTime_
                = Long.parseLong(node.attributeValue(kXmlItemSummary_AvgCpuTime));
        this.avgPeakMemUsage_
                = Long.parseLong(node.attributeValue(kXmlItemSummary_AvgPeakMemUsage));
        this.totalRuns_
                = Long.parseLong(node.attributeValue(kXmlItemSummary_TotalRuns));
        this.favoriteDate_
                = FormattedDate.parseDateValue(node.attributeValue(kXmlItemSummary_FavoriteDate));
    }

    @Override
    public String getName() { return FMEServerUtils.prettyUpString(this.name_); }

    /**
     * Classification reads the stored name_ directly rather than the prettified getName result, so
     * it sees exactly the text that was parsed or passed in.
     */
    @Override
    public IFMEItem.ItemType getType() { return FMEItem.getItemType(this.name_); }

    @Override
    public String getTitle() { return FMEServerUtils.prettyUpString(this.title_); }

    @Override
    public String getDescription() { return FMEServerUtils.prettyUpString(this.description_); }

    @Override
    public String getLastSaveDate() { return FMEServerUtils.prettyUpString(this.lastSaveDate_); }

    @Override
    public UUID getUserID() { return this.userID_; }

    @Override
    public String getUserName() { return FMEServerUtils.prettyUpString(this.userName_); }

    @Override
    public Date getLastPublishDate() { return this.lastPublishDate_; }

    @Override
    public long getFileCount() { return this.fileCount_; }

    @Override
    public long getTotalFileSize() { return this.totalFileSize_; }

    @Override
    public String getRepositoryName() { return FMEServerUtils.prettyUpString(this.repositoryName_); }

    @Override
    public long getAvgElapsedTime() { return this.avgElapsedTime_; }

    @Override
    public long getAvgCpuTime() { return this.avgCpuTime_; }

    @Override
    public double getAvgCpuPct() {
        // The cast makes the division floating point. With integer division, 50 / 200 would give 0
        // instead of 0.25. Worked example: CPU 50 and elapsed 200 give 50.0 / 200 * 100 = 25.0.
        // Elapsed zero or negative returns 0.0 instead of dividing. The result is not capped: CPU
        // 300 with elapsed 200 gives 150.0.
        return getAvgElapsedTime() > 0 ?
                ((double)getAvgCpuTime() / getAvgElapsedTime() * 100) : 0.0d;
    }

    @Override
    public long getAvgPeakMemUsage() { return this.avgPeakMemUsage_; }

    @Override
    public long getTotalRuns() { return this.totalRuns_; }

    @Override
    public Date getFavoriteDate() { return this.favoriteDate_; }

    /**
     * Only direct children named ITEM_SUMMARY are read, and the result follows their document
     * order. With no matching children the result is an empty list. The first malformed element
     * throws from its constructor, so no partial list is returned.
     */
    static List<IFMEItemSummary> getItemSummariesFromNode(Element itemsNode) {
        return itemsNode
                .elements(kXmlItemSummary_Element)
                .stream()
                .map(FMEItemSummary::new)
                .collect(Collectors.toList());
    }

    /**
     * Attributes come from the getters, so string values are written prettified, not raw. The
     * item's user ID must be non-null because toString() is called on it.
     */
    static void addElement(IFMEItemSummary item, Element root) {
        // Each call appends a new child element, so encoding the same item twice into one root
        // produces two ITEM_SUMMARY elements.
        Element elem = root.addElement(kXmlItemSummary_Element);
        elem.addAttribute(kXmlItemSummary_Name, item.getName());
        elem.addAttribute(kXmlItemSummary_Title, item.getTitle());
        elem.addAttribute(kXmlItemSummary_Description, item.getDescription());
        elem.addAttribute(kXmlItemSummary_LastSaveDate, item.getLastSaveDate());
        elem.addAttribute(kXmlItemSummary_UserName, item.getUserName());
        elem.addAttribute(kXmlItemSummary_LastSaveUserID, item.getUserID().toString());
        elem.addAttribute(kXmlItemSummary_LastPublishDate, FormattedDate.formatDate(item.getLastPublishDate()));
        // Numbers are written in decimal form with String.valueOf, the same form that
        // Long.parseLong reads back in the Element constructor. For example, 1024 is written as
        // "1024".
        elem.addAttribute(kXmlItemSummary_TotalFileSize, String.valueOf(item.getTotalFileSize()));
        elem.addAttribute(kXmlItemSummary_FileCount, String.valueOf(item.getFileCount()));
        elem.addAttribute(kXmlItemSummary_RepositoryName, item.getRepositoryName());
        elem.addAttribute(kXmlItemSummary_AvgElapsedTime, String.valueOf(item.getAvgElapsedTime()));
        elem.addAttribute(kXmlItemSummary_AvgCpuTime, String.valueOf(item.getAvgCpuTime()));
        elem.addAttribute(kXmlItemSummary_AvgPeakMemUsage, String.valueOf(item.getAvgPeakMemUsage()));
        elem.addAttribute(kXmlItemSummary_TotalRuns, String.valueOf(item.getTotalRuns()));
        elem.addAttribute(kXmlItemSummary_FavoriteDate, FormattedDate.formatDate(item.getFavoriteDate()));
    }

    @Override
    public void encodeTo(Element root) {
        // Delegates to the static writer, so encoding an instance and encoding through the
        // interface produce identical elements.
        addElement(this, root);
    }

    /**
     * Reading and writing share these attribute names, which are case-sensitive. Mixed casing such
     * as "fileCount" beside "totalfilesize" must stay exactly as it is, or previously written XML
     * no longer parses.
     */
    private static final String kXmlItemSummary_Element = "ITEM_SUMMARY";

    /**
     * Each constant is used both as the attribute read by the Element constructor and as the
     * attribute written by addElement. Renaming one therefore changes both directions at once.
     */
    private static final String kXmlItemSummary_Name = "name";
    private static final String kXmlItemSummary_Title = "title";
    private static final String kXmlItemSummary_Description = "description";
    private static final String kXmlItemSummary_LastSaveDate = "lastsavedate";
    private static final String kXmlItemSummary_LastSaveUserID = "lastsaveuserid";
    private static final String kXmlItemSummary_UserName = "username";
    private static final String kXmlItemSummary_LastPublishDate = "lastpublishdate";
    private static final String kXmlItemSummary_TotalFileSize = "totalfilesize";
    private static final String kXmlItemSummary_FileCount = "fileCount";
    private static final String kXmlItemSummary_RepositoryName = "repositoryname";
    private static final String kXmlItemSummary_AvgElapsedTime = "avgElapsedTime";
    private static final String kXmlItemSummary_AvgCpuTime = "avgCpuTime";
    private static final String kXmlItemSummary_AvgPeakMemUsage = "avgPeakMemUsage";
    private static final String kXmlItemSummary_TotalRuns = "totalRuns";
    private static final String kXmlItemSummary_FavoriteDate = "favoritedate";
}
