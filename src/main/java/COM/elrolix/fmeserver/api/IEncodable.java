package COM.elrolix.fmeserver.api;

import org.dom4j.Element;

/**
 * An object that writes itself as XML under the given element, so that it can be sent in a
 * request or reply.
 */
public interface IEncodable
{
	public void encodeTo(Element root);
}
