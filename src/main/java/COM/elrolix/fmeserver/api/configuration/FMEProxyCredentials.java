/*
 * Holds a proxy user name, password and authentication method, and writes them to or reads them
 * from a PROXYCREDENTIALS child element that FMEProxyConfig nests inside its own element. Getters
 * pass the strings through FMEServerUtils.prettyUpString, and decodeFrom returns null when the
 * child element is missing.
 */
package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.Optional;

import org.dom4j.Element;

public class FMEProxyCredentials implements IFMEProxyCredentials, IFMEServerMessageConstants {
	private String userName;
	private String password;
	private IFMEProxyCredentials.AuthenticationMethod authenticationMethod;
	private static final String			kXml_Element					= "PROXYCREDENTIALS";		//$NON-NLS-1$
	private static final String			kXml_UserName					= "host";					//$NON-NLS-1$
	private static final String			kXml_Password					= "port";					//$NON-NLS-1$
	private static final String			kXml_AuthenticationMethod		= "scheme";					//$NON-NLS-1$

	public FMEProxyCredentials(String userName, String password, IFMEProxyCredentials.AuthenticationMethod authenticationMethod) {
		this.userName = userName;
		this.password = password;
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * Reachable only through decodeFrom, which first checks that the PROXYCREDENTIALS element
	 * exists.
	 */
	private FMEProxyCredentials(Element node) {
		userName = node.element(kXml_UserName).getText();
		password = node.element(kXml_Password).getText();
		String prop = node.element(kXml_AuthenticationMethod).getText();
		// Empty method text decodes as BASIC; any other text must match an AuthenticationMethod
		// constant name exactly, since Enum.valueOf throws IllegalArgumentException otherwise.
		authenticationMethod = prop.isEmpty() ? IFMEProxyCredentials.AuthenticationMethod.BASIC : IFMEProxyCredentials.AuthenticationMethod.valueOf(prop);
	}

	@Override
	public String getUserName() {
		return FMEServerUtils.prettyUpString(userName);
	}

	@Override
	public String getPassword() {
		return FMEServerUtils.prettyUpString(password);
	}

	@Override
	public IFMEProxyCredentials.AuthenticationMethod getAuthenticationMethod() {
		return authenticationMethod;
	}

	public static Element addElement(IFMEProxyCredentials obj, Element root) {
		Element elem = root.addElement(kXml_Element);
		elem.addElement(kXml_UserName).addText(obj.getUserName());
		elem.addElement(kXml_Password).addText(obj.getPassword());
		// Writes the enum constant's name, the form that the decoding constructor passes back to
		// valueOf.
		elem.addElement(kXml_AuthenticationMethod).addText(obj.getAuthenticationMethod().toString());

		return elem;
	}

	public static IFMEProxyCredentials decodeFrom(Element root) {
		return Optional.ofNullable(root.element(kXml_Element)).map(FMEProxyCredentials::new).orElse(null);
	}
}
