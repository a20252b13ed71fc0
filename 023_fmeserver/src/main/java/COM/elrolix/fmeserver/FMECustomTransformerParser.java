package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMECustomTransformer;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.WWJDParser;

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
import org.xml.sax.SAXException;

/**
 * A utility class for parsing an FME custom transformer into its various
 * components.
 */
public class FMECustomTransformerParser {

	// prefix
	private static final String kTokenStartHeader = "START_HEADER";
	/**
	 * A line containing this ends the current version block, and the next non-empty header line
	 * starts a new temporary file.
	 */
	private static final String kTokenEndHeader = "END_HEADER";

	// The tags we're looking for ...
	private static final String kTagTransformer = "TRANSFORMER";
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

	// version of the linked transformer
	private static final String kTagVersion = "FME_LINKED_TRANSFORMER_VERSION";

	// GUID of the transformer document
	private static final String kTagGUID = "FME_DOCUMENT_GUID";

	// marks a deprecated transformer
	private static final String kTagDeprecated = "XFORM_DEPRECATED";

	// the GUIDs the transformer had before
	private static final String kTagPriorGUIDs = "FME_DOCUMENT_PRIORGUID";
	
	private final String customTransformName_;
	private File customTransformFile_;

	/**
	 * Constructor of a FMECustomTransformerParser.
	 *
	 * @param customTransformFile
	 *            The file containing the custom transformer.
	 */
	public FMECustomTransformerParser(final String customTransformName,
			final File customTransformFile) {
		customTransformName_ = customTransformName;
		customTransformFile_ = customTransformFile;
	}
	
    /**
     * Parses the custom transformer file into its parts, setting the last
     * publish date to now.
     * @param customTransformLength the size of the uploaded transformer file
     * @throws FMEServerException 
     */
    public List<FMECustomTransformer> parse(final long customTransformLength) throws FMEServerException {

        // default the last publish date
        return this.parse(customTransformLength, new Date());
    }

	/**
	 * Parses the custom transformer file into its parts.
	 *
	 * @param customTransformLength
	 *            the size of the uploaded transformer file
	 * @param lastPublishDate
	 *            the transformer publishing date
	 * @throws FMEServerException
	 */
	public List<FMECustomTransformer> parse(final long customTransformLength, final Date lastPublishDate) throws FMEServerException {

		// Index 0 ends up holding the highest version seen when any version is at least 1. The
		// rest of the list has no sorted order.
		final List<FMECustomTransformer> customTransformers = new ArrayList<FMECustomTransformer>();
		
		final List<File> tempXMLFiles = this.getCustomTransformerVersionXMLContent();

		// A file with no non-empty "#!" header lines yields no blocks and is rejected here.
		if (tempXMLFiles.isEmpty()) {
			throw new FMEServerException("Invalid custom transformer file");
		}
		
		// need to do something about this leftover field...
		customTransformFile_ = null;
		
		// Because this starts at 1, a block whose version is below 1 is appended rather than put
		// first.
		long maxVersion = 1;	
			
		for (File tempXMLFile : tempXMLFiles) {
			// parse the extracted XML
			Document xmlDoc = null;
			final SAXReader reader = new SAXReader();
			try {
				// keep external entities and DTDs out of the parsed header
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				xmlDoc = reader.read(tempXMLFile);
			} catch (SAXException e) {
				throw new FMEServerException(e.getMessage());
			} catch (DocumentException e) {
				for (File fileToDelete : tempXMLFiles) {
					fileToDelete.delete();
				}
				throw new FMEServerException(e.getMessage());
			}
	
			// delete it
			tempXMLFile.delete();
	
			final String title = xmlDoc.valueOf(kTagTransformer + "/@" + kTagTitle);
	
			final String description = xmlDoc.valueOf(kTagTransformer + "/@" + kTagDescription);
	
			final String category = xmlDoc.valueOf(kTagTransformer + "/@" + kTagCategory);
	
			final String requirements = xmlDoc.valueOf(kTagTransformer + "/@" + kTagRequirements);
	
			final String requirementsKeyword = xmlDoc.valueOf(kTagTransformer + "/@" + kTagRequirementsKeyword);
	
			final String usage = xmlDoc.valueOf(kTagTransformer + "/@" + kTagUsage);
	
			final String history = xmlDoc.valueOf(kTagTransformer + "/@" + kTagHistory);
	
			final String lastSaveDate = xmlDoc.valueOf(kTagTransformer + "/@" + kTagLastSaveDate);
	
			final String lastSaveBuild = xmlDoc.valueOf(kTagTransformer + "/@" + kTagLastSaveBuild);
	
			// get the build number
			long buildNum = 0;
			try {
				buildNum = Long.parseLong(xmlDoc.valueOf(kTagTransformer + "/@" + kTagFMEBuildNum));
			} catch (NumberFormatException nfe) {
				// was not able to determine the build num
			}
	
			final String legalTermsConditions = xmlDoc.valueOf(kTagTransformer + "/@" + kTagLegalTermsConditions);

			// pull off the version, defaulting to 1
			long version = 1;
			try {
				// A missing or non-numeric version attribute leaves the version at 1.
				version = Long.parseLong(xmlDoc.valueOf(kTagTransformer + "/@" + kTagVersion));
			} catch (NumberFormatException nfe) {
				// was not able to determine the version
			}

			final String guid = xmlDoc.valueOf(kTagTransformer + "/@" + kTagGUID);	
			// Only "yes", in any letter case, marks the transformer deprecated; an absent
			// attribute reads as empty and gives false.
			final boolean isDeprecated = xmlDoc.valueOf(kTagTransformer + "/@" + kTagDeprecated).equalsIgnoreCase("yes");			
			final String priorguids = xmlDoc.valueOf(kTagTransformer + "/@" + kTagPriorGUIDs);

	        // Here only description, requirements, usage, history and legal terms pass through wwjdDecode.
	        final FMECustomTransformer customTransformer = new FMECustomTransformer(customTransformName_,
	        		version,
	                title,
	                WWJDParser.wwjdDecode(description),
	                customTransformLength, 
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
	                guid,
	                isDeprecated,
	                priorguids,
	                new FMEPropertyAccessor());
	        
	        // A version not below the best so far goes to the front, and ties go to the later
	        // block. Versions 1, 3, 2 in file order give the list 3, 1, 2.
	        if (version >= maxVersion) {
	        	customTransformers.add(0, customTransformer);
	        	maxVersion = version;
	        } else {
	        	customTransformers.add(customTransformer);
	        }
		}

		return customTransformers;
	}
	
	/**
	 * Writes the XML of each transformer version header to its own temporary file.
	 */
	private List<File> getCustomTransformerVersionXMLContent() throws FMEServerException {
		
		final List<File> xmlFiles = new ArrayList<File>();
		final List<OutputStreamWriter> fileWriters = new ArrayList<OutputStreamWriter>();
		final List<BufferedWriter> workspaceTempXMLWriters = new ArrayList<BufferedWriter>();
		
		InputStreamReader fileReader = null;
		BufferedReader workspaceReader = null;

		try {
			Charset charset = Utils.extractCharsetFromXmlDeclaration(customTransformFile_);
			fileReader = new InputStreamReader(new FileInputStream(customTransformFile_), charset);
			workspaceReader = new BufferedReader(fileReader);

			// before starting, spawn a temporary file to record the XML factored out of the workspace...
			String tempFilePrefix = "FME_" + customTransformFile_.getName() + "_";
			
			// replace dots in the prefix with underscores
			tempFilePrefix = tempFilePrefix.replace('.', '_');

			String workspaceLine;
			final String lineSeparator = System.getProperty("line.separator");
			
			boolean beginXMLWriting = false;
			
			File workspaceTempXMLFile = null;
			OutputStreamWriter fileWriter = null;
			BufferedWriter workspaceTempXMLWriter = null;
			
			while ((workspaceLine = workspaceReader.readLine()) != null) {
				// Only "#!" lines with text after the marker matter; every other line is skipped.
				if (workspaceLine.length() <= 2 || workspaceLine.charAt(0) != '#' || workspaceLine.charAt(1) != '!') {
					continue;
				}
				String prettyLine = workspaceLine.substring(2).trim();
				// START_HEADER lines are skipped without ending the scan, so the whole file is
				// read.
				if (prettyLine.contains(kTokenStartHeader)) {
					continue;
				} else if (prettyLine.contains(kTokenEndHeader)) {
					// This finishes the current version's file. It stays listed, and the finally
					// block closing it again does no harm.
					workspaceTempXMLWriter.flush();
					IOUtils.closeQuietly(workspaceTempXMLWriter);
					IOUtils.closeQuietly(fileWriter);
					beginXMLWriting = false;
				} else if (prettyLine.length() > 0) {
					// The first content line at the start or after an END_HEADER opens a new
					// temporary file. Each version block therefore gets its own file, in file
					// order.
					if (!beginXMLWriting) {
						workspaceTempXMLFile = File.createTempFile(tempFilePrefix, null);
						fileWriter = new OutputStreamWriter(new FileOutputStream(workspaceTempXMLFile), charset);
						workspaceTempXMLWriter = new BufferedWriter(fileWriter);
				
						xmlFiles.add(workspaceTempXMLFile);
						fileWriters.add(fileWriter);
						workspaceTempXMLWriters.add(workspaceTempXMLWriter);
						
						beginXMLWriting = true;
					}
				
					// The TRANSFORMER lookups in parse need a matching root, so a closing
					// WORKSPACE tag, in any letter case, is renamed.
					if (prettyLine.equalsIgnoreCase("</" + kTagWorkspace + ">")) {
						prettyLine = "</" + kTagTransformer + ">";
		            }
					workspaceTempXMLWriter.write(prettyLine + lineSeparator);
				}
			}
		} catch (IOException ioe) {
			throw new FMEServerException(ioe.getLocalizedMessage());
		} finally {
			// clean up
			for (BufferedWriter workspaceTempXMLWriter : workspaceTempXMLWriters) {
				IOUtils.closeQuietly(workspaceTempXMLWriter);
			}
			for (OutputStreamWriter fileWriter : fileWriters) {
				IOUtils.closeQuietly(fileWriter);
			}
			IOUtils.closeQuietly(workspaceReader);
			IOUtils.closeQuietly(fileReader);
		}

		// The caller owns these files; parse deletes each one after reading it.
		return xmlFiles;
	}
}
