/*
 * Decodes a client request made of NUL-separated name=value fields into typed parameters, and
 * gathers the security resource and action lists that go with it. A caller registers expected
 * names and types with setParam, then reads values through the getters. The first getter call runs
 * decode, which tokenizes the request string once. Each registered field is converted either
 * directly in setParameterValue or by parsing it as XML and building an API object in
 * getObjectFromNode, and the results are cached in decodedParams_. After decoding, a non-empty
 * client ID is appended to the resource list, which getRequestCredential hands out together with
 * the identity.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.BaseObjectEncoder;
import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMERepository;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMEService;
import COM.elrolix.fmeserver.api.FMEVersionControl;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupTask;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeInfo;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionMode;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMECategory;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebService;
import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.FMESubscriber;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.FMETopic;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberRegistration;
import COM.elrolix.fmeserver.api.project.FMEProject;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMEPublisher;
import COM.elrolix.fmeserver.api.relay.FMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherRegistration;
import COM.elrolix.fmeserver.api.schedule.FMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.FMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.FMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;
import COM.elrolix.utility.SafeDateTimeFormatter;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FMEServerMessageDecoder implements IFMEServerMessageConstants
{
   /**
    * Set after the first decode; every getter goes through decode, so parsing runs at most once
    * per instance.
    */
   private boolean decoded_;

   /**
    * Names accepted from the request, with the type each is converted to; fields whose name is
    * absent here are dropped. Registrations made after the first getter call have no effect,
    * because decoding has already happened.
    */
   private Map<String, ParamType> validParams_;
   /**
    * Converted values keyed by parameter name. TIMEREQUESTED stores under "secondsFromNow"
    * instead, and NOTIFICATIONMSG collects into one map under "notificationMsg".
    */
   private Map<String, Object> decodedParams_;

   private String requestString_;

   /**
    * Flat list read in pairs, name then value, as setSecurityParam and decode append them.
    */
   private List<String> securityResource_;
   private List<String> securityAction_;

   /**
    * Strips an optional APIVERSION header and then the first field that follows, keeping the rest
    * as the request string. Example: "APIVERSION=3\0X\0a=1\0b=2" becomes "X\0a=1\0b=2" after the
    * header, and the split below leaves "a=1\0b=2".
    */
   public FMEServerMessageDecoder(String rawFullRequest)
   {
      decoded_ = false;
      validParams_ = new HashMap<String, ParamType>();
      decodedParams_ = new HashMap<String, Object>();

      String rawRequest;
      if (rawFullRequest.startsWith("APIVERSION="))
      {
         // With no NUL after the header, indexOf gives -1 and substring(0) keeps the whole string.
         int firstDelim = rawFullRequest.indexOf("\0");
         rawRequest = rawFullRequest.substring(firstDelim + 1);
      }
      else
      {
         rawRequest = rawFullRequest;
      }

      // The limit of 2 splits only at the first NUL, so the fields after it stay together. A
      // request with no NUL leaves one part and an empty request string.
      String[] requestParts = rawRequest.split("\0", 2);
      String requestString;
      if (requestParts.length == 0)
         requestString = "";
      else
         requestString = (requestParts.length == 2) ? requestParts[1] : "";
      requestString_ = requestString;

      // Fresh lists here, so decode and setSecurityParam can append to them.
      securityResource_ = new ArrayList<String>();
      securityAction_ = new ArrayList<String>();

      // Every decoder accepts the caller identity and client ID without a setParam call;
      // getIdentity, getClientID and getRequestCredential read them.
      validParams_.put("identityObject", ParamType.IFMEIDENTITY);
      validParams_.put("clientID", ParamType.STRING);
   }

   public FMEServerMessageDecoder(FMEServerClientRequest clientRequest)
   {
      this(clientRequest.getRequestString(), clientRequest.getResource(), clientRequest.getAction());
   }

   /**
    * The request string is used as given, with no header stripping. The two lists are kept by
    * reference, so decode and setSecurityParam append into the caller's lists.
    */
   public FMEServerMessageDecoder(String requestString,
                                  List<String> fmeSecurityResource,
                                  List<String> fmeSecurityAction)
   {
      decoded_ = false;
      validParams_ = new HashMap<String, ParamType>();
      decodedParams_ = new HashMap<String, Object>();

      requestString_ = requestString;
      securityResource_ = fmeSecurityResource;
      securityAction_ = fmeSecurityAction;

      validParams_.put("identityObject", ParamType.IFMEIDENTITY);
      validParams_.put("clientID", ParamType.STRING);
   }

   private void decode() throws FMEServerMessageDecoderException
   {
      if (!decoded_)
      {
         decodeRequest();
         // The flag must be set before getClientID runs, because getClientID calls decode again;
         // with the flag still false that call would recurse.
         decoded_ = true;

         String clientId = getClientID();
         // A non-empty client ID adds the pair "client", id to the resource list only once, since
         // this block runs only on the first decode.
         if (!clientId.isEmpty())
         {
            securityResource_.add("client");
            securityResource_.add(clientId);
         }
      }
   }

   @SuppressWarnings({"StringEquality"})
   private void decodeRequest() throws FMEServerMessageDecoderException
   {
      // StringTokenizer skips empty tokens, so consecutive NULs produce no field.
      StringTokenizer tokenizer = new StringTokenizer(requestString_, "\0");
      while (tokenizer.hasMoreTokens())
      {
         String field = tokenizer.nextToken();
         int start_index;
         // Splitting at the first '=' lets values contain '='; for example "where=a=b" gives the
         // name "where" and the value "a=b". Fields with no '=' are ignored.
         start_index = field.indexOf("=");
         if (start_index == -1)
            continue;
         String paramName = field.substring(0, start_index);
         String paramValue = field.substring(start_index + "=".length());

         // Unregistered names are skipped silently rather than reported.
         ParamType paramType = validParams_.get(paramName);
         if (paramType == null)
            continue;

         // Scalar types are handled first; only when setParameterValue returns false is the value
         // treated as XML. A repeated name overwrites the earlier value, except for notification
         // messages, which accumulate.
         boolean handled = setParameterValue(paramName, paramType, paramValue, decodedParams_);
         if (handled)
            continue;

         setXmlParameterValue(paramName, paramType, paramValue, decodedParams_);
      }
   }

   /**
    * Converts values of the simple types and returns true, or returns false for XML-backed types
    * so the caller parses them. A value that does not parse as its declared number or URL type
    * raises FMEServerMessageDecoderException carrying the name, type and raw value.
    */
   private boolean setParameterValue(String paramName, ParamType paramType, String paramValue, Map<String, Object> params) throws FMEServerMessageDecoderException
   {
      switch (paramType)
      {
         case INT:
            try
            {
               Integer value = Integer.valueOf(paramValue);
               params.put(paramName, value);
               return true;
            }
            catch (NumberFormatException ex)
            {
               Object[] expected = {paramName, paramType.toString(), paramValue};
               throw new FMEServerMessageDecoderException(expected, ex);
            }

         case DOUBLE:
            try
            {
               Double value = Double.valueOf(paramValue);
               params.put(paramName, value);
               return true;
            }
            catch (NumberFormatException ex)
            {
               Object[] expected = {paramName, paramType.toString(), paramValue};
               throw new FMEServerMessageDecoderException(expected, ex);
            }

         case STRING:
            params.put(paramName, paramValue);
            return true;

         case LONG:
           try
           {
              Long value = Long.valueOf(paramValue);
              params.put(paramName, value);
              return true;
           }
           catch (NumberFormatException ex)
           {
              Object[] expected = {paramName, paramType.toString(), paramValue};
              throw new FMEServerMessageDecoderException(expected, ex);
           }

         case URL:
            try
            {
               URL value = new URL(paramValue);
               params.put(paramName, value);
               return true;
            }
            catch (MalformedURLException ex)
            {
               Object[] expected = {paramName, paramType.toString(), paramValue};
               throw new FMEServerMessageDecoderException(expected, ex);
            }

         case BOOLEAN:
            // Only the exact lowercase "true" gives true; "TRUE", "1" or an empty value all give
            // false.
            boolean value = paramValue.equals("true");
            params.put(paramName, value);
            return true;

         case TIMEREQUESTED:
         {
            try {
               // The value is read with the "yyyy-MM-dd-HH-mm" pattern, and any failure to read it
               // is wrapped in FMEServerMessageDecoderException.
               SafeDateTimeFormatter formatter = new SafeDateTimeFormatter("yyyy-MM-dd-HH-mm");
               long timeRequested = formatter.getDate(paramValue).getTime();
               long timeCurrent = System.currentTimeMillis();
               // Integer division truncates to whole seconds; a time 90,500 ms ahead gives 90, and
               // one 500 ms ahead gives 0, which counts as not in the future.
               long secondsFromNow = (timeRequested - timeCurrent) / 1000;

               if (secondsFromNow <= 0)
               {
                  // leave seconds from now to the default
                  // do nothing
               }
               else  // scheduled to start in the future
               {
                  // The value goes under the fixed key "secondsFromNow", not under paramName, and
                  // only for future times.
                  params.put("secondsFromNow", secondsFromNow);
               }
            }
            catch (Exception ex)
            {
               Object[] expected = {paramName, paramType.toString(), paramValue};
               throw new FMEServerMessageDecoderException(expected, ex);
            }

            return true;
         }
         case NOTIFICATIONMSG:
          {
              if(paramValue != null)
              {
                  // The value has the form "key:value" and is split at the first colon, so
                  // "subject:a:b" gives key "subject" and value "a:b". A value with no colon is
                  // ignored but still reported as handled.
                  String kNotificationMsgDelim = ":";
                  int start_index;
                  if ((start_index = paramValue.indexOf(kNotificationMsgDelim)) != -1)
                  {
                      String notificationMsgKey = paramValue.substring(0, start_index);
                      String notificationMsgVal = paramValue.substring(start_index + kNotificationMsgDelim.length());

                      // All notification fields share one map under "notificationMsg" whatever
                      // their registered name, so several fields build one map and a repeated key
                      // keeps its last value.
                      @SuppressWarnings("unchecked")
                      Map<String, String> msgMap = (Map<String, String>)params.get("notificationMsg");
                      if (msgMap == null)
                      {
                          Map<String, String> notifs = new HashMap<String, String>();
                          notifs.put(notificationMsgKey, notificationMsgVal);
                          params.put("notificationMsg", notifs);
                      }
                      else
                      {
                          msgMap.put(notificationMsgKey, notificationMsgVal);
                          params.put("notificationMsg", msgMap);
                      }
                   }
                }
               return true;
            }
         case FMEPROCESSTYPE:
         {
            if(paramValue != null)
            {
                // Enum valueOf must match a constant name exactly, including case.
                FMEProcessType configType = FMEProcessType.valueOf(paramValue);
                if(configType != null)
                {
                    params.put(paramName, (Object)configType);
                }
            }
            return true;
         }
         case FMEENCRYPTIONMODE:
         {
             if(paramValue != null)
             {
                 FMEEncryptionMode mode = FMEEncryptionMode.valueOf(paramValue);
                 if (mode != null)
                 {
                     params.put(paramName, (Object) mode);
                 }
             }
             return true;
         }

         // Returning false sends the value on to setXmlParameterValue.
         default:
         {
            return false;
         }
      }
   }

   /**
    * Parses the value as an XML document and converts its root element according to the type.
    * Malformed XML raises FMEServerMessageDecoderException, while a root the converter turns into
    * null leaves the parameter unset.
    */
   private static void setXmlParameterValue(String paramName, ParamType paramType,
                                            String paramValue,
                                            Map<String, Object> params) throws FMEServerMessageDecoderException
   {
      if (paramValue == null)
         return;

      Element root;
      try {
         // external entities and DTDs are not resolved for client-supplied XML
         SAXReader reader = new SAXReader();
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         root = reader.read(new StringReader(paramValue)).getRootElement();
      }
      catch (DocumentException | SAXException ex) {
         Object[] expected = {paramName, paramType.toString(), paramValue};
         throw new FMEServerMessageDecoderException(expected, ex);
      }

      Object object = getObjectFromNode(paramType, root);
      if (object == null)
         return;

      params.put(paramName, object);
   }

   /**
    * Maps each XML-backed type to its node decoder; any type without a case here gives null. Some
    * decoders receive null for an extra leading argument.
    */
   private static Object getObjectFromNode(ParamType paramType, Element root)
   {
      switch (paramType)
      {
         case IFMEIDENTITY:
            return FMEIdentity.getIdentityFromNode(root);

         case IFMEREPOSITORY:
            return FMERepository.getRepositoryFromNode(null, root);

         case IFMEJOBROUTERTAG:
            return FMEJobRouterTag.getJobRouterTagFromNode(root);

         case IFMESERVICE:
            return FMEService.getServiceFromNode(null, null, root);

         case IFMEUSERACCOUNT:
            return FMEUserAccount.getUserAccountFromNode(root);

         case IFMEUSERROLE:
            return FMEUserRole.getUserRoleFromNode(root);

         case IFMEAPPLICATIONRESOURCE:
            return FMEApplicationResource.getApplicationResourceFromNode(root);

         case IFMEUSERTOKEN:
            return FMEUserToken.getUserTokenFromNode(root);
         case IFMETASKCONFIG:
            return FMETransformationTaskConfig.getTransformationTaskConfigFromNode(root);

         case IFMETRIGGER:
         {
            // A trigger is first read as a date interval trigger; only if that gives null is it
            // read as a cron trigger.
            Object object = FMEDateIntervalTrigger.getDateIntervalTriggerFromNode(root);
            if (object != null)
               return object;

            return FMECronTrigger.getCronTriggerFromNode(root);
         }

         case IFMETASK:
            return FMETask.getTaskFromNode(root);
         case IFMETOPIC:
            return FMETopic.getTopicFromNode(root);
         case IFMESUBSCRIPTION:
            return FMESubscription.getSubscriptionFromNode(root);
         case IFMESUBSCRIBER:
            return FMESubscriber.getSubscriberFromNode(root);

         case FMESUBSCRIBERREGISTRATION:
            return FMESubscriberRegistration.getSubscriberRegistrationFromNode(root);
         case IFMEPUBLISHER:
            return FMEPublisher.getPublisherFromNode(root);
         case FMEPUBLISHERREGISTRATION:
            return FMEPublisherRegistration.getPublisherRegistrationFromNode(root);

         case IFMEPUBLICATION:
            return FMEPublication.getPublicationFromNode(root);
         case IFMERELAY:
            return FMERelay.getRelayFromNode(root);
         case IFMECATEGORY:
            return FMECategory.getCategoryFromNode(root);
         case IFMENOTIFICATION:
            return FMENotification.getNotificationFromNode(root);

         case STRINGLIST:
            return BaseObjectEncoder.getStringListFromNode(root);
         case STRINGMAP:
            return BaseObjectEncoder.getStringMapFromNode(root);
            
         case IFMEPROPERTYACCESSOR:
            return FMEPropertyAccessor.getPropertyAccessorFromNode(root);
            
         case IFMECONFIGURATIONFILTER:
            return FMEConfigurationFilter.getFilterFromNode(root);
            
         case IFMEPATH:
            return FMEPath.getPathFromNode(root);

         case IFMEPROCESSCONFIG:
            return FMEProcessConfig.getProcessConfigFromNode(root);

         case IFMESERVERNODEINFO:
            return FMEServerNodeInfo.getNodeInfoFromNode(root);

         case IFMECLEANUPTASK:
            return FMECleanupTask.getCleanupTaskFromNode(root);

         case IFMESHAREDRESOURCE:
            return FMESharedResource.getSharedResourceFromNode(null, root);
         case IFMENAMEDCONNECTION:
            return FMENamedConnection.getNamedConnectionFromNode(null, root);
         case IFMEWEBSERVICE:
            return FMEWebService.getServiceFromNode(null, root);

         case IFMECLEANUPCONFIG:
            return FMECleanupConfig.getCleanupConfigFromNode(root);

         case IFMEPROJECT:
            return FMEProject.getProjectFromNode(root);

         case IFMELDAPSERVER:
            return FMELdapServer.decodeFrom(root, null);
         case IFMEVERSIONCONTROL:
            return FMEVersionControl.getVersionControlFromNode(root);
         case IFMEOAUTHV1SERVICEINFO:
           return FMEOAuthV1ServiceInfo.decodeFrom(root);

         default:
            return null;
      }
   }

   /**
    * Registers or replaces the type for a name. It must be called before the first getter, since
    * decoding happens once and names added later are never read.
    */
   public void setParam(String paramName, ParamType paramType)
   {
      validParams_.put(paramName, paramType);
   }

   /**
    * Appends name and value as one more pair on the resource list. Pairs added before or after
    * decoding both reach the credential, because the same list object is handed out.
    */
   public void setSecurityParam(String name, String val)
   {
      securityResource_.add(name);
      securityResource_.add(val);
   }

   /**
    * Decodes first so the client pair is already in the resource list; the credential receives
    * these list objects themselves, not copies.
    */
   public FMEServerRequestCredential getRequestCredential() throws FMEServerMessageDecoderException
   {
      decode();
      return new FMEServerRequestCredential(getIdentity(), securityResource_, securityAction_);
   }

   /**
    * Returns null both for a missing field and for an XML value whose decoder gave null.
    */
   public Object getParamNullable(String keyword) throws FMEServerMessageDecoderException
   {
      decode();
      return decodedParams_.get(keyword);
   }

   /**
    * A missing value raises FMEServerMessageDecoderException naming "Object" as the expected type.
    */
   public Object getParam(String keyword) throws FMEServerMessageDecoderException
   {
      decode();
      Object obj = decodedParams_.get(keyword);
      if (obj == null)
      {
         Object[] expected = {keyword, "Object", "null"};
         throw new FMEServerMessageDecoderException(expected, null);
      }
      return obj;
   }

   /**
    * The cast assumes the name was registered as STRING; a value of another type raises
    * ClassCastException.
    */
   public String getStringNullable(String keyword) throws FMEServerMessageDecoderException
   {
      decode();
      return (String)decodedParams_.get(keyword);
   }

   public String getString(String keyword) throws FMEServerMessageDecoderException
   {
      decode();
      Object obj = decodedParams_.get(keyword);
      if (obj == null)
      {
         Object[] expected = {keyword, "String", "null"};
         throw new FMEServerMessageDecoderException(expected, null);
      }
      return (String)obj;
   }

   /**
    * The fallback is used only when the key is absent; a present key must hold a Boolean, that is,
    * be registered as BOOLEAN.
    */
   public boolean getBooleanOptional(String keyword, boolean fallback) throws FMEServerMessageDecoderException
   {
      decode();
      boolean val = fallback;
      if (decodedParams_.containsKey(keyword))
         val = (Boolean)decodedParams_.get(keyword);
      return val;
   }

   public boolean getBoolean(String keyword) throws FMEServerMessageDecoderException
    {
      decode();
      Object obj = decodedParams_.get(keyword);
      if (obj == null)
      {
         Object[] expected = {keyword, "boolean", "null"};
         throw new FMEServerMessageDecoderException(expected, null);
      }
      return (Boolean)obj;
   }

   /**
    * Assumes registration as INT; a missing value returns the fallback.
    */
   public int getIntegerOptional(String keyword, int fallback) throws FMEServerMessageDecoderException
   {
      Integer integer = (Integer) getParamNullable(keyword);
      return integer != null ? integer : fallback;
   }

   /**
    * Null when no identityObject field was sent or its XML decoded to null.
    */
   public IFMEIdentity getIdentity() throws FMEServerMessageDecoderException
   {
      decode();
      return (IFMEIdentity)decodedParams_.get("identityObject");
   }

   public String getClientID() throws FMEServerMessageDecoderException
   {
      decode();
      // The raw value passes through FMEServerUtils.prettyUpString before it is returned or
      // checked by decode.
      return FMEServerUtils.prettyUpString((String)decodedParams_.get("clientID"));
   }
}
