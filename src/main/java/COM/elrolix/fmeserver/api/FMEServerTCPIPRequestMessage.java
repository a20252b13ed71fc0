/*
 * Builds one request as a text buffer: the request type, then pairs each written as a NUL
 * character, keyword, '=' and value. Structured values such as the identity, maps, lists and
 * encodable objects first become an XML document whose root is named after the request type, and
 * that XML text is the pair's value. Besides the text, a request may carry a file, an input stream
 * or an output stream, with the direction kept in fileDirection_, plus two directive maps and a
 * CRC flag that callers read back through the getters.
 */
package COM.elrolix.fmeserver.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An internal class representing a generic TCP/IP request message.
 * A generic request message is constructed with a request type and identity.
 * Keyword-value pair, files and streams can be appended to build a complete request message.
 *  
 *
 */
public class FMEServerTCPIPRequestMessage implements IFMEServerRequestMessage
{
   private StringBuilder request_ = null;
   
   private File file_ = null;
   
   /**
    * Set by appendFile, appendInputStream and appendOutputStream; the last of these calls decides
    * it, and file or stream fields set earlier are left as they were.
    */
   private FileDirection fileDirection_ = null;
   
   private InputStream inputStream_ = null;
   
   private OutputStream outputStream_ = null;
   
   private Map<String, Object> tmDirectives_ = null;
   
   private Map<String, String> nmDirectives_ = null;
   
   private String requestType_ = null;
   
   /**
    * CRC checking is on unless setCRCChecking(false) is called.
    */
   private boolean CRCCheckingEnabled_ = true;
   
   public FMEServerTCPIPRequestMessage(String requestType, IFMEIdentity identity, String clientID)
   {
      this.requestType_ = requestType;
      
      this.request_ = new StringBuilder();
      this.request_.append(requestType);
      // The identity becomes an XML pair; a null identity adds nothing, since append skips nulls.
      // clientID must be non-null, and an empty one is left out, so type "T" with client "c" reads
      // "T\0identityObject=...\0clientID=c".
      this.append("identityObject",identity);
      
      if (!clientID.isEmpty())
      {
          this.appendString("clientID", clientID);
      }
   }
   
   public FMEServerTCPIPRequestMessage(String requestType, Map<String, Object> tmDirectives, Map<String, String> nmDirectives,
                                       IFMEIdentity identity, String clientID)
   {
      this.requestType_ = requestType;
      
      this.request_ = new StringBuilder();
      this.request_.append(requestType);
      // The directive maps are kept by reference and never written into the request text; only the
      // getters expose them.
      this.tmDirectives_ = tmDirectives;
      this.nmDirectives_ = nmDirectives;
      this.append("identityObject", identity);
      
      if (!clientID.isEmpty())
      {
          this.appendString("clientID", clientID);
      }
   }
   
   public String getSerializedRequest()
   {
      return this.request_.toString();
   }
   
   public File getFile()
   {
      return this.file_;
   }
   
   public FileDirection getFileDirection()
   {
      return this.fileDirection_;
   }
   
   public Map<String, Object> getTMDirectives()
   {
      return this.tmDirectives_;
   }
   
   public Map<String, String> getNMDirectives()
   {
      return this.nmDirectives_;
   }

   public void appendString(String requestKeyword, String requestValue)
   {
      if (requestKeyword == null || requestValue == null)
         return;
      
      // Each pair starts with a NUL separator, so type "GET" plus appendString("name","a") gives
      // "GET\0name=a"; a null keyword or value adds nothing.
      this.request_.append("\0");
      this.request_.append(requestKeyword);
      this.request_.append("=");
      this.request_.append(requestValue);
   }
   
   public void appendBool(String requestKeyword, boolean requestValue)
   {
      if (requestKeyword == null)
         return;
      
      this.request_.append("\0");
      this.request_.append(requestKeyword);
      this.request_.append("=");
      this.request_.append(requestValue?"true":"false");
   }
   
   public void appendKeywordValuePairs(ArrayList<String> requestKeywordValuePairs)
   {
      if (requestKeywordValuePairs == null)
         return;
      
      // Items are read two at a time as keyword and value, and the bound drops a trailing odd
      // item: size 5 yields pairs (0,1) and (2,3), and item 4 is ignored.
      for (int i = 0; i+1 < requestKeywordValuePairs.size(); i += 2)
      {
         this.appendString(requestKeywordValuePairs.get(i), requestKeywordValuePairs.get(i+1));
      }
   }
   
   public void appendFile(FileDirection direction, File file)
   {
      this.fileDirection_ = direction;
      this.file_ = file;
   }
   
   /**
    * Suppresses dom4j's own declaration and writes an XML 1.1 declaration by hand first; an
    * IOException is rethrown unchecked with its message.
    */
   public static String asXML1Dot1(Document document)
   {
      StringWriter out = new StringWriter();
      OutputFormat format = new OutputFormat();
      format.setEncoding("UTF-8");
      format.setSuppressDeclaration(true);
      out.write("<?xml version=\"1.1\" encoding=\"UTF-8\"?>");
      try
      {
         XMLWriter writer = new XMLWriter( out, format );
         writer.write( document );
         writer.flush();
      }
      catch (IOException e)
      {
         throw new RuntimeException("IOException while generating textual representation: " + e.getMessage());
      }
      
      return out.toString();
   }

   public InputStream getInputStream() 
   {
      return this.inputStream_;
   }

   public OutputStream getOutputStream() 
   {
      return this.outputStream_;
   }
   
   public void appendInputStream(InputStream inputStream)
   {
	   this.inputStream_ = inputStream;
	   this.fileDirection_ = FileDirection.SEND_STREAM;
   }
   
   public void appendOutputStream(OutputStream outputStream)
   {
	   this.outputStream_ = outputStream;
	   this.fileDirection_ = FileDirection.RECEIVE_STREAM;
   }

   public void appendURL(String requestKeyword, URL url)
   {
       // The URL must be non-null because toString is called before the null checks in
       // appendString.
       appendString(requestKeyword, url.toString());
   }
   
   public boolean getCRChecking()
   {
     return this.CRCCheckingEnabled_;
   }
   
   public void setCRCChecking(boolean enabled)
   {
     this.CRCCheckingEnabled_ = enabled;
   }
   
   public void appendStringMap(String requestKeyword, Map<String, String> requestValue) 
   { 
      if (requestKeyword == null || requestValue == null)
         return;


      Document xmlObject = DocumentHelper.createDocument();
      // The XML-based appends all use this pattern: a root named after the request type, text
      // taken from asXML rather than asXML1Dot1.
      Element root = xmlObject.addElement(this.requestType_);

      BaseObjectEncoder.addStringMapElement(root, requestValue);

      this.appendString(requestKeyword, xmlObject.asXML());
   }

   public void appendStringList(String requestKeyword, List<String> requestValue) 
   {      
      if (requestKeyword == null || requestValue == null)
         return;

      Document xmlObject = DocumentHelper.createDocument();
      Element root = xmlObject.addElement(this.requestType_);

      BaseObjectEncoder.addStringListElement(root, requestValue);
      
      this.appendString(requestKeyword, xmlObject.asXML());                                            
                        
   }

   public void append(String requestKeyword, IEncodable encodable) 
   {
      if (requestKeyword == null || encodable == null)
         return;

      Document xmlObject = DocumentHelper.createDocument();
      Element root = xmlObject.addElement(this.requestType_);

      // The encodable writes its own child elements under the root.
      encodable.encodeTo(root);

      this.appendString(requestKeyword, xmlObject.asXML());
   }

   public void appendId(String requestKeyword, UUID value)
   {
      // A null UUID adds no pair.
      if (value != null)
         this.appendString(requestKeyword, value.toString());
   }

   public void appendLongList(String requestKeyword, List<Long> values)
   {
      if (values == null)
         return;
      List<String> strings = new ArrayList<String>();
      // String.valueOf binds to the Object overload here, so a null element becomes the text
      // "null".
      for (Long value : values)
         strings.add(String.valueOf(value));
      this.appendStringList(requestKeyword, strings);
   }

   public void appendList(String requestKeyword, List<? extends IEncodable> values)
   {
      if (requestKeyword == null || values == null)
         return;

      Document xmlObject = DocumentHelper.createDocument();
      Element root = xmlObject.addElement(this.requestType_);
      // All values encode under one shared root as sibling elements; an empty list still adds a
      // pair whose value is a bare root element.
      for (IEncodable value : values)
         value.encodeTo(root);

      this.appendString(requestKeyword, xmlObject.asXML());
   }
}
