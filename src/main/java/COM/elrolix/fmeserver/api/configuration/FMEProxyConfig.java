/*
 * Holds proxy settings (enabled flag, host, port, scheme, bypass host patterns and credentials)
 * and round-trips them through a dom4j PROXYCONFIG element. addElement writes the fields as child
 * elements and nests the credentials through FMEProxyCredentials.addElement. The element
 * constructor reads them back in the same layout, and decodeFrom wraps it, returning null when the
 * element is absent. Static helpers convert bypass host lists to and from pipe-separated strings,
 * turn wildcard patterns into regular expressions for bypassProxy, and compare two configs field
 * by field.
 */
package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class FMEProxyConfig implements IFMEProxyConfig, IFMEServerMessageConstants {
	private boolean isProxyEnabled;
	private String host;
	private List<String> nonProxyHosts;
	private int port;
	private String scheme;
	private boolean requiresAuthentication;
	private IFMEProxyCredentials proxyCredentials;

	private static final String kXml_Element					= "PROXYCONFIG";
	private static final String kXml_IsProxyEnabled				= "isproxyenabled";
	private static final String kXml_Host						= "host";
	private static final String kXml_NonProxyHosts				= "nonproxyhosts";
	private static final String kXml_NonProxyHost				= "nonproxyhost";
	private static final String kXml_Port						= "port";
	private static final String kXml_Scheme						= "scheme";
	private static final String kXml_RequiresAuthentication		= "requiresauthentication";

	public FMEProxyConfig(boolean isProxyEnabled, String host, List<String> nonProxyHosts, int port, String scheme, boolean requiresAuthentication, IFMEProxyCredentials proxyCredentials) {
		this.isProxyEnabled = isProxyEnabled;
		this.host = host;
		// A null list becomes an immutable empty list, so bypassProxy and addElement can iterate
		// without a null check; a non-null list is kept by reference.
		this.nonProxyHosts = (nonProxyHosts == null ? Collections.emptyList() : nonProxyHosts);
		this.port = port;
		// A null or empty scheme defaults to "http".
		this.scheme = (scheme != null && !scheme.isEmpty()) ? scheme : "http"; //$NON-NLS-1$
		this.requiresAuthentication = requiresAuthentication;
		// fall back to empty basic credentials when none are given
		this.proxyCredentials = (proxyCredentials == null ? new FMEProxyCredentials("", "", IFMEProxyCredentials.AuthenticationMethod.BASIC) : proxyCredentials); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Expects the PROXYCONFIG element itself. The isproxyenabled, host, port, scheme and
	 * requiresauthentication children must be present, while nonproxyhosts is optional and yields
	 * an empty list when absent.
	 */
	public FMEProxyConfig(Element node) {
		isProxyEnabled = Boolean.valueOf(node.element(kXml_IsProxyEnabled).getText());
		host = node.element(kXml_Host).getText();
		nonProxyHosts = new ArrayList<>();
		Element hosts = node.element(kXml_NonProxyHosts);
		if (hosts != null) {
			hosts.elements(kXml_NonProxyHost).forEach(e -> nonProxyHosts.add(e.getText()));
		}
		// A non-numeric port, such as "abc" or an empty string, falls back to 8080 instead of
		// failing the decode.
		try {
			port = Integer.valueOf(node.element(kXml_Port).getText());
		} catch(NumberFormatException e) {
			port = 8080;
		}
		scheme = node.element(kXml_Scheme).getText();
		requiresAuthentication = Boolean.valueOf(node.element(kXml_RequiresAuthentication).getText());
		// Credentials are read from the PROXYCREDENTIALS child nested in this element; unlike the
		// value constructor, this leaves them null when that child is absent.
		proxyCredentials = FMEProxyCredentials.decodeFrom(node);
	}

	@Override
	public boolean getIsProxyEnabled() {
		return isProxyEnabled;
	}

	@Override
	public String getHost() {
		return FMEServerUtils.prettyUpString(host);
	}

	@Override
	public List<String> getNonProxyHosts() {
		return nonProxyHosts;
	}

	/**
	 * True when the host fully matches any bypass pattern, ignoring case; pattern "*.local"
	 * becomes "^.*\.local$" and matches "Build.LOCAL" but not "local". A null host or an empty
	 * list gives false, and each pattern is compiled again on every call.
	 */
	@Override
	public boolean bypassProxy(String host) {
		return host != null && nonProxyHosts.stream()
				.anyMatch(h -> Pattern.compile(toRegex(h), Pattern.CASE_INSENSITIVE).matcher(host).matches());
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getScheme() {
		return FMEServerUtils.prettyUpString(scheme);
	}

	@Override
	public boolean getRequiresAuthentication() {
		return requiresAuthentication;
	}

	@Override
	public IFMEProxyCredentials getAuthenticationCredentials() {
		return proxyCredentials;
	}

	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}

	/**
	 * These child names and this nesting are the layout the element constructor reads back; the
	 * nonproxyhosts container is written even when the list is empty.
	 */
	public static Element addElement(IFMEProxyConfig obj, Element root) {
		Element elem = root.addElement(kXml_Element);

		elem.addElement(kXml_IsProxyEnabled).addText(String.valueOf(obj.getIsProxyEnabled()));
		elem.addElement(kXml_Host).addText(obj.getHost());
		Element hosts = elem.addElement(kXml_NonProxyHosts);
		obj.getNonProxyHosts().forEach(h -> hosts.addElement(kXml_NonProxyHost).addText(h));
		elem.addElement(kXml_Port).addText(String.valueOf(obj.getPort()));
		elem.addElement(kXml_Scheme).addText(obj.getScheme());
		elem.addElement(kXml_RequiresAuthentication).addText(String.valueOf(obj.getRequiresAuthentication()));
		FMEProxyCredentials.addElement(obj.getAuthenticationCredentials(), elem);
		return elem;
	}

	public static IFMEProxyConfig decodeFrom(Element root) {
		return Optional.ofNullable(root.element(kXml_Element)).map(FMEProxyConfig::new).orElse(null);
	}

	/**
	 * Joins bypass hosts into one pipe-separated string, e.g. ["a", "b"] gives "a|b".
	 */
	public static String bypassHostsToString(List<String> hosts) {
		// A null list gives an empty string, which bypassHostsToStringList turns back into an
		// empty list.
		return hosts == null ? "" : String.join("|", hosts);
	}

	/**
	 * Splits a pipe-separated bypass host string; null or empty gives an empty list.
	 */
	public static List<String> bypassHostsToStringList(String hosts) {
		if (hosts == null || hosts.isEmpty())
			return Collections.emptyList();
		// String.split drops trailing empty entries, so "a|b|" gives [a, b] while "a||b" keeps an
		// empty middle entry; the returned list is fixed-size.
		return Arrays.asList(hosts.split("\\|"));
	}

	/**
	 * Turns a bypass host pattern, where "*" matches any run of characters (e.g. "*.local"),
	 * into a regular expression that matches a whole host name.
	 */
	public static String toRegex(String host) {
		StringBuilder sb = new StringBuilder("^");
		// Leading and trailing blanks are trimmed first; only '*' becomes a wildcard, and regex
		// metacharacters are escaped so the dot in "host.example" matches only a literal dot.
		for (char c : host.trim().toCharArray()) {
			if (c == '*')
				sb.append(".*");
			else if ("\\.[]{}()+?^$|".indexOf(c) >= 0)
				sb.append('\\').append(c);
			else
				sb.append(c);
		}
		return sb.append('$').toString();
	}

	/**
	 * Compares two proxy config objects to determine if there are changes.
	 * @param orig		reference config object
	 * @param cfg		config object that will be compared to reference config
	 * @return true if exactly one of orig and cfg is null or the objects are not equal; otherwise false
	 */
	public static boolean changed(IFMEProxyConfig orig, IFMEProxyConfig cfg) {
		if(orig == null && cfg == null)
			return false;

		if(orig == null && cfg != null)
			return true;

		if(orig != null && cfg == null)
			return true;

		if(orig != null && cfg != null) {
			if(orig.getIsProxyEnabled() != cfg.getIsProxyEnabled())
				return true;
			if(orig.getRequiresAuthentication() != cfg.getRequiresAuthentication())
				return true;
			if(!orig.getHost().equals(cfg.getHost()))
				return true;
			if(orig.getPort() != cfg.getPort())
				return true;
			if(!orig.getScheme().equals(cfg.getScheme()))
				return true;
			// List equality is order-sensitive, so the same bypass hosts in a different order
			// count as a change.
			if(!orig.getNonProxyHosts().equals(cfg.getNonProxyHosts()))
				return true;
			// Credentials are compared by user name, password and method through their getters
			// rather than by object identity.
			if(!orig.getAuthenticationCredentials().getUserName().equals(cfg.getAuthenticationCredentials().getUserName()))
				return true;
			if(!orig.getAuthenticationCredentials().getPassword().equals(cfg.getAuthenticationCredentials().getPassword()))
				return true;
			if(orig.getAuthenticationCredentials().getAuthenticationMethod() != (cfg.getAuthenticationCredentials().getAuthenticationMethod()))
				return true;
		}
		return false;
	}
}
