package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMECustomFormat;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.utility.WWJDParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A utility class for parsing an FME encrypted workspace into its various components.
 */
public class FMECustomFormatParser {
    
    // prefix
    private static final String kTokenStartHeader = "START_HEADER";
    /**
     * Only the text after this prefix is kept as the format line; "# FORMAT 1 abc" yields "abc".
     * The trailing space is part of the prefix, so "# FORMAT 1" alone never matches.
     */
    private static final String kTokenFormat1 = "# FORMAT 1 ";
    
    // The tags we're looking for ...
    private static final String kTagDataSource = "DATASOURCE";
    private static final String kTagWorkspace = "WORKSPACE";
    private static final String kTagTitle = "TITLE";
    private static final String kTagDescription = "DESCRIPTION";
    private static final String kTagCategory = "CATEGORY";
    private static final String kTagRequirements = "REQUIREMENTS";
    private static final String kTagRequirementsKeyword = "REQUIREMENTS_KEYWORD";
    private static final String kTagUsage = "USAGE";
    private static final String kTagHistory = "HISTORY";
    private static final String kTagLastSaveDate = "LAST_SAVE_DATE";
    private static final String kTagLastSaveBuild = "LAST_SAVE_BUILD";
    private static final String kTagFMEBuildNum = "FME_BUILD_NUM";
    private static final String kTagLegalTermsConditions = "LEGAL_TERMS_CONDITIONS";

    private final String customFormatName_;
    private File customFormatFile_;
    private final File origCustomFormatFile_;
    /**
     * Stays null when no line of the original file starts with kTokenFormat1, and parse then
     * stores null as the format line property.
     */
    private String format1_ = null;

    /**
     * Constructor of a FMECustomFormatParser.
     * @param customFormatName The custom format name
     * @param origCustomFormatFile temporary file having the workspace definition XML file
     * 		                  with workspace tags(such as #!, #FORMAT 1) 
     * @param customFormatFile The workspace definition file in FMW XML form
     */
    public FMECustomFormatParser(final String customFormatName, final File origCustomFormatFile,
    							final File customFormatFile) {
        customFormatName_ = customFormatName;
        customFormatFile_ = customFormatFile;
        origCustomFormatFile_ = origCustomFormatFile;
    }

    /**
     * Parses the custom format file into its parts, setting the last publish date to now.
     * @param customFormatLength the size of the uploaded custom format file
     * @throws FMEServerException 
     */
    public FMECustomFormat parse(final long customFormatLength) throws FMEServerException {

        // default the last publish date
        return this.parse(customFormatLength, new Date());
    }
    
    /**
     * Parses the custom format file into its parts.
     * @param customFormatLength the size of the uploaded custom format file
     * @param lastPublishDate the custom format publishing date
     * @throws FMEServerException 
     */
    public FMECustomFormat parse(final long customFormatLength, 
                                 final Date lastPublishDate) throws FMEServerException {

    	// get these from the original file
        // first pull any special content out of the original custom format file.
        this.getSpecialUnencryptedContent();

        // then read the tag values from the unencrypted xml
        final File workspaceTempXMLFile = this.getWorkspaceXMLContent();

        // need to do something about this leftover field...
        this.customFormatFile_ = null;

        // parse the extracted XML
        Document xmlDoc = null;
        // The file field was cleared above only after getWorkspaceXMLContent had read it. A second
        // parse on this instance therefore fails when that method tries to open the file again.
        final SAXReader reader = new SAXReader();
        try {
            // keep external entities and DTDs out of the parsed header
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xmlDoc = reader.read(workspaceTempXMLFile);
        } catch (SAXException e) {
            throw new FMEServerException(e.getMessage());
        } catch (DocumentException e) {
            throw new FMEServerException(e.getMessage());
        } finally {
            // delete now as its info is all recorded, or the read failed
            workspaceTempXMLFile.delete();
        }

        // Each lookup reads an attribute of the DATASOURCE root element. A missing attribute
        // yields an empty string, not null.
        final String title = xmlDoc.valueOf(kTagDataSource + "/@" + kTagTitle);

        final String description = xmlDoc.valueOf(kTagDataSource + "/@" + kTagDescription);

        final String category = xmlDoc.valueOf(kTagDataSource + "/@" + kTagCategory);

        final String requirements = xmlDoc.valueOf(kTagDataSource + "/@" + kTagRequirements);

        final String requirementsKeyword = xmlDoc.valueOf(kTagDataSource + "/@" + kTagRequirementsKeyword);

        final String usage = xmlDoc.valueOf(kTagDataSource + "/@" + kTagUsage);

        final String history = xmlDoc.valueOf(kTagDataSource + "/@" + kTagHistory);

        final String lastSaveDate = xmlDoc.valueOf(kTagDataSource + "/@" + kTagLastSaveDate);

        final String lastSaveBuild = xmlDoc.valueOf(kTagDataSource + "/@" + kTagLastSaveBuild);        

        // get the build number
        long buildNum = 0;
        try {
            // A missing or non-numeric FME_BUILD_NUM leaves the build number at 0, since parseLong
            // rejects the empty string.
            buildNum = Long.parseLong(xmlDoc.valueOf(kTagDataSource + "/@" + kTagFMEBuildNum));
        } catch (NumberFormatException nfe) {
        	// was not able to determine the build num
        }
        
        final String legalTermsConditions = xmlDoc.valueOf(kTagDataSource + "/@" + kTagLegalTermsConditions);
        
        // Rest of the fields from property accessors
        final IFMEPropertyAccessor propAccessor = new FMEPropertyAccessor();
		// format1_ was filled by getSpecialUnencryptedContent at the start of parse. It is null if
		// the original file had no format line.
		propAccessor.setProperty("fds_keywords", "fds_format_line",
				this.format1_);
        
        // Only description, requirements, usage, history and legal terms pass through wwjdDecode;
        // the other strings are stored as read.
        final FMECustomFormat customFormat = new FMECustomFormat(customFormatName_,
                title,
                WWJDParser.wwjdDecode(description),
                customFormatLength, 
                category,
                WWJDParser.wwjdDecode(requirements),
                requirementsKeyword,
                WWJDParser.wwjdDecode(usage),
                WWJDParser.wwjdDecode(history),                
                lastSaveDate,
                lastSaveBuild,
                buildNum,
                WWJDParser.wwjdDecode(legalTermsConditions),
                lastPublishDate,
                propAccessor);
        return customFormat;
    }

    /**
     * Extracts any special content that are not encrypted; such contents are tags (eg:#! or #FORMAT 1)
     * @throws FMEServerException 
     */
    private void getSpecialUnencryptedContent() throws FMEServerException {
        BufferedReader workspaceReader = null;

        try {
            // FileReader decodes with the platform default charset, not with the charset named in
            // the XML declaration.
            workspaceReader = new BufferedReader(new FileReader(origCustomFormatFile_));
            String workspaceLine;
            //Fetching the FORMAT1 :
            while ((workspaceLine = workspaceReader.readLine()) != null) {
				// Only the first matching line counts; the scan stops there, so later format lines
				// are ignored.
				if (workspaceLine.startsWith(kTokenFormat1)) {
					format1_ = workspaceLine.substring(kTokenFormat1.length());
					break;
				}
			}
        } catch (IOException ioe) {
            throw new FMEServerException(ioe.getLocalizedMessage());
        } finally {
            // clean up
            if (workspaceReader != null) {
                try {
                    workspaceReader.close();
                } catch (IOException e) {
                    throw new FMEServerException(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Extracts the tags from the workspace XML.
     * @return a temporary file containing the XML version of the workspace definition.
     * @throws FMEServerException 
     */
    private File getWorkspaceXMLContent() throws FMEServerException {
        InputStreamReader fileReader = null;
        BufferedReader workspaceReader = null;
        OutputStreamWriter fileWriter = null;
        BufferedWriter workspaceTempXMLWriter = null;
        File workspaceTempXMLFile;
        
        try {
            // Reading and writing share one charset, so the temporary copy has the same byte
            // encoding the source declared.
            Charset charset = Utils.extractCharsetFromXmlDeclaration(customFormatFile_);
            fileReader = new InputStreamReader(new FileInputStream(customFormatFile_), charset);
            workspaceReader = new BufferedReader(fileReader);

            // before starting, spawn a temporary file to record the XML factored out of the workspace...
            String tempFilePrefix = "FME_" + customFormatFile_.getName() + "_";
            // replace dots in the prefix with underscores
            tempFilePrefix = tempFilePrefix.replace('.', '_');

            // The fixed "FME_" start keeps the prefix above the three characters createTempFile
            // requires; "roads.fds" gives "FME_roads_fds_". A null suffix gives the default
            // ".tmp".
            workspaceTempXMLFile = File.createTempFile(tempFilePrefix, null);
            fileWriter = new OutputStreamWriter(new FileOutputStream(workspaceTempXMLFile), charset);
            workspaceTempXMLWriter = new BufferedWriter(fileWriter);

            String workspaceLine;
            final String lineSeparator = System.getProperty("line.separator");            

            while ((workspaceLine = workspaceReader.readLine()) != null) {
                // This check runs before the "#!" test, so any line containing START_HEADER ends
                // the copy, even one without the marker. Nothing after it is read.
                if (workspaceLine.contains(kTokenStartHeader)) {
                    break;
                }
                // Only lines that start with "#!" and have at least one more character are copied;
                // the marker is stripped and the rest trimmed.
                if (workspaceLine.length() <= 2 || workspaceLine.charAt(0) != '#' || workspaceLine.charAt(1) != '!') {
                    continue;
                }
                String prettyLine = workspaceLine.substring(2).trim();
                // The XPath lookups in parse expect a DATASOURCE root, so a closing WORKSPACE tag,
                // in any letter case, is renamed to match.
                if (prettyLine.equalsIgnoreCase("</" + kTagWorkspace + ">")) {
                	prettyLine = "</" + kTagDataSource + ">";
                }
                workspaceTempXMLWriter.write(prettyLine + lineSeparator);
            }
            workspaceTempXMLWriter.flush();
        } catch (IOException ioe) {
            throw new FMEServerException(ioe.getLocalizedMessage());
        } finally {
            // clean up
        	IOUtils.closeQuietly(workspaceTempXMLWriter);        	
        	// closeQuietly ignores nulls and close errors, so cleanup covers whatever was opened
        	// before a failure. Closing the buffered writer has already closed the stream beneath
        	// it.
        	IOUtils.closeQuietly(fileWriter);
        	IOUtils.closeQuietly(workspaceReader);        	
        	IOUtils.closeQuietly(fileReader);
        }

        // The caller owns this temporary file; parse deletes it once the XML has been read.
        return workspaceTempXMLFile;
    }
}
