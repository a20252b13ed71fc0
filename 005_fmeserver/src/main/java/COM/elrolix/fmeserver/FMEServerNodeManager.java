/*
 * Runs one server node. At startup it reads the START_ keys from a config file, records the node
 * and its process configurations, and starts one monitoring thread per process. It then serves
 * calls to query, add, remove, start and stop those processes, and to manage node rows in the
 * database. Whether the node is managed decides where configurations live: managed nodes keep them
 * in database rows tied to the node's ID, unmanaged ones in an in-memory map. Each running process
 * has a ProcessMonitor on its own thread, registered in processes_ under the configuration name.
 * init must run first, and a static list of initialized managers lets shutdown() stop every
 * manager's processes, newest first.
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

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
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
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FMEServerNodeManager
  extends ManagerBase
  implements IFMEServerNodeConstants, IUtilityConstants, IFMEServerNodeManager, IFMEServerInternalConstants
{
  /**
   * Node identity, set once by init. The name and the host fall back to the upper-cased local host
   * name, and both ports fall back to -1 when they are unset or not integers.
   */
  private String nodeName_ = null;
  private String nodeDescription_ = null;
  private String nodeHost_ = null;
  private int nodeEngineAdminPort_;
  private int nodeCoreAdminPort_;
  /**
   * MANAGED or UNMANAGED; through isManaged it decides whether process configurations go to the
   * database or to processConfigs_.
   */
  private FMEServerNodeCapability nodeCapability_ = null;
  /**
   * Built at the end of init with its own new database access made from the same properties; it
   * stays null until then, and stays null if creating it fails.
   */
  private FMEServerCoreNodeLookup codeNodeLookup_ = null;
  
  /**
   * The Properties object given to init, kept by reference: configure writes into it, and the same
   * object is handed to every ProcessMonitor.
   */
  private Properties configProperties_;
  
  /**
   * Managers whose init returned true; shutdown walks this collection and then empties it, and a
   * concurrent queue lets adds from init overlap with iteration from the shutdown hook.
   */
  private static final Collection<FMEServerNodeManager> managers_ = new ConcurrentLinkedQueue();
  
  /**
   * Pairs a running monitor with its thread and the moment it was registered; that moment sets the
   * order in which shutdownHelper stops processes.
   */
  private class ProcessDetails
  {
    final ProcessMonitor monitor;
    final Thread thread;
    final Date start;
    ProcessDetails(ProcessMonitor monitor, Thread thread)
    {
      this.monitor = monitor;
      this.thread = thread;
      this.start = new Date();
    }
  }
  
  /**
   * Running monitors keyed by thread name, which startProcess sets to the configuration name;
   * Wrapper adds and removes entries, so a name is present only while its monitor's run is in
   * progress.
   */
  private final Map<String, ProcessDetails> processes_ = new ConcurrentHashMap();
  
  /**
   * Configurations of an unmanaged node only; a managed node reads and writes database rows
   * instead and never fills this map.
   */
  private final Map<String, IFMEProcessConfig> processConfigs_ = new ConcurrentHashMap();
  
  /**
   * Handed out live by getProcesNameToCurrentHost; nothing in this class writes to it.
   */
  private final Map<String, String> procesNameToCurrentHost_ = new ConcurrentHashMap();
  
  /**
   * Static, so the latest init that enables the hook overwrites it; shutdownProcesses treats null
   * as meaning the hook was never enabled.
   */
  private static Thread shutdownHookThread_;
  
  /**
   * Read from RESTART_WINDOW with a default of 30000, and passed to each ProcessMonitor.
   */
  private int restartWindow_;
  
  /**
   * Set through setProcessStartupError; when set, the shutdown hook logs a fatal message before
   * stopping processes.
   */
  private boolean processStartupError_ = false;
  
  /**
   * Runnable given to each monitor thread; it ties the lifetime of the processes_ entry to the
   * monitor's run.
   */
  class Wrapper
    implements Runnable
  {
    final ProcessMonitor task;
    
    Wrapper(ProcessMonitor task)
    {
      this.task = task;
    }
    
    public void run()
    {
      // Registration happens on the new thread itself, keyed by the name startProcess gave that
      // thread, so the entry appears only once this thread begins running.
      Thread thread = Thread.currentThread();
      String name = thread.getName();
      processes_.put(name, new ProcessDetails(task, thread));
      task.run();
      // Removing the entry after run returns makes isProcessRunning report false once the monitor
      // has finished.
      processes_.remove(name);
    }
  }
  
  FMEServerNodeManager(FMEServerDBAccess db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle)
  {
    super(db, messageLogger, resourceBundle);
  }
  
  /**
   * Brings the node up in a fixed order: config entries, node identity and capability, base init,
   * shutdown hook, process start, then core node lookup. It returns false after logging when the
   * config file cannot be read, when no node name can be found, or when the lookup cannot be
   * built. Database errors while starting processes can propagate as FMEServerException. Only a
   * true return adds this manager to managers_.
   */
  boolean init(String configFile, Properties configProperties)
    throws FMEServerException
  {
    // Stored first because every fetch helper called below reads it.
    configProperties_ = configProperties;
    
    msgLogger_.inform(0, new Object[0]);
    msgLogger_.inform(393516, new Object[0]);
    msgLogger_.inform(393517, new Object[] { configFile });
    msgLogger_.inform(0, new Object[0]);
    
    List<FMEProcessConfigFileEntry> processConfigFileEntries;
    
    try
    {
      // Only the names of the START_ keys are collected from the file; their command values come
      // from configProperties_.
      processConfigFileEntries = parseConfigFile(configFile);
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(e.getLocalizedMessage());
      return false;
    }
    // Null only when NODE_NAME is missing or empty and the local host name lookup also fails.
    nodeName_ = fetchNodeName();
    if (nodeName_ == null)
    {
      msgLogger_.error(393636, new Object[] { "NODE_NAME" });
      return false;
    }
    nodeDescription_ = fetchConfigProp("NODE_DESCRIPTION", "");
    nodeHost_ = fetchNodeHost();
    nodeEngineAdminPort_ = fetchConfigProp("NODE_ENGINE_ADMIN_PORT", -1);
    nodeCoreAdminPort_ = fetchConfigProp("NODE_CORE_ADMIN_PORT", -1);
    
    // Must be set before the first isManaged call, which happens inside
    // startProcessesFromConfigFileEntries.
    nodeCapability_ = fetchNodeCapability();
    
    super.init(configProperties_);
    
    logJavaState();
    
    restartWindow_ = fetchConfigProp("RESTART_WINDOW", 30000);
    
    // Any value other than true, in any letter case, disables the hook; an empty value counts as
    // absent and yields the default of true.
    String enableShutdownHook = fetchConfigProp("ENABLE_SHUTDOWN_HOOK", "true");
    if ((enableShutdownHook != null) && (enableShutdownHook.equalsIgnoreCase("true")))
    {
      // At JVM exit the hook runs shutdownProcesses, which stops the processes of every registered
      // manager, not only this one.
      shutdownHookThread_ = new Thread(this::shutdownProcesses);
      Runtime.getRuntime().addShutdownHook(shutdownHookThread_);
      msgLogger_.inform(393526, new Object[0]);
    }
    else
    {
      msgLogger_.inform(393527, new Object[0]);
    }
    logInitParamValues();
    
    // Every START_ entry becomes an in-memory configuration; for a managed node these are written
    // to the database only when the node row is newly created or overwritten.
    List<IFMEProcessConfig> processConfigs = getProcessConfigs(processConfigFileEntries);
    
    IFMEServerNodeInfo nodeInfo = new FMEServerNodeInfo(nodeName_, nodeDescription_, nodeHost_, nodeCoreAdminPort_, nodeEngineAdminPort_);
    
    // Processes start before the core node lookup exists, and each start blocks until its monitor
    // signals or its startup timeout passes.
    startProcessesFromConfigFileEntries(nodeInfo, processConfigs);
    
    try
    {
      // Uses a separate database access built from the same properties rather than the inherited
      // db_.
      codeNodeLookup_ = new FMEServerCoreNodeLookup(FMEServerDBAccess.createNewDBAccess(configProperties, msgLogger_), msgLogger_, resBundle_);
    }
    catch (FMEServerException e)
    {
      msgLogger_.error(e.getLocalizedMessage());
      return false;
    }
    msgLogger_.inform(393534, new Object[0]);
    
    // Added last, so shutdown only ever sees managers that finished init.
    managers_.add(this);
    return true;
  }
  
  /**
   * Interrupts each monitor thread and then polls every 250 ms until that thread dies before it
   * moves to the next one, so processes stop one at a time. An InterruptedException during the
   * sleep is swallowed and polling goes on, so this call blocks until every listed thread has
   * ended. It works on a snapshot list, so monitors registered after the snapshot is taken are not
   * stopped.
   */
  private void shutdownHelper()
  {
    List<ProcessDetails> processes = new ArrayList(processes_.values());
    // stop the most recently started processes first
    processes.sort((left, right) -> right.start.compareTo(left.start));
    for (ProcessDetails process : processes)
    {
      process.thread.interrupt();
      while (process.thread.isAlive()) {
        try
        {
          Thread.sleep(250L);
        }
        catch (InterruptedException e) {}
      }
    }
  }
  
  /**
   * Static entry point used by the hook; clearing managers_ afterwards means a second call does
   * nothing until another init succeeds.
   */
  static void shutdown()
  {
    for (FMEServerNodeManager manager : managers_)
    {
      manager.shutdownHelper();
    }
    managers_.clear();
  }
  
  FMEServerCoreNodeLookup getCoreNodeLookup()
  {
    return codeNodeLookup_;
  }
  
  public Map<String, String> getProcesNameToCurrentHost()
  {
    return procesNameToCurrentHost_;
  }
  
  /**
   * True when the node query yields at least one row. The finally block closes the result set, and
   * if the body threw, a failure in close is attached as suppressed so that the first error is the
   * one thrown.
   */
  public boolean nodeExists(String name)
    throws FMEServerException
  {
    return ((Boolean)execute((ManagerBase.Transaction) () -> {
    
      ResultSet rs = db_.getNodeByName(name);
      Throwable e = null;
      try
      {
        return Boolean.valueOf(rs.next());
      }
      catch (Throwable e1)
      {
        e = e1;throw e1;
      }
      finally
      {
        if (rs != null) {
          if (e != null) {
            try
            {
              rs.close();
            }
            catch (Throwable e1)
            {
              e.addSuppressed(e1);
            }
          } else {
            rs.close();
          }
        }
      }
    })).booleanValue();
  }
  
  /**
   * Reads only the first row of the default deployment, taking the name from column 2 and the
   * description from column 3; returns null when there is no such row.
   */
  public IFMEServerDeploymentInfo getDeploymentInfo()
    throws FMEServerException
  {
    return (IFMEServerDeploymentInfo) execute((ManagerBase.Transaction) () -> {
    
      ResultSet rs = db_.getDefaultDeployment();
      Throwable e = null;
      try
      {
        if (rs.next())
        {
          String name = rs.getString(2);
          String description = rs.getString(3);
          return new FMEServerDeploymentInfo(name, description);
        }
        return null;
      }
      catch (Throwable e1)
      {
        e = e1;throw e1;
      }
      finally
      {
        if (rs != null) {
          if (e != null) {
            try
            {
              rs.close();
            }
            catch (Throwable e1)
            {
              e.addSuppressed(e1);
            }
          } else {
            rs.close();
          }
        }
      }
    });
  }
  
  /**
   * A filter of null or All lists every node, and Registered lists only registered nodes; any
   * other value throws before any query runs. Columns 2 to 6 hold name, description, host, core
   * admin port and engine admin port, and an empty result gives an empty list.
   */
  public List<IFMEServerNodeInfo> getNodeInfos(String nodeFilter)
    throws FMEServerException
  {
    return (List)execute((ManagerBase.Transaction) () -> {
    
      ResultSet rs = null;
      try
      {
        if ((nodeFilter == null) || (nodeFilter.equals("All")))
        {
          rs = db_.getAllNodes();
        }
        else if (nodeFilter.equals("Registered"))
        {
          rs = db_.getAllRegisteredNodes();
        }
        else {
          throw new FMEServerException(resBundle_.getMessage(393651, new Object[] { nodeFilter }));
        }
        List<IFMEServerNodeInfo> nodeInfos = new ArrayList();
        while (rs.next())
        {
          String name = rs.getString(2);
          String description = rs.getString(3);
          String host = rs.getString(4);
          int coreadminport = rs.getInt(5);
          int engineadminport = rs.getInt(6);
          nodeInfos.add(new FMEServerNodeInfo(name, description, host, coreadminport, engineadminport));
        }
        return nodeInfos;
      }
      finally
      {
        if (rs != null) {
          rs.close();
        }
      }
    });
  }
  
  /**
   * Uses the same filter rules as getNodeInfos. The count is read from column 1 of the first row,
   * and a query that returns no row throws instead of returning 0.
   */
  public long getNumNodes(String nodeFilter)
    throws FMEServerException
  {
    return ((Long)execute((ManagerBase.Transaction) () -> {
    
      ResultSet rs = null;
      try
      {
        if ((nodeFilter == null) || (nodeFilter.equals("All")))
        {
          rs = db_.getNumNodes();
        }
        else if (nodeFilter.equals("Registered"))
        {
          rs = db_.getNumRegisteredNodes();
        }
        else {
          throw new FMEServerException(resBundle_.getMessage(393651, new Object[] { nodeFilter }));
        }
        if (rs.next())
        {
          return Long.valueOf(rs.getLong(1));
        }
        
        throw new FMEServerException(resBundle_.getMessage(393637, new Object[0]));
      }
      finally
      {
        if (rs != null)
        {
          rs.close();
        }
      }
    })).longValue();
  }
  
  public IFMEServerNodeInfo getNodeInfo(String name)
    throws FMEServerException
  {
    // Null when no node has that name.
    IFMEServerNodeInfo nodeInfo = (IFMEServerNodeInfo)execute((ManagerBase.Transaction) () -> getNodeInfoHelper(name));
    
    return nodeInfo;
  }
  
  /**
   * Not wrapped in execute, so code already running inside a transaction body, such as
   * startProcessesFromConfigFileEntries, can call it. It reuses the passed name instead of column
   * 2 and reads only the first matching row.
   */
  private IFMEServerNodeInfo getNodeInfoHelper(String name)
    throws SQLException
  {
    ResultSet rs = db_.getNodeByName(name);
    Throwable e = null;
    try
    {
      if (rs.next())
      {
        String description = rs.getString(3);
        String host = rs.getString(4);
        int coreadminport = rs.getInt(5);
        int engineadminport = rs.getInt(6);
        return new FMEServerNodeInfo(name, description, host, coreadminport, engineadminport);
      }
      return null;
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (rs != null) {
        if (e != null) {
          try
          {
            rs.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else
          rs.close();
      }
    }
  }
  
  public void addNode(IFMEServerNodeInfo nodeInfo)
    throws FMEServerException
  {
    execute((ManagerBase.TransactionWithoutReturn) () -> addNodeHelper(nodeInfo));
  }
  
  /**
   * Shared by addNode, by startup and by the restore path in getNodeID; each call passes the
   * node's five fields plus the constant 1.
   */
  private void addNodeHelper(IFMEServerNodeInfo nodeInfo)
    throws SQLException
  {
    db_.insertNode(nodeInfo.getName(), nodeInfo.getDescription(), nodeInfo.getHost(), nodeInfo.getCoreAdminPort(), nodeInfo.getEngineAdminPort(), 1);
  }
  
  /**
   * Returns whatever deleteNodeByName reports for that name.
   */
  public boolean removeNode(String name)
    throws FMEServerException
  {
    return ((Boolean)execute((ManagerBase.Transaction) () -> removeNodeHelper(name))).booleanValue();
  }
  
  private boolean removeNodeHelper(String name)
    throws SQLException
  {
    return db_.deleteNodeByName(name);
  }
  
  public boolean isNodeRegistered(String name)
    throws FMEServerException
  {
    return ((Boolean)execute((ManagerBase.Transaction) () -> isNodeRegisteredHelper(name))).booleanValue();
  }
  
  private boolean isNodeRegisteredHelper(String name)
    throws SQLException
  {
    // A node counts as registered when at least one row exists for its name.
    ResultSet rs = db_.getRegisteredNodeByName(name);
    Throwable e = null;
    try
    {
      return rs.next();
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (rs != null) {
        if (e != null) {
          try
          {
            rs.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else
          rs.close();
      }
    }
  }
  
  /**
   * Does nothing when the node is already registered, so repeated calls add no second row.
   * Otherwise it links the default deployment's ID to the node's ID. Either lookup throws
   * FMEServerException when its row is missing, and in that case nothing is inserted.
   */
  public void registerNode(String name)
    throws FMEServerException
  {
    execute((ManagerBase.TransactionWithoutReturn) () -> {
      if (isNodeRegisteredHelper(name)) {
        return;
      }
      long deploymentID = getDeploymentID();
      long nodeID = getNodeID(name);
      db_.insertRegisteredNode(deploymentID, nodeID);
    });
  }
  
  /**
   * Unlike registerNode, there is no registered check; the result of the delete tells whether a
   * link existed. Throws when the deployment or the node is missing.
   */
  public boolean deregisterNode(String name)
    throws FMEServerException
  {
    return ((Boolean)execute((ManagerBase.Transaction) () -> {
    
      long deploymentID = getDeploymentID();
      long nodeID = getNodeID(name);
      return Boolean.valueOf(db_.deleteRegisteredNode(deploymentID, nodeID));
    })).booleanValue();
  }
  
  /**
   * Wraps a keyword in exclamation marks, so TEMPLATE_START_ENGINE becomes
   * !TEMPLATE_START_ENGINE!, the placeholder that startProcess and substituteTemplate look for.
   */
  private String getMacroName(String keyword)
  {
    return "!" + keyword + "!";
  }
  
  /**
   * Builds a new ENGINE configuration named NewEngine whose start and stop commands are the
   * placeholders rather than the property text; startProcess expands them later. Returns null when
   * TEMPLATE_START_ENGINE is unset, and since the stop and params properties default to empty
   * strings, only the start property decides. Each call returns a fresh object, which lets
   * substituteTemplate rename the result.
   */
  private IFMEProcessConfig getEngineProcessConfigTemplate()
  {
    String startTemplate = configProperties_.getProperty("TEMPLATE_START_ENGINE");
    
    String stopTemplate = configProperties_.getProperty("TEMPLATE_STOP_ENGINE", "");
    String paramsTemplate = configProperties_.getProperty("TEMPLATE_PARAMS_ENGINE", "");
    if ((startTemplate != null & stopTemplate != null) && (paramsTemplate != null))
    {
      FMEProcessConfigFileEntry configFileEntry = new FMEProcessConfigFileEntry("NewEngine", FMEProcessType.ENGINE, getMacroName("TEMPLATE_START_ENGINE"), 
        getMacroName("TEMPLATE_STOP_ENGINE"), paramsTemplate);
      
      Map<String, String> startParams = new HashMap();
      startParams.put("FME_START_CMD", configFileEntry.getStartCommand());
      Map<String, String> stopParams = new HashMap();
      stopParams.put("FME_STOP_CMD", configFileEntry.getStopCommand());
      IFMEProcessExecParams execParams = new FMEProcessExecParams(startParams, stopParams);
      
      return new FMEProcessConfig(configFileEntry.getProcessName(), "Created from FME Engine template", 
        configFileEntry.getProcessType(), execParams, configFileEntry.getMonitorParams());
    }
    return null;
  }
  
  /**
   * Reads nodeCapability_, so it returns false until init has set that field.
   */
  private boolean isManaged()
  {
    return nodeCapability_ == FMEServerNodeCapability.MANAGED;
  }
  
  /**
   * The ID is column 1 of the first default-deployment row; when there is no row,
   * FMEServerException is thrown.
   */
  private long getDeploymentID()
    throws SQLException, FMEServerException
  {
    ResultSet rs = db_.getDefaultDeployment();
    Throwable e = null;
    try
    {
      if (rs.next())
        return rs.getLong(1);
      throw new FMEServerException(resBundle_.getMessage(393652, new Object[0]));
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (rs != null) {
        if (e != null) {
          try
          {
            rs.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          rs.close();
        }
      }
    }
  }
  
  /**
   * Returns the ID of this node's own row. If the row is gone and the node is managed, it
   * re-inserts the row from the values init stored and reads it again. An unmanaged node, or a
   * re-read that still finds nothing, throws FMEServerException naming the node. Every managed
   * configuration query calls this, so a deleted node row is restored on the next such call.
   */
  private long getNodeID()
    throws SQLException, FMEServerException
  {
    ResultSet rs1 = db_.getNodeByName(nodeName_);
    Throwable e = null;
    try
    {
      if (rs1.next())
      {
        return rs1.getLong(1);
      }
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (rs1 != null) {
        if (e != null) {
          try
          {
            rs1.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else
          rs1.close();
      }
    }
    // Reached only when the first query found no row.
    if (isManaged())
    {
      msgLogger_.inform("Missing node information. Attempting to restore ...");
      IFMEServerNodeInfo nodeInfo = new FMEServerNodeInfo(nodeName_, nodeDescription_, nodeHost_, nodeCoreAdminPort_, nodeEngineAdminPort_);
      
      addNodeHelper(nodeInfo);
      ResultSet rs2 = db_.getNodeByName(nodeName_);
      Throwable e1 = null;
      try
      {
        if (rs2.next())
        {
          return rs2.getLong(1);
        }
      }
      catch (Throwable e2)
      {
        e1 = e2;throw e2;
      }
      finally
      {
        if (rs2 != null) {
          if (e1 != null) {
            try
            {
              rs2.close();
            }
            catch (Throwable e2)
            {
              e1.addSuppressed(e2);
            }
          } else {
            rs2.close();
          }
        }
      }
    }
    throw new FMEServerException(resBundle_.getMessage(393645, new Object[] { nodeName_ }));
  }
  
  /**
   * Looks up any node by name with no restore step; a missing row throws.
   */
  private long getNodeID(String name)
    throws SQLException, FMEServerException
  {
    ResultSet rs = db_.getNodeByName(name);
    Throwable e = null;
    try
    {
      if (rs.next())
        return rs.getLong(1);
      throw new FMEServerException(resBundle_.getMessage(393645, new Object[] { name }));
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (rs != null) {
        if (e != null) {
          try
          {
            rs.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          rs.close();
        }
      }
    }
  }
  
  /**
   * A configuration type is stored by its enum constant name, and stringToProcessType throws
   * IllegalArgumentException for a stored name that matches no constant.
   */
  private static String processTypeToString(FMEProcessType type) {
    return type.toString();
  }
  
  private static FMEProcessType stringToProcessType(String type) {
    return FMEProcessType.valueOf(type);
  }
  
  /**
   * Exec and monitor params are stored as XML text under a root element named serialize; the
   * matching string-to methods parse that text and read from its root, so both sides depend on
   * that same layout.
   */
  private static String processExecParamsToString(IFMEProcessExecParams execParams) {
    Document xmlObject = DocumentHelper.createDocument();
    Element root = xmlObject.addElement("serialize");
    FMEProcessExecParams.addElement(execParams, root);
    return xmlObject.asXML();
  }
  
  private static IFMEProcessExecParams stringToProcessExecParams(String execParams)
    throws FMEServerException
  {
    Document xmlDoc;
    try
    {
      xmlDoc = DocumentHelper.parseText(execParams);
    }
    catch (DocumentException e)
    {
      // Malformed stored XML surfaces as FMEServerException rather than as a dom4j exception.
      throw new FMEServerException(e);
    }
    return FMEProcessExecParams.getProcessExecParamsFromNode(xmlDoc.getRootElement());
  }
  
  private static String processMonitoringParamsToString(IFMEProcessMonitorParams monitoringParams) {
    Document xmlObject = DocumentHelper.createDocument();
    Element root = xmlObject.addElement("serialize");
    FMEProcessMonitorParams.addElement(monitoringParams, root);
    return xmlObject.asXML();
  }
  
  private static IFMEProcessMonitorParams stringToProcessMonitoringParams(String monitoringParams)
    throws FMEServerException
  {
    Document xmlDoc;
    try
    {
      xmlDoc = DocumentHelper.parseText(monitoringParams);
    }
    catch (DocumentException e)
    {
      throw new FMEServerException(e);
    }
    return FMEProcessMonitorParams.getProcessMonitorParamsFromNode(xmlDoc.getRootElement());
  }
  
  /**
   * Only ENGINE has a template; any other type, or an unset start template, gives null.
   */
  public IFMEProcessConfig getProcessConfigTemplate(FMEProcessType type)
  {
    if (type == FMEProcessType.ENGINE) {
      return getEngineProcessConfigTemplate();
    }
    return null;
  }
  
  /**
   * Returns an empty list when no engine template is configured.
   */
  public List<IFMEProcessConfig> getProcessConfigTemplates()
  {
    List<IFMEProcessConfig> processConfigs = new ArrayList();
    
    IFMEProcessConfig engineProcessConfigTemplate = getEngineProcessConfigTemplate();
    if (engineProcessConfigTemplate != null) {
      processConfigs.add(engineProcessConfigTemplate);
    }
    return processConfigs;
  }
  
  public boolean processConfigExists(String name)
    throws FMEServerException
  {
    return ((Boolean)execute((ManagerBase.Transaction) () -> processConfigExistsHelper(name))).booleanValue();
  }
  
  /**
   * On a managed node, true when the database holds a configuration of that name under this node's
   * ID; looking up that ID may restore the node row first. On an unmanaged node, only the
   * in-memory map is checked.
   */
  private boolean processConfigExistsHelper(String name)
    throws SQLException, FMEServerException
  {
    if (isManaged())
    {
      ResultSet rs = db_.getProcessConfigByName(getNodeID(), name);
      Throwable e = null;
      try
      {
        return rs.next();
      }
      catch (Throwable e1)
      {
        e = e1;throw e1;
      }
      finally
      {
        if (rs != null) {
          if (e != null) {
            try
            {
              rs.close();
            }
            catch (Throwable e1)
            {
              e.addSuppressed(e1);
            }
          } else {
            rs.close();
          }
        }
      }
    }
    return processConfigs_.containsKey(name);
  }
  
  /**
   * Adds configurations one at a time; the first duplicate name throws and ends the loop, and the
   * earlier configurations stay stored.
   */
  private void addProcessConfigs(List<IFMEProcessConfig> processConfigs)
    throws SQLException, FMEServerException
  {
    for (IFMEProcessConfig processConfig : processConfigs)
    {
      addProcessConfigHelper(processConfig);
    }
  }
  
  public void addProcessConfig(IFMEProcessConfig processConfig)
    throws FMEServerException
  {
    execute((ManagerBase.TransactionWithoutReturn) () -> addProcessConfigHelper(processConfig));
  }
  
  /**
   * Rejects an existing name with FMEServerException. A managed node stores the type, exec params
   * and monitor params as text rows, while an unmanaged node keeps the passed object itself in
   * processConfigs_.
   */
  private void addProcessConfigHelper(IFMEProcessConfig processConfig)
    throws SQLException, FMEServerException
  {
    String name = processConfig.getName();
    if (processConfigExistsHelper(name)) {
      throw new FMEServerException(resBundle_.getMessage(393653, new Object[] { name }));
    }
    if (isManaged())
    {
      long nodeID = getNodeID();
      // The trailing literal arguments are identical for every inserted row.
      db_.insertProcessConfig(nodeID, processConfig.getName(), processConfig.getDescription(), processTypeToString(processConfig.getType()), 
        processExecParamsToString(processConfig.getExecParams()), 
        processMonitoringParamsToString(processConfig.getMonitoringParams()), "", "", 100, 100, 1);
    }
    else
    {
      processConfigs_.put(name, processConfig);
    }
  }
  
  /**
   * A running process of that name is stopped first with -1, which waits until its monitor thread
   * ends, so removal can block. Returns false when no configuration of that name existed.
   */
  public boolean removeProcessConfig(String name)
    throws FMEServerException
  {
    return ((Boolean)execute((ManagerBase.Transaction) () -> {
    
      if (isProcessRunning(name)) {
        stopProcess(name, -1);
      }
      if (isManaged()) {
        return db_.deleteProcessConfigByName(getNodeID(), name);
      }
      return processConfigs_.remove(name) != null;
    })).booleanValue();
  }
  
  /**
   * Lists the matching configurations first, then removes them one at a time, each through its own
   * execute call.
   */
  public void removeProcessConfigsByType(FMEProcessType type)
    throws FMEServerException
  {
    List<IFMEProcessConfig> processConfigs = getProcessConfigsByType(type);
    for (IFMEProcessConfig processConfig : processConfigs)
    {
      removeProcessConfig(processConfig.getName());
    }
  }
  
  public void removeProcessConfigs()
    throws FMEServerException
  {
    List<IFMEProcessConfig> processConfigs = getProcessConfigs();
    for (IFMEProcessConfig processConfig : processConfigs)
    {
      removeProcessConfig(processConfig.getName());
    }
  }
  
  /**
   * On a managed node, reads columns 2 to 5 of the first matching row as description, type, exec
   * params and monitor params, and returns null when there is none. On an unmanaged node, returns
   * the stored object or null.
   */
  public IFMEProcessConfig getProcessConfig(String name)
    throws FMEServerException
  {
    return (IFMEProcessConfig) execute((ManagerBase.Transaction) () -> {
    
      if (isManaged())
      {
        ResultSet rs = db_.getProcessConfigByName(getNodeID(), name);
        Throwable e = null;
        try
        {
          if (rs.next())
          {
            String description = rs.getString(2);
            FMEProcessType processType = stringToProcessType(rs.getString(3));
            IFMEProcessExecParams execParams = stringToProcessExecParams(rs.getString(4));
            IFMEProcessMonitorParams monitoringParams = stringToProcessMonitoringParams(rs.getString(5));
            
            return new FMEProcessConfig(name, description, processType, execParams, monitoringParams);
          }
          return null;
        }
        catch (Throwable e1)
        {
          e = e1;throw e1;
        }
        finally
        {
          if (rs != null) {
            if (e != null) {
              try
              {
                rs.close();
              }
              catch (Throwable e1)
              {
                e.addSuppressed(e1);
              }
            } else {
              rs.close();
            }
          }
        }
      }
      return (IFMEProcessConfig)processConfigs_.get(name);
    });
  }
  
  /**
   * A managed node filters in the query and skips column 3 because the type is already known; an
   * unmanaged node scans the map. Returns an empty list when nothing matches.
   */
  public List<IFMEProcessConfig> getProcessConfigsByType(FMEProcessType type)
    throws FMEServerException
  {
    return (List)execute((ManagerBase.Transaction) () -> {
    
      if (isManaged())
      {
        ResultSet rs = db_.getAllProcessConfigsByType(getNodeID(), processTypeToString(type));
        Throwable e = null;
        try
        {
          List<IFMEProcessConfig> processConfigs = new ArrayList();
          while (rs.next())
          {
            String name = rs.getString(1);
            String description = rs.getString(2);
            IFMEProcessExecParams execParams = stringToProcessExecParams(rs.getString(4));
            IFMEProcessMonitorParams monitoringParams = stringToProcessMonitoringParams(rs.getString(5));
            
            IFMEProcessConfig processConfig = new FMEProcessConfig(name, description, type, execParams, monitoringParams);
            processConfigs.add(processConfig);
          }
          return processConfigs;
        }
        catch (Throwable e1)
        {
          e = e1;throw e1;
        }
        finally
        {
          if (rs != null) {
            if (e != null) {
              try
              {
                rs.close();
              }
              catch (Throwable e1)
              {
                e.addSuppressed(e1);
              }
            } else {
              rs.close();
            }
          }
        }
      }
      List<IFMEProcessConfig> processConfigs = new ArrayList();
      for (IFMEProcessConfig processConfig : processConfigs_.values())
      {
        if (processConfig.getType() == type)
        {
          processConfigs.add(processConfig);
        }
      }
      return processConfigs;
    });
  }
  
  public List<IFMEProcessConfig> getProcessConfigs()
    throws FMEServerException
  {
    List<IFMEProcessConfig> processConfigs = (List)execute((ManagerBase.Transaction) () -> getProcessConfigsHelper());
    
    return processConfigs;
  }
  
  /**
   * Can be called inside a transaction body. A managed node decodes every row stored for it; an
   * unmanaged node gets a copy of the map's values, so callers can iterate while the map changes.
   */
  private List<IFMEProcessConfig> getProcessConfigsHelper()
    throws SQLException, FMEServerException
  {
    if (isManaged())
    {
      ResultSet rs = db_.getAllProcessConfigs(getNodeID());
      Throwable e = null;
      try
      {
        List<IFMEProcessConfig> processConfigs = new ArrayList();
        while (rs.next())
        {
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
      catch (Throwable e1)
      {
        e = e1;throw e1;
      }
      finally
      {
        if (rs != null) {
          if (e != null) {
            try
            {
              rs.close();
            }
            catch (Throwable e1)
            {
              e.addSuppressed(e1);
            }
          } else {
            rs.close();
          }
        }
      }
    }
    return new ArrayList(processConfigs_.values());
  }
  
  /**
   * Throws when no stored configuration has that name and does nothing while a monitor of that
   * name is alive. Otherwise it starts the process and blocks until startup is signalled or times
   * out.
   */
  public void startProcess(String name)
    throws FMEServerException
  {
    IFMEProcessConfig processConfig = getProcessConfig(name);
    if (processConfig == null) {
      throw new FMEServerException(resBundle_.getMessage(393646, new Object[] { name }));
    }
    if (isProcessRunning(name)) {
      return;
    }
    startProcess(processConfig);
  }
  
  /**
   * Starts a configuration that is stored nowhere. It still appears in processes_ while it runs,
   * but startProcess(String) cannot start it again by name unless a stored configuration of the
   * same name exists.
   */
  public void startVolatileProcess(IFMEProcessConfig processConfig)
  {
    String name = processConfig.getName();
    if (isProcessRunning(name))
    {
      return;
    }
    startProcess(processConfig);
  }
  
  /**
   * Kills the process through its monitor without interrupting the thread or waiting for it; an
   * unknown name throws with UNPROCESSABLE_REQUEST.
   */
  public void stopVolatileProcess(String name)
    throws FMEServerException
  {
    ProcessDetails details = (ProcessDetails)processes_.get(name);
    if (details == null) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, name);
    }
    details.monitor.destroyProcess();
  }
  
  /**
   * Skips names that are already running, so a second call starts nothing new; each start blocks
   * in turn.
   */
  public void startProcessesByType(FMEProcessType type)
    throws FMEServerException
  {
    List<IFMEProcessConfig> processConfigs = getProcessConfigsByType(type);
    for (IFMEProcessConfig processConfig : processConfigs)
    {
      if (!isProcessRunning(processConfig.getName())) {
        startProcess(processConfig);
      }
    }
  }
  
  public void startProcesses()
    throws FMEServerException
  {
    List<IFMEProcessConfig> processConfigs = getProcessConfigs();
    for (IFMEProcessConfig processConfig : processConfigs)
    {
      if (!isProcessRunning(processConfig.getName())) {
        startProcess(processConfig);
      }
    }
  }
  
  /**
   * Stops the process without a PID hint.
   */
  public void stopProcess(String name, int waitForStopTimeoutSec)
  {
    stopProcess(name, null, waitForStopTimeoutSec);
  }
  
  /**
   * Hands the PID to the monitor and then interrupts its thread; the monitor does the actual
   * stopping. The timeout is in seconds: a positive value waits that long, so 5 joins for 5000 ms;
   * -1 waits until the thread ends; 0 or any other negative returns at once. An interrupt during
   * the wait ends it silently, and unknown or finished names are ignored.
   */
  public void stopProcess(String name, String pid, int waitForStopTimeoutSec)
  {
    if (!isProcessRunning(name)) {
      return;
    }
    // The entry is read again because it may have been removed since isProcessRunning checked it.
    ProcessDetails process = (ProcessDetails)processes_.get(name);
    if (process == null) {
      return;
    }
    if (!process.thread.isAlive()) {
      return;
    }
    process.monitor.setPID(pid);
    Thread processMonitorThread = process.thread;
    
    processMonitorThread.interrupt();
    
    try
    {
      if (waitForStopTimeoutSec > 0)
      {
        processMonitorThread.join(waitForStopTimeoutSec * 1000);
      }
      else if (waitForStopTimeoutSec == -1)
      {
        processMonitorThread.join();
      }
    }
    catch (InterruptedException e) {}
  }
  
  /**
   * Works like stopVolatileProcess but returns silently for an unknown name.
   */
  public void destroyProcess(String name, String pid)
  {
    ProcessDetails details = (ProcessDetails)processes_.get(name);
    if (details == null) {
      return;
    }
    ProcessMonitor pm = details.monitor;
    pm.setPID(pid);
    pm.destroyProcess();
  }
  
  /**
   * Waits as the timeout allows, then starts the process again only if a stored configuration
   * still exists, and otherwise logs an error. If the stop wait ran out while the monitor was
   * still alive, startProcess(String) sees it running and starts nothing.
   */
  public void restartProcess(String name, String pid, int waitForStopTimeoutSec)
    throws FMEServerException
  {
    stopProcess(name, pid, waitForStopTimeoutSec);
    if (processConfigExists(name)) {
      startProcess(name);
    } else {
      msgLogger_.error(393700, new Object[] { name });
    }
  }
  
  /**
   * On a managed node the names come from processes_, covering every running monitor, and only
   * when the type is ENGINE; any other type stops nothing. On an unmanaged node they are the names
   * of stored configurations of that type. Each name is stopped in reverse list order with a full
   * wait, and names that are not running are skipped by stopProcess.
   */
  public void stopProcessesByType(FMEProcessType type)
  {
    List<String> processConfigNames = new ArrayList();
    if (isManaged()) {
      if (type == FMEProcessType.ENGINE) {
        processConfigNames.addAll(processes_.keySet());
      }
    } else {
      for (IFMEProcessConfig processConfig : processConfigs_.values())
      {
        if (processConfig.getType() == type)
        {
          processConfigNames.add(processConfig.getName());
        }
      }
    }
    for (int i = processConfigNames.size() - 1; i >= 0; i--)
    {
      stopProcess((String)processConfigNames.get(i), -1);
    }
  }
  
  /**
   * A managed node takes every running monitor's name; an unmanaged node takes every stored
   * configuration's name, so volatile processes on an unmanaged node are not included.
   */
  public void stopProcesses()
  {
    List<String> processConfigNames = new ArrayList();
    if (isManaged()) {
      processConfigNames.addAll(processes_.keySet());
    } else {
      for (IFMEProcessConfig processConfig : processConfigs_.values())
      {
        processConfigNames.add(processConfig.getName());
      }
    }
    for (int i = processConfigNames.size() - 1; i >= 0; i--)
    {
      stopProcess((String)processConfigNames.get(i), -1);
    }
  }
  
  /**
   * A snapshot taken from the monitor; null when nothing of that name is registered.
   */
  public IFMEProcessInfo getProcessInfo(String name)
  {
    FMEProcessInfo info = null;
    ProcessDetails process = (ProcessDetails)processes_.get(name);
    if (process != null) {
      ProcessMonitor procMonitor = process.monitor;
      info = new FMEProcessInfo(name, procMonitor.getDescription(), procMonitor.getProcessState(), procMonitor.getProcessStateDescription(), procMonitor.getType());
    }
    return info;
  }
  
  /**
   * Built from running monitors only, so configurations that are stored but stopped do not appear.
   */
  public List<IFMEProcessInfo> getProcessInfosByType(FMEProcessType type)
  {
    List<IFMEProcessInfo> processInfos = new ArrayList();
    for (ProcessDetails process : processes_.values()) {
      ProcessMonitor procMonitor = process.monitor;
      if (procMonitor.getType() == type) {
        processInfos.add(new FMEProcessInfo(procMonitor.getName(), procMonitor.getDescription(), procMonitor.getProcessState(), procMonitor.getProcessStateDescription(), procMonitor.getType()));
      }
    }
    return processInfos;
  }
  
  public List<IFMEProcessInfo> getProcessInfos()
  {
    List<IFMEProcessInfo> processInfos = new ArrayList();
    for (ProcessDetails process : processes_.values()) {
      ProcessMonitor procMonitor = process.monitor;
      processInfos.add(new FMEProcessInfo(procMonitor.getName(), procMonitor.getDescription(), procMonitor.getProcessState(), procMonitor.getProcessStateDescription(), procMonitor.getType()));
    }
    return processInfos;
  }
  
  /**
   * Only PROCESS_DESTROY_MODE is accepted: it is logged and written into configProperties_, the
   * object each ProcessMonitor was given. Any other key is logged as a warning and ignored, and an
   * empty map changes nothing.
   */
  public void configure(Map<String, String> configuration)
  {
    for (Map.Entry<String, String> entry : configuration.entrySet()) {
      String key = (String)entry.getKey();
      String value = (String)entry.getValue();
      switch (key) {
      case "PROCESS_DESTROY_MODE": 
        msgLogger_.inform(402644, new Object[] { key, value });
        configProperties_.setProperty(key, value);
        break;
      default: 
        msgLogger_.warn(402645, new Object[] { key });
      }
    }
  }
  
  /**
   * Keeps the order of the entries, which is the order in which the START_ keys appear in the
   * file.
   */
  private List<IFMEProcessConfig> getProcessConfigs(List<FMEProcessConfigFileEntry> processConfigFileEntries)
  {
    List<IFMEProcessConfig> processConfigs = new ArrayList();
    for (FMEProcessConfigFileEntry processConfigFileEntry : processConfigFileEntries)
    {
      processConfigs.add(createProcessConfigFromConfigFileEntry(processConfigFileEntry));
    }
    return processConfigs;
  }
  
  /**
   * A value that is present but empty is treated the same as a missing one.
   */
  private String fetchConfigProp(String propName, String propDefaultValue)
  {
    String propValue = configProperties_.getProperty(propName);
    if ((propValue == null) || (propValue.isEmpty())) {
      return propDefaultValue;
    }
    return propValue;
  }
  
  /**
   * Text that is not an integer logs a warning and yields the default, so RESTART_WINDOW=abc gives
   * 30000.
   */
  private int fetchConfigProp(String propName, int propDefaultValue)
  {
    String propValueString = configProperties_.getProperty(propName);
    if ((propValueString == null) || (propValueString.isEmpty())) {
      return propDefaultValue;
    }
    try
    {
      int iValue = Integer.parseInt(propValueString);
      return iValue;
    }
    catch (NumberFormatException e)
    {
      msgLogger_.warn(393635, new Object[] { propName, propValueString, Integer.valueOf(propDefaultValue) });
    }
    return propDefaultValue;
  }
  
  /**
   * Reads the file only to learn which START_ keys exist and in what order; the values come from
   * configProperties_. For a key START_X, the stop and params commands come from STOP_X and
   * PARAMS_X, and each is empty when absent. A read error becomes FMEServerException, and the
   * reader is closed either way.
   */
  private List<FMEProcessConfigFileEntry> parseConfigFile(String configFile)
    throws FMEServerException
  {
    List<FMEProcessConfigFileEntry> processConfigFileEntries = new ArrayList();
    List<String> processStartCommandNames = new ArrayList();
    
    BufferedReader configFileReader = null;
    try
    {
      configFileReader = new BufferedReader(new FileReader(configFile));
      
      String line = configFileReader.readLine();
      while (line != null)
      {
        line = line.trim();
        // Lines are trimmed first, so whitespace before START_ is allowed; a START_ line without
        // '=' is skipped.
        if (line.startsWith("START_"))
        {
          int equalsPos = line.indexOf("=");
          // The key is the trimmed text before the first '=', so a space before '=' is not part of
          // the name.
          if (equalsPos >= 0) {
            String commandName = line.substring(0, equalsPos).trim();
            processStartCommandNames.add(commandName);
          }
        }
        line = configFileReader.readLine();
      }
    }
    catch (IOException e)
    {
      throw new FMEServerException(e);
    }
    finally
    {
      IOUtils.closeQuietly(configFileReader);
    }
    for (String startCommandName : processStartCommandNames)
    {
      // For example, START_ENGINE1 yields the keys STOP_ENGINE1 and PARAMS_ENGINE1.
      String startCommand = configProperties_.getProperty(startCommandName, "");
      String specificCommandName = startCommandName.substring("START_".length());
      String stopCommandKey = "STOP_" + specificCommandName;
      String paramsCommandKey = "PARAMS_" + specificCommandName;
      String stopCommand = configProperties_.getProperty(stopCommandKey, "");
      String paramsCommand = configProperties_.getProperty(paramsCommandKey, "");
      FMEProcessConfigFileEntry processConfigFileEntry = new FMEProcessConfigFileEntry(startCommandName, startCommand, stopCommand, paramsCommand);
      
      processConfigFileEntries.add(processConfigFileEntry);
    }
    return processConfigFileEntries;
  }
  
  /**
   * Returns NODE_NAME, or the upper-cased local host name when NODE_NAME is missing or empty.
   */
  private String fetchNodeName()
  {
    String nodeName = configProperties_.getProperty("NODE_NAME");
    if ((nodeName == null) || (nodeName.isEmpty())) {
      nodeName = fetchLocalHostName();
    }
    return nodeName;
  }
  
  /**
   * Uses the same fallback as the node name, but reads NODE_HOST.
   */
  private String fetchNodeHost()
  {
    String nodeName = configProperties_.getProperty("NODE_HOST");
    if ((nodeName == null) || (nodeName.isEmpty())) {
      nodeName = fetchLocalHostName();
    }
    return nodeName;
  }
  
  /**
   * An explicit NODE_MANAGED wins: true in any letter case gives MANAGED, and any other text gives
   * UNMANAGED. Without it, the node is managed exactly when TEMPLATE_START_ENGINE is set, even to
   * an empty string.
   */
  private FMEServerNodeCapability fetchNodeCapability()
  {
    String nodeManaged = configProperties_.getProperty("NODE_MANAGED");
    if (nodeManaged != null) {
      return Boolean.valueOf(nodeManaged).booleanValue() ? FMEServerNodeCapability.MANAGED : FMEServerNodeCapability.UNMANAGED;
    }
    String templateStartEngine = configProperties_.getProperty("TEMPLATE_START_ENGINE");
    if (templateStartEngine == null) {
      return FMEServerNodeCapability.UNMANAGED;
    }
    return FMEServerNodeCapability.MANAGED;
  }
  
  /**
   * Any failure during the lookup gives null.
   */
  private String fetchLocalHostName()
  {
    String localHostName;
    try
    {
      localHostName = InetAddress.getLocalHost().getHostName().toUpperCase();
    }
    catch (Exception e)
    {
      localHostName = null;
    }
    return localHostName;
  }
  
  /**
   * Logs JVM, operating system and user system properties, one message each.
   */
  private void logJavaState()
  {
    msgLogger_.inform(393657, new Object[] { System.getProperty("java.vm.specification.name") });
    msgLogger_.inform(393658, new Object[] { System.getProperty("java.vm.specification.version") });
    msgLogger_.inform(393659, new Object[] { System.getProperty("java.vm.name") });
    msgLogger_.inform(393660, new Object[] { System.getProperty("java.vm.version") });
    msgLogger_.inform(393661, new Object[] { System.getProperty("java.specification.name") });
    msgLogger_.inform(393662, new Object[] { System.getProperty("java.specification.version") });
    
    msgLogger_.inform(393663, new Object[] { System.getProperty("java.version") });
    msgLogger_.inform(393664, new Object[] { System.getProperty("java.class.version") });
    msgLogger_.inform(393665, new Object[] { System.getProperty("java.class.path") });
    msgLogger_.inform(393666, new Object[] { System.getProperty("java.home") });
    
    msgLogger_.inform(393667, new Object[] { System.getProperty("java.library.path") });
    msgLogger_.inform(393668, new Object[] { System.getProperty("os.name") });
    msgLogger_.inform(393669, new Object[] { System.getProperty("os.arch") });
    msgLogger_.inform(393670, new Object[] { System.getProperty("os.version") });
    msgLogger_.inform(393671, new Object[] { System.getProperty("user.name") });
    msgLogger_.inform(393672, new Object[] { System.getProperty("user.home") });
    
    msgLogger_.inform(393673, new Object[] { System.getProperty("user.dir") });
    msgLogger_.inform(393674, new Object[] { System.getProperty("user.language") });
    msgLogger_.inform(393675, new Object[] { System.getProperty("user.region") });
    msgLogger_.inform(393676, new Object[] { System.getProperty("user.timezone") });
    msgLogger_.inform(393677, new Object[] { System.getProperty("file.encoding") });
  }
  
  /**
   * Body of the JVM shutdown hook. After a recorded startup error it logs a fatal message and
   * stops everything. Otherwise it returns early when shutdownHookThread_ is null, and logs and
   * stops everything when it is set.
   */
  private void shutdownProcesses()
  {
    if (processStartupError_)
    {
      msgLogger_.fatal(393545, new Object[0]);
    }
    else
    {
      if (shutdownHookThread_ == null)
      {
        msgLogger_.warn(393547, new Object[0]);
        return;
      }
      msgLogger_.inform(393546, new Object[0]);
    }
    shutdown();
  }
  
  /**
   * Only NODE_NAME is listed, with its label padded with trailing spaces.
   */
  private void logInitParamValues()
  {
    msgLogger_.inform(393510, new Object[0]);
    String param = "NODE_NAME";
    msgLogger_.inform(2, new Object[] { param + "                          ", nodeName_ });
    msgLogger_.inform(393511, new Object[0]);
    msgLogger_.inform(0, new Object[0]);
  }
  
  /**
   * Puts the entry's start and stop commands under FME_START_CMD and FME_STOP_CMD and keeps its
   * name, type and monitor params.
   */
  private IFMEProcessConfig createProcessConfigFromConfigFileEntry(FMEProcessConfigFileEntry configFileEntry)
  {
    Map<String, String> startParams = new HashMap();
    startParams.put("FME_START_CMD", configFileEntry.getStartCommand());
    Map<String, String> stopParams = new HashMap();
    stopParams.put("FME_STOP_CMD", configFileEntry.getStopCommand());
    IFMEProcessExecParams execParams = new FMEProcessExecParams(startParams, stopParams);
    
    return new FMEProcessConfig(configFileEntry.getProcessName(), "Created from configuration file", 
      configFileEntry.getProcessType(), execParams, configFileEntry.getMonitorParams());
  }
  
  /**
   * Package-private and synchronized; once the flag is set, nothing in this class clears it.
   */
  synchronized void setProcessStartupError()
  {
    processStartupError_ = true;
  }
  
  /**
   * An ENGINE configuration whose start command is exactly the start placeholder is replaced by a
   * fresh template copy that carries the original name and description, so the current template
   * properties apply. Any other configuration, or a missing template, is returned unchanged.
   */
  private IFMEProcessConfig substituteTemplate(IFMEProcessConfig processConfig) {
    String startCommand = (String)processConfig.getExecParams().getStartParams().get("FME_START_CMD");
    IFMEProcessConfig templateProcessConfig = getEngineProcessConfigTemplate();
    if ((processConfig.getType() == FMEProcessType.ENGINE) && 
      (getMacroName("TEMPLATE_START_ENGINE").equals(startCommand)) && (templateProcessConfig != null))
    {
      templateProcessConfig.setName(processConfig.getName());
      templateProcessConfig.setDescription(processConfig.getDescription());
      return templateProcessConfig;
    }
    return processConfig;
  }
  
  /**
   * Resolves the engine command, logs the settings, starts a monitor thread named after the
   * configuration, and then blocks in waitForProcessStartup. Wrapper uses the thread name as the
   * processes_ key, so the name must equal the one used for later lookups.
   */
  private void startProcess(IFMEProcessConfig processConfig)
  {
    String processConfigName = processConfig.getName();
    
    // processConfigName was read before substitution, which keeps the name anyway.
    processConfig = substituteTemplate(processConfig);
    IFMEProcessExecParams execParams = processConfig.getExecParams();
    String startCommand = (String)execParams.getStartParams().get("FME_START_CMD");
    String stopCommand = (String)execParams.getStopParams().get("FME_STOP_CMD");
    if (processConfig.getType() == FMEProcessType.ENGINE)
    {
      if (startCommand != null) {
        // replaceAll treats the macro as a regex; the property value is quoted, so '$' or '\'
        // inside the property is copied as is.
        startCommand = startCommand.replaceAll(getMacroName("TEMPLATE_START_ENGINE"), 
          Matcher.quoteReplacement(configProperties_.getProperty("TEMPLATE_START_ENGINE", "")));
      }
      if (stopCommand != null) {
        stopCommand = stopCommand.replaceAll(getMacroName("TEMPLATE_STOP_ENGINE"), 
          Matcher.quoteReplacement(configProperties_.getProperty("TEMPLATE_STOP_ENGINE", "")));
      }
      // When neither command is present, the raw template properties are used, and these may
      // themselves be null.
      if ((startCommand == null) && (stopCommand == null))
      {
        startCommand = configProperties_.getProperty("TEMPLATE_START_ENGINE");
        stopCommand = configProperties_.getProperty("TEMPLATE_STOP_ENGINE");
      }
      // A start parameter FME_CORE_HOST_NAME rewrites the server host name inside the command.
      if ((startCommand != null) && (execParams.getStartParams().containsKey("FME_CORE_HOST_NAME")))
      {
        String coreHost = (String)execParams.getStartParams().get("FME_CORE_HOST_NAME");
        startCommand = ProcessMonitor.getStartCommandWithServerHostNameReplaced(startCommand, coreHost);
      }
    }
    FMEProcessType type = processConfig.getType();
    String name = processConfig.getName();
    String description = processConfig.getDescription();
    IFMEProcessMonitorParams monitorParams = processConfig.getMonitoringParams();
    
    if ((processConfig.getType() == FMEProcessType.ENGINE) && (startCommand != null)) {
      // For example, a start command of 'fme.exe ' for configuration Engine1 becomes 'fme.exe
      // -FME_INSTANCE_NAME Engine1'.
      startCommand = startCommand.trim() + " " + "-FME_INSTANCE_NAME" + " " + processConfig.getName();
    }
    msgLogger_.inform(393654, new Object[] { type, name, description, startCommand, stopCommand, 
      Integer.valueOf(monitorParams.getWaitForStartupTimeout()), 
      Integer.valueOf(monitorParams.getMaxNumStartAttempts()), 
      Boolean.valueOf(monitorParams.getLogProcessOutput()), 
      Integer.valueOf(monitorParams.getMonitorPort()), 
      Integer.valueOf(monitorParams.getContinualAttempts()) });
    
    // Counted down by the monitor when it has a process state to report; waitForProcessStartup
    // waits on it.
    CountDownLatch processStateSignal = new CountDownLatch(1);
    ProcessMonitor processMonitor = new ProcessMonitor(this, msgLogger_, restartWindow_, configProperties_, processStateSignal);
    processMonitor.init(processConfig.getType(), processConfig.getName(), processConfig.getDescription(), startCommand, stopCommand, processConfig.getMonitoringParams());
    
    Thread processMonitorThread = new Thread(new Wrapper(processMonitor));
    processMonitorThread.setName(processConfigName);
    processMonitorThread.start();
    msgLogger_.inform(393530, new Object[] { processConfigName });
    
    // Blocks the caller; every start path, init included, waits here once per process.
    waitForProcessStartup(processMonitor, processStateSignal, processConfig);
  }
  
  /**
   * Null or empty input does nothing; otherwise each configuration is started in order, with no
   * check for one already running.
   */
  private void startProcesses(List<IFMEProcessConfig> processConfigs)
  {
    if ((processConfigs == null) || (processConfigs.isEmpty())) {
      return;
    }
    for (IFMEProcessConfig processConfig : processConfigs)
    {
      startProcess(processConfig);
    }
  }
  
  /**
   * True only while a registered monitor thread is alive; a thread that is registered but dead
   * counts as not running.
   */
  private boolean isProcessRunning(String processDefName) {
    return getMonitorThread(processDefName) != null;
  }
  
  private Thread getMonitorThread(String processDefName)
  {
    ProcessDetails process = (ProcessDetails)processes_.get(processDefName);
    if (process == null) {
      return null;
    }
    return process.thread.isAlive() ? process.thread : null;
  }
  
  /**
   * A positive timeout in seconds bounds the wait, so 60 waits at most 60 s, while zero or a
   * negative waits without limit. On interrupt it logs a warning and returns. When signalled,
   * STARTED is logged as started, UNKNOWN is logged with the STARTED state, and any other state is
   * logged as an error together with the process error output. On timeout it logs an informational
   * message with the timeout. It never stops the process and never throws.
   */
  private void waitForProcessStartup(ProcessMonitor processMonitor, CountDownLatch processStateSignal, IFMEProcessConfig processConfig)
  {
    String processName = processConfig.getName();
    
    int waitForStartupTimeout = processConfig.getMonitoringParams().getWaitForStartupTimeout();
    boolean processStateAvailable;
    try
    {
      if (waitForStartupTimeout > 0)
      {
        processStateAvailable = processStateSignal.await(waitForStartupTimeout, TimeUnit.SECONDS);
      }
      else
      {
        processStateSignal.await();
        processStateAvailable = true;
      }
    }
    catch (InterruptedException e) {
      msgLogger_.warn(393647, new Object[] { FMEProcessState.UNKNOWN, processName });
      return;
    }
    if (processStateAvailable)
    {
      FMEProcessState processState = processMonitor.getProcessState();
      switch (processState) {
      case STARTED: 
        msgLogger_.inform(393648, new Object[] { processState, processName });
        return;
      case UNKNOWN: 
        msgLogger_.inform(393647, new Object[] { FMEProcessState.STARTED, processName });
        return;
      }
      msgLogger_.error(393649, new Object[] { processState, processName, processMonitor.getProcessErrorOutput() });
    }
    else {
      msgLogger_.inform(393650, new Object[] { FMEProcessState.STARTED, processName, Integer.valueOf(waitForStartupTimeout) });
    }
  }
  
  /**
   * An unmanaged node stores the config file entries in the map and starts them. A managed node
   * creates its node row when absent, or replaces it when NODE_OVERWRITE is true, and only then
   * stores the file entries in the database. It then starts every configuration stored for the
   * node, so a later start without overwrite uses the stored configurations, not the file entries.
   * Returns the number of configurations handed to start.
   */
  private int startProcessesFromConfigFileEntries(IFMEServerNodeInfo nodeInfo, List<IFMEProcessConfig> processConfigsFromConfigFileEntries)
    throws FMEServerException
  {
    return (Integer)execute((ManagerBase.Transaction) () -> {
      int numProcessesToStart = processConfigsFromConfigFileEntries.size();
      
      if (isManaged())
      {
        try
        {
          // Up to 5 tries: each SQLException before the last logs, sleeps 2 s and repeats the
          // whole body, and the fifth is rethrown.
          int dbRetry = 5;
          boolean dbInit;
          do
          {
            try
            {
              dbInit = true;
              IFMEServerNodeInfo existingNodeInfo = getNodeInfoHelper(nodeInfo.getName());
              
              if ((existingNodeInfo == null) || (configProperties_.getProperty("NODE_OVERWRITE", "false").equalsIgnoreCase("true")))
              {
                if (existingNodeInfo != null)
                {
                  // The old row is deleted so the current init values can be inserted in its
                  // place.
                  removeNodeHelper(nodeInfo.getName());
                }
                addNodeHelper(nodeInfo);
                
                existingNodeInfo = getNodeInfoHelper(nodeInfo.getName());
                // The re-read confirms the insert; if the row is still missing, it logs and
                // returns 0 without starting anything.
                if (existingNodeInfo == null)
                {
                  msgLogger_.error(393640, new Object[] { nodeInfo.getName() });
                  return Integer.valueOf(0);
                }
                addProcessConfigs(processConfigsFromConfigFileEntries);
              }
              
              List<IFMEProcessConfig> processConfigs = getProcessConfigsHelper();
              for (IFMEProcessConfig processConfig : processConfigs)
              {
                startProcess(processConfig);
              }
              numProcessesToStart = processConfigs.size();
            }
            catch (SQLException dbex)
            {
              dbInit = false;
              dbRetry--; if (dbRetry <= 0) {
                msgLogger_.warn(393703, new Object[0]);
                throw dbex;
              }
              
              msgLogger_.inform(393702, new Object[0]);
              Thread.sleep(2000L);
            }
          } while (!dbInit);
        }
        catch (Exception e)
        {
          // Any failure, including the final SQLException or a duplicate configuration name, falls
          // back to starting the config file entries directly, without the database.
          msgLogger_.warn(393639, new Object[0]);
          msgLogger_.debug(e.getLocalizedMessage());
          startProcesses(processConfigsFromConfigFileEntries);
        }
      }
      else
      {
        addProcessConfigs(processConfigsFromConfigFileEntries);
        startProcesses(processConfigsFromConfigFileEntries);
      }
      
      // After a managed run that succeeded, this is the count of stored configurations; otherwise
      // it is the size of the file entry list.
      return Integer.valueOf(numProcessesToStart);
    });
  }
}
