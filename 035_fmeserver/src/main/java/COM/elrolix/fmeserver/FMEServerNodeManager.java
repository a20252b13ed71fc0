/*
 * Runs one server node. init reads the node's settings from the supplied Properties and takes the
 * START_ keys from the config file to build process configs. It then, for a managed node, writes
 * the node and its configs to the database, and starts a ProcessMonitor thread for each config. A
 * node is managed when TEMPLATE_START_ENGINE is set. Managed nodes keep configs in database rows
 * keyed by this node's ID; unmanaged nodes keep them in the processConfigs_ map. Running monitors
 * live in processes_ under their thread name, which equals the config name. The static managers_
 * list lets shutdown(), called by the optional JVM hook, stop every initialised manager's threads,
 * newest first.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessExecParams;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessMonitorParams;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerDeploymentInfo;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessExecParams;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessMonitorParams;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerDeploymentInfo;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeInfo;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.utility.string.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The inherited db_, msgLogger_, resBundle_ and execute(Transaction) come from ManagerBase. Each
 * public database method wraps its work in an anonymous Transaction and casts the value that
 * execute returns.
 */
public class FMEServerNodeManager extends ManagerBase
    implements IFMEServerNodeConstants,
               IUtilityConstants,
               IFMEServerNodeManager,
               IFMEServerInternalConstants
{
	
    /**
     * Comes from NODE_NAME, or else from the upper-cased local host name. It is null only when
     * both fail, and init then returns false.
     */
    private String nodeName_ = null;
    private String nodeDescription_ = null;
    private String nodeHost_ = null;
    /**
     * This and the next port are -1 when the property is missing, empty or not an integer; a
     * non-integer value also logs a warning.
     */
    private int nodeEngineAdminPort_;
    private int nodeCoreAdminPort_;
    /**
     * MANAGED whenever TEMPLATE_START_ENGINE is present, even with an empty value, since
     * getProperty returns "" rather than null for it.
     */
    private FMEServerNodeCapability nodeCapability_ = null;
    /**
     * Holds the Properties given to init. Template, command and flag lookups read it at call time,
     * so a later edit to the same Properties object shows up in the next startProcess.
     */
    private Properties configProperties_;

    /**
     * Static and concurrent so the shutdown hook thread can walk it. A manager joins only at the
     * end of a successful init, and shutdown() empties it.
     */
    private static final Collection<FMEServerNodeManager> managers_
        = new ConcurrentLinkedQueue<>();

    /**
     * Pairs a monitor with the thread running it. The start timestamp is taken when Wrapper.run
     * registers it, and shutdownHelper sorts on it.
     */
    private class ProcessDetails {
        ProcessMonitor monitor = null;
        Thread thread = null;
        final Date start;
        ProcessDetails(ProcessMonitor m, Thread t) {
            monitor = m;
            thread = t;
            start = new Date();
        }
    }

    /**
     * Keyed by thread name. startProcess names each thread after its config, so isProcessRunning,
     * stopProcess and getProcessInfo can look processes up by config name.
     */
    private final Map <String, ProcessDetails> processes_ = new ConcurrentHashMap<>();
    /**
     * Used only when the node is unmanaged; managed nodes read and write process configs through
     * db_ instead.
     */
    private final Map <String, IFMEProcessConfig> processConfigs_ = new ConcurrentHashMap<>();

	/**
	 * Static and null unless ENABLE_SHUTDOWN_HOOK allowed the hook; shutdownProcesses checks it
	 * before calling shutdown().
	 */
	private static Thread shutdownHookThread_;
    /**
     * RESTART_WINDOW, with a default of 30000, handed unchanged to every ProcessMonitor this
     * manager creates.
     */
    private int restartWindow_;
    /**
     * Set through setProcessStartupError when a monitor fails to initialise; shutdownProcesses
     * then logs at fatal level instead of inform.
     */
    private boolean processStartupError_ = false;

    /**
     * Runs a monitor on its own thread and keeps processes_ in step with it. The entry exists from
     * just before task.run() until task.run() returns normally.
     */
    class Wrapper implements Runnable {
        final ProcessMonitor task;
        Wrapper(ProcessMonitor task) {
            this.task = task;
        }
        public void run() {
            Thread thread = Thread.currentThread();
            String name = thread.getName();
            // The thread registers itself, so the key is whatever name startProcess set before
            // start(); both must stay the config name.
            processes_.put(name, new ProcessDetails(task, thread));
            task.run();
            processes_.remove (name);
        }
    }

	/**
	 * Package-private and does no configuration work; init must be called before any process
	 * method, since they read configProperties_ and nodeCapability_.
	 */
	FMEServerNodeManager(FMEServerDBAccess db,
                         MessageLogger msgLogger,
                         IFMEResourceBundle resBundle)
    {
		super(db, msgLogger, resBundle);
	}

	/**
	 * Returns false without registering the manager when the config file can't be read or no node
	 * name can be found. Exceptions from starting processes propagate. The order matters:
	 * capability and node fields must be set before startProcessesFromConfigFileEntries consults
	 * isManaged and builds nodeInfo.
	 */
	boolean init(String configFile, Properties configProps)   
		throws FMEServerException
	{	
		configProperties_ = configProps;
        msgLogger_.inform(0);
        msgLogger_.inform(393516);
        msgLogger_.inform(393517, configFile);
        msgLogger_.inform(0);

        // Parse the configuration file first, then read the common properties.
        List <FMEProcessConfigFileEntry>
            processConfigFileEntries = null;
        try {
            // Only the key names come from the file; their command values are looked up later in
            // configProps.
            processConfigFileEntries = parseConfigFile(configFile);
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }

        nodeName_ = fetchNodeName();
        if (nodeName_ == null) {
            msgLogger_.error(393636, "NODE_NAME");
            return false;
        }

        nodeDescription_ = fetchConfigProp ("NODE_DESCRIPTION", "");
        nodeHost_ = fetchNodeHost ();
        nodeEngineAdminPort_ = fetchConfigProp ("NODE_ENGINE_ADMIN_PORT", -1);
        nodeCoreAdminPort_ = fetchConfigProp ("NODE_CORE_ADMIN_PORT", -1);

        // Must come before process startup, because isManaged() decides where configs are stored.
        nodeCapability_ = fetchNodeCapability();

        super.init (configProperties_);

        logJavaState();

        // A non-numeric value logs a warning and falls back to 30000 as well.
        restartWindow_ = fetchConfigProp ("RESTART_WINDOW", 30000);
        String enableShutdownHook = fetchConfigProp ("ENABLE_SHUTDOWN_HOOK", "true");

        // Empty or missing values become "true" through fetchConfigProp, so only a non-empty value
        // other than "true" (any case) disables the hook.
        if (enableShutdownHook!=null && enableShutdownHook.equalsIgnoreCase("true")) {
            shutdownHookThread_ =
                new Thread(
                    new Runnable() {
                        public void run() {
                            shutdownProcesses();
                        }
                    }
                );
            // The JVM runs this thread on normal exit or on a termination signal, and
            // shutdownProcesses then interrupts every monitor.
            Runtime.getRuntime().addShutdownHook(shutdownHookThread_);
            msgLogger_.inform(393526);
        } else {
            msgLogger_.inform(393527);
        }

        logInitParamValues();

        //
        // Start up all processes for this node
        //
        List <IFMEProcessConfig>
           processConfigs = getProcessConfigs(processConfigFileEntries);
        // Built from the values just read; in the managed path it is inserted as the node row,
        // replacing the old one when NODE_OVERWRITE is true.
        IFMEServerNodeInfo nodeInfo = new FMEServerNodeInfo (nodeName_, nodeDescription_,
            nodeHost_, nodeCoreAdminPort_, nodeEngineAdminPort_);

        // Any exception thrown here leaves init before managers_.add, so shutdown() won't reach
        // this manager's threads.
        startProcessesFromConfigFileEntries (
            nodeInfo,
            processConfigs
        );
        msgLogger_.inform(393534);
        managers_.add (this);
        return true;
    }

    /**
     * Copies the tracked processes, sorts them by start time descending, and stops them one at a
     * time. Each thread is interrupted and then polled every 250 ms until it dies. There is no
     * upper bound, and InterruptedException is swallowed so the wait continues.
     */
    private void shutdownHelper() {
        List <ProcessDetails> processes = new ArrayList <>(processes_.values());
        Collections.sort(processes,
            new Comparator <ProcessDetails>() {
                public int compare(ProcessDetails l, ProcessDetails r) {
                    // Swapped operands give descending order: processes started at times 1 and 5
                    // are stopped in the order 5, then 1.
                    return r.start.compareTo(l.start);
                }
            }
        );
        for (ProcessDetails process : processes) {
            process.thread.interrupt();
            while (process.thread.isAlive()) {
                try { Thread.sleep(250); } catch (InterruptedException ignore) {}
            }
        }
    }
	
    /**
     * Stops every registered manager's processes, then clears the list, so a second call finds no
     * managers and does nothing.
     */
    static void shutdown() {
        for (FMEServerNodeManager manager : managers_) {
            manager.shutdownHelper();
        }
        managers_.clear();
    }

    //--------------------------------------------------------------------------
	//
	// Implementation of IFMEServerNodeManager methods.
	//
    //--------------------------------------------------------------------------

    /**
	 * Check if a node with the given name exists.
	 */
	public boolean nodeExists (final String name) throws FMEServerException {
		// True when getNodeByName returns at least one row; the row's contents are not read.
		return (Boolean) execute(
            new Transaction <Boolean> () {
                public Boolean execute() throws SQLException, FMEServerException {
                    try (ResultSet rs = db_.getNodeByName(name)) {
                        return rs.next();
                    }
                }
            }
        );
	}
	
    /**
	 * Retrieve the deployment information for this FME Server (i.e. the default deployment).
	 */
	public IFMEServerDeploymentInfo getDeploymentInfo()
		throws FMEServerException
	{
		// Reads name and description from columns 2 and 3 of the first default-deployment row;
		// returns null when there is no such row.
		return (IFMEServerDeploymentInfo) 
            execute(
                new Transaction <IFMEServerDeploymentInfo> () {
                    public IFMEServerDeploymentInfo execute() 
                        throws SQLException, FMEServerException 
                    {
                        try (ResultSet rs = db_.getDefaultDeployment()) {
                            if (rs.next()) {
                                String name = rs.getString(2);
                                String description = rs.getString(3);
                                return new FMEServerDeploymentInfo(name, description);
                            }
                            return null;
                        }
                    }
                }
            );
	}

	/**
	 * Retrieve information about the nodes of this FME Server, all or only the registered ones.
	 */
	public List <IFMEServerNodeInfo>
        getNodeInfos (final String nodeFilter)
		throws FMEServerException
	{
		// nodeFilter must be null, "All" or "Registered", matched case-sensitively; anything else
		// throws before a query runs. Columns 2 to 6 map to name, description, host, core admin
		// port and engine admin port.
		return (List <IFMEServerNodeInfo>) execute(
            new Transaction <List <IFMEServerNodeInfo>> () {
                public List <IFMEServerNodeInfo> execute() throws SQLException, FMEServerException {
                    ResultSet rs = null;
                    try {
                        if ((nodeFilter == null) || nodeFilter.equals("All")) {
                            rs = db_.getAllNodes();
                        } else if (nodeFilter.equals("Registered")) {
                            rs = db_.getAllRegisteredNodes();
                        } else {
                            throw new FMEServerException(resBundle_.getMessage(393651, nodeFilter));
                        }
                        List <IFMEServerNodeInfo> nodeInfos = new ArrayList <> ();
                        while (rs.next()) {
                            String name = rs.getString(2);
                            String description = rs.getString(3);
                            String host = rs.getString(4);
                            int coreadminport = rs.getInt(5);
                            int engineadminport = rs.getInt(6);
                            nodeInfos.add(new FMEServerNodeInfo(name, description, host, coreadminport, engineadminport));
                        }
                        return nodeInfos;
                    } finally {
                        // rs is still null when the filter was rejected, so the close is guarded.
                        if (rs!=null) {
                            rs.close();
                        }
                    }
                }
            }
        );
	}

	/**
	 * Retrieve the number of nodes of this FME Server, all or only the registered ones.
	 */
	public long getNumNodes(final String nodeFilter)
		throws FMEServerException
	{
        // Same filter rules as getNodeInfos. The count is read from column 1, and an empty result
        // set is reported as an exception, not as zero.
        return (Long) execute(
            new Transaction <Long> () {
                public Long execute() throws SQLException, FMEServerException {
                    ResultSet rs = null;
                    try {
                        if ((nodeFilter == null) || nodeFilter.equals("All")) {
                            rs = db_.getNumNodes();
                        } else if (nodeFilter.equals("Registered")) {
                            rs = db_.getNumRegisteredNodes();
                        } else {
                            throw new FMEServerException(resBundle_.getMessage(393651, nodeFilter));
                        }
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                        throw new FMEServerException(resBundle_.getMessage(393637));
                    } finally {
                        if (rs!=null) {
                            rs.close();
                        }
                    }
                }
            }
        );
	}

	/**
	 * Retrieve information for the node with the given name (returns null if the node doesn't exist).
	 */
	public IFMEServerNodeInfo getNodeInfo (final String name)
		throws FMEServerException
	{
		// Returns null, not an exception, when no node has this name.
		return (IFMEServerNodeInfo) execute(
            new Transaction <IFMEServerNodeInfo> () {
                public IFMEServerNodeInfo execute() throws SQLException, FMEServerException {
                    return getNodeInfoHelper(name);
                }
            }
        );
	}

    /**
     * Called inside an enclosing Transaction, such as the node-overwrite path at startup. The
     * returned name is the argument, not column 2.
     */
    private IFMEServerNodeInfo getNodeInfoHelper(final String name) 
        throws SQLException
    {
        try (ResultSet rs = db_.getNodeByName(name)) {
            if (rs.next()) {
                String description = rs.getString(3);
                String host = rs.getString(4);
                int coreadminport = rs.getInt(5);
                int engineadminport = rs.getInt(6);
                return new FMEServerNodeInfo(name, description, host,
                    coreadminport, engineadminport);
            }
            return null;
        }
    }

	/**
	 * Create a node with the given attributes.
	 */
	public void addNode (final IFMEServerNodeInfo nodeInfo)
		throws FMEServerException
	{
        execute(
            new Transaction <Void> () {
                public Void execute() throws SQLException, FMEServerException {
                    addNodeHelper(nodeInfo);
                    return null;
                }
            }
        );
	}

    /**
     * Does no existence check of its own. The startup overwrite path removes the old row first,
     * and getNodeID() calls this only after finding no row.
     */
    private void addNodeHelper(final IFMEServerNodeInfo nodeInfo)
        throws SQLException
    {
        db_.insertNode(
            nodeInfo.getName(),
            nodeInfo.getDescription(),
            nodeInfo.getHost(),
            nodeInfo.getCoreAdminPort(),
            nodeInfo.getEngineAdminPort(),
            1
        );
    }

	/**
	 * Delete the node with the given name. Returns the status of the delete operation.
	 */
	public boolean removeNode (final String name)
		throws FMEServerException
	{
		return (Boolean) execute(
            new Transaction <Boolean> () {
                public Boolean execute() throws SQLException, FMEServerException {
                    // Returns whatever deleteNodeByName reports, so an unknown name yields that
                    // method's result rather than an exception.
                    return removeNodeHelper(name);
                }
            }
        );
	}

    private boolean removeNodeHelper(final String name)
        throws SQLException
    {
        return db_.deleteNodeByName(name);
    }

	/**
	 * Check if a node is a registered node in this FME Server.
	 */
	public boolean isNodeRegistered (final String name)
		throws FMEServerException
	{
		return (Boolean) execute(
            new Transaction <Boolean> () {
                public Boolean execute() throws SQLException, FMEServerException {
                    return isNodeRegisteredHelper(name);
                }
            }
        );
	}

    private boolean isNodeRegisteredHelper(final String name)
        throws SQLException
    {
        try (ResultSet rs = db_.getRegisteredNodeByName(name)) {
            return rs.next();
        }
    }

	/**
	 * Register a node with this FME Server. Does nothing if the node is already registered and
	 * throws an exception if no node with the given name exists.
	 */
	public void registerNode (final String name)
		throws FMEServerException
	{
		// Does nothing for an already registered node. Otherwise it looks up the default
		// deployment and the node ID, and either lookup throws when its row is missing. The check
		// and the insert run in one execute call.
		execute(
            new Transaction <Void> () {
                public Void execute() throws SQLException, FMEServerException {
                    if (isNodeRegisteredHelper(name)) {
                        return null;
                    }
                    long deploymentID = getDeploymentID();
                    long nodeID = getNodeID(name);
                    db_.insertRegisteredNode(deploymentID, nodeID);
                    return null;
                }
            }
        );
	}

	/**
	 * Deregister a node with this FME Server. Returns the status of this operation.
	 */
	public boolean deregisterNode(final String name)
        throws FMEServerException
	{
        // An unknown node name throws from getNodeID; false can only come from
        // deleteRegisteredNode.
        return (Boolean) execute(
            new Transaction <Boolean> () {
                public Boolean execute() throws SQLException, FMEServerException {
                    long deploymentID = getDeploymentID();
                    long nodeID = getNodeID(name);
                    return db_.deleteRegisteredNode(deploymentID, nodeID);
                }
            }
        );
	}

    //--------------------------------------------------------------------------
	//
	// Utility methods shared between process config management methods.
	//
    //--------------------------------------------------------------------------

    private String getMacroName (String keyword) {
        // Wraps a keyword in exclamation marks, e.g. "TEMPLATE_START_ENGINE" becomes
        // "!TEMPLATE_START_ENGINE!"; startProcess later replaces these macros with property
        // values.
        return '!' + keyword + '!';
    }

    /**
     * Builds a new ENGINE config named "NewEngine" on every call, so callers such as
     * substituteTemplate can rename it freely. The commands hold macros rather than the template
     * text, so the current TEMPLATE_ values are substituted at launch.
     */
    private IFMEProcessConfig getEngineProcessConfigTemplate() {
        String startTemplate = configProperties_.getProperty("TEMPLATE_START_ENGINE");
        String stopTemplate  = configProperties_.getProperty("TEMPLATE_STOP_ENGINE", "");
        String paramsTemplate= configProperties_.getProperty("TEMPLATE_PARAMS_ENGINE", "");
        
        // Stop and params default to "", so in practice only a missing TEMPLATE_START_ENGINE makes
        // this method return null.
        boolean configOk = (startTemplate != null) & (stopTemplate != null);

        if (configOk && paramsTemplate!=null) {
            FMEProcessConfigFileEntry
                configFileEntry = 
                    new FMEProcessConfigFileEntry(
                        "NewEngine", 
                        FMEProcessType.ENGINE,
                        getMacroName("TEMPLATE_START_ENGINE"),
                        getMacroName("TEMPLATE_STOP_ENGINE"),
                        paramsTemplate
                    );
            // FME_START_CMD and FME_STOP_CMD are the exact keys startProcess and
            // substituteTemplate read back.
            Map <String, String> startParams = new HashMap<>();
            startParams.put("FME_START_CMD", configFileEntry.getStartCommand());
            Map <String, String> stopParams = new HashMap<>();
            stopParams.put("FME_STOP_CMD", configFileEntry.getStopCommand());
            IFMEProcessExecParams execParams = new FMEProcessExecParams(startParams, stopParams);
            return new FMEProcessConfig(configFileEntry.getProcessName(),
                "Created from FME Engine template", configFileEntry.getProcessType(), 
                execParams, configFileEntry.getMonitorParams());
        }
        return null;
    }

    private boolean isManaged() {
        return nodeCapability_ == FMEServerNodeCapability.MANAGED;
    }

    /**
     * The ID is column 1 of the default deployment row; a missing row throws, so registerNode and
     * deregisterNode fail fast.
     */
    private long getDeploymentID()
        throws SQLException, FMEServerException 
    {
        try (ResultSet rs = db_.getDefaultDeployment()) {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                throw new FMEServerException(
                    resBundle_.getMessage(393652));
            }
        }
    }
	
    /**
     * Resolves this node's own ID. A managed node whose row has vanished gets it re-inserted once
     * from the fields set in init and re-read. Anything else without a row throws.
     */
    private long getNodeID() 
        throws SQLException, FMEServerException 
    {
        long nodeID = -1;
        try (ResultSet rs = db_.getNodeByName(nodeName_)) {
            if (rs.next()) {
                nodeID = rs.getLong(1);
                return nodeID;
            }
        }
        
        // Node info not found - for a managed node, try to recreate the node entry in the database.

        if (isManaged()) {
            msgLogger_.inform("Missing node information. Attempting to restore ...");
            IFMEServerNodeInfo nodeInfo = new FMEServerNodeInfo(nodeName_, nodeDescription_,
                    nodeHost_, nodeCoreAdminPort_, nodeEngineAdminPort_);
            addNodeHelper (nodeInfo);
            // addNodeHelper returns nothing, so the new ID has to be read back by name.
            try (ResultSet rs = db_.getNodeByName(nodeName_)) {
                if (rs.next()) {
                    nodeID = rs.getLong(1);
                    return nodeID;
                }
            }
        }

        throw new FMEServerException(resBundle_.getMessage(393645, nodeName_));
    }

	/**
	 * Unlike getNodeID(), this never recreates a row; an unknown name always throws.
	 */
	private long getNodeID(String name) 
        throws SQLException, FMEServerException 
    {
        try (ResultSet rs = db_.getNodeByName(name)) 
        {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                throw new FMEServerException(resBundle_.getMessage(393645, name));
            }
        }
	}

	private static String processTypeToString (FMEProcessType type) {
		return type.toString();
	}

	private static FMEProcessType stringToProcessType (String type) {
		// valueOf throws IllegalArgumentException for a stored string that matches no constant,
		// including case differences.
		return FMEProcessType.valueOf(type);
	}

	/**
	 * Serialises under a "serialize" root element; stringToProcessExecParams reads from the
	 * document root, so the two must stay in step.
	 */
	private static String processExecParamsToString (IFMEProcessExecParams execParams) {
		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("serialize");
		FMEProcessExecParams.addElement(execParams, root);
		return xmlObject.asXML();
	}

	// Parses XML text without allowing document type declarations.
	private static Document parseXmlText (String text)
        throws DocumentException
    {
		SAXReader reader = new SAXReader();
		try {
			// If the underlying parser rejects this feature the SAXException is rethrown, and no
			// parsing is attempted.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
	
	/**
	 * Parse failures of the stored text surface as FMEServerException, which aborts the whole
	 * config read that called this.
	 */
	private static IFMEProcessExecParams stringToProcessExecParams (String execParams) 
        throws FMEServerException 
    {
		Document xmlDoc;
		try {
			xmlDoc = parseXmlText(execParams);
		} catch (DocumentException e) {
			throw new FMEServerException(e);
		}
		return FMEProcessExecParams.getProcessExecParamsFromNode(xmlDoc.getRootElement());
	}

	/**
	 * Same "serialize" root convention as the exec params, read back by
	 * stringToProcessMonitoringParams.
	 */
	private static String processMonitoringParamsToString (IFMEProcessMonitorParams monitoringParams) {
		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("serialize");
		FMEProcessMonitorParams.addElement(monitoringParams, root);
		return xmlObject.asXML();
	}

	private static IFMEProcessMonitorParams stringToProcessMonitoringParams (String monitoringParams) 
        throws FMEServerException 
    {
		Document xmlDoc;
		try {
			xmlDoc = parseXmlText(monitoringParams);
		} catch (DocumentException e) {
			throw new FMEServerException(e);
		}
		return FMEProcessMonitorParams.getProcessMonitorParamsFromNode(xmlDoc.getRootElement());
	}
	
    //--------------------------------------------------------------------------
	//
	// Process configuration management methods.
	//
    //--------------------------------------------------------------------------
	/**
	 * Get a process configuration template for a given type of process. Returns null if no template 
	 * exists for the given process type.
	 */
	public IFMEProcessConfig getProcessConfigTemplate (FMEProcessType type)
        throws FMEServerException
    {
        // ENGINE is the only type with a template; every other type returns null.
        if (type == FMEProcessType.ENGINE) {
            return getEngineProcessConfigTemplate();
        }
		return null;
	}

	/**
	 * Get a list of process configuration templates. Returns an empty list if no templates exist.
	 */
	public List <IFMEProcessConfig> getProcessConfigTemplates()
        throws FMEServerException
    {
        // Contains at most one entry, the engine template, and is empty when TEMPLATE_START_ENGINE
        // is unset.
        List <IFMEProcessConfig> processConfigs = new ArrayList<>();
        IFMEProcessConfig engineProcessConfigTemplate = getEngineProcessConfigTemplate();
        if (engineProcessConfigTemplate != null)
            processConfigs.add(engineProcessConfigTemplate);
		return processConfigs;
	}

	/**
	 * Check if a process configuration with the given name exists.
	 */
    public boolean processConfigExists(final String name)
		throws FMEServerException 
    {
		return (Boolean)execute(
            new Transaction <Boolean> () {
		        public Boolean execute() throws SQLException, FMEServerException {
			        return processConfigExistsHelper(name);
		        }
	        }
        );
	}

   /**
	 * Check if a process configuration with the given name exists.
	 */
	private boolean processConfigExistsHelper(final String name)
		throws SQLException, FMEServerException 
    {
		// Managed nodes query by this node's ID and the name, which may recreate the node row
		// through getNodeID(); unmanaged nodes only check the map.
		if (isManaged()) {
            try (ResultSet rs = db_.getProcessConfigByName(getNodeID(), name)) {
                return rs.next();
            }
		} else {
			return processConfigs_.containsKey(name); 
		}
	}

   /**
	 * Add a list of process configurations.
	 */
	private void addProcessConfigs(List <IFMEProcessConfig> processConfigs) 
		throws SQLException, FMEServerException
    {
        // Stops at the first duplicate name with an exception; configs added before it are not
        // undone here.
        for (IFMEProcessConfig processConfig: processConfigs) {
            addProcessConfigHelper(processConfig);
        }
    }

   /**
	 * Add a process configuration.
	 */
	public void addProcessConfig (final IFMEProcessConfig processConfig)
		throws FMEServerException
    {
        execute(
            new Transaction <Void> () {
                public Void execute() throws SQLException, FMEServerException {
                    addProcessConfigHelper(processConfig);
                    return null;
                }
            }
        );
    }

    /**
     * A duplicate name throws. A managed node stores type and params as strings through the
     * converters, and every other column gets a fixed value. An unmanaged node stores the caller's
     * own object in the map.
     */
    private void addProcessConfigHelper(final IFMEProcessConfig processConfig)
		throws SQLException, FMEServerException
    {
        String name = processConfig.getName();
        if (processConfigExistsHelper (name)) {
            throw new FMEServerException(resBundle_.getMessage(393653, name));
        }
		if (isManaged()) {
			long nodeID = getNodeID();
			db_.insertProcessConfig(
                        nodeID,
                        processConfig.getName(),
                        processConfig.getDescription(),
                        processTypeToString(processConfig.getType()),
                        processExecParamsToString(processConfig.getExecParams()),
                        processMonitoringParamsToString(processConfig.getMonitoringParams()),
                        "",
                        "",
                        0x64,
                        0x64,
                        1);
		} else {
			processConfigs_.put (name, processConfig);
		}
    }

   /**
	* Remove the process configuration with the given name, returns true if the process was removed,
	* else false.
	*/
	public boolean removeProcessConfig (final String name)
		throws FMEServerException
    {
        // A running process is stopped first, with a timeout of -1, which means joining its thread
        // with no limit. For an unmanaged node, false means no config had that name.
        return (Boolean) execute(
            new Transaction <Boolean> () {
                public Boolean execute() throws SQLException, FMEServerException {
                    if (isProcessRunning(name)) {
                        stopProcess (name, -1);
                    }
                    boolean rc = true;
                    if (isManaged()) {
                        rc = db_.deleteProcessConfigByName(getNodeID(), name);
                    } else {
                        rc =  null != processConfigs_.remove(name);
                    }
                    return rc;
                }
            }
        );
    }

	/** 
     * Delete all process configs and running processes for a given type. 
     */
	public void removeProcessConfigsByType(FMEProcessType type)
		throws FMEServerException {
        // Each removal runs in its own execute call, so a failure part-way leaves earlier removals
        // done.
        final List<IFMEProcessConfig>
            processConfigs = getProcessConfigsByType(type);
        for (IFMEProcessConfig processConfig: processConfigs) {
            removeProcessConfig(processConfig.getName());
        }
    }

    /** 
     * Delete all process configs and running processes. 
     */
   public void removeProcessConfigs()
		throws FMEServerException {
        final List<IFMEProcessConfig>
            processConfigs = getProcessConfigs();
        for (IFMEProcessConfig processConfig: processConfigs) {
            removeProcessConfig(processConfig.getName());
        }
    }

	/**
	 * Get the process configuration with the given name.
	 */
    public IFMEProcessConfig getProcessConfig(final String name)
		throws FMEServerException 
    {
		// Managed lookups rebuild the config from columns 2 to 5, with the name taken from the
		// argument. An unmanaged node returns the stored object itself. Both return null when the
		// name is unknown.
		return (IFMEProcessConfig) execute(
            new Transaction <IFMEProcessConfig> () {
                public IFMEProcessConfig execute()
                    throws SQLException, FMEServerException 
                {
                    if (isManaged()) {
                        try (ResultSet rs = db_.getProcessConfigByName(getNodeID(), name)) {
                            if (rs.next()) {
                                String description = rs.getString(2);
                                FMEProcessType type = stringToProcessType(rs.getString(3));
                                IFMEProcessExecParams execParams = stringToProcessExecParams(rs.getString(4));
                                IFMEProcessMonitorParams monitoringParams = stringToProcessMonitoringParams(rs.getString(5));
                                return new FMEProcessConfig(name, description, type, execParams, monitoringParams);
                            }
                            return null;
                        }
                    } else {
                        return processConfigs_.get(name);
                    }
                }
            }
        );
	}
	      
	/**
	 * Get the list of process configurations of the given type; returns an empty list if
	 * no such configurations exist.
	 * 
	 */
	public List <IFMEProcessConfig> getProcessConfigsByType (final FMEProcessType type)
		throws FMEServerException
    {
		// The type column is not read back in the managed branch; every result is given the
		// requested type.
		return (List <IFMEProcessConfig>) 
            execute(
                new Transaction <List <IFMEProcessConfig>> () {
                    public List <IFMEProcessConfig> execute() 
                        throws SQLException, FMEServerException 
                    {
                        if (isManaged()) {
                            try (ResultSet rs = db_.getAllProcessConfigsByType(getNodeID(), processTypeToString(type))) {
                                List <IFMEProcessConfig> processConfigs = new ArrayList <> ();
                                while (rs.next()) {
                                    String name = rs.getString(1);
                                    String description = rs.getString(2);
                                    IFMEProcessExecParams execParams = stringToProcessExecParams(rs.getString(4));
                                    IFMEProcessMonitorParams monitoringParams = stringToProcessMonitoringParams(rs.getString(5));
                                    IFMEProcessConfig processConfig = new FMEProcessConfig(name, description, type, execParams, monitoringParams);
                                    processConfigs.add(processConfig);
                                }
                                return processConfigs;
                            }
                        } else {
                            List <IFMEProcessConfig> processConfigs = new ArrayList<>();
                            for (IFMEProcessConfig processConfig: processConfigs_.values()) {
                                 if (processConfig.getType() == type) {
                                    processConfigs.add(processConfig);
                                 }
                            }
                            return processConfigs;
                        }
                    }
                }
            );
	}

	/**
	 * Get the list of process configurations for this node; returns an empty list if
	 * no such configurations exist.
	 * 
	 */
    public List <IFMEProcessConfig> getProcessConfigs()
		throws FMEServerException 
    {
		return (List <IFMEProcessConfig>) execute(
            new Transaction <List <IFMEProcessConfig>> () {
                public List <IFMEProcessConfig> execute() 
                    throws SQLException, FMEServerException 
                {
                    return getProcessConfigsHelper();
                }
            }
        );
	}

    /**
     * Reads columns 1 to 5 per row. Called both from getProcessConfigs and from the managed
     * startup path, where it runs inside that path's Transaction.
     */
    private List <IFMEProcessConfig> getProcessConfigsHelper()
        throws SQLException, FMEServerException 
    {
        if (isManaged()) {
            try (ResultSet rs = db_.getAllProcessConfigs(getNodeID())) {
                List<IFMEProcessConfig> processConfigs = new ArrayList<>();
                while (rs.next()) {
                    String name = rs.getString(1);
                    String description = rs.getString(2);
                    FMEProcessType type = stringToProcessType(rs.getString(3));
                    IFMEProcessExecParams execParams = stringToProcessExecParams(rs.getString(4));
                    IFMEProcessMonitorParams monitoringParams = stringToProcessMonitoringParams(rs.getString(5));
                    IFMEProcessConfig processConfig =
                        new FMEProcessConfig(name, description, type, execParams, monitoringParams);
                    processConfigs.add(processConfig);
                }
                return processConfigs;
            }
        } else {
            List<IFMEProcessConfig> processConfigs = new ArrayList<>();
            for (IFMEProcessConfig processConfig: processConfigs_.values()) {
                processConfigs.add(processConfig);
            }
            return processConfigs;
        }
    }

    /**
	 * Start an instance of a process corresponding to the given process configuration, if such
	 * a configuration is found and the process is not currently being monitored by this FME Server.
	 */
	public void startProcess(String name)
		throws FMEServerException
	{		
		// An unknown name throws; an already running process is silently left alone.
		IFMEProcessConfig processConfig = getProcessConfig(name);
		if (processConfig == null) {
			throw new FMEServerException(resBundle_.getMessage(393646, 
				name));
		} else if (isProcessRunning(name)) {
			return;
		}
		startProcess(processConfig);
	}

   /**
	 * Start an instance of a volatile process corresponding to the given process configuration, if the
	 * process is not currently being monitored by this FME Server; the volatile processes are not added
	 * to the configuration set of the node.
	 */
	public void startVolatileProcess(IFMEProcessConfig processConfig)
	{		
		// The config is launched but never stored, so it appears in processes_ and getProcessInfos
		// but not in getProcessConfigs.
		String name = processConfig.getName();
		if (isProcessRunning(name)) {
			return;
		}
		startProcess(processConfig);
	}

   /**
	 * Start an instance of each process corresponding to a process configuration of the given type that
	 * is not currently being monitored by this FME Server.
	 */
	public void startProcessesByType (FMEProcessType type)
		throws FMEServerException
    {
        final List<IFMEProcessConfig>
            processConfigs = getProcessConfigsByType(type);
        for (IFMEProcessConfig processConfig: processConfigs) {
            if (!isProcessRunning(processConfig.getName())) {
                startProcess(processConfig);
            }
        }
    }

	/**
	 * Start an instance of each process corresponding to a process configuration that is not currently 
	 * being monitored by this FME Server.
	 */
	public void startProcesses()
		throws FMEServerException
    {
        final List<IFMEProcessConfig>
            processConfigs = getProcessConfigs();
        for (IFMEProcessConfig processConfig: processConfigs) {
            if (!isProcessRunning(processConfig.getName())) {
                startProcess(processConfig);
            }
        }
    }

	/**
	 * Stops the process corresponding to the given process configuration 
	 * @param name
	 */
	public void stopProcess (String name, int waitForStopTimeoutSec)
		throws FMEServerException
	{
		// A positive timeout waits up to that many seconds (5 gives join(5000)). -1 waits with no
		// limit, and 0 or any other negative value returns right after the interrupt.
		if (!isProcessRunning(name)) {
			return;
		}
		// Looked up again because the thread may have ended after isProcessRunning returned.
		Thread processMonitorThread = getMonitorThread(name);
		if (processMonitorThread == null) {
			return;
		}
		// Stopping depends entirely on the monitor thread reacting to this interrupt.
		processMonitorThread.interrupt();
		try {
			if (waitForStopTimeoutSec > 0) {
				processMonitorThread.join(waitForStopTimeoutSec * 1000);
			} else if (waitForStopTimeoutSec == -1){
				processMonitorThread.join();
			}
		} catch (InterruptedException e) {
			// continue, nothing to do
		}
	}

   /**
	 * Stop the instances of all processes of a given type currently running on this FME Server.
	 */
	public void stopProcessesByType (FMEProcessType type)
		throws FMEServerException {
		// For a managed node the type only chooses between every tracked process name, for ENGINE,
		// and none, for any other type. An unmanaged node picks configured names of that type.
		// Names that aren't running are skipped inside stopProcess.
		List <String> processConfigNames = new ArrayList<>();
		if (isManaged()) {
			if (type == FMEProcessType.ENGINE) {
				processConfigNames.addAll(this.processes_.keySet());
			}
		} else {
			for (IFMEProcessConfig processConfig: processConfigs_.values()) {
				if (processConfig.getType() == type) {
					processConfigNames.add(processConfig.getName());
				}
			}
		}
		// Stops in the reverse of the collected order; keySet order from the concurrent map has no
		// tie to start time.
		for (int i = processConfigNames.size()-1; i>=0; i--) {
			stopProcess(processConfigNames.get(i), -1);
		}
	}

   /**
	 * Stop all processes currently being monitored on this FME Server.
	 */
	public void stopProcesses()
		throws FMEServerException {
		// Managed nodes stop whatever is tracked; unmanaged nodes try every configured name, and
		// stopProcess skips those not running.
		List <String> processConfigNames = new ArrayList<>();
		if (isManaged()) {
			processConfigNames.addAll(this.processes_.keySet());
		} else {
			for (IFMEProcessConfig processConfig: processConfigs_.values()) {
				processConfigNames.add(processConfig.getName());
			}
		}
		for (int i = processConfigNames.size()-1; i>=0; i--) {
			stopProcess(processConfigNames.get(i), -1);
		}
	}

	/**
	 * Get information for the process with the given name or null if no process with this name is known to
	 * this FME Server.
	 */
	public IFMEProcessInfo getProcessInfo(String name)
		throws FMEServerException {
        // Built from the live monitor's state, not from the stored config; null when nothing is
        // tracked under this name.
        IFMEProcessInfo info = null;
        ProcessDetails process = processes_.get(name);
        if (process != null) {
            ProcessMonitor procMonitor = process.monitor;
            info = new FMEProcessInfo(name, procMonitor.getDescription(),
                procMonitor.getProcessState(), procMonitor.getProcessStateDescription(),
                procMonitor.getType());
        }
		
		return info;
	}

   /**
	 * Get a list of process information for all known processes of a given type. Returns an empty list if
	 * no known processes of this type exist.
	 */
	public List <IFMEProcessInfo> getProcessInfosByType(FMEProcessType type)
		throws FMEServerException {
        // Only processes currently in processes_ are reported, including volatile ones that have
        // no stored config.
        List <IFMEProcessInfo> processInfos = new ArrayList<>();
        for (ProcessDetails process: processes_.values()) {
            ProcessMonitor procMonitor = process.monitor;
            if (procMonitor.getType() == type) {
                processInfos.add(new FMEProcessInfo(procMonitor.getName(), procMonitor.getDescription(),
                    procMonitor.getProcessState(), procMonitor.getProcessStateDescription(), procMonitor.getType()));
            }
        }
		
		return processInfos;
	}

   /**
	 * Get a list of process information for all known processes. Returns an empty list if
	 * no known processes exist.
	 */
	public List <IFMEProcessInfo> getProcessInfos()
		throws FMEServerException {
        List <IFMEProcessInfo> processInfos = new ArrayList<>();
        for (ProcessDetails process: processes_.values()) {
            ProcessMonitor procMonitor = process.monitor;
            processInfos.add(new FMEProcessInfo(procMonitor.getName(), procMonitor.getDescription(),
                procMonitor.getProcessState(), procMonitor.getProcessStateDescription(), procMonitor.getType()));
        }
		return processInfos;
	}

	/**
	 * Converts file entries in file order, one config per START_ key.
	 */
	private List <IFMEProcessConfig> getProcessConfigs(
		List <FMEProcessConfigFileEntry> processConfigFileEntries) {
		List < IFMEProcessConfig > processConfigs = new ArrayList<>();
		for(FMEProcessConfigFileEntry processConfigFileEntry : processConfigFileEntries) {
			processConfigs.add (createProcessConfigFromConfigFileEntry(processConfigFileEntry));
		}
		return processConfigs;
	}

	/**
	 * Missing or empty values give the default: with NODE_DESCRIPTION unset or set to "", the
	 * result is "".
	 */
	private String fetchConfigProp (String propName, String propDefaultValue) {
        String propValue = configProperties_.getProperty(propName);
        if ((propValue == null) || propValue.isEmpty()) {
            propValue = propDefaultValue;
        }
		return propValue;
	}

	/**
	 * A non-numeric value logs a warning and keeps the default: RESTART_WINDOW=abc yields 30000.
	 * The value is trimmed by Properties loading, if at all, not here.
	 */
	private int fetchConfigProp (String propName, int propDefaultValue) {
        String propValueString = configProperties_.getProperty(propName);
        int propValue = propDefaultValue;
        if ((propValueString != null) && !propValueString.isEmpty()) {
            try {
                propValue = Integer.parseInt(propValueString);
            } catch (NumberFormatException e) {
                // Setting default value for property.
                msgLogger_.warn(393635, propName, propValueString, propDefaultValue);
            }
        }
		return propValue;
	}

	/**
	 * Reads the file only to collect START_ key names in order, then builds each entry from
	 * configProperties_ with "" for any missing value. A line such as "#START_X=..." is skipped,
	 * because it doesn't start with START_. A repeated key produces a repeated entry.
	 */
	private List <FMEProcessConfigFileEntry> parseConfigFile (String configFile)
		throws FMEServerException {
		List < FMEProcessConfigFileEntry > processConfigFileEntries = new ArrayList<>();
		List < String > processStartCommandNames = new ArrayList<>();
		BufferedReader configFileReader = null;
		try {
			configFileReader = new BufferedReader(new FileReader(configFile));
			String line = configFileReader.readLine();
			while (line != null) {
				line = line.trim();
				if (line.startsWith("START_")) {
					int equalsPos = line.indexOf("=");
					// The key is the trimmed text before the first '='; a line without '=' is
					// skipped. Example: "START_ENGINE1=..." yields START_ENGINE1, and STOP_ENGINE1
					// and PARAMS_ENGINE1 are looked up below.
					if (equalsPos >= 0) {
						String commandName = line.substring(0, equalsPos).trim();
						processStartCommandNames.add(commandName);
					}
				}
				line = configFileReader.readLine();
			}
		} catch (IOException e) {
			throw new FMEServerException(e);
		} finally {
			// closeQuietly accepts the null reader left when opening the file failed.
			IOUtils.closeQuietly (configFileReader);
		}
		
		for (String startCommandName: processStartCommandNames) {
			final String startCommand = configProperties_.getProperty(startCommandName, "");
			// Strips the prefix: "START_ENGINE1" becomes "ENGINE1", which names the matching STOP_
			// and PARAMS_ keys.
			final String specificCommandName = startCommandName.substring("START_".length());
			final String stopCommandKey = "STOP_" + specificCommandName;
			final String paramsCommandKey = "PARAMS_" + specificCommandName;
			final String stopCommand = configProperties_.getProperty(stopCommandKey, "");
			final String paramsCommand = configProperties_.getProperty(paramsCommandKey, "");
			FMEProcessConfigFileEntry
				processConfigFileEntry = 
					new FMEProcessConfigFileEntry(startCommandName, startCommand, stopCommand, paramsCommand);
			processConfigFileEntries.add (processConfigFileEntry);
		}
		return processConfigFileEntries;		
	}
	
	private String fetchNodeName() {
		String nodeName = configProperties_.getProperty("NODE_NAME");
        if ((nodeName == null) || nodeName.isEmpty()) {
            // May still be null if the local host name can't be resolved; init then fails.
            nodeName = fetchLocalHostName();
        }
		return nodeName;
	}

	private String fetchNodeHost() {
		String nodeName = configProperties_.getProperty("NODE_HOST");
        if ((nodeName == null) || nodeName.isEmpty()) {
            nodeName = fetchLocalHostName();
        }
		return nodeName;
	}

	/**
	 * Only the presence of the key counts; its value is not read here.
	 */
	private FMEServerNodeCapability fetchNodeCapability() {
		String templateStartEngine = configProperties_.getProperty("TEMPLATE_START_ENGINE");
		if (templateStartEngine == null) {
			return FMEServerNodeCapability.UNMANAGED;
		} else {
			return FMEServerNodeCapability.MANAGED;
		}
	}

	private String fetchLocalHostName() {
        String localHostName;
        try {
		    // Any lookup failure gives null; otherwise the host name is upper-cased, e.g.
		    // "build01" becomes "BUILD01".
		    localHostName = InetAddress.getLocalHost().getHostName().toUpperCase();
        } catch (Exception e) {
            localHostName = null;
        }
		return localHostName;
	} 

    private void logJavaState() {
        // Logs one JVM, OS or user system property per message id; a property that is unset is
        // passed as null.
        msgLogger_.inform(393657, System.getProperty ("java.vm.specification.name"));
        msgLogger_.inform(393658, System.getProperty ("java.vm.specification.version"));
        msgLogger_.inform(393659, System.getProperty ("java.vm.name"));
        msgLogger_.inform(393660, System.getProperty ("java.vm.version"));
        msgLogger_.inform(393661, System.getProperty ("java.specification.name"));
        msgLogger_.inform(393662, System.getProperty ("java.specification.version"));
        msgLogger_.inform(393663, System.getProperty ("java.version"));
        msgLogger_.inform(393664, System.getProperty ("java.class.version"));
        msgLogger_.inform(393665, System.getProperty ("java.class.path"));
        msgLogger_.inform(393666, System.getProperty ("java.home"));
        msgLogger_.inform(393667, System.getProperty ("java.library.path"));
        msgLogger_.inform(393668, System.getProperty ("os.name"));
        msgLogger_.inform(393669, System.getProperty ("os.arch"));
        msgLogger_.inform(393670, System.getProperty ("os.version"));
        msgLogger_.inform(393671, System.getProperty ("user.name"));
        msgLogger_.inform(393672, System.getProperty ("user.home"));
        msgLogger_.inform(393673, System.getProperty ("user.dir"));        
        msgLogger_.inform(393674, System.getProperty ("user.language"));
        msgLogger_.inform(393675, System.getProperty ("user.region"));
        msgLogger_.inform(393676, System.getProperty ("user.timezone"));
        msgLogger_.inform(393677, System.getProperty ("file.encoding"));
    }

    /**
     * When run from the hook, shutdownHookThread_ is already set. A recorded startup error still
     * proceeds to shutdown(), only logged at fatal level. A null hook logs a warning and returns
     * without stopping anything.
     */
    private void shutdownProcesses() {
        if (processStartupError_) {
            msgLogger_.fatal (393545);
        } else if (shutdownHookThread_ == null) {
            msgLogger_.warn(393547);
            return;
        } else {
          msgLogger_.inform(393546);
        }
        shutdown();
    }

	private void logInitParamValues()
	{
        msgLogger_.inform(393510);
        // Only the node name is echoed among the init parameters.
        msgLogger_.inform(2, "NODE_NAME                          ", nodeName_);
        msgLogger_.inform(393511);
        msgLogger_.inform(0);
	}

	/**
	 * Uses the same FME_START_CMD and FME_STOP_CMD keys as the engine template, with a fixed
	 * description.
	 */
	private IFMEProcessConfig createProcessConfigFromConfigFileEntry(FMEProcessConfigFileEntry configFileEntry) {		
		Map <String, String> startParams = new HashMap<>();
		startParams.put("FME_START_CMD", configFileEntry.getStartCommand());		
		Map <String, String> stopParams = new HashMap<>();
		stopParams.put("FME_STOP_CMD", configFileEntry.getStopCommand());
		IFMEProcessExecParams execParams = new FMEProcessExecParams(startParams, stopParams);
		return new FMEProcessConfig(configFileEntry.getProcessName(), 
			"Created from configuration file", configFileEntry.getProcessType(), 
			execParams, configFileEntry.getMonitorParams());
	}

	/**
	 * Synchronized because it can be called from monitor threads as well as from startProcess.
	 */
	synchronized void setProcessStartupError() {
        processStartupError_ = true;
    }

	/**
	 * An ENGINE config whose start command is exactly "!TEMPLATE_START_ENGINE!" is swapped for a
	 * fresh template copy that keeps the original name and description. The stop command and
	 * monitor params then come from the template. Any other config is returned unchanged.
	 */
	private IFMEProcessConfig substituteTemplate(IFMEProcessConfig processConfig) {
		String startCommand = processConfig.getExecParams().getStartParams().get("FME_START_CMD");
		IFMEProcessConfig templateProcessConfig = getEngineProcessConfigTemplate();
		if ((processConfig.getType()==FMEProcessType.ENGINE) && 
			getMacroName("TEMPLATE_START_ENGINE").equals(startCommand) && 
			templateProcessConfig != null) {
			templateProcessConfig.setName(processConfig.getName());
			templateProcessConfig.setDescription(processConfig.getDescription());
			processConfig = templateProcessConfig;
		}
		return processConfig;
	}

	private void startProcess(IFMEProcessConfig processConfig)
	{
		// Captured before substitution and used as the thread name, so processes_ keys follow the
		// caller's config name.
		String processConfigName = processConfig.getName();
		processConfig = substituteTemplate(processConfig);
		
        IFMEProcessExecParams execParams = processConfig.getExecParams ();
		String startCommand = execParams.getStartParams ().get("FME_START_CMD");
		String stopCommand = execParams.getStopParams().get("FME_STOP_CMD");
		
        if (processConfig.getType()==FMEProcessType.ENGINE) {
			// Substitute the template macros at launch time with the current configuration values.
			if (startCommand != null) 
				startCommand = startCommand.replaceAll(getMacroName("TEMPLATE_START_ENGINE"),
					Matcher.quoteReplacement(configProperties_.getProperty("TEMPLATE_START_ENGINE", "")));
			// The template value is quoted, so a '$' or '\' in it is copied as is. The macro itself
			// contains no regex metacharacters.
			if (stopCommand != null)
				stopCommand = stopCommand.replaceAll(getMacroName("TEMPLATE_STOP_ENGINE"),
					Matcher.quoteReplacement(configProperties_.getProperty("TEMPLATE_STOP_ENGINE", "")));
			// Fall back to the templates if neither start nor stop command is defined.
			if (startCommand == null && stopCommand == null) {
				// Both are null here only if neither key was present; a null TEMPLATE_START_ENGINE
				// stays null.
				startCommand = configProperties_.getProperty("TEMPLATE_START_ENGINE");
				stopCommand = configProperties_.getProperty("TEMPLATE_STOP_ENGINE");
			}
		}	
		FMEProcessType type = processConfig.getType();
		String name = processConfig.getName();
		String description = processConfig.getDescription();
		IFMEProcessMonitorParams monitorParams = processConfig.getMonitoringParams();
		if (processConfig.getType()==FMEProcessType.ENGINE) { 
			// Boolean.valueOf enables this only for "true" in any case; any other value leaves the
			// host untouched.
			boolean enableFailoverEngineHostSwitch =
                Boolean.valueOf(configProperties_.getProperty("FAILOVER_ENGINE_AUTOCONNECT", "false"));
			if (enableFailoverEngineHostSwitch) {
				// Null on no row or on any database failure, which leaves the start command
				// unchanged.
				String activeServerHost = getActiveServerHostNameForEngineFailover();
				if (activeServerHost!=null) {
					startCommand = getStartCommandWithServerHostNameReplaced(
						startCommand, activeServerHost);
				}
			}
            // Append the instance name to the engine start command.
            if (startCommand != null) {
                // Trims and appends the instance name: "engine.exe host " for config Engine1
                // becomes "engine.exe host -FME_INSTANCE_NAME Engine1".
                startCommand = startCommand.trim() + " -FME_INSTANCE_NAME " + processConfig.getName();
            }
		}
		
		msgLogger_.inform(393654, type, name, description, 
			startCommand, stopCommand, monitorParams.getWaitForStartupTimeout(), 
			monitorParams.getMaxNumStartAttempts(), monitorParams.getLogProcessOutput(),
			monitorParams.getMonitorPort(), monitorParams.getContinualAttempts());
        // One-shot latch shared by the monitor and waitForProcessStartup, which blocks on it.
        CountDownLatch processStateSignal = new CountDownLatch (1);
        ProcessMonitor processMonitor = new ProcessMonitor(
            this, msgLogger_, restartWindow_, processStateSignal
        );
        try {
            processMonitor.init(
                processConfig.getType(), processConfig.getName(), processConfig.getDescription(),
                startCommand, stopCommand, processConfig.getMonitoringParams());
        } catch (FMEServerException e) {
            // An init failure flags the error, logs it and returns before any thread exists, so
            // the process is never tracked.
            setProcessStartupError ();
            msgLogger_.error (e.getMessage());
            return;
        }
		Thread processMonitorThread = new Thread (new Wrapper (processMonitor));
		// Must be set before start(), because Wrapper.run reads the name to register in
		// processes_.
		processMonitorThread.setName (processConfigName);
		processMonitorThread.start();
		msgLogger_.inform(393530, processConfigName);
		// Blocks the caller until startup is signalled or times out, so starting several processes
		// is serial.
		waitForProcessStartup (processMonitor, processStateSignal, processConfig);
	}

	/**
	 * Returns column 1 of the first failover row, or null when there is no row or the query
	 * throws.
	 */
	synchronized String getActiveServerHostNameForEngineFailover() {
		try {
			return (String) execute(
                new Transaction <String> () {
                    public String execute()
                        throws SQLException, FMEServerException 
                    {
				        try (ResultSet rs = db_.getFailoverActiveHost()) 
				        {
					        if (rs.next()) {
						        return rs.getString(1);
					        } else {
						        return null;
					        }
				        }
			        }
		        }
            );
		} catch (FMEServerException e) {
			// Failures are ignored; no active host is returned.
			return null;
		}
	}

	/**
	 * Replaces the third token (index 2) with the host and rejoins the tokens with single spaces.
	 * "a b old c" becomes "a b host c", and a command with fewer than three tokens is returned
	 * unchanged. Tokens are parsed without stripping quotes.
	 */
	synchronized String getStartCommandWithServerHostNameReplaced(
		String startCommand, String newServerHostName) {
	    if (newServerHostName == null)
	    	return startCommand;
	    boolean stripQuotes = false;
	    String[] arguments = ProcessMonitor.parse(startCommand, stripQuotes);
	    if (arguments == null || arguments.length < 3) {
		    return startCommand;
	    }
	    arguments[2] = newServerHostName;
		return StringUtil.join(
		    ' ', // sep
		    arguments
		);
	}
    
    /**
     * As startProcesses(), starts each configuration in the list that is not already running.
     */
    private void startProcesses(List <IFMEProcessConfig> processConfigs) {
        // A null or empty list returns at once; otherwise configs that aren't already running are
        // started one after another.
        if ((processConfigs == null) || processConfigs.isEmpty()) {
            return;         // Nothing to do.
        }
        for (IFMEProcessConfig processConfig: processConfigs) {
            if (!isProcessRunning(processConfig.getName())) {
                startProcess(processConfig);
            }
        }
    }
    
    private boolean isProcessRunning (String processDefName) {
		return getMonitorThread(processDefName) != null;
	}

    /**
     * A tracked entry whose thread has died counts as not running, so a config can be restarted
     * even while its stale entry remains.
     */
    private Thread getMonitorThread(String processDefName) {
        ProcessDetails process = processes_.get(processDefName);
        if (process == null) {
            return null;
        }
        return process.thread.isAlive() ? process.thread : null;
    }
	
    /**
     * A timeout above zero waits that many seconds, and zero or less waits with no limit. An
     * interrupt logs UNKNOWN, and a timeout is logged as an inform message. After the signal,
     * STARTED and UNKNOWN are logged as started; any other state is an error logged with the
     * process's error output.
     */
    private void waitForProcessStartup(
        ProcessMonitor processMonitor, CountDownLatch processStateSignal,
        IFMEProcessConfig processConfig)
    {
        String processName = processConfig.getName();
        int waitForStartupTimeout = processConfig.getMonitoringParams().getWaitForStartupTimeout();
        boolean processStateAvailable;
        try {
            if (waitForStartupTimeout > 0) {
                processStateAvailable = processStateSignal.await(waitForStartupTimeout, TimeUnit.SECONDS);
            } else {
                processStateSignal.await();
                processStateAvailable = true;
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting. Just log unknown state and return.
            msgLogger_.warn(393647, FMEProcessState.UNKNOWN, processName);
            return;
        }
        if (!processStateAvailable) {
            msgLogger_.inform(393650, FMEProcessState.STARTED, processName, waitForStartupTimeout);
            return;
        }
        FMEProcessState processState = processMonitor.getProcessState(); 
        switch (processState) {
            case STARTED:
                msgLogger_.inform(393648, processState, processName); 
                break;
            case UNKNOWN:
                msgLogger_.inform(393647,  FMEProcessState.STARTED, processName);
                break;
            default:
                msgLogger_.error(393649, processState, processName,
                    processMonitor.getProcessErrorOutput());
        }
	}

    /**
     * A managed node inserts its node row and file configs when no row exists or NODE_OVERWRITE is
     * "true", replacing the old row. Otherwise the stored configs are kept and the file's are
     * ignored. Every stored config is then started. Any exception falls back to starting the file
     * configs without storing them. The return value is the number of configs considered.
     */
    private int startProcessesFromConfigFileEntries (final IFMEServerNodeInfo nodeInfo, 
        final List <IFMEProcessConfig> processConfigsFromConfigFileEntries)
        throws FMEServerException
	{ 
		return (Integer) execute(
            new Transaction <Integer> () {
                public Integer execute() throws SQLException, FMEServerException {
                    int numProcessesToStart = processConfigsFromConfigFileEntries.size();
                    if (isManaged()) {
                        try {
                            IFMEServerNodeInfo existingNodeInfo = getNodeInfoHelper(nodeInfo.getName());
                            // NODE_OVERWRITE is compared ignoring case; anything other than "true"
                            // keeps an existing node row and its stored configs.
                            if ((existingNodeInfo == null) || configProperties_.getProperty("NODE_OVERWRITE", "false").
                                    equalsIgnoreCase("true"))
                            {
                                if (existingNodeInfo != null) {
                                    removeNodeHelper(nodeInfo.getName());
                                }
                                addNodeHelper(nodeInfo);
                                existingNodeInfo = getNodeInfoHelper(nodeInfo.getName());
                                if (existingNodeInfo == null) {
                                    msgLogger_.error(393640, nodeInfo.getName());
                                    // Returns 0 without starting anything when the freshly
                                    // inserted row can't be read back.
                                    return 0;
                                }
                                addProcessConfigs(processConfigsFromConfigFileEntries);
                            }
                            List <IFMEProcessConfig> processConfigs = getProcessConfigsHelper();
                            for (IFMEProcessConfig processConfig: processConfigs) {
                                if (!isProcessRunning(processConfig.getName())) {
                                    startProcess(processConfig);
                                }
                            }
                            numProcessesToStart = processConfigs.size();
                        } catch (Exception e) { 
                            // On failure, start the processes from the configuration file unmanaged.
                            msgLogger_.inform(393639);
                            msgLogger_.debug(e.getLocalizedMessage());
                            startProcesses(processConfigsFromConfigFileEntries);
                        }
                    } else { // Unmanaged Node
                        // Duplicate names in the file make addProcessConfigs throw at the
                        // duplicate, before any process is started.
                        addProcessConfigs(processConfigsFromConfigFileEntries);
                        startProcesses(processConfigsFromConfigFileEntries);
                    }
                    return numProcessesToStart;
                }
            }
        );
    }
}
