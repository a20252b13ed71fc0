/*
 * Declares the management operations for a distributed server deployment. It covers nodes
 * (queries, add and remove, registration), process configurations and their per-type templates,
 * process start, stop, destroy and restart, singly, by type or all together, process info queries,
 * and a configure call that takes string directives. Every method except startVolatileProcess
 * declares FMEServerException, so callers must handle it for all other operations.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerDeploymentInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeInfo;

import java.util.List;
import java.util.Map;

public interface IFMEServerNodeManager
{
   boolean nodeExists(final String nodeName) throws FMEServerException;
   IFMEServerDeploymentInfo getDeploymentInfo() throws FMEServerException;
   /**
    * getNodeInfos and getNumNodes take the same filter parameter, so a listing and its count can
    * be asked for the same filter.
    */
   List<IFMEServerNodeInfo> getNodeInfos(final String filterRegEx) throws FMEServerException;
   long getNumNodes(final String filterRegEx) throws FMEServerException;
   IFMEServerNodeInfo getNodeInfo(final String nodeName) throws FMEServerException;
   void addNode(IFMEServerNodeInfo nodeConfig) throws FMEServerException;
   boolean removeNode(final String nodeName) throws FMEServerException;
   /**
    * Registration is separate from existence: nodeExists and isNodeRegistered are distinct
    * queries, and a node can be added without being registered.
    */
   boolean isNodeRegistered(final String nodeName) throws FMEServerException;
   void registerNode(final String nodeName) throws FMEServerException;
   boolean deregisterNode(final String nodeName) throws FMEServerException;
   /**
    * One template per FMEProcessType, while getProcessConfigTemplates returns them all.
    */
   IFMEProcessConfig getProcessConfigTemplate(final FMEProcessType processType) throws FMEServerException;
   List<IFMEProcessConfig> getProcessConfigTemplates() throws FMEServerException;
   boolean processConfigExists(final String processName) throws FMEServerException;
   void addProcessConfig(IFMEProcessConfig configuration) throws FMEServerException;
   boolean removeProcessConfig(String processName) throws FMEServerException;
   void removeProcessConfigsByType(final FMEProcessType processType) throws FMEServerException;
   void removeProcessConfigs() throws FMEServerException;
   IFMEProcessConfig getProcessConfig(final String processName) throws FMEServerException;
   List<IFMEProcessConfig> getProcessConfigsByType(final FMEProcessType process) throws FMEServerException;
   List<IFMEProcessConfig> getProcessConfigs() throws FMEServerException;
   void startProcess(final String processName) throws FMEServerException;
   /**
    * The only method here that declares no checked exception, and it takes a full configuration
    * rather than a process name.
    */
   void startVolatileProcess(final IFMEProcessConfig configuration);
   void stopVolatileProcess(final String processName) throws FMEServerException;
   void startProcessesByType(final FMEProcessType processType) throws FMEServerException;
   void startProcesses() throws FMEServerException;
   /**
    * The overload without a user takes only the name and a timeout. The next one adds the user.
    */
   void stopProcess(final String processName, int timeoutValue) throws FMEServerException;
   void stopProcess(final String processName, final String user, final int timeoutValue) throws FMEServerException;
   /**
    * Unlike stop and restart, destroy takes no timeout value.
    */
   void destroyProcess(final String processName, final String user) throws FMEServerException;
   void restartProcess(final String processName, final String user, final int timeoutValue) throws FMEServerException;
   void stopProcessesByType(final FMEProcessType processType) throws FMEServerException;
   void stopProcesses() throws FMEServerException;
   IFMEProcessInfo getProcessInfo(final String processName) throws FMEServerException;
   /**
    * Info queries mirror the config queries: by name, by type, or all.
    */
   List<IFMEProcessInfo> getProcessInfosByType(final FMEProcessType processType) throws FMEServerException;
   List<IFMEProcessInfo> getProcessInfos() throws FMEServerException;
   /**
    * Takes directives as a plain string map.
    */
   void configure(final Map<String, String> directives) throws FMEServerException;
}
