/*
 * Turns node requests into calls on a node manager. executeRequest compares the request type
 * against a fixed list, declares each expected parameter with setParam, reads it by name from the
 * decoder and calls the manager. It then encodes the manager's result, or encodes a void reply for
 * operations that return nothing. The manager is created by init, which must succeed before any
 * request is executed. The two volatile-process operations also require the internal super user,
 * and an unmatched type throws an FMEServerException carrying the unsupported-request message.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeInfo;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Map;
import java.util.Properties;

class FMEServerNodeRequestsDispatcher implements IFMEServerMessageConstants, IUtilityConstants, IFMEServerInternalConstants,
    IFMEInternalSecurityConstants, IFMESecurityConstants, IFMEServerNodeConstants
{
    private MessageLogger msgLogger_         = null;

    /**
     * Null until init succeeds; every branch of executeRequest dereferences it.
     */
    private IFMEServerNodeManager nodeManager_      = null;

    private final IFMEResourceBundle      resBundle_;
    private final IFMEAuthorizationProvider authorizationProvider_;

    FMEServerNodeRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle, MessageLogger msgLogger)
    {
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        msgLogger_ = msgLogger;
    }

    /**
     * Returns false both when the manager constructor throws an FMEServerException and when its
     * init returns false; in either case nodeManager_ keeps its previous value.
     */
    boolean init(FMEServerDBConnectionPool db, String configFilePath, Properties configProperties)
    {
        try {
            FMEServerNodeManager nodeManager = new FMEServerNodeManager(db, msgLogger_, resBundle_);
            if (!nodeManager.init(configFilePath, configProperties)) {
                return false;
            }
            // Assigned only after init succeeds, so executeRequest never works with a manager
            // whose init failed.
            nodeManager_ = nodeManager;
            return true;
        } catch (FMEServerException e) {
            return false;
        }
    }

    /**
     * Always returns true and does not touch the manager; handleRequestSysRefresh encodes this
     * value as its reply.
     */
    boolean refreshNode()
    {
        return true;
    }

    /**
     * Returns only the encoded payload, and the caller adds the status prefix; exceptions from the
     * decoder, encoder or manager are not caught here.
     */
    String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException
    {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        if (clientRequest.matchRequestType("NODE_EXISTS"))
        {
            // Declares nodeName as a string before reading it; every branch that takes parameters
            // follows this declare-then-read order.
            decoder.setParam("nodeName", ParamType.STRING);
            String name = decoder.getString("nodeName");
            return encoder.encodeBoolean(nodeManager_.nodeExists(name));
        }

        else if (clientRequest.matchRequestType("NODE_GETDEPLOYMENTINFO"))
        {
            // Takes no parameters, so nothing is declared before the deployment info is encoded.
            return encoder.encode(nodeManager_.getDeploymentInfo());
        }

        else if (clientRequest.matchRequestType("NODE_GETNODEINFOS"))
        {
            decoder.setParam("nodeFilter", ParamType.STRING);
            // Unlike node names, the filter is read with getStringNullable, so it may reach the
            // manager as null.
            String nodeFilter = decoder.getStringNullable("nodeFilter");
            return encoder.encode(nodeManager_.getNodeInfos(nodeFilter));
        }

        else if (clientRequest.matchRequestType("NODE_GETNUMNODES"))
        {
            decoder.setParam("nodeFilter", ParamType.STRING);
            String nodeFilter = decoder.getStringNullable("nodeFilter");
            // The node count is encoded as a long.
            return encoder.encodeLong(nodeManager_.getNumNodes(nodeFilter));
        }

        else if (clientRequest.matchRequestType("NODE_GETNODEINFO"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name = decoder.getString("nodeName");
            return encoder.encode(nodeManager_.getNodeInfo(name));
        }

        else if (clientRequest.matchRequestType("NODE_ADDNODE"))
        {
            decoder.setParam("nodeInfoObject", ParamType.IFMESERVERNODEINFO);
            // The cast matches the IFMESERVERNODEINFO type declared just above.
            IFMEServerNodeInfo nodeInfo = (IFMEServerNodeInfo) decoder.getParam("nodeInfoObject");
            nodeManager_.addNode(nodeInfo);
            // Add operations return a void reply from encodeVoid once the manager call returns
            // without throwing.
            return encoder.encodeVoid();
        }

        else if (clientRequest.matchRequestType("NODE_REMOVENODE"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name = decoder.getString("nodeName");
            // Removal by name reports the manager's boolean result rather than a void reply.
            return encoder.encodeBoolean(nodeManager_.removeNode(name));
        }

        else if (clientRequest.matchRequestType("NODE_ISREGISTERED"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name = decoder.getString("nodeName");
            return encoder.encodeBoolean(nodeManager_.isNodeRegistered(name));
        }

        else if (clientRequest.matchRequestType("NODE_REGISTER"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name = decoder.getString("nodeName");
            // Registration returns a void reply, while deregistration below returns the manager's
            // boolean.
            nodeManager_.registerNode(name);
            return encoder.encodeVoid();
        }

        else if (clientRequest.matchRequestType("NODE_DEREGISTER"))
        {
            decoder.setParam("nodeName", ParamType.STRING);
            String name = decoder.getString("nodeName");
            return encoder.encodeBoolean(nodeManager_.deregisterNode(name));
        }

        else if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGTEMPLATE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            // Process-type parameters are declared as FMEPROCESSTYPE and cast to FMEProcessType;
            // every ByType branch uses the same pattern.
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");
            return encoder.encode(nodeManager_.getProcessConfigTemplate(type));
        }

        else if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGTEMPLATES"))
        {
            return encoder.encode(nodeManager_.getProcessConfigTemplates());
        }

        else if (clientRequest.matchRequestType("NODE_PROCESSCONFIGEXISTS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");
            return encoder.encodeBoolean(nodeManager_.processConfigExists(name));
        }

        else if (clientRequest.matchRequestType("NODE_ADDPROCESSCONFIG"))
        {
            decoder.setParam("processConfigObject", ParamType.IFMEPROCESSCONFIG);
            IFMEProcessConfig processConfig = (IFMEProcessConfig) decoder.getParam("processConfigObject");
            nodeManager_.addProcessConfig(processConfig);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_REMOVEPROCESSCONFIG"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");
            return encoder.encodeBoolean(nodeManager_.removeProcessConfig(name));
        }

        else if (clientRequest.matchRequestType("NODE_REMOVEPROCESSCONFIGBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");
            // Removing by type and removing all return void, unlike removal by name, which returns
            // the manager's boolean.
            nodeManager_.removeProcessConfigsByType(type);
            return encoder.encodeVoid();
        }

        else if (clientRequest.matchRequestType("NODE_REMOVEPROCESSCONFIGS"))
        {
            nodeManager_.removeProcessConfigs();
            return encoder.encodeVoid();
        }

        else if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIG"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");
            return encoder.encode(nodeManager_.getProcessConfig(name));
        }

        else if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGSBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");
            return encoder.encode(nodeManager_.getProcessConfigsByType(type));
        }

        else if (clientRequest.matchRequestType("NODE_GETPROCESSCONFIGS"))
        {
            // Takes no parameters and encodes the manager's full list of process configs.
            return encoder.encode(nodeManager_.getProcessConfigs());
        }

        else if (clientRequest.matchRequestType("NODE_STARTVOLATILEPROCESS"))
        {
            // The parameter is declared before the identity check but decoded only after it
            // passes. A caller who is not the internal super user therefore gets an AUTHORIZATION
            // FMEServerException before the config object is read, and FMEServerNode turns that
            // into an ERROR reply.
            decoder.setParam("processConfigObject", ParamType.IFMEPROCESSCONFIG);

            // Make sure user is the internal super-user.
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION);
            }
            IFMEProcessConfig processConfig = (IFMEProcessConfig) decoder.getParam("processConfigObject");
            nodeManager_.startVolatileProcess(processConfig);
            return encoder.encodeVoid();
        }

        else if (clientRequest.matchRequestType("NODE_STOPVOLATILEPROCESS"))
        {
            // This is the same check as for starting: only the internal super user may stop a
            // volatile process, and the name is read after the check passes.
            decoder.setParam("processName", ParamType.STRING);

            // Make sure user is the internal super-user.
            if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity()))
            {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHORIZATION);
            }
            String name = decoder.getString("processName");
            nodeManager_.stopVolatileProcess(name);
            return encoder.encodeVoid();
        }

        else if (clientRequest.matchRequestType("NODE_STARTPROCESS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            // Starts one named process; the ByType and plural variants below take a type or no
            // parameter at all.
            String name = decoder.getString("processName");
            nodeManager_.startProcess(name);
            return encoder.encodeVoid();
        }

        else if (clientRequest.matchRequestType("NODE_STARTPROCESSESBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");
            nodeManager_.startProcessesByType(type);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_STARTPROCESSES"))
        {
            nodeManager_.startProcesses();
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_STOPPROCESS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");
            // The second argument is fixed at -1, as is the third argument of restartProcess
            // below.
            nodeManager_.stopProcess(name, -1);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_DESTROYPROCESS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            // processPID is declared as a string but read with getStringNullable, so destroy may
            // receive a null PID alongside a required name; restart below reads its parameters the
            // same way.
            decoder.setParam("processPID", ParamType.STRING);
            String name = decoder.getString("processName");
            String pid = decoder.getStringNullable("processPID");
            nodeManager_.destroyProcess(name, pid);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_RESTARTPROCESS"))
        {
            decoder.setParam("processName", ParamType.STRING);
            decoder.setParam("processPID", ParamType.STRING);
            String name = decoder.getString("processName");
            String pid = decoder.getStringNullable("processPID");
            nodeManager_.restartProcess(name, pid, -1);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_STOPPROCESSESBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");
            nodeManager_.stopProcessesByType(type);
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_STOPPROCESSES"))
        {
            // Takes no parameters and is the counterpart of NODE_STARTPROCESSES.
            nodeManager_.stopProcesses();
            return encoder.encodeVoid();
        }
        else if (clientRequest.matchRequestType("NODE_GETPROCESSINFO"))
        {
            decoder.setParam("processName", ParamType.STRING);
            String name = decoder.getString("processName");
            // Process info lookups come in the same three forms as the other process operations:
            // by name, by type and all.
            return encoder.encode(nodeManager_.getProcessInfo(name));
        }
        else if (clientRequest.matchRequestType("NODE_GETPROCESSINFOSBYTYPE"))
        {
            decoder.setParam("processType", ParamType.FMEPROCESSTYPE);
            FMEProcessType type = (FMEProcessType) decoder.getParam("processType");
            return encoder.encode(nodeManager_.getProcessInfosByType(type));
        }
        else if (clientRequest.matchRequestType("NODE_GETPROCESSINFOS"))
        {
            return encoder.encode(nodeManager_.getProcessInfos());
        }
        else if (clientRequest.matchRequestType("SYS_RUNTIME_CONFIGURE"))
        {
            // SYS_RUNTIME_CONFIGURE has no NODE_ prefix, but FMEServerNode routes it here
            // explicitly.
            decoder.setParam("configuration", ParamType.STRINGMAP);
            // The STRINGMAP parameter is cast to Map<String,String> without checking its entries
            // at run time, hence the suppressed unchecked warning.
            @SuppressWarnings("unchecked")
            Map<String,String> parameters = (Map<String,String>) decoder.getParam("configuration");
            // The manager applies the configuration and the reply is void.
            nodeManager_.configure(parameters);
            return encoder.encodeVoid();
        }

        // Reached when no branch matched, for example a NODE_ type not listed above; FMEServerNode
        // logs the message and replies with ERROR.
        throw new FMEServerException(resBundle_.getMessage(kResNodeUnsupportedRequest));
    }
}
