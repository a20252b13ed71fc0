/*
 * Turns a compiled custom transformer file that may hold several versions into one
 * FMECustomTransformer per version. getCustomTransformerVersionXMLContent reads the file in the
 * charset from its XML declaration, keeps only lines starting with "#!", and writes each version
 * into its own temp file. parse then reads each temp file with a SAXReader, takes attributes from
 * the TRANSFORMER root, and builds the objects. Temp files are deleted as each one is read, or all
 * together when one fails. Extraction reads customTransformFile_, which parse sets to null
 * afterwards, so each instance supports one parse.
 */
package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMECustomTransformer;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.FMEParsableTextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * FME Custom Transformer Parser class.
 */
public class FMECustomTransformerParser {
    /**
     * Lines containing START_HEADER are skipped, while END_HEADER closes the temp file of the
     * current version.
     */
    private static final String kTokenStartHeader           = "START_HEADER";
    private static final String kTokenEndHeader             = "END_HEADER";

    private static final String kTagTransformer              = "TRANSFORMER";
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
    /**
     * Version attribute; parse falls back to 1 when it is empty or not numeric.
     */
    private static final String kTagVersion                  = "FME_LINKED_TRANSFORMER_VERSION";
    private static final String kTagGUID                     = "FME_DOCUMENT_GUID";
    private static final String kTagDeprecated               = "XFORM_DEPRECATED";
    private static final String kTagPriorGUIDs               = "FME_DOCUMENT_PRIORGUID";

    private final String customTransformName_;
    /**
     * Not final because parse clears it once the temp XML files exist.
     */
    private File customTransformFile_;

    public FMECustomTransformerParser( String customTransformName, File customTransformFile )
    {
        customTransformName_ = customTransformName;
        customTransformFile_  = customTransformFile;

    }

    /**
     * Parse the image file and convert it into a FMECustomTransformer objects
     *
     * @param customTransformLength length of the custom transformer in bytes
     */
    public  List<FMECustomTransformer> parse( long customTransformLength )
        throws FMEServerException
    {
        // Uses the current time as the publish date.
        return parse(customTransformLength, new Date() ); // now
    } // parse()

    /**
     * Parse the image file and convert it into a FMECustomTransformer objects
     *
     * @param customTransformLength length of the custom transformer in bytes
     * @param lastPublishDate The date when the workspace was published
     */
    public  List<FMECustomTransformer> parse( long customTransformLength, Date lastPublishDate )
        throws FMEServerException
    {
        List<FMECustomTransformer> customTransformers = new ArrayList<>();

        List<File> tempXMLFiles = getCustomTransformerVersionXMLContent(); // Convert file to XML and get the filename
        // A file with no non-empty "#!" lines other than header markers yields no temp files and
        // is rejected here.
        if (tempXMLFiles.isEmpty()) {
            throw new FMEServerException("Invalid custom transformer file");
        }

        customTransformFile_ = null;   // From now on, we'll deal with the global temp XML files

        // Highest version seen so far, which decides whether each new entry goes to the front of
        // the list.
        long maxVersion = 1;

        // Process each linked XMLs of these transformer versions
        for (File tempXMLFile : tempXMLFiles) {

            SAXReader reader = ParserUtils.createSecureSaxReader();

            // Parse XML and retrieve these fields: Title, Description, Category, History, LastSaveDate, LastSaveBuild, BuildNum
            Document xmlDoc;
            try {
                xmlDoc = reader.read( tempXMLFile );
            } catch(DocumentException e) {
                // On a read error, every temp file in the list is deleted before the error is
                // rethrown, including ones not yet reached. Deleting an already-consumed file
                // again just fails quietly.
                for (File fileToDelete : tempXMLFiles) {
                    fileToDelete.delete();
                }
                throw new FMEServerException( e.getMessage() );
            }

            // Deleted only after a successful read; the failure path above handles the other case.
            tempXMLFile.delete();
            String title         = xmlDoc.valueOf( kTagTransformer+"/@"+kTagTitle );
            String description   = xmlDoc.valueOf( kTagTransformer+"/@"+kTagDescription );
            String category      = xmlDoc.valueOf( kTagTransformer+"/@"+kTagCategory );
            String requirements  = xmlDoc.valueOf( kTagTransformer+"/@"+kTagRequirements );
            String requirementsKeyword   = xmlDoc.valueOf( kTagTransformer+"/@"+kTagRequirementsKeyword );
            String usage          = xmlDoc.valueOf( kTagTransformer+"/@"+kTagUsage );
            String history        = xmlDoc.valueOf( kTagTransformer+"/@"+kTagHistory );
            String lastSaveDate   = xmlDoc.valueOf( kTagTransformer+"/@"+kTagLastSaveDate );
            String lastSaveBuild  = xmlDoc.valueOf( kTagTransformer+"/@"+kTagLastSaveBuild );
            long buildNum        = 0L;
            try{
                // An empty or non-numeric build attribute throws NumberFormatException, leaving
                // buildNum at 0.
                buildNum         = Long.parseLong(xmlDoc.valueOf( kTagTransformer+"/@"+kTagFMEBuildNum ));
            }catch(NumberFormatException e){
                // We're just going to leave the buildNum as zero.
            }
            String legalTermsConditions = xmlDoc.valueOf( kTagTransformer+"/@"+kTagLegalTermsConditions );
            String guid                 = xmlDoc.valueOf( kTagTransformer+"/@"+kTagGUID );
            long version               = 1;
            try{
                // A missing attribute yields an empty string, which fails parseLong, so
                // unversioned files count as version 1.
                version                 = Long.parseLong(xmlDoc.valueOf( kTagTransformer+"/@"+kTagVersion ));
            }catch(NumberFormatException e){
                // We're just going to leave the version as one.
            }
            // Any value other than "yes" in any letter case, including an empty one, means not
            // deprecated.
            boolean isDeprecated       = xmlDoc.valueOf( kTagTransformer+"/@"+kTagDeprecated ).equalsIgnoreCase("yes");

            // The prior GUIDs are kept as one raw attribute string, not split.
            String priorguids           = xmlDoc.valueOf( kTagTransformer+"/@"+kTagPriorGUIDs );

            // Requirements, usage, history and legal terms are decoded with FMEParsableTextDecode.
            // Title, description, keyword, GUID and prior GUIDs are passed exactly as read.
            FMECustomTransformer customTransformer = new FMECustomTransformer( customTransformName_ , version, title , description, customTransformLength, category,
                                        FMEParsableTextUtil.FMEParsableTextDecode(requirements), requirementsKeyword, FMEParsableTextUtil.FMEParsableTextDecode(usage), FMEParsableTextUtil.FMEParsableTextDecode(history),
                            lastSaveDate, lastSaveBuild, buildNum, FMEParsableTextUtil.FMEParsableTextDecode(legalTermsConditions), lastPublishDate,
                            guid, isDeprecated, priorguids, new FMEPropertyAccessor());

            // Only the first element is guaranteed to be the highest version, with the last one
            // read winning ties. For example, versions read as 1, 3, 2 give [1], then [3, 1], then
            // [3, 1, 2].
            if (version >= maxVersion) {
                customTransformers.add(0, customTransformer);
                maxVersion = version;
            }
            else {
                customTransformers.add(customTransformer);
            }
        }

        return customTransformers;
    }

    /**
     * Given the name of a compiled workspace file of a composite transformer having one or more versions, convert the workspace
     * to an XML temporary files and return the file names.
     * The XML lines are prefixed with "#!"
     */
    private List<File> getCustomTransformerVersionXMLContent()
        throws FMEServerException
    {
        // These three lists grow together, one entry per version, so finally can close every
        // writer even if an exception leaves the last one open.
        List<File> xmlFiles = new ArrayList<>();
        List<OutputStreamWriter> fileWriters = new ArrayList<>();
        List<BufferedWriter> workspaceTempXMLWriters = new ArrayList<>();
        InputStreamReader fileReader = null;
        BufferedReader workspaceReader = null;

        try {

            // Open a reader for the temp file
            Charset charset = ParserUtils.extractCharsetFromXmlDeclaration( customTransformFile_ );
            fileReader = new InputStreamReader( new FileInputStream( customTransformFile_ ), charset );
            workspaceReader = new BufferedReader( fileReader );

            // Prefix for the XML temp files
            String tempFilePrefix = "FME_"+customTransformFile_.getName()+"_";
            // Dots become underscores in the prefix; for example, a file named a.fmx gives the
            // prefix FME_a_fmx_.
            tempFilePrefix = tempFilePrefix.replace('.', '_');

            // Parse temp file, uncomment the XML lines and copy each version into its own temp file, ending it at the END_HEADER token
            String workspaceLine;
            String lineSeparator = System.getProperty("line.separator");
            // True while a version's temp file is open. The next non-empty "#!" line after
            // END_HEADER, or the first one in the file, opens a new file.
            boolean beginXMLWriting = false;

            OutputStreamWriter fileWriter = null;
            BufferedWriter workspaceTempXMLWriter = null;

            while ((workspaceLine = workspaceReader.readLine()) != null ){

                // Only lines longer than two characters that start with "#!" are used; the marker
                // is stripped and the rest is trimmed.
                if( workspaceLine.length() > 2 && workspaceLine.charAt(0) == '#' && workspaceLine.charAt(1) == '!' ){
                    String prettyLine   = workspaceLine.substring(2).trim();

                    if ( prettyLine.contains( kTokenStartHeader ) ) {
                        continue;
                    }

                    if ( prettyLine.contains( kTokenEndHeader ) ) {
                        // Flushed and closed here so the version's file is complete before parse
                        // reads it.
                        workspaceTempXMLWriter.flush();
                        IOUtils.closeQuietly(workspaceTempXMLWriter);
                        IOUtils.closeQuietly(fileWriter);
                        beginXMLWriting = false;
                        continue;
                    }

                    // Blank "#!" lines neither open a new file nor get written.
                    if ( prettyLine.length() > 0 ) {
                        if (!beginXMLWriting) {

                            File workspaceTempXMLFile = File.createTempFile( tempFilePrefix, null );
                            fileWriter = new OutputStreamWriter(new FileOutputStream(workspaceTempXMLFile), charset);
                            workspaceTempXMLWriter = new BufferedWriter(fileWriter);

                            xmlFiles.add(workspaceTempXMLFile);
                            fileWriters.add(fileWriter);
                            workspaceTempXMLWriters.add(workspaceTempXMLWriter);

                            beginXMLWriting = true;
                        }

                        // The match ignores case. The closing workspace tag is rewritten so it
                        // closes the TRANSFORMER root that parse queries.
                        if( prettyLine.equalsIgnoreCase( "</"+kTagWorkspace+">" ) ) {
                            prettyLine = "</"+kTagTransformer+">";
                        }

                        workspaceTempXMLWriter.write(prettyLine + lineSeparator);
                    }
                }
            }

         } catch (IOException e) {
            throw new FMEServerException(e.getLocalizedMessage());
         } finally {

            // closeQuietly on a writer already closed at END_HEADER does nothing harmful, so every
            // writer can be closed again here.
            for (BufferedWriter workspaceTempXMLWriter : workspaceTempXMLWriters) {
                IOUtils.closeQuietly(workspaceTempXMLWriter);
            }

            for (OutputStreamWriter fileWriter : fileWriters) {
                IOUtils.closeQuietly(fileWriter);
            }

            IOUtils.closeQuietly(workspaceReader );
            IOUtils.closeQuietly(fileReader);
         }

        // Files are listed in the order their versions appear in the source, which is the order
        // parse processes them.
        return xmlFiles;
    }
} // FMECustomTransformerParser
