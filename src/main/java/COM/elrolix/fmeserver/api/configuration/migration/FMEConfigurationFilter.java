package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A named tree of filters. Children are keyed by name, so adding a child with the same name as an
 * existing one replaces it.
 */
public class FMEConfigurationFilter implements IFMEConfigurationFilter, IFMEServerMessageConstants
{

    /** A filter can be discriminated by its name */
    private String name_;

    /** Each sub filter with a unique name */
    private Map<String, IFMEConfigurationFilter> children_ = new HashMap<String, IFMEConfigurationFilter>(0);

    /**
     * Creates a new instance of the Configuration Filter.
     * 
     * @param name
     *            The name of the filter.
     */
    public FMEConfigurationFilter(String name)
    {
        name_ = name;
    }

    /**
     * Creates a filter, including its sub filters, from a DOM node.
     * 
     * @param node
     *            the node that represents the filter
     */
    public FMEConfigurationFilter(Node node)
    {
        name_ = node.valueOf("@name");
        // Only direct CONFIGURATIONFILTER children are read here. Each one builds its own children
        // in turn, so the whole nested tree is loaded.
        for (Object childNode : node.selectNodes("CONFIGURATIONFILTER"))
        {
            add(new FMEConfigurationFilter((Node) childNode));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IFMEConfigurationFilter> getChildren()
    {
        // a copy, so changes to the returned list have no effect on the internal data.
        return new ArrayList<IFMEConfigurationFilter>(children_.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFMEConfigurationFilter get(String name)
    {
        return children_.get(name);
    }

    /** {@inheritDoc} */
    @Override
    public void add(String name)
    {
        // This keys the child by the raw name, while getName() returns the prettied form. Lookups
        // through getName() match only where prettyUpString leaves the name unchanged.
        children_.put(name, new FMEConfigurationFilter(name));
    }

    /**
     * Adds another filter as a child with the name of the child specified by
     * the child filter's name.
     * 
     * @param filter the sub filter to add
     */
    public void add(IFMEConfigurationFilter filter)
    {
        children_.put(filter.getName(), filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(IFMEConfigurationFilter filter)
    {
        // Removal looks the child up by its getName(), not by object identity. Any child stored
        // under that key is dropped.
        children_.remove(filter.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(String subFilterName)
    {
        return children_.containsKey(subFilterName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size()
    {
        // Counts direct children only, not the whole subtree.
        return children_.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // The prettied name is what addElement writes to the name attribute, and what add(filter)
        // and remove use as the key.
        return FMEServerUtils.prettyUpString(name_);
    }

    /**
     * Helper method to create an element that represents the filter.
     * Each filter becomes a CONFIGURATIONFILTER element with a name attribute,
     * and its sub filters are nested within it.
     * 
     * @param filter
     *            The java object to marshall
     * @param root
     *            The root Element to append a new Filter element to
     */
    public static void addElement(IFMEConfigurationFilter filter, Element root)
    {
        Element element = root.addElement("CONFIGURATIONFILTER");
        element.addAttribute("name", filter.getName());
        // Children come from HashMap values, so sibling order in the written XML is not stable.
        for (IFMEConfigurationFilter subFilter : filter.getChildren())
        {
            addElement(subFilter, element);
        }
    }

    /**
     * Unmarshalls the filter element below rootElement into an
     * IFMEConfigurationFilter.
     * 
     * @param rootElement
     *            the root element
     * @return the IFMEConfigurationFilter
     */
    public static IFMEConfigurationFilter getFilterFromNode(Element rootElement)
    {
        // Only the first CONFIGURATIONFILTER directly below rootElement is read. The element must
        // be present.
        Node node = rootElement.selectSingleNode("CONFIGURATIONFILTER");
        return new FMEConfigurationFilter(node);
    }

    /** {@inheritDoc} */
    @Override
    public void encodeTo(Element root)
    {
        FMEConfigurationFilter.addElement(this, root);
    }
}
