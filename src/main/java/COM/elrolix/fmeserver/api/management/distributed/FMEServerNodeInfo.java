/*
 * Holds a server node's name, description, host and two admin ports, and converts them to and from
 * dom4j NODEINFO elements whose fields are stored as attributes. Instances are built either
 * directly or from a parsed element; the static readers find NODEINFO children of a parent, and
 * addElement or encodeTo writes one back under a root. String getters pass values through
 * FMEServerUtils.prettyUpString, so encoding writes those returned values rather than the raw
 * fields.
 */
package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds information related to a server node.
 * NOTE: This is a read-only in-memory data structure that is used to
 * hold server node information in-memory.
 */
public class FMEServerNodeInfo implements IFMEServerNodeInfo, IFMEServerMessageConstants {
    private String name_;
    private String description_;
    private String host_;
    private int coreAdminPort_;
    private int engineAdminPort_;
    /**
     * These names are shared by parsing and encoding, so renaming one changes both the read and
     * written XML format.
     */
    private static final String kXmlNodeInfo_Element = "NODEINFO";
    private static final String kXmlNodeInfo_Name = "name";
    private static final String kXmlNodeInfo_Description = "description";
    private static final String kXmlNodeInfo_Host = "host";
    private static final String kXmlNodeInfo_CoreAdminPort = "coreadminport";
    private static final String kXmlNodeInfo_EngineAdminPort = "engineadminport";

    public FMEServerNodeInfo( String name, String description, String host,
        int coreAdminPort, int engineAdminPort )
    {
        name_ = name;
        description_ = description;
        host_ = host;
        coreAdminPort_ = coreAdminPort;
        engineAdminPort_ = engineAdminPort;
    }

    public FMEServerNodeInfo( Node node )
    {
        name_ = node.valueOf( "@" + kXmlNodeInfo_Name );
        description_ = node.valueOf( "@" + kXmlNodeInfo_Description );
        host_ = node.valueOf( "@" + kXmlNodeInfo_Host );
        // A port attribute that is missing or not numeric makes Integer.valueOf throw
        // NumberFormatException, so construction fails rather than defaulting to zero.
        coreAdminPort_ = Integer.valueOf( node.valueOf( "@" + kXmlNodeInfo_CoreAdminPort ) ).intValue();
        engineAdminPort_ = Integer.valueOf( node.valueOf( "@" + kXmlNodeInfo_EngineAdminPort ) ).intValue();
    }

    public String getName()
    {
        return FMEServerUtils.prettyUpString( name_ );
    }

    public String getDescription()
    {
        return FMEServerUtils.prettyUpString( description_ );
    }

    public String getHost()
    {
        return FMEServerUtils.prettyUpString( host_ );
    }

    public int getCoreAdminPort()
    {
        return coreAdminPort_;
    }

    public int getEngineAdminPort()
    {
        return engineAdminPort_;
    }

    public static IFMEServerNodeInfo getNodeInfoFromNode( Node nodeInfoNode )
    {
        FMEServerNodeInfo nodeInfo = null;
        // Only the first direct NODEINFO child is read; if there is none the method returns null,
        // so callers must check.
        Node node = nodeInfoNode.selectSingleNode( "./" + kXmlNodeInfo_Element );
        if( node != null )
        {
            nodeInfo = new FMEServerNodeInfo( node );
        }
        return nodeInfo;
    }

    public static List<IFMEServerNodeInfo> getNodeInfosFromNode( Node nodeInfosNode )
    {
        List<IFMEServerNodeInfo> nodeInfos = new ArrayList<>();
        // Only direct NODEINFO children are matched; with none, the result is an empty list rather
        // than null.
        List<Node> nodes = nodeInfosNode.selectNodes( "./" + kXmlNodeInfo_Element );
        for( Node node: nodes )
        {
            FMEServerNodeInfo nodeInfo = new FMEServerNodeInfo( node );
            nodeInfos.add( nodeInfo );
        }
        return nodeInfos;
    }

    /**
     * Static so it can encode any IFMEServerNodeInfo implementation; ports are turned into decimal
     * strings so the constructor taking a Node can parse them back.
     */
    static Element addElement( IFMEServerNodeInfo nodeInfo, Element root )
    {
        Element elem = root.addElement( kXmlNodeInfo_Element );
        elem.addAttribute( kXmlNodeInfo_Name, nodeInfo.getName() );
        elem.addAttribute( kXmlNodeInfo_Description, nodeInfo.getDescription() );
        elem.addAttribute( kXmlNodeInfo_Host, nodeInfo.getHost() );
        elem.addAttribute( kXmlNodeInfo_CoreAdminPort, String.valueOf( nodeInfo.getCoreAdminPort() ) );
        elem.addAttribute( kXmlNodeInfo_EngineAdminPort, String.valueOf( nodeInfo.getEngineAdminPort() ) );
        return elem;
    }

    @Override
    public void encodeTo( Element root )
    {
        addElement( this, root );
    }
}
