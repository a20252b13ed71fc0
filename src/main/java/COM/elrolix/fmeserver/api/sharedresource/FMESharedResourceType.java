/*
 * Describes a shared resource type by its name, description and parameter list, and converts it to
 * and from a SHAREDRESOURCETYPE XML element with dom4j. The Element constructor reads the name and
 * description attributes and passes parameter parsing to FMEParameter.getParametersFromNode.
 * encodeTo writes the same two attributes and appends each parameter through
 * FMEParameter.addElement.
 */
package COM.elrolix.fmeserver.api.sharedresource;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.IFMEParameter;

public class FMESharedResourceType implements IFMESharedResourceType
{
    private final String name_;
    private final String description_;
    private final List<IFMEParameter> parameters_;

    public FMESharedResourceType(String name, String description, List<IFMEParameter> parameters)
    {
        name_ = name;
        description_ = description;
        parameters_ = parameters;
    }

    /**
     * A missing name or description attribute becomes null here, because dom4j's attributeValue
     * returns null when the attribute is absent.
     */
    public FMESharedResourceType(Element node)
    {
        this(node.attributeValue("name"), node.attributeValue("description"), FMEParameter.getParametersFromNode(node));
    }

    @Override
    public String getName()
    {
        return name_;
    }

    @Override
    public String getDescription()
    {
        return description_;
    }

    @Override
    public List<IFMEParameter> getParameters()
    {
        return parameters_;
    }

    /**
     * Reads the SHAREDRESOURCETYPE children of the given element, in document order.
     */
    public static List<IFMESharedResourceType> getSharedResourceTypesFromNode(Element node)
    {
        List<IFMESharedResourceType> types = new ArrayList<IFMESharedResourceType>();
        for (Element elem : node.elements("SHAREDRESOURCETYPE"))
        {
            types.add(new FMESharedResourceType(elem));
        }
        return types;
    }

    @Override
    public void encodeTo(Element root)
    {
        Element elem = root.addElement("SHAREDRESOURCETYPE");
        elem.addAttribute("name", name_);
        elem.addAttribute("description", description_);
        // The list constructor can store a null list, and in that case only the two attributes are
        // written, with no parameter children.
        if (parameters_ != null)
        {
            for (IFMEParameter param : parameters_)
            {
                FMEParameter.addElement(param, elem);
            }
        }
    }
}
