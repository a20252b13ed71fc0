/*
 * Declares the operations on a deployment's nodes and processes: node lookup, addition, removal
 * and registration, named process configurations with per-type templates, and starting, stopping
 * and querying processes. Every method except startVolatileProcess declares FMEServerException, so
 * callers of all the others must handle it. Node queries such as nodeExists, getNodeInfos and
 * getNodeInfo take a login, while removal and registration take a node name.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerDeploymentInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeInfo;

import java.util.List;

/**
 * Interface for FMEServerNodeManager object
 */
public interface IFMEServerNodeManager {
    boolean nodeExists(String login) throws FMEServerException;

    IFMEServerDeploymentInfo getDeploymentInfo() throws FMEServerException;

    List<IFMEServerNodeInfo> getNodeInfos(String login) throws FMEServerException;

    long getNumNodes(String login) throws FMEServerException;

    IFMEServerNodeInfo getNodeInfo(String login) throws FMEServerException;

    void addNode(IFMEServerNodeInfo nodeInfo) throws FMEServerException;

    boolean removeNode(String nodeName) throws FMEServerException;

    boolean isNodeRegistered(String nodeName) throws FMEServerException;

    void registerNode(String nodeName) throws FMEServerException;

    boolean deregisterNode(String nodeName) throws FMEServerException;

    IFMEProcessConfig getProcessConfigTemplate(FMEProcessType processType) throws FMEServerException;

    List<IFMEProcessConfig> getProcessConfigTemplates() throws FMEServerException;

    boolean processConfigExists(String processConfigName) throws FMEServerException;

    void addProcessConfig(IFMEProcessConfig processConfig) throws FMEServerException;

    boolean removeProcessConfig(String processConfigName) throws FMEServerException;

    /**
     * Removal, lookup, start, stop and info each have a type-scoped variant that takes an
     * FMEProcessType in place of a name.
     */
    void removeProcessConfigsByType(FMEProcessType processType) throws FMEServerException;

    void removeProcessConfigs() throws FMEServerException;

    IFMEProcessConfig getProcessConfig(String processConfigName) throws FMEServerException;

    List<IFMEProcessConfig> getProcessConfigsByType(FMEProcessType processType) throws FMEServerException;

    List<IFMEProcessConfig> getProcessConfigs() throws FMEServerException;

    /**
     * Starting takes a process configuration name, while stopping and info lookups take a process
     * instance name, so the two identifiers must not be swapped.
     */
    void startProcess(String processConfigName) throws FMEServerException;

    /**
     * Takes a whole configuration object rather than a stored name and, unlike its neighbours,
     * declares no checked exception.
     */
    void startVolatileProcess(IFMEProcessConfig processConfig);

    void startProcessesByType(FMEProcessType processType) throws FMEServerException;

    void startProcesses() throws FMEServerException;

    void stopProcess(String processInstName, int stopWaitTime) throws FMEServerException;

    void stopProcessesByType(FMEProcessType processType) throws FMEServerException;

    void stopProcesses() throws FMEServerException;

    IFMEProcessInfo getProcessInfo(String processInstName) throws FMEServerException;

    List<IFMEProcessInfo> getProcessInfosByType(FMEProcessType processType) throws FMEServerException;

    List<IFMEProcessInfo> getProcessInfos() throws FMEServerException;
}
