package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMECustomFormat;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.utility.FMEParsableTextUtil;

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

/**
 * FME Custom Format Parser class.
 */
public class FMECustomFormatParser{
    private static final String kTokenStartHeader         = "START_HEADER";
    private static final String kTokenFormat1             = "# FORMAT 1 ";

    private static final String kTagDataSource               = "DATASOURCE";
    private static final String kTagWorkspace                = "WORKSPACE";
    private static final String kTagTitle                    = "TITLE";
    private static final String kTagDescription              = "DESCRIPTION";
    private static final String kTagCategory                 = "CATEGORY";
    private static final String kTagRequirements             = "REQUIREMENTS";
    private static final String kTagRequirementsKeyword      = "REQUIREMENTS_KEYWORD";
    private static final String kTagUsage                    = "USAGE";
    private static final String kTagHistory                  = "HISTORY";
    private static final String kTagLastSaveDate             = "LAST_SAVE_DATE";
    private static final String kTagLastSaveBuild            = "LAST_SAVE_BUILD";
    private static final String kTagFMEBuildNum              = "FME_BUILD_NUM";
    private static final String kTagLegalTermsConditions     = "LEGAL_TERMS_CONDITIONS";

    private final String customFormatName_;
    private File customFormatFile_; // the file container that is being parsed
    private final File origCustomFormatFile_; // the original file container
    private String format1_; // holds the content of the first "# FORMAT 1 " line

    /**
     * origCustomFormatFile is read as plain text for the "# FORMAT 1 " line, while
     * customFormatFile is the one converted to XML.
     */
    public FMECustomFormatParser( String customFormatName, File origCustomFormatFile , File customFormatFile )
    {
        format1_ = null;
        customFormatName_ = customFormatName;
        customFormatFile_  = customFormatFile;
        origCustomFormatFile_  = origCustomFormatFile;
    }

    /**
     * Parse the image file and convert it into a FMECustomFormat object
     *
     * @param customFormatLength length of the custom format in bytes
     */
    public FMECustomFormat parse( long customFormatLength )
        throws FMEServerException
    {
        // The current time stands as the publish date.
        return parse(customFormatLength, new Date() ); // now

    } // parse()

    /**
     * Parse the image file and convert it into a FMECustomFormat object
     *
     * @param customFormatLength length of the custom format in bytes
     * @param lastPublishDate    the date when this custom format was published
     */
    public FMECustomFormat parse( long customFormatLength, Date lastPublishDate )
        throws FMEServerException
    {
        // Fills format1_ for the property set at the end of parse. If no such line exists,
        // format1_ stays null and null is stored as fds_format_line.
        getSpecialUnencryptedContent(); // Lines like "# FORMAT 1" are read from the original file in plain text
        // Must run before customFormatFile_ is cleared on the next line, since the conversion
        // reads that field. After this, a second parse on the same instance has no file to
        // convert.
        File   workspaceTempXMLFile = getWorkspaceXMLContent(); // Convert file to XML and get the filename
        customFormatFile_ = null;   // From now on, we'll deal with the global temp XML file

        SAXReader reader = ParserUtils.createSecureSaxReader();

        // Parse XML and retrieve these fields: Title, Description, Category, History, LastSaveDate, LastSaveBuild, BuildNum
        Document xmlDoc;
        try {
            xmlDoc = reader.read( workspaceTempXMLFile );
        } catch(DocumentException e) {
            throw new FMEServerException( e.getMessage() );
        } finally {
            // The temp XML file is deleted whether or not the read succeeds.
            workspaceTempXMLFile.delete();
        }
        // Every field is an attribute of the DATASOURCE root. A missing attribute gives an empty
        // string from valueOf, not null.
        String title         = xmlDoc.valueOf( kTagDataSource+"/@"+kTagTitle );
        String description   = xmlDoc.valueOf( kTagDataSource+"/@"+kTagDescription );
        String category      = xmlDoc.valueOf( kTagDataSource+"/@"+kTagCategory );
        String requirements  = xmlDoc.valueOf( kTagDataSource+"/@"+kTagRequirements );
        String requirementsKeyword = xmlDoc.valueOf( kTagDataSource+"/@"+kTagRequirementsKeyword );
        String usage          = xmlDoc.valueOf( kTagDataSource+"/@"+kTagUsage );
        String history        = xmlDoc.valueOf( kTagDataSource+"/@"+kTagHistory );
        String lastSaveDate   = xmlDoc.valueOf( kTagDataSource+"/@"+kTagLastSaveDate );
        String lastSaveBuild  = xmlDoc.valueOf( kTagDataSource+"/@"+kTagLastSaveBuild );
        long buildNum        = 0L;
        try{
            // A missing or non-numeric FME_BUILD_NUM leaves 0, e.g. "" or "abc" both give 0.
            buildNum         = Long.parseLong(xmlDoc.valueOf( kTagDataSource+"/@"+kTagFMEBuildNum ));
        }catch(NumberFormatException e){
            // We're just going to leave the buildNum as zero.
        }
        String legalTermsConditions = xmlDoc.valueOf( kTagDataSource+"/@"+kTagLegalTermsConditions );

        IFMEPropertyAccessor propAccessor = new FMEPropertyAccessor();
        propAccessor.setProperty("fds_keywords", "fds_format_line", format1_);

        // Description, requirements, usage, history and legal terms are decoded from FME parsable
        // text. Title, category, keyword and the save fields are passed as read.
        return new FMECustomFormat( customFormatName_ , title , FMEParsableTextUtil.FMEParsableTextDecode(description), customFormatLength, category,
                                    FMEParsableTextUtil.FMEParsableTextDecode(requirements), requirementsKeyword, FMEParsableTextUtil.FMEParsableTextDecode(usage),
                                    FMEParsableTextUtil.FMEParsableTextDecode(history), lastSaveDate, lastSaveBuild, buildNum, FMEParsableTextUtil.FMEParsableTextDecode(legalTermsConditions),
                                    lastPublishDate, propAccessor);
    }

    /**
     * Retrieve specific plain text lines from the original file
     */
    private void getSpecialUnencryptedContent()
        throws FMEServerException
    {
        BufferedReader workspaceReader  = null;

        try {
            // Open a reader for the original file
            workspaceReader  = new BufferedReader(new FileReader( origCustomFormatFile_ ) );

            String workspaceLine;
            // Only the first matching line is used. The token includes a trailing space, so "#
            // FORMAT 1 X" yields "X" and a bare "# FORMAT 1" never matches.
            while ((workspaceLine = workspaceReader.readLine()) != null){ // use orig file
                if (workspaceLine.startsWith(kTokenFormat1)){
                   // Found the first format 1 line, extract its data
                   format1_ = workspaceLine.substring(kTokenFormat1.length());
                   break;
                }
            }
        } catch (IOException e) {
            throw new FMEServerException(e.getLocalizedMessage());
        } finally {
          // An IOException from close is thrown from finally and replaces any exception raised in
          // the try block.
          try {
              //close the original file
              if( workspaceReader  != null ) workspaceReader.close();
          } catch (IOException e) {
             throw new FMEServerException(e.getLocalizedMessage());
          }
        }
    } // getSpecialUnencryptedContent()
    /**
     * Given the name of a workspace file, convert the workspace to an XML temporary file and return the file name.
     * The XML lines are prefixed with "#!"
     */
    private File getWorkspaceXMLContent()
        throws FMEServerException
    {
        InputStreamReader fileReader = null;
        BufferedReader workspaceReader  = null;
        OutputStreamWriter fileWriter = null;
        BufferedWriter workspaceTempXMLWriter = null;
        File workspaceTempXMLFile = null;
        try {
            // Open a reader for the temp file
            Charset charset = ParserUtils.extractCharsetFromXmlDeclaration( customFormatFile_ );
            // The temp file is written with the same charset it is read with, so the XML
            // declaration copied into it still matches its bytes.
            fileReader = new InputStreamReader( new FileInputStream( customFormatFile_ ), charset );
            workspaceReader  = new BufferedReader( fileReader );

            // Open a writer for the XML file
            String tempFilePrefix = "FME_"+customFormatFile_.getName()+"_";
            // Dots become underscores, e.g. "a.fds" gives the prefix "FME_a_fds_". The "FME_" part
            // also keeps the prefix at the three characters createTempFile requires.
            tempFilePrefix = tempFilePrefix.replace('.', '_');
            workspaceTempXMLFile = File.createTempFile( tempFilePrefix, null );
            fileWriter = new OutputStreamWriter(new FileOutputStream(workspaceTempXMLFile),charset);
            workspaceTempXMLWriter = new BufferedWriter(fileWriter);

            // Parse temp file, uncomment the XML lines and copy it into the Writer until the START_HEADER token is found
            String workspaceLine;
            String lineSeparator = System.getProperty("line.separator");
            // Stops at the first line containing START_HEADER anywhere, with or without the "#!"
            // marker. No later line is read.
            while ((workspaceLine = workspaceReader.readLine()) != null &&
                    !workspaceLine.contains( kTokenStartHeader ) )
            {
                // Keeps only lines longer than two characters that start with "#!". A bare "#!"
                // line and all unmarked lines are dropped.
                if( workspaceLine.length() > 2 && workspaceLine.charAt(0) == '#' && workspaceLine.charAt(1) == '!' ){
                    String prettyLine   = workspaceLine.substring(2).trim();

                    // Rewrites the closing tag to DATASOURCE, the element name the lookups in
                    // parse query.
                    if( prettyLine.equalsIgnoreCase( "</"+kTagWorkspace+">" ) ) {
                            prettyLine = "</"+kTagDataSource+">";
                    }
                    workspaceTempXMLWriter.write(prettyLine + lineSeparator);
                }
            }
            workspaceTempXMLWriter.flush();
         } catch (IOException e) {
            IOUtils.closeQuietly(workspaceTempXMLWriter);
            IOUtils.closeQuietly(fileWriter);
            if( workspaceTempXMLFile != null ) workspaceTempXMLFile.delete();
            throw new FMEServerException(e.getLocalizedMessage());
         } finally {
            // The buffered writer is closed before the stream it wraps, so its buffer reaches the
            // stream first. Close errors are ignored.
            IOUtils.closeQuietly(workspaceTempXMLWriter);
            IOUtils.closeQuietly(fileWriter);
            IOUtils.closeQuietly(workspaceReader );
            IOUtils.closeQuietly(fileReader);
         }
        return workspaceTempXMLFile;
    }

} // FMECustomFormatParser
