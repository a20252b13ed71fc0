package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Status of one engine: its current job, host, build, port and result counters. It is read from
 * and written to an FMEENGINE XML element.
 */
public class FMEEngine implements IFMEEngine, IFMEServerMessageConstants
{
   /**
    * Both constructors overwrite this default.
    */
   private long currentJobID_ = -1;

   private String fmeHostName_ = null;

   private String fmeInstanceName_ = null;

   private String fmePlatform_ = null;

   private int fmeBuildNumber_;

   private int transactionPort_;

   private int resultSuccessCount_;

   private int resultFailureCount_;

   private int maxTransactionResultSuccess_;

   private int maxTransactionResultFailure_;

   private String engineManagerNodeName_ = null;

   private FMEEngineType engineType_ = null;

   /**
    * constructor
    * 
    * @param in_currentJobID
    * @param in_FMEHostName
    * @param in_FMEInstanceName
    * @param in_FMEPlatform
    * @param in_FMEBuildNumber
    * @param in_transactionPort
    * @param in_resultSuccessCount
    * @param in_resultFailureCount
    * @param in_maxTransactionResultSuccess
    * @param in_maxTransactionResultFailure
    */
   public FMEEngine(long in_currentJobID, String in_FMEHostName, String in_FMEInstanceName, String in_FMEPlatform,
      int in_FMEBuildNumber, int in_transactionPort, int in_resultSuccessCount, int in_resultFailureCount,
      int in_maxTransactionResultSuccess, int in_maxTransactionResultFailure)
   {
      currentJobID_ = in_currentJobID;
      fmeHostName_ = in_FMEHostName;
      fmeInstanceName_ = in_FMEInstanceName;
      fmePlatform_ = in_FMEPlatform;
      fmeBuildNumber_ = in_FMEBuildNumber;
      transactionPort_ = in_transactionPort;
      resultSuccessCount_ = in_resultSuccessCount;
      resultFailureCount_ = in_resultFailureCount;
      maxTransactionResultSuccess_ = in_maxTransactionResultSuccess;
      maxTransactionResultFailure_ = in_maxTransactionResultFailure;
   }

   /**
    * constructor that also names the engine manager node and the engine type. The assigned
    * queues, streams and registration properties are not kept: the engine status holds none.
    */
   public FMEEngine(long in_currentJobID, String in_engineManagerNodeName, String in_FMEHostName, String in_FMEInstanceName,
      String in_FMEPlatform, int in_FMEBuildNumber, int in_transactionPort, int in_resultSuccessCount, int in_resultFailureCount,
      int in_maxTransactionResultSuccess, int in_maxTransactionResultFailure, FMEEngineType in_engineType,
      List<String> in_assignedQueues, List<String> in_assignedStreams, List<String> in_registrationProps)
   {
      this(in_currentJobID, in_FMEHostName, in_FMEInstanceName, in_FMEPlatform, in_FMEBuildNumber, in_transactionPort,
         in_resultSuccessCount, in_resultFailureCount, in_maxTransactionResultSuccess, in_maxTransactionResultFailure);
      engineManagerNodeName_ = in_engineManagerNodeName;
      engineType_ = in_engineType;
   }

   /**
    * constructor
    * 
    * @param in_config
    */
   public FMEEngine(Node in_config)
   {
      // Every numeric attribute must be present and parseable. Otherwise Long.valueOf or
      // Integer.valueOf throws NumberFormatException.
      currentJobID_ = Long.valueOf(in_config.valueOf("@current_job_id"));
      fmeHostName_ = in_config.valueOf("@fmehost_name");
      fmeInstanceName_ = in_config.valueOf("@fmeinstance_name");
      fmePlatform_ = in_config.valueOf("@fme_platform");
      // The build number, port and counters are parsed as int, so a value above 2147483647 throws
      // instead of wrapping.
      fmeBuildNumber_ = Integer.valueOf(in_config.valueOf("@fmebuild_number"));
      transactionPort_ = Integer.valueOf(in_config.valueOf("@tx_port"));
      resultSuccessCount_ = Integer.valueOf(in_config.valueOf("@result_success_count"));
      resultFailureCount_ = Integer.valueOf(in_config.valueOf("@result_failure_count"));
      maxTransactionResultSuccess_ = Integer.valueOf(in_config.valueOf("@max_tx_result_success"));
      maxTransactionResultFailure_ = Integer.valueOf(in_config.valueOf("@max_tx_result_failure"));
      engineManagerNodeName_ = in_config.valueOf("@engine_manager_node_name");
      String engineType = in_config.valueOf("@engine_type");
      engineType_ = engineType.isEmpty() ? null : FMEEngineType.valueOf(engineType);
   }

   /**
    * Creates an ArrayList of IFMEEngine objects from a DOM node.
    * 
    * @param in_fmeEngineNode
    * @return an ArrayList of IFMEEngines representing FMEEngine nodes
    */
   public static ArrayList< IFMEEngine > getFMEEnginesFromNode(Node in_fmeEngineNode)
   {
      ArrayList< IFMEEngine > fmeEngines = new ArrayList< IFMEEngine >();
      // Only direct FMEENGINE children match. With none, the result is an empty list.
      List< Node > nodes = in_fmeEngineNode.selectNodes("./FMEENGINE");

      for (Node node : nodes)
      {
         FMEEngine fmeEngine = new FMEEngine(node);
         fmeEngines.add(fmeEngine);
      }

      return fmeEngines;
   }

   /**
    * Encode the given FMEEngine to a new element in XML root
    * 
    * @param in_fmeEngine
    * @param in_root
    * @return the newly added element
    */
   static Element addElement(IFMEEngine in_fmeEngine, Element in_root)
   {
      // Attributes are read back by name, so their order here does not matter, but each name must
      // match the Node constructor.
      Element elem = in_root.addElement("FMEENGINE");
      elem.addAttribute("current_job_id", String.valueOf(in_fmeEngine.getCurrentJobID()));
      elem.addAttribute("fmehost_name", in_fmeEngine.getFMEHostName());
      elem.addAttribute("fmeinstance_name", in_fmeEngine.getFMEInstanceName());
      elem.addAttribute("fmebuild_number", String.valueOf(in_fmeEngine.getFMEBuildNumber()));
      elem.addAttribute("tx_port", String.valueOf(in_fmeEngine.getTransactionPort()));
      elem.addAttribute("result_success_count", String.valueOf(in_fmeEngine.getResultSuccessCount()));
      elem.addAttribute("result_failure_count", String.valueOf(in_fmeEngine.getResultFailureCount()));
      elem.addAttribute("max_tx_result_success", String.valueOf(in_fmeEngine.getMaxTransactionResultSuccess()));
      elem.addAttribute("max_tx_result_failure", String.valueOf(in_fmeEngine.getMaxTransactionResultFailure()));
      // String.valueOf writes "null" if the platform getter returns null.
      elem.addAttribute("fme_platform", String.valueOf(in_fmeEngine.getFMEPlatform()));
      // dom4j leaves out an attribute whose value is null
      elem.addAttribute("engine_manager_node_name", in_fmeEngine.getEngineManagerNodeName());
      if (in_fmeEngine.getEngineType() != null)
      {
         elem.addAttribute("engine_type", in_fmeEngine.getEngineType().name());
      }

      return elem;
   }

   /**
    * @return the ID of the engine's current job.
    */
   @Override
   public long getCurrentJobID()
   {
      return currentJobID_;
   }

   /**
    * @return the FME Build Number.
    */
   @Override
   public int getFMEBuildNumber()
   {
      return fmeBuildNumber_;
   }

   /**
    * @return the FME Host Name.
    */
   @Override
   public String getFMEHostName()
   {
      return FMEServerUtils.prettyUpString(fmeHostName_);
   }

   /**
    * @return the FME InstanceName
    */
   @Override
   public String getFMEInstanceName()
   {
      return FMEServerUtils.prettyUpString(fmeInstanceName_);
   }

   /**
    * @return the FME Platform
    */
   @Override
   public String getFMEPlatform()
   {
      return FMEServerUtils.prettyUpString(fmePlatform_);
   }

   /**
    * @return the FME Maximum number of translation failures.
    */
   @Override
   public int getMaxTransactionResultFailure()
   {
      return maxTransactionResultFailure_;
   }

   /**
    * @return the FME Maximum number of translation successes.
    */
   @Override
   public int getMaxTransactionResultSuccess()
   {
      return maxTransactionResultSuccess_;
   }

   /**
    * @return the FME Total number of translation failures.
    */
   @Override
   public int getResultFailureCount()
   {
      return resultFailureCount_;
   }

   /**
    * @return the FME Total number of translation successes.
    */
   @Override
   public int getResultSuccessCount()
   {
      return resultSuccessCount_;
   }

   /**
    * @return the FME Transaction Port Number.
    */
   @Override
   public int getTransactionPort()
   {
      return transactionPort_;
   }

   @Override
   public String getEngineManagerNodeName()
   {
      return engineManagerNodeName_;
   }

   @Override
   public FMEEngineType getEngineType()
   {
      return engineType_;
   }

   /**
    * Encode this engine to a new element in XML root
    * 
    * @param root
    */
   @Override
   public void encodeTo(Element root)
   {
      // Appends a new FMEENGINE element to root each time it is called.
      addElement(this, root);
   }

}
