/*
 * Holds a subscriber, its list of subscriptions and optional proxy settings, and converts them to
 * and from a dom4j SUBSCRIBERCONFIG element. Reading goes through getSubscriberConfigFromNode,
 * which finds that element and passes it to the Node constructor. That constructor hands the
 * subscriber, the CONFIGS child and the proxy settings to their own decoders. Writing through
 * addElement mirrors that layout, so output written here can be read back by the same code.
 */
package COM.elrolix.fmeserver.api.notification.subscriber;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMESubscriber;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMESubscriberConfig implements IFMESubscriberConfig,
		IFMEServerMessageConstants {

	/**
	 * The constructors keep the given references as they are, so the list that getSubscriptions
	 * returns is the same list the caller passed in.
	 */
	private IFMESubscriber subscriber_;
	private List<IFMESubscription> subscriptions_;
	private IFMEProxyConfig proxyConfig_;
	
	private static final String kXml_Element = "SUBSCRIBERCONFIG";
	
	private static final String kXml_SubscriptionsElement = "CONFIGS";
	
	public FMESubscriberConfig(IFMESubscriber subscriber, List<IFMESubscription> subscriptions){
		this(subscriber, subscriptions, null);
	}

	/**
	 * @param proxyConfig the proxy settings for the plug-in, or null
	 */
	public FMESubscriberConfig(IFMESubscriber subscriber, List<IFMESubscription> subscriptions, IFMEProxyConfig proxyConfig){
		subscriber_ = subscriber;
		subscriptions_ = subscriptions;
		proxyConfig_ = proxyConfig;
	}

	/**
	 * A config of the subscriber with no subscriptions yet; add them to getSubscriptions().
	 */
	public FMESubscriberConfig(IFMESubscriber subscriber){
		this(subscriber, new ArrayList<IFMESubscription>());
	}
	
	/**
	 * Expects the SUBSCRIBERCONFIG element itself, not its parent. The subscriber and the proxy
	 * settings are decoded from this element, and the subscriptions from its CONFIGS child.
	 */
	public FMESubscriberConfig(Node objNode){
		subscriber_ = FMESubscriber.getSubscriberFromNode(objNode);

		// select the CONFIGS node
		Node subscriptionsNode = objNode.selectSingleNode("./" + kXml_SubscriptionsElement);

		subscriptions_ = FMESubscription.getSubscriptionsFromNode((Element) subscriptionsNode);
		proxyConfig_ = FMEProxyConfig.decodeFrom((Element) objNode);
	}
	
	public IFMESubscriber getSubscriber() {
		return subscriber_;
	}

	public List<IFMESubscription> getSubscriptions() {
		return subscriptions_;
	}

	@Override
	public IFMEProxyConfig getProxyConfig() {
		return proxyConfig_;
	}
	

	/**
	 * Takes the parent of SUBSCRIBERCONFIG and returns null when no such child exists; the session
	 * passes that null straight to its listener.
	 */
	public static FMESubscriberConfig getSubscriberConfigFromNode(Node objNode)
			 {
		FMESubscriberConfig obj = null;
		
		// select the SUBSCRIBERCONFIG node
		Node node = objNode.selectSingleNode("./" + kXml_Element);

		if (node != null) {
			obj = new FMESubscriberConfig(node);
		}

		return obj;
	}
	
	public static Element addElement(IFMESubscriberConfig obj, Element root) {

		// Add top level element
		Element elem = root.addElement(kXml_Element);

		// Add Subscriber
		FMESubscriber.addElement(obj.getSubscriber(), elem);

		// Add Subscriptions
		Element subscriptionsElem = elem.addElement(kXml_SubscriptionsElement);
		for (@SuppressWarnings("rawtypes")
		Iterator i = obj.getSubscriptions().iterator(); i.hasNext();) {
			FMESubscription.addElement((IFMESubscription) i.next(),
					subscriptionsElem);
		}
		// Proxy settings are written only when present, so a config without them produces just the
		// subscriber and the CONFIGS element.
		if (obj.getProxyConfig() != null) {
			FMEProxyConfig.addElement(obj.getProxyConfig(), elem);
		}
		return elem;
	}
}
