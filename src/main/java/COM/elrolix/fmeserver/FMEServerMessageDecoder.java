/*
 * Decodes a serialized client request into typed parameters and builds the request's security
 * credential from it. A constructor stores the raw request string, the security resource and
 * action lists, and registers two parameters: identityObject and clientID. Callers register
 * further parameter names and types with setParam, and then call a getter. The first getter splits
 * the string into NUL-separated name=value fields and converts each registered field. Simple types
 * are parsed directly, and all other types are parsed as XML elements. Decoding happens only once,
 * so a parameter registered after the first getter call is never decoded.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.BaseObjectEncoder;
import COM.elrolix.fmeserver.api.FMEIdentity;
import COM.elrolix.fmeserver.api.FMEJobRouterTag;
import COM.elrolix.fmeserver.api.FMEPasswordReset;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMERepository;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.FMEService;
import COM.elrolix.fmeserver.api.FMEVersionControl;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.apps.FMEImageMetadata;
import COM.elrolix.fmeserver.api.apps.FMEServerApp;
import COM.elrolix.fmeserver.api.apps.FMEServerAppSuite;
import COM.elrolix.fmeserver.api.automation.FMEAutomation;
import COM.elrolix.fmeserver.api.automation.FMEAutomationEventId;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLink;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLog;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNode;
import COM.elrolix.fmeserver.api.automation.FMEAutomationNodeStatus;
import COM.elrolix.fmeserver.api.automation.FMEAutomationStatus;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.FMECleanupTask;
import COM.elrolix.fmeserver.api.configuration.FMEPasswordExpirationConfig;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.event.FMESystemEvent;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeInfo;
import COM.elrolix.fmeserver.api.management.encryption.FMEEncryptionMode;
import COM.elrolix.fmeserver.api.management.passwordRule.FMEPasswordRuleInfo;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMECategory;
import COM.elrolix.fmeserver.api.management.security.FMELdapServer;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebService;
import COM.elrolix.fmeserver.api.notification.FMEAggregator;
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
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.FMESharedResource;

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

/**
 * An object responsible for reading a serialized FMEServerClientRequest.
 * 
 * This decoder reads all the parameters of the message, storing them as
 * values of the types registered for them.
 * It also stores the Identity of the message and the clientID of the message.
 */
public class FMEServerMessageDecoder implements IFMEServerMessageConstants 
{
	
	/**
	 * Construct a Server Message Decoder from a FME Server Client Request.  The 
	 * Server Client Request should contain the serialized strings to decode.
	 * 
	 * @param clientRequest The FMEServerClientRequest containing the serialized
	 * request string.
	 */
	public FMEServerMessageDecoder(final FMEServerClientRequest clientRequest)
	{
		// Delegates to the list-based constructor, so the request's own resource and action lists
		// become the decoder's lists and later receive the client entries.
		this(clientRequest.getRequestString(), 
				clientRequest.getResource(), 
				clientRequest.getAction());
	}

	/**
	 * Construct a Server Message Decoder from a serialized String with
	 * specified available resource keywords and action keywords.
	 * 
	 * @param requestString The string containing serialized parameters.
	 * @param fmeSecurityResource The list of valid resource keywords.
	 * @param fmeSecurityAction The list of valid action keywords.
	 */
	public FMEServerMessageDecoder(final String requestString, 
			final List<String> fmeSecurityResource,
			final List<String> fmeSecurityAction)
	{
		// The lists are kept as given rather than copied, so decode() and setSecurityParam append
		// to the caller's resource list.
		requestString_ = requestString;
		securityResource_ = fmeSecurityResource;
		securityAction_ = fmeSecurityAction;
	
		// Both constructors register these two names so that getIdentity, getClientID and the
		// client security resource work without any setParam call.
		validParams_.put("identityObject", ParamType.IFMEIDENTITY);
		validParams_.put("clientID", ParamType.STRING);
	}
	
	/**
	 * Builds a decoder from a full raw request whose fields are separated by NUL characters, with
	 * empty security resource and action lists.
	 */
	public FMEServerMessageDecoder(String rawFullRequest) 
	{
		String rawRequest;
		// An optional leading APIVERSION= field is removed up to and including its first NUL. If
		// there is no NUL, indexOf gives -1 and substring(0) keeps the whole string.
		if (rawFullRequest.startsWith("APIVERSION="))
		{
			final int firstDelim = rawFullRequest.indexOf("\0");
			rawRequest = rawFullRequest.substring(firstDelim + 1);
		} else
		{
			rawRequest = rawFullRequest;
		}
		// The limit of 2 splits only at the first NUL. The part before it is dropped, and
		// everything after it, with its own NULs, becomes the request string.
		final String[] requestParts = rawRequest.split("\0", 2);
		final String requestString;
		if (requestParts.length == 0)
		{
			requestString = "";
		}
		else if (requestParts.length == 2)
		{
			// For example, "x\0a=1\0b=2" keeps "a=1\0b=2".
			requestString = requestParts[1];
		}
		else
		{
			// With no NUL at all the split yields one part, so no parameters will decode.
			requestString = "";
		}
		
		requestString_ = requestString;
		// Mutable lists are needed because decode() and setSecurityParam append to the resource
		// list.
		securityResource_ = new ArrayList<String>();
		securityAction_ = new ArrayList<String>();
		validParams_.put("identityObject", ParamType.IFMEIDENTITY);
		validParams_.put("clientID", ParamType.STRING);
	}

	// delayed decode - the expected params have to be registered before we decode
	private void decode() throws FMEServerMessageDecoderException
	{
		// Runs the parse at most once, so every getter may call this freely.
		if (!decoded_) {
			decodeRequest();
			// The flag must be set before getClientID runs, because getClientID calls decode()
			// again; with the flag still false it would recurse. If decodeRequest throws, the flag
			// stays false and the next getter parses again.
			decoded_ = true;
			// register the client id as a security resource
			final String clientId = getClientID();
			// Adds the pair "client", id to the resource list in that order. An empty client id
			// adds nothing.
			if (!clientId.isEmpty()) {
				securityResource_.add("client");
				securityResource_.add(clientId);
			}
		}
	}
	
	private void decodeRequest() throws FMEServerMessageDecoderException 
	{
		// StringTokenizer skips empty tokens, so consecutive NULs or a trailing NUL produce no
		// fields.
		final StringTokenizer tokenizer = new StringTokenizer(requestString_, "\0");
		while(tokenizer.hasMoreTokens())
		{
			final String field = tokenizer.nextToken();
			final String paramName;
			final String paramValue;
			// Fields without '=' are ignored. Otherwise the name ends at the first '=', so
			// "clientID=a=b" gives the name clientID and the value "a=b".
			int start_index;
			// testing to see if the equal sign exists
			if ((start_index = field.indexOf("=")) == -1)
				continue;
			paramName = field.substring(0, start_index);
			paramValue = field.substring(start_index 
					+ "=".length());
			
			// Names that were not registered through a constructor or setParam are skipped
			// silently.
			final ParamType paramType = validParams_.get(paramName);
			if (paramType == null) {
				continue;
			}
			// A repeated name overwrites the earlier value, except for NOTIFICATIONMSG, which
			// accumulates entries in one map.
			final boolean handled = setParameterValue(paramName, paramType, paramValue, decodedParams_);
			if (!handled) 
			{
				// try to parse parameter value as xml serialized
				setXmlParameterValue(paramName, paramType, paramValue, decodedParams_);
			}
		}
	}

	/**
	 * attempts to get you the parameter value as the corresponding type
	 * returns true if it actually worked
	 * 
	 * @param paramName
	 * @param paramType
	 * @param paramValue
	 * @param params
	 * @return true if paramValue was handled by type
	 * @throws FMEServerMessageDecoderException
	 */
	private boolean setParameterValue(final String paramName,
			final ParamType paramType, final String paramValue,
			final Map<String, Object> params) throws FMEServerMessageDecoderException
	{
		// Returns true when the type was handled here, and false for the XML-serialized types.
		// Numeric, URL and UUID values that fail to parse are wrapped in a decoder exception
		// carrying the name, type and value.
		Object value = null;
		switch(paramType){
			case INT:
				Integer int_value;
				try{
					// Integer.valueOf accepts an optional sign but no whitespace, so " 5" throws
					// and is reported as a decode failure.
					int_value = Integer.valueOf(paramValue);
				}catch(NumberFormatException ex){
					throw new FMEServerMessageDecoderException(
							new Object[] {paramName, paramType.toString(), paramValue}, ex);
				}
				value = int_value;
				break;
			case DOUBLE:
				Double double_value;
				try{
					double_value = Double.valueOf(paramValue);
				}catch(NumberFormatException ex){
					throw new FMEServerMessageDecoderException(
							new Object[] {paramName, paramType.toString(), paramValue}, ex);
				}
				value = double_value;
				break;
			case STRING: // no transformation needed for a string
				value = paramValue;
				break;
			case LONG:
				Long long_value;
				try{
					long_value = Long.valueOf(paramValue);
				}catch(NumberFormatException ex){
					throw new FMEServerMessageDecoderException(
							new Object[] {paramName, paramType.toString(), paramValue}, ex);
				}
				value = long_value;
				break;
			case URL:
				URL url_value;
				try{
					url_value = new URL(paramValue);
				}catch(MalformedURLException ex){
					throw new FMEServerMessageDecoderException(
							new Object[] {paramName, paramType.toString(), paramValue}, ex);
				}
				value = url_value;
				break;
			case UUID:
				try{
					value = java.util.UUID.fromString(paramValue);
				}catch(IllegalArgumentException ex){
					throw new FMEServerMessageDecoderException(
							new Object[] {paramName, paramType.toString(), paramValue}, ex);
				}
				break;
			case BOOLEAN:
				// booleans are true if someone passed a "true" string in literally
				final boolean bool_value= paramValue.equals("true");
				// The comparison is case-sensitive, so "TRUE" or "1" decode as false and never
				// fail.
				value = bool_value;
				break;
			case NOTIFICATIONMSG:
				// all notification messages are collected in one map under "notificationMsg"
				if((paramValue != null)){
					// The value is split at its first colon, so "job:done:ok" stores key "job"
					// with value "done:ok". A value with no colon is dropped.
					final String kNotificationMsgDelim = ":";
					int start_index;
					if ((start_index = paramValue.indexOf(kNotificationMsgDelim)) == -1)
						return true;
					final String notificationMsgKey = paramValue.substring(0, start_index);
					final String notificationMsgVal = paramValue.
							substring(start_index 
							+ kNotificationMsgDelim.length());
					// The entry is stored under the fixed key "notificationMsg", whatever the
					// registered parameter name was. Callers read that key to get the map of all
					// such fields.
					final Map<String, String> msgMap = 
							(Map<String, String>) params.get("notificationMsg");
					
					if(msgMap == null){
						final Map<String, String>  notifs = new HashMap<String, String>();
						notifs.put(notificationMsgKey, notificationMsgVal);
						params.put("notificationMsg", notifs);
					}else{
						msgMap.put(notificationMsgKey, notificationMsgVal);
						params.put("notificationMsg", msgMap);
					}
				}
				return true;
			case FMEPROCESSTYPE:
				if((paramValue != null)){
					// Enum valueOf needs the exact constant name. An unknown name throws
					// IllegalArgumentException, which is not wrapped in a decoder exception.
					final FMEProcessType configType = FMEProcessType.valueOf(paramValue);
					params.put(paramName, configType);
				}
				return true;
			case FMEENCRYPTIONMODE:
				if((paramValue != null)){
					FMEEncryptionMode mode = FMEEncryptionMode.valueOf(paramValue);
					params.put(paramName, mode);
				}
				return true;
			// the remaining types are decoded from their xml serialization by the caller
			default:
				return false;
		}
		// Only the simple types reach this point; the branches that return early have already
		// stored their value or skipped it.
		params.put(paramName, value);
		return true;
	}
	
	/**
	 * parses the xml serialized parameter value into the corresponding type
	 * 
	 * @param paramName
	 * @param paramType
	 * @param paramValue
	 * @param params
	 * @throws FMEServerMessageDecoderException
	 */
	private static void setXmlParameterValue(final String paramName,
			final ParamType paramType, final String paramValue,
			final Map<String, Object> params) throws FMEServerMessageDecoderException
	{
		// Converts a value that setParameterValue did not handle by parsing it as an XML document
		// and passing its root element to the type's decoder.
		if (paramValue == null) 
			return;
		final Element root;
		try {
			// external entities are not resolved
			final SAXReader reader = new SAXReader();
			// These three SAX features turn off external general entities, external parameter
			// entities and loading of an external DTD.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			root = reader.read(new StringReader(paramValue)).getRootElement();
		} catch (DocumentException | SAXException ex) {
			// Malformed XML, or a feature the parser rejects, becomes a decoder exception carrying
			// the parameter name, type and raw value.
			throw new FMEServerMessageDecoderException(
					new Object[] {paramName, paramType.toString(), paramValue}, ex);
		}

		final Object object = getObjectFromNode(paramType, root);
		// A null result leaves any earlier value for the name in place, and otherwise leaves the
		// parameter absent.
		if (object == null)
			return;
		params.put(paramName, object);
	}

	private static Object getObjectFromNode(final ParamType paramType,
			final Element root) 
	{
		// Maps each XML-backed parameter type to the static decoder of its class. Some decoders
		// are given null for their leading arguments, since no further context is available here.
		switch(paramType){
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
			case LONGLIST:
				return BaseObjectEncoder.getLongListFromNode(root);
			case UUIDLIST:
				// The list is read as strings and each entry is converted to a UUID. A malformed
				// entry throws IllegalArgumentException, which is not wrapped in a decoder
				// exception.
				return BaseObjectEncoder.getStringListFromNode(root).stream().map(java.util.UUID::fromString).collect(java.util.stream.Collectors.toList());
			case IFMEPACKAGE:
				return COM.elrolix.fmeserver.api.packages.FMEPackage.getPackageFromNode(root);
			case IFMEAUTOMATIONMANUALPARAMETER:
				return COM.elrolix.fmeserver.api.automation.FMEAutomationManualParameter.decodeListFrom(root);
			case IFMESERVERARAPP:
				return COM.elrolix.fmeserver.api.apps.FMEServerARApp.getServerARAppFromNode(root);
			case IFMESERVERAUTOMATIONAPP:
				return COM.elrolix.fmeserver.api.apps.FMEServerAutomationApp.getServerAutomationAppFromNode(root);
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
			case IFMESHAREDRESOURCE : 
				return FMESharedResource.getSharedResourceFromNode(null, root);
			case IFMENAMEDCONNECTION : 
				return FMENamedConnection.getNamedConnectionFromNode(null, root);
			case IFMEWEBSERVICE : 
				return FMEWebService.getServiceFromNode(null, root);
			case IFMECLEANUPCONFIG:
				return FMECleanupConfig.getCleanupConfigFromNode(root);
			case IFMEPROJECT:
				return FMEProject.getProjectFromNode(root);
			case IFMELDAPSERVER:
				return FMELdapServer.decodeFrom(root, null);
			case IFMEVERSIONCONTROL:
				return FMEVersionControl.getVersionControlFromNode(root);
			case IFMEPASSWORDRESET:
				return FMEPasswordReset.getPasswordResetFromNode(root);
			case IFMEQUEUENODEINFO:
				return FMEQueueNodeInfo.getNodeInfoFromNode(root);
			case IFMEAUTOMATION:
                return FMEAutomation.decodeFrom(root);
            case IFMEAUTOMATIONNODES:
                return FMEAutomationNode.decodeListFrom(root);
            case IFMEAUTOMATIONNODE:
                return FMEAutomationNode.decodeFrom(root);
            case IFMEAUTOMATIONLINKS:
                return FMEAutomationLink.decodeListFrom(root);
            case IFMEOAUTHV1SERVICEINFO:
                return FMEOAuthV1ServiceInfo.decodeFrom(root);
            case IFMEAUTOMATIONSTATUS:
            	return FMEAutomationStatus.decodeFrom(root);
            case IFMEAUTOMATIONNODESTATUS:
            	return FMEAutomationNodeStatus.decodeFrom(root);
            case IFMEPASSWORDRULEINFO:
                return FMEPasswordRuleInfo.getPasswordRuleInfoFromNode(root);
            case IFMESYSTEMEVENT:
            	return FMESystemEvent.decodeFrom(root);
			case IFMESYSTEMEVENTCONFIG:
				return FMESystemEventConfig.decodeFrom(root);
			case IFMEAGGREGATOR:
				return FMEAggregator.decodeFrom(root);
			case IFMESYSTEMEMAIL:
				return FMESystemEmail.getSystemEmailFromNode(root);
			case IFMEAUTOMATIONLOG:
				return FMEAutomationLog.decodeFrom(root);
            case IFMEAUTOMATIONEVENTIDS:
                return FMEAutomationEventId.decodeListFrom(root);
            case IFMESERVERAPP:
            	return FMEServerApp.getServerAppFromNode(root);
            case IFMESERVERAPPSUITE:
            	return FMEServerAppSuite.getServerAppSuiteFromNode(root);
			case IFMEPROXYCONFIG:
				return FMEProxyConfig.decodeFrom(root);
			case IFMEPASSWORDEXPIRATIONCONFIG:
				return FMEPasswordExpirationConfig.decodeFrom(root);
			case IFMEIMAGEMETADATA:
				return FMEImageMetadata.getImageMetadataFromNode(root);
			// These two types are accepted as registrations but are never decoded, so they are not
			// stored.
			case IFMETRIGGER:
			case IFMETASKCONFIG:
				return null;
		}
		// types without a decoder are not stored, so getParamNullable returns null for them
		return null;
	}
	
	
	/**
	 * Must be called before the first getter, because decoding reads this map once. Registering a
	 * name again replaces its type.
	 */
	public void setParam(String paramName, ParamType paramType){
		validParams_.put(paramName, paramType);
	}
	
	/**
	 * Appends the name and the value as two consecutive entries, matching the "client", id pair
	 * that decode() adds.
	 */
	public void setSecurityParam(String name, String val){
		securityResource_.add(name);
		securityResource_.add(val);
	}

	/*
	 * Decodes the request and builds the credentials from its identity and the
	 * security resources and actions.
	 * Throws FMEServerMessageDecoderException if the request string is invalid.
	 */
	public FMEServerRequestCredential getRequestCredential() throws FMEServerMessageDecoderException
	{
		// Decoding first ensures that the identity is parsed and that the client pair has been
		// added to the resource list before it is passed on.
		decode();
		final FMEServerRequestCredential credentials = new FMEServerRequestCredential(
				getIdentity(),
				securityResource_,
				securityAction_);
		return credentials;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getParamNullable(String keyword) 
	throws FMEServerMessageDecoderException
	{
		// Returns null when the name was absent, unregistered or produced no object. The unchecked
		// cast fails only when the caller assigns the result to a different type.
		decode();
		return (T)decodedParams_.get(keyword);
	}
	
	/**
	 * Returns the parameter associated with the keyword.
	 * Throws FMEServerMessageDecoderException if the param
	 * isn't mapped. 
	 * 
	 * @return the param cast to T
	 * @throws FMEServerMessageDecoderException 
	 */
	@SuppressWarnings("unchecked")
	public <T> T getParam(String keyword) 
	throws FMEServerMessageDecoderException
	{
		decode();
		Object obj = decodedParams_.get(keyword);
		// An absent parameter and a decoded null are reported alike, as a decoder exception with
		// the type "Object" and the value "null".
		if (obj == null) throw new FMEServerMessageDecoderException(new Object[] {keyword, "Object", "null"}, null);
		return (T)obj;
	}
	
	public String getStringNullable(String keyword) throws  FMEServerMessageDecoderException
	{
		decode();
		return (String)decodedParams_.get(keyword);
	}
	
	/**
	 * gets the string value of keyword if it exists in the map
	 * returns fallback if it does not exist
	 * 
	 * @param keyword
	 * @param fallback the fallback value to return if the keyword does not exist
	 * @return the string value mapped to keyword or fallback if there is no mapping
	 * @throws FMEServerMessageDecoderException 
	 */
	public String getStringOptional(String keyword, String fallback) 
	throws  FMEServerMessageDecoderException
	{
		// A stored empty string is returned as is; only a missing value falls back.
		final String string = getStringNullable(keyword);
		return (string != null) ? string : fallback;
	}
	
	/**
	 * 
	 * @param keyword
	 * @return the string value mapped to keyword
	 * @throws FMEServerMessageDecoderException 
	 */
	public String getString(String keyword) throws FMEServerMessageDecoderException 
	{
		decode();
		Object obj = decodedParams_.get(keyword);
		if (obj == null) throw new FMEServerMessageDecoderException(new Object[] {keyword, "String", "null"}, null);
		return (String)obj;
	}

	public boolean getBooleanOptional(String keyword, boolean fallback) 
	throws FMEServerMessageDecoderException
	{
		decode();
		boolean val = fallback;
		// A registered BOOLEAN is stored as a non-null Boolean, so a present key unboxes directly,
		// and an absent key keeps the fallback.
		if (decodedParams_.containsKey(keyword)) val = (Boolean)decodedParams_.get(keyword);
		return val;
	}
	
	public boolean getBoolean(String keyword) 
	throws FMEServerMessageDecoderException
	{
		decode();
		Object obj = decodedParams_.get(keyword);
		if (obj == null) throw new FMEServerMessageDecoderException(new Object[] {keyword, "boolean", "null"}, null);
		return (Boolean)obj;
	}
	
	int getIntegerOptional(String keyword, int fallback) 
	throws FMEServerMessageDecoderException
	{
		// The generic call infers Integer, so a parameter registered as a non-INT type would throw
		// ClassCastException here.
		Integer integer = getParamNullable(keyword);
		return integer != null ? integer.intValue() : fallback;
	}

	public IFMEIdentity getIdentity()
	throws FMEServerMessageDecoderException
	{
		decode();
		// Returns null when the request had no usable identityObject field.
		return (IFMEIdentity)decodedParams_.get("identityObject");
	}
	
	public String getClientID() throws FMEServerMessageDecoderException
	{
		decode();
		// decode() also calls this method, after setting decoded_, to fetch the client id for the
		// security resource list.
		return FMEServerUtils.prettyUpString((String)decodedParams_.get("clientID"));
	}
	
	/**
	 * Set only after decodeRequest completes without an exception.
	 */
	private boolean decoded_ = false;
	/**
	 * Maps each registered parameter name to its type. Decoding uses it once, and setParam fills
	 * it.
	 */
	private final Map<String, ParamType> validParams_ = new HashMap<>();
	/**
	 * Holds the parsed values by parameter name. Notification messages are kept as one map under
	 * "notificationMsg".
	 */
	private final Map<String, Object> decodedParams_ = new HashMap<>();
	/**
	 * The NUL-separated name=value fields, without any APIVERSION or leading part.
	 */
	private final String requestString_;
	/**
	 * Kept in insertion order as name, value pairs, and passed unchanged to the request
	 * credential.
	 */
	private final List<String> securityResource_;
	private final List<String> securityAction_;
}
