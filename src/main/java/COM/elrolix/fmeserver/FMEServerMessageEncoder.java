/*
 * Turns server results into the response strings sent back to a client. Scalars become plain text,
 * while structured results are written under a root element named after the request type and
 * rendered as XML. Each structured call starts a new document, so document_ and root_ always
 * describe only the latest call.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.BaseObjectEncoder;
import COM.elrolix.fmeserver.api.FMEJob;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPRequestMessage;
import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEJob;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FMEServerMessageEncoder
{
   /**
    * Name given to the root element of every XML response.
    */
   private String requestType_;
   private Document document_;
   private Element root_;

   public FMEServerMessageEncoder(FMEServerClientRequest clientRequest)
   {
      this(clientRequest.getRequestType());
   }

   public FMEServerMessageEncoder(String requestType)
   {
      requestType_ = requestType;
   }

   /**
    * Replaces any earlier document, so each encode call builds its response from scratch.
    */
   private void initializeDocument()
   {
      document_ = DocumentHelper.createDocument();
      root_ = document_.addElement(requestType_);
   }

   private String renderXml()
   {
      return document_.asXML();
   }

   /**
    * A void result is answered with the literal "true".
    */
   public String encodeVoid() throws FMEServerMessageEncoderException
   {
      return "true";
   }

   public String encodeString(String val) throws FMEServerMessageEncoderException
   {
      return val;
   }

   public String encodeStringList(List<String> strList) throws FMEServerMessageEncoderException
   {
      initializeDocument();
      // A null list yields just the empty root element rather than an error; maps, jobs and
      // encodables below follow the same rule.
      if (strList != null)
      {
         BaseObjectEncoder.addStringListElement(root_, strList);
      }
      return renderXml();
   }
   
   @SuppressWarnings({"unchecked"})
   public String encodeStringMap(Map<String, String> strMap) throws FMEServerMessageEncoderException
   {
      initializeDocument();
      if (strMap != null)
      {
         BaseObjectEncoder.addStringMapElement(root_, strMap);
      }
      return renderXml();
   }

   /**
    * Encodes a map as a string map, turning its keys and values into strings with the given functions.
    */
   public <K, V> String encodeToStringMap(Map<K, V> map, Function<? super K, String> keyToString, Function<? super V, String> valueToString) throws FMEServerMessageEncoderException
   {
      // LinkedHashMap keeps the source map's iteration order. If two keys convert to the same
      // string, the later entry wins.
      Map<String, String> strMap = new LinkedHashMap<>();
      map.forEach((k, v) -> strMap.put(keyToString.apply(k), valueToString.apply(v)));
      return encodeStringMap(strMap);
   }

   public String encodeLong(long val) throws FMEServerMessageEncoderException
   {
      return String.valueOf(val);
   }

   /**
    * Plain text, as the client's getId() reads it.
    */
   public String encodeId(UUID id) throws FMEServerMessageEncoderException
   {
      return String.valueOf(id);
   }

   public String encodeBoolean(boolean val) throws FMEServerMessageEncoderException
   {
      return val ? "true" : "false";
   }
   
   public String encodeConfigurationMigrationPackage() throws FMEServerMessageEncoderException
   {
      initializeDocument();
      return renderXml();
   }

   /**
    * Jobs are rendered by FMEServerTCPIPRequestMessage.asXML1Dot1 rather than renderXml, and an
    * FMEServerException from either step is rethrown as FMEServerMessageEncoderException.
    */
   public String encodeJob(IFMEJob job) throws FMEServerMessageEncoderException
   {
      try
      {
         initializeDocument();
         if (job != null)
         {
            FMEJob.addElement(job, root_);
         }
         return FMEServerTCPIPRequestMessage.asXML1Dot1(document_);
      }
      catch (FMEServerException e)
      {
         throw new FMEServerMessageEncoderException(e);
      }
   }

   public String encodeJobs(List<IFMEJob> jobs) throws FMEServerMessageEncoderException
   {
      try
      {
         initializeDocument();
         if (jobs != null)
         {
            // Each job is appended in list order as a sibling under the root.
            for (IFMEJob job : jobs)
            {
               FMEJob.addElement(job, root_);
            }
         }
         return FMEServerTCPIPRequestMessage.asXML1Dot1(document_);
      }
      catch (FMEServerException e)
      {
         throw new FMEServerMessageEncoderException(e);
      }
   }

   /**
    * An empty root element stands for a null result.
    */
   public String encodeNull() throws FMEServerMessageEncoderException
   {
      initializeDocument();
      return renderXml();
   }

   public String encode(IEncodable encodable) throws FMEServerMessageEncoderException
   {
      initializeDocument();
      if (encodable != null)
      {
         encodable.encodeTo(root_);
      }
      return renderXml();
   }

   public String encode(Collection<? extends IEncodable> encodables) throws FMEServerMessageEncoderException
   {
      initializeDocument();
      if (encodables != null)
      {
         // Every element must be non-null; each one writes into the same root, in collection
         // order.
         for (IEncodable encodable : encodables)
         {
            encodable.encodeTo(root_);
         }
      }
      return renderXml();
   }
}
