package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.FMEParameter;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * URL parameter user interface information for URL upload/download.
 * @see IFMESharedResourceManager#getUploadUrlParameterInfoList()
 * @see IFMESharedResourceManager#getDownloadUrlParameterInfoList()
 */
public class FMESharedResourceUrlParam implements IFMESharedResourceUrlParam, IFMEServerMessageConstants
{
    private String type_;
    private List<IFMEParameter> parameters_;

    /**
     * Constructs an FMESharedResourceUrlParam
     * @param type
     * @param parameters
     */
    public FMESharedResourceUrlParam(String type, List<IFMEParameter> parameters)
    {
        type_ = type;
        // The list is stored as given, not copied, so later changes by the caller show through
        // getParameters.
        parameters_ = parameters;
    }

    /**
     * Constructs an instance of FMESharedResourceUrlParam from the node
     * @param node the <SHAREDRESOURCEURLPARAM> XML node
     */
    public FMESharedResourceUrlParam(Node node)
    {
        // Both the type attribute and the parameters are read from this same node.
        type_ = node.valueOf("@type"); //$NON-NLS-1$
        parameters_ = FMEParameter.getParametersFromNode((Element) node);
    }

    /**
     * Returns the type of URL parameter e.g. UPLOAD
     */
    public String getType()
    {
        return type_;
    }

    /**
     * Returns the list of URL parameters.
     */
    public List<IFMEParameter> getParameters()
    {
        return parameters_;
    }

    /**
     * Extracts URL parameter information from a source node and returns a List<IFMESharedResourceUrlParam>.
     * @param srNodes source Node in which to search for shared resource URL parameter information.
     */
    public static List<IFMESharedResourceUrlParam> getSharedResourceUrlParamsFromNode(Node srNodes)
    {
        List<IFMESharedResourceUrlParam> urlParams = new ArrayList<IFMESharedResourceUrlParam>();

        // Only direct SHAREDRESOURCEURLPARAM children are read, in document order. With none, the
        // result is an empty list, never null.
        List<Node> nodes = srNodes.selectNodes("./SHAREDRESOURCEURLPARAM"); //$NON-NLS-1$
        for (Node node : nodes)
        {
            FMESharedResourceUrlParam urlParam = new FMESharedResourceUrlParam(node);
            urlParams.add(urlParam);
        }

        return urlParams;
    }

    /**
     * Adds URL parameter information to source XML containing a <SHAREDRESOURCEURLPARAM> element consisting of the attribute type and parameters.
     * @param urlParam 
     * @param root The XML element to which to append URL parameter information.
     */
    static Element addElement(IFMESharedResourceUrlParam urlParam, Element root)
    {
        Element elem = root.addElement("SHAREDRESOURCEURLPARAM"); //$NON-NLS-1$

        // The type attribute is written first, then one entry per parameter in list order.
        elem.addAttribute("type", urlParam.getType()); //$NON-NLS-1$

        // getParameters() must not return null here, or the loop throws NullPointerException; an
        // empty list writes no parameter entries.
        for (IFMEParameter param : urlParam.getParameters())
        {
            FMEParameter.addElement(param, elem);
        }

        return elem;
    }

    public void encodeTo(Element root)
    {
        addElement(this, root);
    }
}
// END: FMESharedResourceUrlParam
