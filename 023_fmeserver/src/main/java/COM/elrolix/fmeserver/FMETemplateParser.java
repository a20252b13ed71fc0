/*
 * Reads the templateInfo.xml entry from a zipped template file and builds an FMETemplate from its
 * metadata. The constructor only stores the template name and file; each parse call opens the
 * archive again. The entry is read by a SAXReader with external entities and external DTD loading
 * turned off. The parser then walks the dict, elem, key and string elements and keeps the last
 * value seen for each recognised key. Five free-text fields are passed through
 * WWJDParser.wwjdDecode before the FMETemplate is built.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETemplate;
import COM.elrolix.utility.WWJDParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FMETemplateParser
{
    /**
     * Name of the archive entry that holds the metadata; getEntry matches this name exactly.
     */
    private static final String kTemplateMetadataFileName = "templateInfo.xml";

    // Parser data keys for metadata properties
    private static final String kElementDict = "dict";
    private static final String kElementElem = "elem";
    private static final String kElementKey = "key";
    private static final String kElementString = "string";
    private static final String kKeyTitle = "Title";
    private static final String kKeyDescription = "Description";
    private static final String kKeyCategory = "Category";
    private static final String kKeyFmeBuildNum = "FmeBuildNum";
    private static final String kKeyHistory = "History";
    private static final String kKeyLastSaveBuild = "LastSaveBuild";
    private static final String kKeyLastSaveDate = "LastSaveDate";
    private static final String kKeyLegalTermsAndConditions = "LegalTermsAndConditions";
    private static final String kKeyRequirements = "Requirements";
    private static final String kKeyRequirementsKeyword = "RequirementsKeyword";
    private static final String kKeyUsage = "Usage";

    /**
     * Both fields are set once in the constructor, and parse only reads them, so one parser can be
     * used many times.
     */
    private final String templateName_;
    private final File templateFile_;

    /**
     * Constructor
     *
     * @param customFormatName template name
     * @param customFormatFile file object representing the template
     */
    public FMETemplateParser(String customFormatName, File customFormatFile)
    {
        templateName_ = customFormatName;
        templateFile_ = customFormatFile;
    }

    /**
     * @param templateLength length of the template file
     * @return FMETemplate object populated with info from templateInfo.xml
     */
    public FMETemplate parse(long templateLength) throws FMEServerException
    {
        // Delegates with the current time as the last publish date, so two parses of the same file
        // give different publish dates.
        return parse(templateLength, new Date());
    }

    /**
     * @param templateLength length of the template file
     * @param lastPublishDate overriding the last publish date
     * @return FMETemplate object populated with info from templateInfo.xml
     */
    public FMETemplate parse(long templateLength, Date lastPublishDate) throws FMEServerException
    {
        Document xmlDoc;

        try
        {
            // open the zip, get to the template metadata and extract it:
            try (ZipFile zipFile = new ZipFile(templateFile_))
            {
                ZipArchiveEntry entry = zipFile.getEntry(kTemplateMetadataFileName);

                // Nested try-with-resources closes the entry stream before the zip file, because
                // resources close in reverse order.
                try (InputStream metadataXMLStream = zipFile.getInputStream(entry))
                {
                    SAXReader reader = new SAXReader();
                    // do not resolve external entities or DTDs
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    xmlDoc = reader.read(metadataXMLStream);
                }
            }
        }
        catch(DocumentException | IOException | SAXException e)
        {
            // Any archive, I/O or XML error is wrapped in an FMEServerException, so xmlDoc is
            // always assigned whenever the code below runs.
            throw new FMEServerException(e);
        }

        // Fields to parse; missing keys keep their fallback value.
        String title = ""; //$NON-NLS-1$
        String description = ""; //$NON-NLS-1$
        String category = ""; //$NON-NLS-1$
        String requirements = ""; //$NON-NLS-1$
        String requirementsKeyword = ""; //$NON-NLS-1$
        String usage = ""; //$NON-NLS-1$
        String history = ""; //$NON-NLS-1$
        String lastSaveDate = ""; //$NON-NLS-1$
        String lastSaveBuild = ""; //$NON-NLS-1$
        // Stays 0 when FmeBuildNum is missing or cannot be parsed.
        long buildNum = 0;
        String legalTermsConditions = ""; //$NON-NLS-1$

        Element rootElem = xmlDoc.getRootElement();

        // The plist file contains 1 or more dict elements.
        Iterator<?> dictIterator = rootElem.elementIterator(kElementDict);
        // Only dict elements that are direct children of the root are visited. A key that appears
        // in a later dict overwrites the value from an earlier one, because each match simply
        // reassigns the field.
        while (dictIterator.hasNext())
        {
            Element dict = (Element) dictIterator.next();

            // The dict element contains 1 or more elem elements, which represent key-value pairs (metadata properties).
            Iterator<?> elemIterator = dict.elementIterator(kElementElem);
            while (elemIterator.hasNext())
            {
                // initialize/reset per-elem variables:
                String key = null;
                String val = null;

                Element elem = (Element) elemIterator.next();

                // An elem contains 2 children: key and string, these represent the metadata property name and value, respectively.
                Iterator<?> childIterator = elem.elementIterator();
                // If an elem has several key or string children, the last of each wins; children
                // with any other name are ignored.
                while (childIterator.hasNext())
                {
                    Element valueElem = (Element) childIterator.next();

                    String name = valueElem.getName();
                    if (name.equals(kElementKey))
                    {
                        key = valueElem.getText();
                    }
                    else if (name.equals(kElementString))
                    {
                        val = valueElem.getText();
                    }
                }

                // populate the Template object with the value
                if (key != null & val != null)
                {
                    // Matching is case-sensitive, so for example an elem keyed "title" falls to
                    // default and leaves the title empty.
                    switch(key)
                    {
                        case kKeyTitle:
                            title = val;
                            break;
                        case kKeyDescription:
                            description = val;
                            break;
                        case kKeyCategory:
                            category = val;
                            break;
                        case kKeyRequirements:
                            requirements = val;
                            break;
                        case kKeyRequirementsKeyword:
                            requirementsKeyword = val;
                            break;
                        case kKeyUsage:
                            usage = val;
                            break;
                        case kKeyHistory:
                            history = val;
                            break;
                        case kKeyLastSaveDate:
                            lastSaveDate = val;
                            break;
                        case kKeyLastSaveBuild:
                            lastSaveBuild = val;
                            break;
                        case kKeyFmeBuildNum:
                            try
                            {
                                // For example "20596" gives 20596, while "2.0" or " 123" throws.
                                // In that case buildNum keeps whatever it held before, which is 0
                                // or an earlier parsed value.
                                buildNum = Long.parseLong(val);
                            }
                            catch (NumberFormatException e)
                            {
                                // unparsable build number, keep the fallback value
                            }
                            break;
                        case kKeyLegalTermsAndConditions:
                            legalTermsConditions = val;
                            break;
                        default:
                    }
                }
            }
        }

        // Only description, requirements, usage, history and legal terms are passed through
        // wwjdDecode; the other strings go in as read. The template length comes from the caller
        // and is not measured from the file.
        return new FMETemplate(templateName_, title, WWJDParser.wwjdDecode(description), templateLength, category, WWJDParser.wwjdDecode(requirements), requirementsKeyword, WWJDParser.wwjdDecode(usage), WWJDParser.wwjdDecode(history), lastSaveDate, lastSaveBuild, buildNum, WWJDParser.wwjdDecode(legalTermsConditions), lastPublishDate, new FMEPropertyAccessor());
    }
}
