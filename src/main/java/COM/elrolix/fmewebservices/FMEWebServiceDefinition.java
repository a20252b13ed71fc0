/*
 * Wraps a client API web service definition as this package's IFMEWebService, picking a subclass
 * by the definition's interface so that token and OAuth 1.0 services also offer their own
 * interfaces. Definitions are stored as XML: toXml encodes one under a WEBSERVICES root element,
 * and fromXml parses that text, decodes it and wraps it again through of. OAuthV1 sends its token
 * requests through manager_, which must be set before they are called.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.namedconnection.FMEWebService;
import COM.elrolix.fmeserver.api.namedconnection.IFMEBasicService;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Service;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV2Service;
import COM.elrolix.fmeserver.api.namedconnection.IFMETokenService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A web service of this package around its client API definition, which is stored as the XML the
 * client API encodes it to.
 */
class FMEWebServiceDefinition implements IFMEWebService
{
	private static final String kRootElement = "WEBSERVICES";

	COM.elrolix.fmeserver.api.namedconnection.IFMEWebService definition_;
	FMENamedConnectionManager manager_;

	FMEWebServiceDefinition(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService definition)
	{
		definition_ = definition;
	}

	/** @return the service of the matching kind, or null for a definition of no known kind */
	static FMEWebServiceDefinition of(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService definition)
	{
		// Checked in this order, so a definition matching more than one interface gets the first
		// wrapper that matches.
		if (definition instanceof IFMETokenService) {
			return new Token(definition);
		}
		if (definition instanceof IFMEOAuthV1Service) {
			return new OAuthV1(definition);
		}
		// Basic and OAuth 2.0 definitions get the plain wrapper, and getWebServiceType still
		// reports their kind.
		if (definition instanceof IFMEBasicService || definition instanceof IFMEOAuthV2Service) {
			return new FMEWebServiceDefinition(definition);
		}
		// Also reached for a null definition, since instanceof is false for null.
		return null;
	}

	static FMEWebServiceDefinition fromXml(String xml) throws FMEWebServiceException
	{
		try {
			// The result can be null when the decoded definition is of no known kind; only a parse
			// failure is turned into FMEWebServiceException.
			return of(FMEWebService.getServiceFromNode(null, DocumentHelper.parseText(xml).getRootElement()));
		}
		catch (DocumentException e) {
			throw new FMEWebServiceException("A stored web service definition cannot be read.", e);
		}
	}

	String toXml()
	{
		Element root = DocumentHelper.createElement(kRootElement);
		definition_.encodeTo(root);
		return root.asXML();
	}

	@Override public String getName() { return definition_.getName(); }
	@Override public String getSourceWebServiceName() { return definition_.getSourceWebServiceName(); }
	@Override public boolean isDerivedWebService() { return definition_.isDerivedWebService(); }
	@Override public COM.elrolix.fmeserver.api.namedconnection.IFMEWebService getDefinition() { return definition_; }

	@Override
	public FMEWSTypes.FME_WebServiceType getWebServiceType()
	{
		// The first matching interface decides the kind; any other definition, basic included, is
		// reported as BASIC.
		if (definition_ instanceof IFMETokenService) return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_TOKEN;
		if (definition_ instanceof IFMEOAuthV2Service) return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_OAUTHV2;
		if (definition_ instanceof IFMEOAuthV1Service) return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_OAUTHV1;
		return FMEWSTypes.FME_WebServiceType.FME_WS_TYPE_BASIC;
	}

	/** A token service's key definitions are the GUI lines of its connection parameters. */
	@Override
	public List<IFMEConnectionParameter> getConnectionParameters()
	{
		List<IFMEConnectionParameter> parameters = new ArrayList<>();
		// Each key definition's value becomes a GUI line with an empty default, and the keys are
		// dropped; other kinds, or no key definitions, give an empty list.
		if (definition_ instanceof IFMETokenService token && token.getKeyDefinitions() != null) {
			for (Map.Entry<String, String> key : token.getKeyDefinitions().entrySet()) {
				parameters.add(new FMEConnectionParameter(key.getValue(), ""));
			}
		}
		return parameters;
	}

	static class Token extends FMEWebServiceDefinition implements COM.elrolix.fmewebservices.IFMETokenService
	{
		Token(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService definition) { super(definition); }
	}

	static class OAuthV1 extends FMEWebServiceDefinition implements IFMEOAuthV1WebService
	{
		OAuthV1(COM.elrolix.fmeserver.api.namedconnection.IFMEWebService definition) { super(definition); }

		@Override
		public IFMEOAuthV1Token getRequestToken() throws FMEWebServiceException
		{
			IFMEOAuthV1Service ws = (IFMEOAuthV1Service) definition_;
			// The request token step sends only oauth_callback and passes no token secret, because
			// none exists yet.
			return manager_.oauthV1Request(ws, ws.getRequestTokenURL(), Map.of("oauth_callback", ws.getCallbackURL()), null);
		}

		@Override
		public IFMEOAuthV1Token getAccessToken(String requestToken, String requestTokenSecret, String verifier) throws FMEWebServiceException
		{
			IFMEOAuthV1Service ws = (IFMEOAuthV1Service) definition_;
			// Map.of rejects null values, so a null requestToken or verifier throws
			// NullPointerException; the request token's secret goes to the request as its last
			// argument.
			return manager_.oauthV1Request(ws, ws.getAccessTokenURL(),
					Map.of("oauth_token", requestToken, "oauth_verifier", verifier), requestTokenSecret);
		}
	}
}
