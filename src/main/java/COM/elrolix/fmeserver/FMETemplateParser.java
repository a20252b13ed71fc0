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

/**
 * This class parses the file representing a Custom Format Template.
 * The file is in the ZIP format.  The method that does the parsing
 * is the parse() method.
 *
 */
public class FMETemplateParser {
	// names of files stored in the template
	private static final String kTemplateMetadataFileName = "templateInfo.xml";
	
	//Below are the element names that can be found in templateInfo.xml.
	private static final String kElementDict = "dict";
	private static final String kElementElem = "elem";
	private static final String kElementKey = "key";
	private static final String kElementString = "string";
	
	//Below are the keys that can be found under a elem.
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
	
	// A Document representation of the XML in templateInfo.xml
	private Document xmlDoc_;
	// unique name of template package
	private String templateName_ = null;
	// template package file
	private File templateFile_;	
	
	/**
	 * Constructor for parsing a template file.
	 * 
	 * @param customFormatName name of the custom format (template) package.
	 * @param customFormatFile the template package file.
	 */
	public FMETemplateParser(String customFormatName, File customFormatFile) {		
		templateName_ = customFormatName;
		templateFile_ = customFormatFile;		
	}
	
	/**
	 * Parses the metadata inside the FMWT (template package) and returns 
	 * a template object containing the results.
	 * 
	 * @param templateLength size of the FMWT file in bytes
	 * @return FMETemplate
	 * @throws FMEServerException
	 */
	public FMETemplate parse(long templateLength) throws FMEServerException
	{
		return parse(templateLength, "", new Date());
	}

	public FMETemplate parse(long templateLength, Date lastPublishDate) throws FMEServerException
	{
		return parse(templateLength, "", lastPublishDate);
	}
	
	/**
	 * Parses the metadata inside the FMWT (template package) and returns 
	 * a template object containing the results.
	 * 
	 * @param templateLength size of the FMWT file in bytes
	 * @param publisherName name of the publisher
	 * @param publishDate publish date  
	 * @return FMETemplate
	 * @throws FMEServerException
	 */
	public FMETemplate parse(long templateLength, String publisherName, Date publishDate) throws FMEServerException {		
		try {						
			ZipFile zipFile = new ZipFile(templateFile_);			
			try {
				ZipArchiveEntry entry = zipFile.getEntry(kTemplateMetadataFileName);
				InputStream metadataXMLStream = zipFile.getInputStream(entry); 
			
				SAXReader reader = new SAXReader();
				// do not resolve external entities or DTDs from the template metadata
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				xmlDoc_ = reader.read(metadataXMLStream);			
				metadataXMLStream.close();
			} finally {
				zipFile.close();
			}
		}
		catch (DocumentException e) {
			throw new FMEServerException(e);
		}
		catch (SAXException e) {
			throw new FMEServerException(e);
		}
		catch (IOException e) {
			throw new FMEServerException(e);
		}		
		
		String title = "";
		String description = "";
		String category = "";
		String requirements = "";
		String requirementsKeyword = "";
		String usage = "";
		String history = "";
		String lastSaveDate = "";
		String lastSaveBuild = "";
		long buildNum = 0;
		String legalTermsConditions = "";
				
		Element rootElem = xmlDoc_.getRootElement();			
		
		for (Iterator iter = rootElem.elementIterator (kElementDict); iter.hasNext();) {
			Element dict = (Element) iter.next();
			for (Iterator it = dict.elementIterator (kElementElem); it.hasNext();) {
				String key = null;
				String val = null;
				Element elem = (Element) it.next();			
				for (Iterator itElem = elem.elementIterator (); itElem.hasNext();) {
					Element ev = (Element) itElem.next();
					String name = ev.getName();
					if (name.equals(kElementKey)) {
						key = ev.getText();
					}
					else if (name.equals((kElementString))) {
						val = ev.getText();
					}
				}
	
				if ((key != null) & (val != null)) {
					if (key.equals(kKeyTitle)) {
						title = val;				
					}
					else if (key.equals(kKeyDescription)) {
						description = val;				
					}
					else if (key.equals(kKeyCategory)) {
						category = val;				
					}
					else if (key.equals(kKeyRequirements)) {
						requirements = val;				
					}
					else if (key.equals(kKeyRequirementsKeyword)) {
						requirementsKeyword = val;				
					}
					else if (key.equals(kKeyUsage)) {
						usage = val;				
					}
					else if (key.equals(kKeyHistory)) {
						history = val;				
					}
					else if (key.equals(kKeyLastSaveDate)) {
						lastSaveDate = val;				
					}					
					else if (key.equals(kKeyLastSaveBuild)) {
						lastSaveBuild = val;				
					}
					else if (key.equals(kKeyFmeBuildNum)) {
						try {
							buildNum = Long.valueOf(val);
						} catch (NumberFormatException e) {
							// do nothing, just leave buildNum as zero
						}
					}
					else if (key.equals(kKeyLegalTermsAndConditions)) {
						legalTermsConditions = val;
					}
					else if (key.equals(kKeyRequirementsKeyword)) {
						requirementsKeyword = val;
					}
				}			
			}
		}
		
		description = WWJDParser.wwjdDecode(description);
        requirements = WWJDParser.wwjdDecode(requirements);
		usage = WWJDParser.wwjdDecode(usage);
		history = WWJDParser.wwjdDecode(history);
		legalTermsConditions = WWJDParser.wwjdDecode(legalTermsConditions);
		
        FMETemplate template = new FMETemplate(templateName_, title, description, templateLength, 
				category, requirements, requirementsKeyword, usage, history, lastSaveDate, 
				lastSaveBuild, buildNum, legalTermsConditions, publisherName, publishDate, null, new FMEPropertyAccessor());
          return template;		
	}    		
}
