package COM.elrolix.fmeserver.api.relay.publisher;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The publisher configuration holds the publisher and the list of
 * publications it relays to.
 *
 */
public class FMEPublisherConfig implements IFMEPublisherConfig, IFMEServerMessageConstants
{
	/**
	 * The list is kept as the caller's own reference, so later changes to it show through
	 * getPublications().
	 */
	private IFMEPublisher publisher_;
	private List<IFMEPublication> publications_;
	private IFMEProxyConfig proxyConfig_;

	private final static String kXml_Element = "PUBLISHERCONFIG";
	private final static String kXml_PublicationsElement = "CONFIGS";

	/**
	 * Constructor for a publisher Configuration
	 * 
	 * @param publisher the publisher object
	 * @param publications a list of publications to relay to
	 */
	public FMEPublisherConfig(IFMEPublisher publisher, List<IFMEPublication> publications)
	{
		this(publisher, publications, null);
	}

	/**
	 * @param proxyConfig the proxy settings for the plug-in, or null
	 */
	public FMEPublisherConfig(IFMEPublisher publisher, List<IFMEPublication> publications, IFMEProxyConfig proxyConfig)
	{
		publisher_ = publisher;
		// A null list here makes addElement throw when this config is encoded.
		publications_ = publications;
		proxyConfig_ = proxyConfig;
	}

	/**
	 * A config of the publisher with no publications yet; add them to getPublications().
	 */
	public FMEPublisherConfig(IFMEPublisher publisher)
	{
		this(publisher, new ArrayList<IFMEPublication>());
	}

	/**
	 * Builds a FMEPublisherConfig from an xml Node. This constructor is only called by 
	 * {@link #getPublisherConfigFromNode(Node)}.
	 * 
	 * @param node header node
	 */
	public FMEPublisherConfig(Node node)
	{
		// The publisher is read from this PUBLISHERCONFIG node itself, and the publications from
		// its CONFIGS child, mirroring the layout addElement writes.
		publisher_  = FMEPublisher.getPublisherFromNode(node);
		
		Node configsNode = node.selectSingleNode("./" + kXml_PublicationsElement);
		publications_ = FMEPublication.getPublicationsFromNode((Element) configsNode);
		proxyConfig_ = FMEProxyConfig.decodeFrom((Element) node);
	}

	/**
	 * Returns the publisher info
	 * 
	 * @return publisher info if any otherwise null
	 */
	@Override
	public IFMEPublisher getPublisher()
	{
		return publisher_;
	}
	
	/**
	 * Returns the list of publications for this configuration.
	 * 
	 * @return list of publications
	 */
	@Override
	public List<IFMEPublication> getPublications()
	{
		return publications_;
	}

	@Override
	public IFMEProxyConfig getProxyConfig()
	{
		return proxyConfig_;
	}
	
	/**
	 * Returns the publisher config object from the xml Node.
	 * 
	 * @param objNode root node
	 * @return publisher config object, or null if the node has none
	 */
	public static FMEPublisherConfig getPublisherConfigFromNode(Node objNode)
	{
		FMEPublisherConfig obj = null;
		// Only a direct PUBLISHERCONFIG child is matched. When it is absent the result is null,
		// and the session hands that null straight to the listener.
		Node node = objNode.selectSingleNode("./" + kXml_Element);
		if (node != null)
			obj = new FMEPublisherConfig(node);
		return obj;
	}

	/**
	 * Constructs a publisher config element using the supplied information
	 * and adds it to the specified parent element.
	 * 
	 * @param obj publisher config info
	 * @param root parent element
	 * @return publisher config element
	 */
	public static Element addElement(IFMEPublisherConfig obj, Element root)
	{
		// These element names must stay in step with the constructor that reads them back.
		Element elem = root.addElement(kXml_Element);

		FMEPublisher.addElement(obj.getPublisher(), elem);

		Element publicationsElem = elem.addElement(kXml_PublicationsElement);
		List<IFMEPublication> publications = obj.getPublications();
		// Publications are written in list order. An empty list still writes an empty CONFIGS
		// element.
		for (int i=0; i< publications.size(); ++i)
			FMEPublication.addElement(publications.get(i), publicationsElem);
		if (obj.getProxyConfig() != null)
			FMEProxyConfig.addElement(obj.getProxyConfig(), elem);
		
		return elem;
	}

}
