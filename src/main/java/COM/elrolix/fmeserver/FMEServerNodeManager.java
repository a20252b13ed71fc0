/*
 * Runs one server node: it reads a properties-style configuration file to find the processes to
 * launch, records the node and its process configurations either in a database (managed node) or
 * in memory (unmanaged node), and runs each process under a ProcessMonitor on its own thread. init
 * must run first, because every other method reads configProperties_ and the node fields it fills,
 * and nodeCapability_ picks the managed or unmanaged branch in most methods. Each running monitor
 * is registered in processes_ under its thread name, which startProcess sets to the process
 * configuration name, so start, stop and info lookups by name all go through that map. Database
 * work is wrapped in ManagerBase.execute transactions, and the private helpers assume they run
 * inside one. A static registry of initialised managers lets the static shutdown, and the optional
 * JVM shutdown hook, stop the monitor threads of every manager.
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
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Public interface methods either read or write the in-memory maps directly or hand a lambda to
 * execute, using Transaction when a value is returned (then cast by the caller) and
 * TransactionWithoutReturn otherwise.
 */
public class FMEServerNodeManager extends ManagerBase
      implements IFMEServerNodeConstants, IUtilityConstants, IFMEServerNodeManager, IFMEServerInternalConstants
{

   /**
    * Immutable temporary container for item in Map of processes_.
    */
   private static class ProcessDetails {
      /**
       * The monitor is the task run on thread; the thread's liveness, not the presence of this
       * entry, is what decides whether a process counts as running.
       */
      final ProcessMonitor monitor;
      final Thread thread;

      // Time at which the monitor thread registered itself
      final Date start;

      /**
       * Constructed inside Wrapper.run on the monitor thread itself, so start records when that
       * thread began running; shutdownHelper orders stops by this value.
       */
      ProcessDetails(ProcessMonitor monitor, Thread thread) {
         this.monitor = monitor;
         this.thread = thread;
         start = new Date();
      }
   }

   // Node information stored in database
   private String nodeName_ = null;

   private String nodeDescription_ = null;
   private String nodeHost_ = null;
   /**
    * Both admin ports are -1 when their property is missing, empty or not an integer, because
    * fetchConfigProp falls back to that default.
    */
   private int nodeEngineAdminPort_;
   private int nodeCoreAdminPort_;
   /**
    * Stays null until init runs; isManaged compares against MANAGED, so before init every branch
    * behaves as for an unmanaged node.
    */
   private FMEServerNodeCapability nodeCapability_ = null;
   private FMEServerCoreNodeLookup codeNodeLookup_ = null;

   /**
    * Kept by reference and handed to every ProcessMonitor; configure writes into this same object,
    * and template commands are read from it each time a process starts.
    */
   private Properties configProperties_;

   // Node managers that have been initialized.
   private static final Collection<FMEServerNodeManager> managers_ = new ConcurrentLinkedQueue<>();

   // Dynamic data structures and related objects
   private final Map<String, ProcessDetails> processes_ = new ConcurrentHashMap<>(); // Maps process names to processes details
   /**
    * Filled only on unmanaged nodes, keyed by configuration name; addUnmanagedProcessConfigHelper
    * rejects a second entry with the same name.
    */
   private final Map<String, IFMEProcessConfig> processConfigs_ = new ConcurrentHashMap<>(); // Used for non-managed nodes
   /**
    * No method of this class writes to this map; it is only exposed through
    * getProcesNameToCurrentHost.
    */
   private final Map<String, String> procesNameToCurrentHost_ = new ConcurrentHashMap<>(); // Maps process names to their current hosts
   /**
    * Static, so it is shared by all managers; it is set only when the hook is enabled, and
    * shutdownProcesses refuses a normal shutdown request while it is null.
    */
   private static Thread shutdownHookThread_;
   /**
    * Read once in init (default 30000) and passed unchanged to each ProcessMonitor created by
    * startProcess.
    */
   private int restartWindow_;

   /**
    * Set through the synchronized setProcessStartupError; shutdownProcesses reads it to log a
    * fatal startup-failure message instead of the normal shutdown message.
    */
   private boolean processStartupError_ = false;

   /**
    * Keeps processes_ in step with the monitor's lifetime: the entry exists only while run
    * executes. startProcess names the thread after the configuration before starting it, so the
    * map key is the configuration name. The put happens on the new thread, so right after
    * Thread.start there is a short gap in which isProcessRunning still reports false for that
    * name.
    */
   class Wrapper implements Runnable {
      final ProcessMonitor task;

      Wrapper(ProcessMonitor task) {
         this.task = task;
      }

      @Override
      public void run() {
         final Thread thread = Thread.currentThread();
         String name = thread.getName();
         // Registered before the task runs so that stop, destroy and info calls by name can reach
         // the monitor for the whole run.
         processes_.put(name, new ProcessDetails(task, thread));
         task.run();
         // Removal is not in a finally block, so if task.run throws, the entry stays;
         // getMonitorThread and stopProcess check isAlive, so such an entry whose thread has ended
         // is still treated as not running.
         processes_.remove(name);
      }

   }

   /**
    * Only stores the collaborators; init must be called before any other method.
    */
   FMEServerNodeManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
      super(db, messageLogger, resourceBundle);
   }

   /**
    * Returns false, without registering in managers_, when the configuration file cannot be read
    * or no node name can be found. A FMEServerException from the unmanaged startup path, such as
    * the same START_ key appearing twice in the file so addUnmanagedProcessConfigs meets a
    * duplicate name, propagates to the caller instead.
    */
   boolean init(String configFile, Properties configProperties) throws FMEServerException {
      // Save configuration properties object for subsequent property lookups
      configProperties_ = configProperties;

      // Initialization message
      msgLogger_.inform(kResLogConfigBlankLine);
      msgLogger_.inform(kResNodeStarting);
      msgLogger_.inform(kResUsingConfig, configFile);
      msgLogger_.inform(kResLogConfigBlankLine);

      // Parse the configuration file
      List<FMEProcessConfigFileEntry> processConfigFileEntries;
      try {
         // The file supplies only the START_ key names, while their values come from
         // configProperties_, so both must describe the same configuration.
         processConfigFileEntries = parseConfigFile(configFile);
      } catch (FMEServerException e) {
         msgLogger_.error(e.getLocalizedMessage());
         return false;
      }

      // Capture node-specific parameters
      // Exit if node name is null
      nodeName_ = fetchNodeName();
      // nodeName_ is null only when NODE_NAME is missing or empty and the local host name lookup
      // also fails.
      if (nodeName_ == null) {
         msgLogger_.error(kResNodeMissingParamValue, "NODE_NAME");
         return false;
      }
      nodeDescription_ = fetchConfigProp("NODE_DESCRIPTION", "");
      nodeHost_ = fetchNodeHost();
      nodeEngineAdminPort_ = fetchConfigProp("NODE_ENGINE_ADMIN_PORT", -1);
      nodeCoreAdminPort_ = fetchConfigProp("NODE_CORE_ADMIN_PORT", -1);
      nodeCapability_ = fetchNodeCapability();
      logJavaState();
      // Example: RESTART_WINDOW=abc logs an invalid-value warning and 30000 is used; an empty
      // value gives 30000 without a warning.
      restartWindow_ = fetchConfigProp("RESTART_WINDOW", 30000);

      // Add shutdown hook
      String enableShutdownHook = fetchConfigProp("ENABLE_SHUTDOWN_HOOK", "true");
      // Any value other than a case-insensitive "true" disables the hook; a missing or empty
      // property falls back to "true" and enables it.
      if (enableShutdownHook != null && enableShutdownHook.equalsIgnoreCase("true")) {
         // The hook runs shutdownProcesses, which calls the static shutdown and so stops the
         // monitor threads of every registered manager, not only this one.
         shutdownHookThread_ = new Thread(this::shutdownProcesses);
         Runtime.getRuntime().addShutdownHook(shutdownHookThread_);
         msgLogger_.inform(kResNodeShutdownHookEnabled);
      } else {
         msgLogger_.inform(kResNodeShutdownHookDisabled);
      }

      // Log init param values
      logInitParamValues();

      // Turn the process configuration file entries into usable process configuration objects.
      List<IFMEProcessConfig> processConfigs = getProcessConfigs(processConfigFileEntries);

      // Assemble the node info object
      IFMEServerNodeInfo nodeInfo = new FMEServerNodeInfo(nodeName_, nodeDescription_, nodeHost_, nodeCoreAdminPort_,
            nodeEngineAdminPort_);

      // If managed ...
      //    Refresh the database based on the configuration file (optionally)
      //    Start processes in database (using node name)
      // else
      //    Save list of processes in memory from configuration file
      //    Start processes in configuration file
      startProcessesFromConfigFileEntries(nodeInfo, processConfigs);

      // Create the core node lookup
      codeNodeLookup_ = new FMEServerCoreNodeLookup(dbPool_, msgLogger_, resBundle_);

      // The core node lookup is created only after the processes have been started, so
      // getCoreNodeLookup returns null while startup is still running.
      msgLogger_.inform(kResNodeStartupComplete);

      // Added last, so the static shutdown only reaches managers whose init got this far.
      managers_.add(this);
      return true;
   }

   /**
    * Works on a snapshot because Wrapper threads remove their entries from processes_ while this
    * loop runs. Example: monitors that started at 10:00 and 10:05 are stopped 10:05 first. Each
    * thread is interrupted and then polled every 250 ms until it ends, so the next monitor is not
    * interrupted until the previous one has finished, and a monitor that never ends holds up the
    * rest.
    */
   private void shutdownHelper() {
      List<ProcessDetails> processes = new ArrayList<>(processes_.values());

      // Stop the most recently started processes first
      processes.sort((left, right) -> right.start.compareTo(left.start));

      for (ProcessDetails process : processes) {
         // The interrupt is the only stop signal this method sends; it does not call
         // destroyProcess or pass a PID.
         process.thread.interrupt();

         // Block until each process thread stops
         while (process.thread.isAlive()) {
            try {
               // An interrupt of the calling thread is swallowed so the wait for the monitor
               // thread goes on.
               Thread.sleep(250);
            } catch (InterruptedException e) {
               // Ignore interruption and keep waiting
            }
         }
      }
   }

   /**
    * Static and shared by all managers; clearing the registry afterwards makes a second call find
    * nothing to stop.
    */
   static void shutdown() {
      for (FMEServerNodeManager manager : managers_) {
         manager.shutdownHelper();
      }
      managers_.clear();
   }

   FMEServerCoreNodeLookup getCoreNodeLookup() {
      return codeNodeLookup_;
   }

   /**
    * Returns the live concurrent map itself, so callers see and make changes in place.
    */
   Map<String, String> getProcesNameToCurrentHost() {
      return procesNameToCurrentHost_;
   }

   // IFMEServerNodeManager methods

   @Override
   public boolean nodeExists(final String name) throws FMEServerException {
      return (Boolean) execute((ManagerBase.Transaction) () -> {
         try (ResultSet rs = db_.getNodeByName(name)) {
            return rs.next();
         }
      });
   }

   /**
    * Reads the name and description from columns 2 and 3 of the default deployment row; column 1
    * holds the ID used by getDeploymentID. Returns null when there is no default deployment.
    */
   @Override
   public IFMEServerDeploymentInfo getDeploymentInfo() throws FMEServerException {
      return (IFMEServerDeploymentInfo) execute((ManagerBase.Transaction) () -> {
         try (ResultSet rs = db_.getDefaultDeployment()) {
            if (rs.next()) {
               String name = rs.getString(2);
               String description = rs.getString(3);
               return new FMEServerDeploymentInfo(name, description);
            } else {
               return null;
            }
         }
      });
   }

   /**
    * The filter is compared case-sensitively: null or "All" selects every node, "Registered" only
    * registered ones, and anything else, such as "registered", throws. Columns 2 to 6 map to name,
    * description, host, core admin port and engine admin port.
    */
   @Override
   public List<IFMEServerNodeInfo> getNodeInfos(final String nodeFilter) throws FMEServerException {
      return (List) execute((ManagerBase.Transaction) () -> {
         ResultSet rs = null;
         // The result set is opened in one of two branches, so it is closed in finally rather than
         // with try-with-resources; a rejected filter leaves it null.
         try {
            if (nodeFilter == null || nodeFilter.equals("All")) {
               rs = db_.getAllNodes();
            } else if (nodeFilter.equals("Registered")) {
               rs = db_.getAllRegisteredNodes();
            } else {
               throw new FMEServerException(resBundle_.getMessage(kResNodeInvalidNodeFilterValue, nodeFilter));
            }

            List<IFMEServerNodeInfo> nodeInfos = new ArrayList<>();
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
            if (rs != null) {
               rs.close();
            }
         }
      });
   }

   /**
    * Uses the same filter rules as getNodeInfos and reads the count from column 1; a query that
    * returns no row throws instead of returning 0.
    */
   @Override
   public long getNumNodes(final String nodeFilter) throws FMEServerException {
      return (Long) execute((ManagerBase.Transaction) () -> {
         ResultSet rs = null;
         try {
            if (nodeFilter == null || nodeFilter.equals("All")) {
               rs = db_.getNumNodes();
            } else if (nodeFilter.equals("Registered")) {
               rs = db_.getNumRegisteredNodes();
            } else {
               throw new FMEServerException(resBundle_.getMessage(kResNodeInvalidNodeFilterValue, nodeFilter));
            }

            if (rs.next()) {
               return rs.getLong(1);
            }

            throw new FMEServerException(resBundle_.getMessage(kResNodeUndeterminedNumNodes));
         } finally {
            if (rs != null) {
               rs.close();
            }
         }
      });
   }

   @Override
   public IFMEServerNodeInfo getNodeInfo(final String name) throws FMEServerException {
      return (IFMEServerNodeInfo) execute((ManagerBase.Transaction) () -> getNodeInfoHelper(name));
   }

   /**
    * Runs inside the caller's transaction, which is why the startup code can call it from its own
    * execute block. The returned info uses the given name rather than column 2, and null means no
    * matching node row.
    */
   private IFMEServerNodeInfo getNodeInfoHelper(String name) throws SQLException {
      try (ResultSet rs = db_.getNodeByName(name)) {
         if (rs.next()) {
            String description = rs.getString(3);
            String host = rs.getString(4);
            int coreadminport = rs.getInt(5);
            int engineadminport = rs.getInt(6);
            return new FMEServerNodeInfo(name, description, host, coreadminport, engineadminport);
         }
      }
      return null;
   }

   @Override
   public void addNode(final IFMEServerNodeInfo nodeInfo) throws FMEServerException {
      execute((ManagerBase.TransactionWithoutReturn) () -> addNodeHelper(nodeInfo));
   }

   /**
    * Must run inside an open transaction; addNode, the self-healing getNodeID and the startup path
    * all call it that way.
    */
   private void addNodeHelper(IFMEServerNodeInfo nodeInfo) throws SQLException {
      db_.insertNode(nodeInfo.getName(), nodeInfo.getDescription(), nodeInfo.getHost(), nodeInfo.getCoreAdminPort(),
         nodeInfo.getEngineAdminPort(), 1);
   }

   @Override
   public boolean removeNode(final String name) throws FMEServerException {
      return (Boolean) execute((ManagerBase.Transaction) () -> removeNodeHelper(name));
   }

   /**
    * Returns whatever deleteNodeByName reports about the delete.
    */
   private boolean removeNodeHelper(String name) throws SQLException {
      return db_.deleteNodeByName(name);
   }

   @Override
   public boolean isNodeRegistered(final String name) throws FMEServerException {
      return (Boolean) execute((ManagerBase.Transaction) () -> isNodeRegisteredHelper(name));
   }

   /**
    * A row from the registered-node query means the node is registered.
    */
   private boolean isNodeRegisteredHelper(String name) throws SQLException {
      try (ResultSet rs = db_.getRegisteredNodeByName(name)) {
         return rs.next();
      }
   }

   @Override
   public void registerNode(final String name) throws FMEServerException {
      // Idempotent: an already registered node is left alone. Otherwise both the default
      // deployment and a node row with this name must exist, because getDeploymentID and
      // getNodeID(name) throw when either is missing.
      execute((ManagerBase.TransactionWithoutReturn) () -> {
         // if the node is already registered, then we don't need to do anything
         if (isNodeRegisteredHelper(name))
            return;

         long deploymentID = getDeploymentID();
         long nodeID = getNodeID(name);
         db_.insertRegisteredNode(deploymentID, nodeID);
      });
   }

   @Override
   public boolean deregisterNode(final String name) throws FMEServerException {
      // Throws instead of returning false when the deployment or node row is missing; otherwise
      // returns the result of the delete.
      return (Boolean) execute((ManagerBase.Transaction) () -> {
         long deploymentID = getDeploymentID();
         long nodeID = getNodeID(name);
         return db_.deleteRegisteredNode(deploymentID, nodeID);
      });
   }

   // Private methods for IFMEServerNodeManager methods

   private String getMacroName(String keyword) {
      // Example: "TEMPLATE_START_ENGINE" becomes "!TEMPLATE_START_ENGINE!", the placeholder that
      // startProcess replaces with the property's text.
      return "!" + keyword + "!";
   }

   /**
    * Returns null when TEMPLATE_START_ENGINE is not set; the stop and params templates default to
    * "". The configuration it builds holds the placeholders rather than the template text, so
    * startProcess reads the current template properties at start time. A new object is built on
    * every call, which substituteTemplate relies on when it renames the result.
    */
   private IFMEProcessConfig getEngineProcessConfigTemplate() {
      String startTemplate = configProperties_.getProperty("TEMPLATE_START_ENGINE");
      String stopTemplate = configProperties_.getProperty("TEMPLATE_STOP_ENGINE", "");
      String paramsTemplate = configProperties_.getProperty("TEMPLATE_PARAMS_ENGINE", "");

      if (startTemplate != null & stopTemplate != null && paramsTemplate != null) {
         FMEProcessConfigFileEntry configFileEntry = new FMEProcessConfigFileEntry("NewEngine", FMEProcessType.ENGINE,
               getMacroName("TEMPLATE_START_ENGINE"), getMacroName("TEMPLATE_STOP_ENGINE"),
               paramsTemplate);

         // Process configuration exec params
         Map<String, String> startParams = new HashMap<>();
         // These two keys are the ones startProcess and substituteTemplate read the commands back
         // from.
         startParams.put("FME_START_CMD", configFileEntry.getStartCommand());
         Map<String, String> stopParams = new HashMap<>();
         stopParams.put("FME_STOP_CMD", configFileEntry.getStopCommand());
         IFMEProcessExecParams execParams = new FMEProcessExecParams(startParams, stopParams);

         // Process configuration
         return new FMEProcessConfig(configFileEntry.getProcessName(), "Created from FME Engine template",
               configFileEntry.getProcessType(), execParams, configFileEntry.getMonitorParams());
      }
      return null;
   }

   /**
    * Also false while nodeCapability_ is still null before init.
    */
   private boolean isManaged() {
      return nodeCapability_ == FMEServerNodeCapability.MANAGED;
   }

   /**
    * Uses column 1 of the default deployment row; throws when there is no such row.
    */
   private long getDeploymentID() throws SQLException, FMEServerException {
      try (ResultSet rs = db_.getDefaultDeployment()) {
         if (rs.next()) {
            return rs.getLong(1);
         }
         throw new FMEServerException(resBundle_.getMessage(kResNodeUnableRetrieveDeploymentID));
      }
   }

   /**
    * Resolves this node's own ID. On a managed node a missing row, for example one deleted with
    * removeNode, is recreated from the current node fields and queried again; on an unmanaged
    * node, or if the row is still missing after the insert, it throws.
    */
   private long getNodeID() throws SQLException, FMEServerException {
      try (ResultSet rs1 = db_.getNodeByName(nodeName_)) {
         if (rs1.next()) {
            return rs1.getLong(1);
         }
      }

      if (isManaged()) {
         msgLogger_.inform(kResNodeMissingNode);
         IFMEServerNodeInfo nodeInfo = new FMEServerNodeInfo(nodeName_, nodeDescription_, nodeHost_, nodeCoreAdminPort_,
               nodeEngineAdminPort_);
         addNodeHelper(nodeInfo);
         try (ResultSet rs2 = db_.getNodeByName(nodeName_)) {
            if (rs2.next()) {
               return rs2.getLong(1);
            }
         }
      }

      throw new FMEServerException(resBundle_.getMessage(kResNodeUnableRetrieveNodeID, nodeName_));
   }

   /**
    * Unlike getNodeID(), this never creates a row; an unknown name throws.
    */
   private long getNodeID(String name) throws SQLException, FMEServerException {
      try (ResultSet rs = db_.getNodeByName(name)) {
         if (rs.next()) {
            return rs.getLong(1);
         }
         throw new FMEServerException(resBundle_.getMessage(kResNodeUnableRetrieveNodeID, name));
      }
   }

   private static String processTypeToString(FMEProcessType type) {
      return type.toString();
   }

   /**
    * Stored type strings go through Enum.valueOf, which needs an exact constant name and throws
    * IllegalArgumentException for anything else.
    */
   private static FMEProcessType stringToProcessType(String type) {
      return FMEProcessType.valueOf(type);
   }

   // Parses XML text without allowing document type declarations
   private static Document parseXml(String text) throws DocumentException {
      SAXReader reader = new SAXReader();
      try {
         reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (SAXException e) {
         throw new DocumentException(e);
      }
      return reader.read(new StringReader(text));
   }

   // Execution parameters serialization

   private static String processExecParamsToString(IFMEProcessExecParams execParams) {
      Document xmlObject = DocumentHelper.createDocument();
      Element root = xmlObject.addElement("serialize");
      FMEProcessExecParams.addElement(execParams, root);
      return xmlObject.asXML();
   }

   /**
    * Parse failures are wrapped in FMEServerException; the root element is passed on without
    * checking its name.
    */
   private static IFMEProcessExecParams stringToProcessExecParams(String execParams) throws FMEServerException {
      Document xmlDoc;
      try {
         xmlDoc = parseXml(execParams);
      } catch (DocumentException e) {
         throw new FMEServerException(e);
      }
      return FMEProcessExecParams.getProcessExecParamsFromNode(xmlDoc.getRootElement());
   }

   // Monitoring parameters serialization

   private static String processMonitoringParamsToString(IFMEProcessMonitorParams monitoringParams) {
      Document xmlObject = DocumentHelper.createDocument();
      Element root = xmlObject.addElement("serialize");
      FMEProcessMonitorParams.addElement(monitoringParams, root);
      return xmlObject.asXML();
   }

   /**
    * Mirrors stringToProcessExecParams for the monitoring-parameter column.
    */
   private static IFMEProcessMonitorParams stringToProcessMonitoringParams(String monitoringParams) throws FMEServerException {
      Document xmlDoc;
      try {
         xmlDoc = parseXml(monitoringParams);
      } catch (DocumentException e) {
         throw new FMEServerException(e);
      }
      return FMEProcessMonitorParams.getProcessMonitorParamsFromNode(xmlDoc.getRootElement());
   }

   // IFMEServerNodeManager methods

   @Override
   public IFMEProcessConfig getProcessConfigTemplate(FMEProcessType type) {
      if (type == FMEProcessType.ENGINE) {
         return getEngineProcessConfigTemplate();
      }
      return null;
   }

   @Override
   public List<IFMEProcessConfig> getProcessConfigTemplates() {
      List<IFMEProcessConfig> processConfigs = new ArrayList<>();
      IFMEProcessConfig engineProcessConfigTemplate = getEngineProcessConfigTemplate();
      if (engineProcessConfigTemplate != null) {
         processConfigs.add(engineProcessConfigTemplate);
      }
      return processConfigs;
   }

   @Override
   public boolean processConfigExists(final String name) throws FMEServerException {
      if (isManaged()) {
         return (Boolean) execute((ManagerBase.Transaction) () -> managedProcessConfigExistsHelper(name));
      } else {
         return unmanagedProcessConfigExistsHelper(name);
      }
   }

   private boolean managedProcessConfigExistsHelper(String name) throws SQLException, FMEServerException {
      // getNodeID() may insert this node's row on a managed node before the lookup.
      try (ResultSet rs = db_.getProcessConfigByName(getNodeID(), name)) {
         return rs.next();
      }
   }

   private boolean unmanagedProcessConfigExistsHelper(String name) {
      return processConfigs_.containsKey(name);
   }

   /**
    * Stops at the first configuration that fails, for example one whose name already exists, and
    * passes the exception up.
    */
   private void addManagedProcessConfigs(List<IFMEProcessConfig> processConfigs) throws SQLException, FMEServerException {
      for (IFMEProcessConfig processConfig : processConfigs) {
         addManagedProcessConfigHelper(processConfig);
      }
   }

   /**
    * The first duplicate name throws and stops the loop; configurations added before it stay in
    * the map.
    */
   private void addUnmanagedProcessConfigs(List<IFMEProcessConfig> processConfigs) throws FMEServerException {
      for (IFMEProcessConfig processConfig : processConfigs) {
         addUnmanagedProcessConfigHelper(processConfig);
      }
   }

   @Override
   public void addProcessConfig(final IFMEProcessConfig processConfig) throws FMEServerException {
      if (isManaged()) {
         execute((ManagerBase.TransactionWithoutReturn) () -> addManagedProcessConfigHelper(processConfig));
      } else {
         addUnmanagedProcessConfigHelper(processConfig);
      }
   }

   /**
    * Duplicate names throw before getNodeID is called. The type is stored as its enum string and
    * both parameter sets as XML text, which getProcessConfig and its siblings parse back from
    * columns 3 to 5.
    */
   private void addManagedProcessConfigHelper(IFMEProcessConfig processConfig) throws SQLException, FMEServerException {
      String name = processConfig.getName();
      if (managedProcessConfigExistsHelper(name)) {
         throw new FMEServerException(resBundle_.getMessage(kResNodeProcessConfigAlreadyExists, name));
      }
      long nodeID = getNodeID();

      db_.insertProcessConfig(nodeID, processConfig.getName(), processConfig.getDescription(),
            processTypeToString(processConfig.getType()), processExecParamsToString(processConfig.getExecParams()),
            processMonitoringParamsToString(processConfig.getMonitoringParams()), "", "", 100, 100, 1);
   }

   /**
    * Checks for a duplicate and then puts; the check and the put are separate steps on the
    * concurrent map.
    */
   private void addUnmanagedProcessConfigHelper(IFMEProcessConfig processConfig) throws FMEServerException {
      String name = processConfig.getName();
      if (unmanagedProcessConfigExistsHelper(name)) {
         throw new FMEServerException(resBundle_.getMessage(kResNodeProcessConfigAlreadyExists, name));
      }
      processConfigs_.put(name, processConfig);
   }

   @Override
   public boolean removeProcessConfig(final String name) throws FMEServerException {
      return (Boolean) execute((ManagerBase.Transaction) () -> {
         if (isProcessRunning(name)) {
            stopProcess(name, -1);
         }
         if (isManaged()) {
            return db_.deleteProcessConfigByName(getNodeID(), name);
         } else {
            return processConfigs_.remove(name) != null;
         }
      });
   }

   @Override
   public void removeProcessConfigsByType(FMEProcessType type) throws FMEServerException {
      List<IFMEProcessConfig> processConfigs = getProcessConfigsByType(type);
      for (IFMEProcessConfig processConfig : processConfigs) {
         removeProcessConfig(processConfig.getName());
      }
   }

   @Override
   public void removeProcessConfigs() throws FMEServerException {
      List<IFMEProcessConfig> processConfigs = getProcessConfigs();
      for (IFMEProcessConfig processConfig : processConfigs) {
         removeProcessConfig(processConfig.getName());
      }
   }

   @Override
   public IFMEProcessConfig getProcessConfig(final String name) throws FMEServerException {
      return (IFMEProcessConfig) execute((ManagerBase.Transaction) () -> {
         if (isManaged()) {
            try (ResultSet rs = db_.getProcessConfigByName(getNodeID(), name)) {
               if (rs.next()) {
                  String description = rs.getString(2);
                  FMEProcessType processType = stringToProcessType(rs.getString(3));
                  IFMEProcessExecParams execParams = stringToProcessExecParams(rs.getString(4));
                  IFMEProcessMonitorParams monitoringParams = stringToProcessMonitoringParams(rs.getString(5));
                  return new FMEProcessConfig(name, description, processType, execParams, monitoringParams);
               }
            }
            return null;
         }
         return processConfigs_.get(name);
      });
   }

   @Override
   public List<IFMEProcessConfig> getProcessConfigsByType(final FMEProcessType type) throws FMEServerException {
      return (List) execute((ManagerBase.Transaction) () -> {
         if (isManaged()) {
            try (ResultSet rs = db_.getAllProcessConfigsByType(getNodeID(), processTypeToString(type))) {
               List<IFMEProcessConfig> processConfigs = new ArrayList<>();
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
            List<IFMEProcessConfig> processConfigs = new ArrayList<>();
            for (IFMEProcessConfig processConfig : processConfigs_.values()) {
               if (processConfig.getType() == type) {
                  processConfigs.add(processConfig);
               }
            }
            return processConfigs;
         }
      });
   }

   @Override
   public List<IFMEProcessConfig> getProcessConfigs() throws FMEServerException {
      return (List) execute((ManagerBase.Transaction) this::getProcessConfigsHelper);
   }

   /**
    * Usable inside an already open transaction, as the startup path does; the unmanaged branch
    * returns a new list so callers can change it without touching processConfigs_.
    */
   private List<IFMEProcessConfig> getProcessConfigsHelper() throws SQLException, FMEServerException {
      if (isManaged()) {
         try (ResultSet rs = db_.getAllProcessConfigs(getNodeID())) {
            List<IFMEProcessConfig> processConfigs = new ArrayList<>();
            while (rs.next()) {
               String name = rs.getString(1);
               String description = rs.getString(2);
               FMEProcessType type = stringToProcessType(rs.getString(3));
               IFMEProcessExecParams execParams = stringToProcessExecParams(rs.getString(4));
               IFMEProcessMonitorParams monitoringParams = stringToProcessMonitoringParams(rs.getString(5));
               IFMEProcessConfig processConfig = new FMEProcessConfig(name, description, type, execParams, monitoringParams);
               processConfigs.add(processConfig);
            }
            return processConfigs;
         }
      } else {
         return new ArrayList<>(processConfigs_.values());
      }
   }

   @Override
   public void startProcess(String name) throws FMEServerException {
      IFMEProcessConfig processConfig = getProcessConfig(name);

      // Ensure that we found the process configuration
      if (processConfig == null) {
         throw new FMEServerException(resBundle_.getMessage(kResNodeProcessConfigNotExistStarting, name));
      }

      if (isProcessRunning(name)) {
         return;
      }

      // Start the process
      startProcess(processConfig);
   }

   @Override
   public void startVolatileProcess(IFMEProcessConfig processConfig) {
      String name = processConfig.getName();
      if (isProcessRunning(name)) {
         return;
      }

      // Start the process
      startProcess(processConfig);
   }

   @Override
   public void stopVolatileProcess(String name) throws FMEServerException {
      ProcessDetails details = processes_.get(name);
      if (details == null) {
         throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, name);
      }
      details.monitor.destroyProcess();
   }

   @Override
   public void startProcessesByType(FMEProcessType type) throws FMEServerException {
      List<IFMEProcessConfig> processConfigs = getProcessConfigsByType(type);
      // Start each process that is not currently running
      for (IFMEProcessConfig processConfig : processConfigs) {
         if (!isProcessRunning(processConfig.getName())) {
            startProcess(processConfig);
         }
      }
   }

   @Override
   public void startProcesses() throws FMEServerException {
      List<IFMEProcessConfig> processConfigs = getProcessConfigs();
      // Start each process that is not currently running
      for (IFMEProcessConfig processConfig : processConfigs) {
         if (!isProcessRunning(processConfig.getName())) {
            startProcess(processConfig);
         }
      }
   }

   @Override
   public void stopProcess(String name, int waitForStopTimeoutSec) {
      stopProcess(name, null, waitForStopTimeoutSec);
   }

   @Override
   public void stopProcess(String name, String pid, int waitForStopTimeoutSec) {
      if (!isProcessRunning(name)) {
         return;
      }

      ProcessDetails process = processes_.get(name);
      if (process == null) {
         // A remove could occur in a different thread,
         // so don't crash.
         return;
      }

      if (!process.thread.isAlive()) {
         // The entry is removed when the monitor thread ends,
         // but in case the thread has already stopped, don't crash.
         return;
      }

      // The PID is handed over before the interrupt so the monitor already holds it when it is
      // woken.
      process.monitor.setPID(pid);
      Thread processMonitorThread = process.thread;
      processMonitorThread.interrupt();

      // Wait for thread to shutdown
      try {
         if (waitForStopTimeoutSec > 0) {
            processMonitorThread.join(waitForStopTimeoutSec * 1000);
         } else if (waitForStopTimeoutSec == -1) {
            processMonitorThread.join();
         }
      } catch (InterruptedException e) {
         // Ignore interruption
      }
   }

   @Override
   public void destroyProcess(String name, String pid) {
      ProcessDetails details = processes_.get(name);
      if (details == null) {
         return;
      }
      ProcessMonitor pm = details.monitor;
      pm.setPID(pid);
      pm.destroyProcess();
   }

   @Override
   public void restartProcess(String name, String pid, int waitForStopTimeoutSec) throws FMEServerException {
      IFMEProcessConfig processConfig = getProcessConfig(name);
      stopProcess(name, pid, waitForStopTimeoutSec);

      if (processConfig == null) {
         msgLogger_.error(kResNodeProcessConfigNotExistRestarting, name);
         return;
      }

      if (isProcessRunning(name)) {
         return;
      }

      startProcess(processConfig);
   }

   @Override
   public void stopProcessesByType(FMEProcessType type) {
      List<String> processConfigNames = new ArrayList<>();
      if (isManaged()) {
         // For managed nodes, only engines are stopped.
         if (type == FMEProcessType.ENGINE) {
            processConfigNames.addAll(processes_.keySet());
         }
      } else {
         for (IFMEProcessConfig processConfig : processConfigs_.values()) {
            if (processConfig.getType() == type) {
               processConfigNames.add(processConfig.getName());
            }
         }
      }
      // Stop the processes in reverse order
      for (int i = processConfigNames.size() - 1; i >= 0; i--) {
         stopProcess(processConfigNames.get(i), -1);
      }
   }

   @Override
   public void stopProcesses() {
      List<String> processConfigNames = new ArrayList<>();
      if (isManaged()) {
         processConfigNames.addAll(processes_.keySet());
      } else {
         for (IFMEProcessConfig processConfig : processConfigs_.values()) {
            processConfigNames.add(processConfig.getName());
         }
      }
      // Stop the processes in reverse order
      for (int i = processConfigNames.size() - 1; i >= 0; i--) {
         stopProcess(processConfigNames.get(i), -1);
      }
   }

   @Override
   public IFMEProcessInfo getProcessInfo(String name) {
      FMEProcessInfo info = null;
      ProcessDetails process = processes_.get(name);
      if (process != null) {
         ProcessMonitor procMonitor = process.monitor;
         info = new FMEProcessInfo(name, procMonitor.getDescription(), procMonitor.getProcessState(),
               procMonitor.getProcessStateDescription(), procMonitor.getType(), procMonitor.getEngineType());
      }
      return info;
   }

   @Override
   public List<IFMEProcessInfo> getProcessInfosByType(FMEProcessType type) {
      List<IFMEProcessInfo> processInfos = new ArrayList<>();
      for (ProcessDetails process : processes_.values()) {
         ProcessMonitor procMonitor = process.monitor;
         if (procMonitor.getType() == type) {
            processInfos.add(new FMEProcessInfo(procMonitor.getName(), procMonitor.getDescription(),
                  procMonitor.getProcessState(), procMonitor.getProcessStateDescription(), procMonitor.getType(),
                  procMonitor.getEngineType()));
         }
      }
      return processInfos;
   }

   @Override
   public List<IFMEProcessInfo> getProcessInfos() {
      List<IFMEProcessInfo> processInfos = new ArrayList<>();
      for (ProcessDetails process : processes_.values()) {
         ProcessMonitor procMonitor = process.monitor;
         processInfos.add(new FMEProcessInfo(procMonitor.getName(), procMonitor.getDescription(),
               procMonitor.getProcessState(), procMonitor.getProcessStateDescription(), procMonitor.getType(),
               procMonitor.getEngineType()));
      }
      return processInfos;
   }

   @Override
   public void configure(Map<String, String> configuration) {
      for (Map.Entry<String, String> entry : configuration.entrySet()) {
         String key = entry.getKey();
         String value = entry.getValue();
         switch (key) {
         case "PROCESS_DESTROY_MODE":
            msgLogger_.inform(kResTMgrUpdatingConfiguration, key, value);
            configProperties_.setProperty(key, value);
            break;
         default:
            msgLogger_.warn(kResTMgrUnexpectedConfigurationKey, key);
         }
      }
   }

   /**
    * Keeps the file order of the entries, which is also the order in which unmanaged startup
    * launches them.
    */
   private List<IFMEProcessConfig> getProcessConfigs(List<FMEProcessConfigFileEntry> processConfigFileEntries) {
      List<IFMEProcessConfig> processConfigs = new ArrayList<>();
      for (FMEProcessConfigFileEntry processConfigFileEntry : processConfigFileEntries) {
         processConfigs.add(createProcessConfigFromConfigFileEntry(processConfigFileEntry));
      }
      return processConfigs;
   }

   /**
    * An empty value counts as missing, so the default is returned for both.
    */
   private String fetchConfigProp(String propName, String propDefaultValue) {
      String propValue = configProperties_.getProperty(propName);
      if (propValue == null || propValue.isEmpty()) {
         return propDefaultValue;
      }
      return propValue;
   }

   /**
    * Example: "8080" gives 8080, "" or missing gives the default without a warning, and "80a"
    * gives the default and logs the bad value.
    */
   private int fetchConfigProp(String propName, int propDefaultValue) {
      int propValue;
      String propValueString = configProperties_.getProperty(propName);
      if (propValueString == null || propValueString.isEmpty()) {
         return propDefaultValue;
      }
      try {
         propValue = Integer.parseInt(propValueString);
      } catch (NumberFormatException e) {
         propValue = propDefaultValue;
         msgLogger_.warn(kResNodeInvalidConfigValue, propName, propValueString, propValue);
      }
      return propValue;
   }

   /**
    * Two passes: the file is read only to collect, in file order, the names of keys that begin a
    * trimmed line with START_, and every value is then taken from configProperties_. Example:
    * "START_ENGINE1 = cmd" gives the key START_ENGINE1, whose stop and params keys are
    * STOP_ENGINE1 and PARAMS_ENGINE1. A key repeated in the file is collected twice.
    */
   private List<FMEProcessConfigFileEntry> parseConfigFile(String configFile) throws FMEServerException {
      List<FMEProcessConfigFileEntry> processConfigFileEntries = new ArrayList<>();
      List<String> processStartCommandNames = new ArrayList<>();

      // Scan the configuration file for process start commands.
      BufferedReader configFileReader = null;
      try {
         configFileReader = new BufferedReader(new FileReader(configFile));
         String line = configFileReader.readLine();
         while (line != null) {
            line = line.trim();
            if (line.startsWith("START_")) {
               // The key ends at the first '=', ':' or whitespace character, the separators
               // Properties also uses; with no separator the whole line is the key.
               int equalsPos = line.split("[=:\\s]", 2)[0].length();
               String commandName = line.substring(0, equalsPos); // key
               processStartCommandNames.add(commandName);
            }
            line = configFileReader.readLine();
         }
      } catch (IOException e) {
         throw new FMEServerException(e);
      } finally {
         // closeQuietly also copes with a null reader when the FileReader constructor threw.
         IOUtils.closeQuietly(configFileReader);
      }

      // Map the start commands to process configuration file entries.
      for (String startCommandName : processStartCommandNames) {
         // Missing start, stop or params values become empty strings rather than null.
         String startCommand = configProperties_.getProperty(startCommandName, "");
         // Strips the prefix, so START_ENGINE1 gives the suffix ENGINE1 used to build the other
         // two keys.
         String specificCommandName = startCommandName.substring("START_".length());
         String stopCommandKey = "STOP_" + specificCommandName;
         String paramsCommandKey = "PARAMS_" + specificCommandName;
         String stopCommand = configProperties_.getProperty(stopCommandKey, "");
         String paramsCommand = configProperties_.getProperty(paramsCommandKey, "");
         FMEProcessConfigFileEntry processConfigFileEntry = new FMEProcessConfigFileEntry(startCommandName, startCommand,
               stopCommand, paramsCommand);
         processConfigFileEntries.add(processConfigFileEntry);
      }

      return processConfigFileEntries;
   }

   /**
    * Falls back to the upper-cased local host name, and returns null only when that lookup also
    * fails.
    */
   private String fetchNodeName() {
      String nodeName = configProperties_.getProperty("NODE_NAME");
      if (nodeName == null || nodeName.isEmpty()) {
         nodeName = fetchLocalHostName();
      }
      return nodeName;
   }

   /**
    * Same fallback as fetchNodeName, applied to NODE_HOST.
    */
   private String fetchNodeHost() {
      String nodeName = configProperties_.getProperty("NODE_HOST");
      if (nodeName == null || nodeName.isEmpty()) {
         nodeName = fetchLocalHostName();
      }
      return nodeName;
   }

   /**
    * An explicit NODE_MANAGED wins: Boolean.valueOf treats only a case-insensitive "true" as
    * MANAGED, so "yes" gives UNMANAGED. Without it, the node is managed whenever
    * TEMPLATE_START_ENGINE is present, even with an empty value.
    */
   private FMEServerNodeCapability fetchNodeCapability() {

      String nodeManaged = configProperties_.getProperty("NODE_MANAGED");
      if (nodeManaged != null) {
         return Boolean.valueOf(nodeManaged) ? FMEServerNodeCapability.MANAGED : FMEServerNodeCapability.UNMANAGED;
      }

      // Without an engine start template, the node is unmanaged.
      String templateStartEngine = configProperties_.getProperty("TEMPLATE_START_ENGINE");
      if (templateStartEngine == null) {
         return FMEServerNodeCapability.UNMANAGED;
      }

      return FMEServerNodeCapability.MANAGED;
   }

   /**
    * Any failure of the lookup gives null instead of an exception.
    */
   private String fetchLocalHostName() {
      String localHostName;
      try {
         localHostName = InetAddress.getLocalHost().getHostName().toUpperCase();
      } catch (Exception e) {
         localHostName = null;
      }
      return localHostName;
   }

   /**
    * Logs one message per system property; a property that is not set is logged as null.
    */
   private void logJavaState() {
      msgLogger_.inform(kResNodeJavaVMSpecName, System.getProperty("java.vm.specification.name"));
      msgLogger_.inform(kResNodeJavaVMSpecVersion, System.getProperty("java.vm.specification.version"));
      msgLogger_.inform(kResNodeJavaVMImplName, System.getProperty("java.vm.name"));
      msgLogger_.inform(kResNodeJavaVMImplVersion, System.getProperty("java.vm.version"));
      msgLogger_.inform(kResNodeJavaAPISpecName, System.getProperty("java.specification.name"));
      msgLogger_.inform(kResNodeJavaAPISpecVersion, System.getProperty("java.specification.version"));
      msgLogger_.inform(kResNodeJavaAPIImplVersion, System.getProperty("java.version"));
      msgLogger_.inform(kResNodeJavaClassFileFormatVersion, System.getProperty("java.class.version"));
      msgLogger_.inform(kResNodeJavaClasspath, System.getProperty("java.class.path"));
      msgLogger_.inform(kResNodeJavaInstallDir, System.getProperty("java.home"));
      msgLogger_.inform(kResNodeJavaLibPath, System.getProperty("java.library.path"));
      msgLogger_.inform(kResNodeOSName, System.getProperty("os.name"));
      msgLogger_.inform(kResNodeOSArchitecture, System.getProperty("os.arch"));
      msgLogger_.inform(kResNodeOSVersion, System.getProperty("os.version"));
      msgLogger_.inform(kResNodeUserName, System.getProperty("user.name"));
      msgLogger_.inform(kResNodeUserHomeDir, System.getProperty("user.home"));
      msgLogger_.inform(kResNodeUserWorkingDir, System.getProperty("user.dir"));
      msgLogger_.inform(kResNodeDefaultLocaleLanguage, System.getProperty("user.language"));
      msgLogger_.inform(kResNodeDefaultLocaleCountry, System.getProperty("user.region"));
      msgLogger_.inform(kResNodeDefaultTimeZone, System.getProperty("user.timezone"));
      msgLogger_.inform(kResNodeDefaultLocalCharEncoding, System.getProperty("file.encoding"));
   }

   /**
    * Runs on the shutdown hook thread. After a startup error it logs a fatal message and still
    * shuts down; otherwise it needs shutdownHookThread_ to be set, which init does before
    * registering the hook.
    */
   private void shutdownProcesses() {
      if (processStartupError_) {
         msgLogger_.fatal(kResNodeShutdownOnStartupFailure);
      } else {
         if (shutdownHookThread_ == null) {
            msgLogger_.warn(kResNodeInvalidShutdownRequest);
            return;
         }

         msgLogger_.inform(kResNodeShutdownOnSdShutdown);
      }

      // The static shutdown stops the monitor threads of every registered manager.
      shutdown();
   }

   private void logInitParamValues() {
      msgLogger_.inform(kResNodeInitParamsHeader);
      // The trailing spaces in the label pad it to the column width used by the log.
      msgLogger_.inform(kResLogConfigNameValuePair, "NODE_NAME                          ", nodeName_);

      msgLogger_.inform(kResNodeInitParamsFooter);
      msgLogger_.inform(kResLogConfigBlankLine);
   }

   /**
    * Built like the engine template but with the entry's own commands, so the placeholders appear
    * only when the file's command is literally a macro name.
    */
   private IFMEProcessConfig createProcessConfigFromConfigFileEntry(FMEProcessConfigFileEntry configFileEntry) {

      // Process configuration exec params
      Map<String, String> startParams = new HashMap<>();
      startParams.put("FME_START_CMD", configFileEntry.getStartCommand());
      Map<String, String> stopParams = new HashMap<>();
      stopParams.put("FME_STOP_CMD", configFileEntry.getStopCommand());
      IFMEProcessExecParams execParams = new FMEProcessExecParams(startParams, stopParams);

      // Process configuration
      return new FMEProcessConfig(configFileEntry.getProcessName(), "Created from configuration file",
            configFileEntry.getProcessType(), execParams, configFileEntry.getMonitorParams());
   }

   /**
    * Synchronized setter for the flag that shutdownProcesses reads.
    */
   synchronized void setProcessStartupError() {
      processStartupError_ = true;
   }

   /**
    * Only an ENGINE configuration whose start command is exactly "!TEMPLATE_START_ENGINE!" is
    * replaced, and only while a template exists. The result is a fresh template carrying the
    * original name and description, so its exec and monitoring parameters replace the
    * configuration's own, including any FME_CORE_HOST_NAME start parameter.
    */
   private IFMEProcessConfig substituteTemplate(IFMEProcessConfig processConfig) {
      String startCommand = processConfig.getExecParams().getStartParams().get("FME_START_CMD");
      IFMEProcessConfig templateProcessConfig = getEngineProcessConfigTemplate();
      if (processConfig.getType() == FMEProcessType.ENGINE
            && getMacroName("TEMPLATE_START_ENGINE").equals(startCommand) && templateProcessConfig != null) {
         templateProcessConfig.setName(processConfig.getName());
         templateProcessConfig.setDescription(processConfig.getDescription());
         return templateProcessConfig;
      }
      return processConfig;
   }

   private void startProcess(IFMEProcessConfig processConfig) {
      // The name is taken before substitution and used as the thread name, which makes it the
      // processes_ key.
      String processConfigName = processConfig.getName();
      processConfig = substituteTemplate(processConfig);
      IFMEProcessExecParams execParams = processConfig.getExecParams();
      String startCommand = execParams.getStartParams().get("FME_START_CMD");
      String stopCommand = execParams.getStopParams().get("FME_STOP_CMD");

      if (processConfig.getType() == FMEProcessType.ENGINE) {
         if (startCommand != null) {
            // Example: a start command "!TEMPLATE_START_ENGINE! -X" with TEMPLATE_START_ENGINE set
            // to "run.sh" becomes "run.sh -X"; a missing property removes the placeholder.
            startCommand = startCommand.replace(getMacroName("TEMPLATE_START_ENGINE"),
                  configProperties_.getProperty("TEMPLATE_START_ENGINE", ""));
         }
         if (stopCommand != null) {
            stopCommand = stopCommand.replace(getMacroName("TEMPLATE_STOP_ENGINE"),
                  configProperties_.getProperty("TEMPLATE_STOP_ENGINE", ""));
         }
         // With neither command set, the raw template properties are used, and either may still be
         // null.
         if (startCommand == null && stopCommand == null) {
            startCommand = configProperties_.getProperty("TEMPLATE_START_ENGINE");
            stopCommand = configProperties_.getProperty("TEMPLATE_STOP_ENGINE");
         }

         // If CORE_HOST was set, use it in the start command.
         // Otherwise, keep it the same.
         if (startCommand != null && execParams.getStartParams().containsKey("FME_CORE_HOST_NAME")) {
            String coreHost = execParams.getStartParams().get("FME_CORE_HOST_NAME");
            startCommand = ProcessMonitor.getStartCommandWithServerHostNameReplaced(startCommand, coreHost);
         }
      }

      FMEProcessType type = processConfig.getType();
      String name = processConfig.getName();
      String description = processConfig.getDescription();
      IFMEProcessMonitorParams monitorParams = processConfig.getMonitoringParams();

      // Pass the process ID (id under which the process is known) to the engines
      if (processConfig.getType() == FMEProcessType.ENGINE && startCommand != null) {
         // Example: "run.sh " for configuration Engine1 becomes "run.sh -FME_INSTANCE_NAME
         // Engine1".
         startCommand = startCommand.trim() + " " + "-FME_INSTANCE_NAME" + " " + processConfig.getName();
      }

      // Log a messaging when attempting to start the process
      msgLogger_.inform(kResNodeInitializingProcess, type, name, description, startCommand, stopCommand,
            monitorParams.getWaitForStartupTimeout(), monitorParams.getMaxNumStartAttempts(),
            monitorParams.getLogProcessOutput(), monitorParams.getMonitorPort(), monitorParams.getContinualAttempts());

      // Start process (the attempt is made in a ProcessMonitor instance and is performed in a separate thread)
      CountDownLatch processStateSignal = new CountDownLatch(1);
      ProcessMonitor processMonitor = new ProcessMonitor(this, msgLogger_, restartWindow_, configProperties_,
         processStateSignal);
      processMonitor.init(processConfig.getType(), processConfig.getName(), processConfig.getDescription(), startCommand,
            stopCommand, processConfig.getMonitoringParams());
      // The Wrapper registers the monitor under the thread name, so this name must equal the
      // configuration name for later lookups.
      Thread processMonitorThread = new Thread(new Wrapper(processMonitor));
      processMonitorThread.setName(processConfigName);
      // The caller blocks in waitForProcessStartup after this, so processes are started one after
      // another.
      processMonitorThread.start();

      // Log a message indicating that the attempt to start a process is in progress.
      msgLogger_.inform(kResNodeInitiatingProcessStartUp, processConfigName);

      // Wait for the process to start if the start attempt was successful
      waitForProcessStartup(processMonitor, processStateSignal, processConfig);
   }

   /**
    * A null or empty list does nothing; processes already running are skipped.
    */
   private void startProcesses(List<IFMEProcessConfig> processConfigs) {
      if (processConfigs == null || processConfigs.isEmpty()) {
         return;
      }

      for (IFMEProcessConfig processConfig : processConfigs) {
         if (!isProcessRunning(processConfig.getName())) {
            startProcess(processConfig);
         }
      }
   }

   /**
    * Running means a registered monitor whose thread is still alive.
    */
   private boolean isProcessRunning(String processDefName) {
      return getMonitorThread(processDefName) != null;
   }

   /**
    * Returns null both when no entry exists and when the entry's thread has ended.
    */
   private Thread getMonitorThread(String processDefName) {
      ProcessDetails process = processes_.get(processDefName);
      if (process == null) {
         return null;
      }
      return process.thread.isAlive() ? process.thread : null;
   }

   /**
    * The timeout is in seconds; zero or a negative value waits for the signal without limit.
    * STARTED and UNKNOWN are both logged as started, any other state is logged as an error with
    * the monitor's error output, and a timeout only logs that no status arrived. It never throws,
    * so startup goes on whatever the outcome.
    */
   private void waitForProcessStartup(ProcessMonitor processMonitor, CountDownLatch processStateSignal,
         IFMEProcessConfig processConfig) {
      boolean processStateAvailable;
      String processName = processConfig.getName();

      int waitForStartupTimeout = processConfig.getMonitoringParams().getWaitForStartupTimeout();
      try {
         if (waitForStartupTimeout > 0) {
            processStateAvailable = processStateSignal.await(waitForStartupTimeout, TimeUnit.SECONDS);
         } else {
            processStateSignal.await(); // Wait until signalled
            processStateAvailable = true;
         }
      } catch (InterruptedException e) {
         // The thread has been interrupted
         msgLogger_.warn(kResNodeUnableDetermineStartupStatus, FMEProcessState.UNKNOWN, processName);
         return;
      }

      if (processStateAvailable) {
         FMEProcessState processState = processMonitor.getProcessState();
         switch (processState) {
         case STARTED:
            // Log message but indicate that the process is available
            msgLogger_.inform(kResNodeStartupStatusReceived, processState, processName);
            break;
         case UNKNOWN:
            // Log message but indicate that the process is available
            msgLogger_.inform(kResNodeUnableDetermineStartupStatus, FMEProcessState.STARTED, processName);
            break;
         default:
            // In all other states, the process was not started successfully
            msgLogger_.error(kResNodeProcessFailedCompleteStartup, processState, processName, processMonitor.getProcessErrorOutput());
            break;
         }
      } else {
         msgLogger_.inform(kResNodeNotReceiveStartupStatus, FMEProcessState.STARTED, processName, waitForStartupTimeout);
      }
   }

   /**
    * Managed nodes write the node row and the file's configurations only when the node is new or
    * NODE_OVERWRITE is "true" (any case), then start every configuration stored for the node
    * inside the same transaction; an existing node without overwrite ignores the file entries.
    * Unmanaged nodes keep the file configurations in memory and start them. The count it returns
    * is not used by init.
    */
   private int startProcessesFromConfigFileEntries(final IFMEServerNodeInfo nodeInfo, final List<IFMEProcessConfig> processConfigsFromConfigFileEntries) throws FMEServerException {

      int numProcessesToStart = processConfigsFromConfigFileEntries.size();

      if (isManaged()) {
         // Update the database based on the configuration file (optionally),
         // then start the processes stored in the database.
         try {
            // Retry in case the database is not yet available.
            int dbRetry = 5;
            boolean dbInit;
            // Up to five attempts two seconds apart; after the fifth failure the exception is
            // rethrown and caught by the outer handler, which falls back to starting from the
            // file. Processes already running from an earlier attempt are skipped because of the
            // isProcessRunning check.
            do {
               try {
                  dbInit = true;
                  numProcessesToStart = (Integer) execute((ManagerBase.Transaction) ()-> {
                     IFMEServerNodeInfo existingNodeInfo = getNodeInfoHelper(nodeInfo.getName());
                     if (existingNodeInfo == null || configProperties_.getProperty("NODE_OVERWRITE", "false").equalsIgnoreCase("true")) {
                        if (existingNodeInfo != null) {
                           // Overwriting removes the old node row first, so insertNode starts from
                           // a clean row.
                           removeNodeHelper(nodeInfo.getName());
                        }
                        addNodeHelper(nodeInfo);
                        existingNodeInfo = getNodeInfoHelper(nodeInfo.getName());
                        if (existingNodeInfo == null) {
                           msgLogger_.error(kResNodeNotAdded, nodeInfo.getName());
                           // Zero is returned without starting anything when the inserted node
                           // cannot be read back.
                           return 0;
                        }
                        addManagedProcessConfigs(processConfigsFromConfigFileEntries);
                     }

                     // Start each process stored in the database
                     List<IFMEProcessConfig> processConfigs = getProcessConfigsHelper();
                     for (IFMEProcessConfig processConfig : processConfigs) {
                        if (!isProcessRunning(processConfig.getName())) {
                           startProcess(processConfig);
                        }
                     }
                     return processConfigs.size();
                  });
               } catch (FMEServerException dbex) {
                  // Marking the attempt failed makes the do-while loop run again.
                  dbInit = false;
                  dbRetry--;
                  if (dbRetry <= 0) {
                     msgLogger_.error(kResNodeDBConnectMaxRetryExceeded);
                     throw dbex;
                  }

                  msgLogger_.inform(kResNodeRetryingDBConnect);
                  // An interrupt during this sleep leaves the loop through the outer catch and
                  // triggers the fallback.
                  Thread.sleep(2000);
               }
            } while (!dbInit);
         } catch (Exception e) {
            // The fallback starts the file configurations without storing them, so on this managed
            // node getProcessConfig and processConfigExists still query the database and may not
            // find them.
            msgLogger_.warn(kResNodeManagedFallback);
            msgLogger_.debug(e.getLocalizedMessage());
            startProcesses(processConfigsFromConfigFileEntries);
         }
      } else { // On unmanaged nodes ...
         // Save configuration files entries in memory to make processs configs available
         addUnmanagedProcessConfigs(processConfigsFromConfigFileEntries);

         // Start each process from the configuration file.
         startProcesses(processConfigsFromConfigFileEntries);
      }

      // On managed nodes this is the number of stored configurations, or the file entry count when
      // the fallback ran.
      return numProcessesToStart;
   }

}
