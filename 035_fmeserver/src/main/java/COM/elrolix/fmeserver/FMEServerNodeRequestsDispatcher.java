/*
 * Turns node administration requests into calls on a node manager and returns each result encoded
 * as a string. The constructor only stores the resource bundle and logger. init builds and
 * initializes a FMEServerNodeManager and keeps it only after that succeeds, so executeRequest
 * relies on a successful init having run first. executeRequest creates a decoder and encoder for
 * the request, compares the request type against each known NODE_ type in turn, declares any named
 * parameter with setParam before reading it, calls the matching manager method and encodes its
 * return value. A request type that matches none of them ends in an FMEServerException, which the
 * node's handleFMEServerClientRequest turns into an "ERROR\0" response.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeInfo;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * This class handles requests to FME Server Node and dispatches them to the manager.
 */
class FMEServerNodeRequestsDispatcher implements IFMEServerMessageConstants, IUtilityConstants,
        IFMEServerInternalConstants, IFMEInternalSecurityConstants, IFMESecurityConstants,
        IFMEServerNodeConstants
{
    /**
     * The node's main logger; init hands the same instance to the manager so both write to one
     * log.
     */
    private MessageLogger msgLogger_ = null;
    /**
     * Stays null until a manager has been both constructed and successfully initialized; every
     * branch of executeRequest dereferences it.
     */
    private IFMEServerNodeManager nodeManager_ = null;
    /**
     * Supplies the localized text for the unknown-request error and is shared with the manager
     * created in init.
     */
    private final IFMEResourceBundle resBundle_;

    /**
     * @param resourceBundle  FME Server resource bundle
     * @param msgLogger       the FME Server node message logger that serves as main logger for the node
     */
    FMEServerNodeRequestsDispatcher(final IFMEResourceBundle resourceBundle, final MessageLogger msgLogger)
    {
        resBundle_ = resourceBundle;
        msgLogger_ = msgLogger;
    }

    /**
     * @param  db              the generic FME Server database access object used for accessing database information
     * @param  configFilePath  the path to the configuration file to parse for FME Node config information
     * @param  configProperties the properties loaded from the configuration file
     * @return true on success, false on failure
     */
    boolean init(FMEServerDBAccess db, String configFilePath, Properties configProperties)
    {
        try
        {
            // The manager is given the same database access object, logger and resource bundle
            // that this dispatcher holds.
            FMEServerNodeManager nodeManager = new FMEServerNodeManager(db, msgLogger_, resBundle_);
            if (!nodeManager.init(configFilePath, configProperties))
            {
                // On a failed manager init the new manager is dropped, and nodeManager_ keeps its
                // previous value (null on first use).
                return false;
            }
            else
            {
                // Assigned only on success, so a manager whose init returned false is never kept.
                nodeManager_ = nodeManager;
                return true;
            }
        }
        catch (FMEServerException e)
        {
            // A constructor or init exception from the manager is reduced to false; the node's
            // initLoadConfigParams then logs a fatal message and startup fails.
            return false;
        }
    }

    /**
     * Refresh the FME Server Node.
     * @return true on success, false on failure
     */
    boolean refreshNode()
    {
        // Reports success without calling the manager; handleRequestSysRefresh encodes this value
        // with encodeBoolean.
        return true;
    }

    /**
     * Main entry point of handling client requests to the FME Server Node
     *
     * @param clientRequest the request to process for the node
     * @return the result of the request, encoded in a string
     */
    String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerException,
                    FMEServerMessageDecoderException,
                    FMEServerMessageEncoderException
    {
        // A fresh decoder and encoder are built from the same request on every call, so no parsing
        // state carries over between requests.
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // NODE_EXISTS
        if (clientRequest.matchRequestType("NODE_EXISTS"))
        {
            // Each parameter is declared by name and type through setParam before it is read from
            // the decoder under that same name.
            decoder.setParam("nodeName", ParamType.STRING);
            String name;

            name = decoder.getString("nodeName");

            return encoder.encodeBoolean(nodeManager_.nodeExists(name));
        }

        // NODE_GETDEPLOYMENTINFO
        if (clientRequest.matchRequestType("NODE_GETDEPLOYMENTINFO"))
        {
            // No parameters are decoded; the manager's deployment information is encoded as-is.
            return encoder.encode(nodeManager_.getDeploymentInfo());
        }

        // NODE_GETNODEINFOS
        if (clientRequest.matchRequestType("NODE_GETNODEINFOS"))
        {
            decoder.setParam("nodeFilter", ParamType.STRING);
            String nodeFilter;

            // Read with getStringNullable, so a null filter can reach the manager; the name-based
            // branches read with getString instead.
            nodeFilter = decoder.getStringNullable("nodeFilter");

            return encoder.encode(nodeManager_.getNodeInfos(nodeFilter));
        }

        // NODE_GETNUMNODES
        if (clientRequest.matchRequestType("NODE_GETNUMNODES"))
        {
            decoder.setParam("nodeFilter", ParamType.STRING);
            String nodeFilter;

            nodeFilter = decoder.getStringNullable("nodeFilter");

            // The node count is encoded as a long rather than through the generic encode.
            return encoder.encodeLong(nodeManager_.getNumNodes(nodeFilter));
        }

        // NODE_GETNODEINFO
        if (clientRequest.matchRequestType("NODE_GETNODEINFO"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name;

            name = decoder.getString("nodeName");

            return encoder.encode(nodeManager_.getNodeInfo(name));
        }

        // NODE_ADDNODE
        if (clientRequest.matchRequestType("NODE_ADDNODE"))
        {
            // Object-valued parameters use a dedicated ParamType, and the value comes back from
            // getParam untyped, hence the cast below.
            decoder.setParam("nodeInfoObject", ParamType.IFMESERVERNODEINFO);
            IFMEServerNodeInfo nodeInfo;


            nodeInfo = (IFMEServerNodeInfo) decoder.getParam("nodeInfoObject");

            // Operations with no result answer with encodeVoid; a failure inside the manager
            // propagates as an exception instead of a value.
            nodeManager_.addNode(nodeInfo);

            return encoder.encodeVoid();
        }

        // NODE_REMOVENODE
        if (clientRequest.matchRequestType("NODE_REMOVENODE"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name;

            name = decoder.getString("nodeName");

            // The boolean from removeNode is encoded for the caller, unlike addNode, which returns
            // nothing.
            return encoder.encodeBoolean(nodeManager_.removeNode(name));
        }

        // NODE_ISREGISTERED
        if (clientRequest.matchRequestType("NODE_ISREGISTERED"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name;

            name = decoder.getString("nodeName");

            return encoder.encodeBoolean(nodeManager_.isNodeRegistered(name));
        }

        // NODE_REGISTER
        if (clientRequest.matchRequestType("NODE_REGISTER"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name;

            name = decoder.getString("nodeName");

            // registerNode has no result and answers with encodeVoid, while deregisterNode below
            // returns a boolean.
            nodeManager_.registerNode(name);

            return encoder.encodeVoid();
        }

        // NODE_DEREGISTER
        if (clientRequest.matchRequestType("NODE_DEREGISTER"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name;

            name = decoder.getString("nodeName");

            return encoder.encodeBoolean(nodeManager_.deregisterNode(name));
        }

        // NODE_GETPROCESSCONFIGTEMPLATE
        if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGTEMPLATE"))
        {
            // The process type is decoded as an FMEProcessType enum value and cast back from
            // getParam.
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type;

            type = (FMEProcessType) decoder.getParam("processType");

            return encoder.encode(nodeManager_.getProcessConfigTemplate(type));
        }

        // NODE_GETPROCESSCONFIGTEMPLATES
        if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGTEMPLATES"))
        {
            // Returns every template; no filter parameter is decoded.
            return encoder.encode(nodeManager_.getProcessConfigTemplates());
        }

        // NODE_PROCESSCONFIGEXISTS
        if (clientRequest.matchRequestType("NODE_PROCESSCONFIGEXISTS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name;

            name = decoder.getString("processName");

            return encoder.encodeBoolean(nodeManager_.processConfigExists(name));
        }

        // NODE_ADDPROCESSCONFIG
        if (clientRequest.matchRequestType("NODE_ADDPROCESSCONFIG"))
        {
            decoder.setParam("processConfigObject", ParamType.IFMEPROCESSCONFIG);
            IFMEProcessConfig processConfig;


            processConfig = (IFMEProcessConfig) decoder.getParam("processConfigObject");

            // The whole configuration object comes from the request and is handed to the manager
            // unchanged.
            nodeManager_.addProcessConfig(processConfig);

            return encoder.encodeVoid();
        }

        // NODE_REMOVEPROCESSCONFIG
        if (clientRequest.matchRequestType("NODE_REMOVEPROCESSCONFIG"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name;

            name = decoder.getString("processName");

            return encoder.encodeBoolean(nodeManager_.removeProcessConfig(name));
        }

        // NODE_REMOVEPROCESSCONFIGBYTYPE
        if (clientRequest.matchRequestType("NODE_REMOVEPROCESSCONFIGBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type;

            type = (FMEProcessType) decoder.getParam("processType");

            // Bulk removal by type returns no count or flag, only encodeVoid.
            nodeManager_.removeProcessConfigsByType(type);

            return encoder.encodeVoid();
        }

        // NODE_REMOVEPROCESSCONFIGS
        if (clientRequest.matchRequestType("NODE_REMOVEPROCESSCONFIGS"))
        {
            // Removes every process configuration; no parameters are read.
            nodeManager_.removeProcessConfigs();

            return encoder.encodeVoid();
        }

        // NODE_GETPROCESSCONFIG
        if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIG"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name;

            name = decoder.getString("processName");

            return encoder.encode(nodeManager_.getProcessConfig(name));
        }

        // NODE_GETPROCESSCONFIGSBYTYPE
        if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGSBYTYPE"))
        {

            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type;

            type = (FMEProcessType) decoder.getParam("processType");

            // Configurations are filtered only by the decoded process type.
            return encoder.encode(nodeManager_.getProcessConfigsByType(type));
        }
        if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGS"))
        {
            return encoder.encode(nodeManager_.getProcessConfigs());
        }
        // Starts a process from a configuration object carried in the request itself, rather than
        // one looked up by name as in NODE_STARTPROCESS.
        if (clientRequest.matchRequestType("NODE_STARTVOLATILEPROCESS"))
        {
            decoder.setParam("processConfigObject", ParamType.IFMEPROCESSCONFIG);
            IFMEProcessConfig processConfig = (IFMEProcessConfig) decoder.getParam("processConfigObject");

            nodeManager_.startVolatileProcess(processConfig);

            return encoder.encodeVoid();
        }
        if (clientRequest.matchRequestType("NODE_STARTPROCESS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");

            // Starting by name returns nothing; errors from the manager surface as exceptions.
            nodeManager_.startProcess(name);

            return encoder.encodeVoid();
        }
        if (clientRequest.matchRequestType("NODE_STARTPROCESSESBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");

            nodeManager_.startProcessesByType(type);

            return encoder.encodeVoid();
        }
        if (clientRequest.matchRequestType("NODE_STARTPROCESSES"))
        {
            // Starts all processes with no parameters.
            nodeManager_.startProcesses();

            return encoder.encodeVoid();
        }
        if (clientRequest.matchRequestType("NODE_STOPPROCESS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");

            // Passes -1 as the second argument; this dispatcher uses no other value for it.
            nodeManager_.stopProcess(name, -1);

            return encoder.encodeVoid();
        }
        if (clientRequest.matchRequestType("NODE_STOPPROCESSESBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");

            // Stopping by type mirrors NODE_STARTPROCESSESBYTYPE, decoding the same processType
            // parameter.
            nodeManager_.stopProcessesByType(type);

            return encoder.encodeVoid();
        }
        if (clientRequest.matchRequestType("NODE_STOPPROCESSES"))
        {
            nodeManager_.stopProcesses();

            return encoder.encodeVoid();
        }
        if (clientRequest.matchRequestType("NODE_GETPROCESSINFO"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");

            // Returns information on a single process identified by processName.
            return encoder.encode(nodeManager_.getProcessInfo(name));
        }
        if (clientRequest.matchRequestType("NODE_GETPROCESSINFOSBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");

            // Same as NODE_GETPROCESSINFOS but limited to one decoded process type.
            return encoder.encode(nodeManager_.getProcessInfosByType(type));
        }
        if (clientRequest.matchRequestType("NODE_GETPROCESSINFOS"))
        {
            return encoder.encode(nodeManager_.getProcessInfos());
        }

        // Reached only when no branch above matched; the node's handleFMEServerClientRequest
        // catches this FMEServerException, logs it and returns "ERROR\0" followed by the message.
        throw new FMEServerException(resBundle_.getMessage(393641));
    }
}
