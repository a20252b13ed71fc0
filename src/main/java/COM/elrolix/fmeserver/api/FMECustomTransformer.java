/*
 * Holds the metadata of one custom transformer and moves it between Java objects and a
 * CUSTOMTRANSFORMER XML element. The object is filled in one of two ways: from constructor
 * arguments or from a dom4j node's attributes. It can also be written back with addElement or
 * encodeTo. Five free-text fields (description, requirements, usage, history and legal terms) are
 * passed through WWJDParser.wwjdDecode when read and WWJDParser.wwjdEncode when written, so a
 * written element can be read back by the Node constructor. After construction nothing changes the
 * fields; the object only reports them.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

public class FMECustomTransformer implements IFMECustomTransformer, IFMEServerMessageConstants
{

   private String name_ = null;
   /**
    * Every constructor assigns this field, so the initial 1 is never what a caller sees.
    */
   private long version_ = 1;
   private String title_ = null;
   private String description_ = null;
   /**
    * Null when built by the constructor that takes no resources; addElement then writes no
    * resource children.
    */
   private ArrayList< IFMEResource > resources_;
   private long fileSize_;
   private String category_ = null;
   private String requirements_ = null;
   private String requirementsKeyword_ = null;
   private String usage_ = null;
   private String history_ = null;
   private String lastSaveDate_ = null;
   private String lastSaveBuild_ = null;
   private long buildNum_;
   private String legalTermsConditions_ = null;
   /**
    * Set only by the repository-row constructor and the Node constructor; the full-argument
    * constructor leaves it null.
    */
   private UUID userID_ = null;
   private String userName_ = null;
   private Date lastPublishDate_ = null;
   private String guid_ = null;
   private String priorGuids_ = null;
   private boolean isDeprecated_ = false;
   private boolean isVersioned_;
   private IFMEPropertyAccessor propAcc_ = null;

   /**
    * constructor
    * 
    * @param in_name
    * @param in_version
    * @param in_title
    * @param in_description
    * @param in_fileSize
    * @param in_category
    * @param in_requirements
    * @param in_requirementsKeyword
    * @param in_usage
    * @param in_history
    * @param in_lastSaveDate
    * @param in_lastSaveBuild
    * @param in_buildNum
    * @param in_legalTermsConditions
    * @param in_userName
    * @param in_lastPublishDate
    * @param in_guid
    * @param in_isDeprecated
    * @param in_isVersioned
    * @param in_priorGUIDs
    * @param in_resources
    * @param in_propAcc
    */
   public FMECustomTransformer(
      String in_name, 
      long in_version, 
      String in_title, 
      String in_description, 
      long in_fileSize, 
      String in_category, 
      String in_requirements,
      String in_requirementsKeyword, 
      String in_usage, 
      String in_history, 
      String in_lastSaveDate, 
      String in_lastSaveBuild,
      long in_buildNum, 
      String in_legalTermsConditions, 
      String in_userName, 
      Date in_lastPublishDate,
      String in_guid, 
      boolean in_isDeprecated, 
      boolean in_isVersioned,
      String in_priorGUIDs, 
      ArrayList< IFMEResource > in_resources,
      IFMEPropertyAccessor in_propAcc)
   {
      // Stores every argument as given, with no checks or copies, so null strings and lists are
      // kept as null.
      name_ = in_name;
      version_ = in_version;
      title_ = in_title;
      description_ = in_description;
      fileSize_ = in_fileSize;
      category_ = in_category;
      requirements_ = in_requirements;
      requirementsKeyword_ = in_requirementsKeyword;
      usage_ = in_usage;
      history_ = in_history;
      lastSaveDate_ = in_lastSaveDate;
      lastSaveBuild_ = in_lastSaveBuild;
      buildNum_ = in_buildNum;
      legalTermsConditions_ = in_legalTermsConditions;
      userName_ = in_userName;
      lastPublishDate_ = in_lastPublishDate;
      guid_ = in_guid;
      isDeprecated_ = in_isDeprecated;
      isVersioned_ = in_isVersioned;
      priorGuids_ = in_priorGUIDs;
      resources_ = in_resources;
      propAcc_ = in_propAcc;
   }

   /**
    * Form the server builds from a repository row: the last saving user is given by ID (may be
    * null) and name, and the transformer is not versioned.
    */
   public FMECustomTransformer(String in_name, long in_version, String in_title, String in_description, long in_fileSize,
      String in_category, String in_requirements, String in_requirementsKeyword, String in_usage, String in_history,
      String in_lastSaveDate, String in_lastSaveBuild, long in_buildNum, String in_legalTermsConditions, UUID in_userID,
      String in_userName, Date in_lastPublishDate, String in_guid, boolean in_isDeprecated, String in_priorGUIDs,
      ArrayList< IFMEResource > in_resources, IFMEPropertyAccessor in_propAcc)
   {
      // Delegates with isVersioned fixed to false, then sets the user ID, which the full-argument
      // constructor has no parameter for; this assignment must follow the this(...) call, since
      // Java requires that call to come first.
      this(in_name, in_version, in_title, in_description, in_fileSize, in_category, in_requirements, in_requirementsKeyword,
         in_usage, in_history, in_lastSaveDate, in_lastSaveBuild, in_buildNum, in_legalTermsConditions, in_userName,
         in_lastPublishDate, in_guid, in_isDeprecated, false, in_priorGUIDs, in_resources, in_propAcc);
      userID_ = in_userID;
   }

   /**
    * Form a parsed custom transformer file gives: no user and no resources.
    */
   public FMECustomTransformer(String in_name, long in_version, String in_title, String in_description, long in_fileSize,
      String in_category, String in_requirements, String in_requirementsKeyword, String in_usage, String in_history,
      String in_lastSaveDate, String in_lastSaveBuild, long in_buildNum, String in_legalTermsConditions,
      Date in_lastPublishDate, String in_guid, boolean in_isDeprecated, String in_priorGUIDs, IFMEPropertyAccessor in_propAcc)
   {
      // Matching the 22 arguments against the overloads, the two nulls after the legal terms land
      // on in_userID and in_userName, and the later null lands on in_resources. The call therefore
      // reaches the repository-row constructor, which also fixes isVersioned to false and leaves
      // userID_ null.
      this(in_name, in_version, in_title, in_description, in_fileSize, in_category, in_requirements, in_requirementsKeyword,
         in_usage, in_history, in_lastSaveDate, in_lastSaveBuild, in_buildNum, in_legalTermsConditions, null, null,
         in_lastPublishDate, in_guid, in_isDeprecated, in_priorGUIDs, null, in_propAcc);
   }

   /**
    * constructor
    * 
    * @param in_config
    */
   public FMECustomTransformer(Node in_config)
   {
      // dom4j valueOf returns the empty string for a missing attribute, so absent string
      // attributes become "" here rather than null.
      name_ = in_config.valueOf("@name");
      // @version, @filesize and @buildnumber must hold decimal long values; Long.valueOf throws
      // NumberFormatException on an empty or non-numeric string, which aborts construction.
      version_ = Long.valueOf(in_config.valueOf("@version"));
      title_ = in_config.valueOf("@title");
      // Reverses the wwjdEncode applied to the same attribute in addElement.
      description_ = WWJDParser.wwjdDecode(in_config.valueOf("@description"));
      fileSize_ = Long.valueOf(in_config.valueOf("@filesize"));
      category_ = in_config.valueOf("@category");
      requirements_ = WWJDParser.wwjdDecode(in_config.valueOf("@requirements"));
      requirementsKeyword_ = in_config.valueOf("@requirementskeyword");
      usage_ = WWJDParser.wwjdDecode(in_config.valueOf("@usage"));
      history_ = WWJDParser.wwjdDecode(in_config.valueOf("@history"));
      lastSaveDate_ = in_config.valueOf("@lastsavedate");
      lastSaveBuild_ = in_config.valueOf("@lastsavebuild");
      buildNum_ = Long.valueOf(in_config.valueOf("@buildnumber"));
      legalTermsConditions_ = WWJDParser.wwjdDecode(in_config.valueOf("@legaltermsconditions"));
      userName_ = in_config.valueOf("@username");
      String userID = in_config.valueOf("@lastsaveuserid");
      // An empty or missing @lastsaveuserid maps to null. This mirrors addElement, which omits the
      // attribute when the ID is null. A present but malformed value makes UUID.fromString throw
      // IllegalArgumentException.
      userID_ = userID.isEmpty() ? null : UUID.fromString(userID);
      lastPublishDate_ = FMEServerUtils.parseDateValue(in_config.valueOf("@lastpublishdate"));
      guid_ = in_config.valueOf("@guid");
      // Boolean.valueOf yields true only for "true" in any letter case; a missing attribute or any
      // other text gives false. The same applies to @isversioned.
      isDeprecated_ = Boolean.valueOf(in_config.valueOf("@isdeprecated"));
      priorGuids_ = in_config.valueOf("@priorguids");
      isVersioned_ = Boolean.valueOf(in_config.valueOf("@isversioned"));
      // Resources and the property accessor are read from child elements of this same node, the
      // ones addElement writes under CUSTOMTRANSFORMER.
      resources_ = FMEResource.getResourcesFromNode(in_config);
      propAcc_ = FMEPropertyAccessor.getPropertyAccessorFromNode(in_config);
   }

   @Override
   public String getName()
   {
      // The string getters return the stored value after FMEServerUtils.prettyUpString. addElement
      // writes these getter results, not the raw fields.
      return FMEServerUtils.prettyUpString(name_);
   }

   /**
    * @return the related custom transformer title string
    */
   @Override
   public String getTitle()
   {
      return FMEServerUtils.prettyUpString(title_);
   }

   /**
    * @return the related custom transformer description string
    */
   @Override
   public String getDescription()
   {
      return FMEServerUtils.prettyUpString(description_);
   }

   /**
    * @return list of FMEResources related to the CustomTransformer request.
    */
   @Override
   public ArrayList< IFMEResource > getResources()
   {
      // Returns the field's own list, so a caller that changes it changes this object's resources
      // and what addElement later writes.
      return resources_;
   }

   /**
    * @return the file size of the related custom transformer.
    */
   @Override
   public long getFileSize()
   {
      return fileSize_;
   }

   /**
    * Creates an ArrayList of IFMECustomTransformer objects from a DOM node.
    * 
    * @param in_customTransformerNodes
    * @return an ArrayList of IFMECustomTransformer objects representing custom transformer nodes
    */
   public static ArrayList< IFMECustomTransformer > getCustomTransformersFromNode(Node in_customTransformerNodes)
   {
      ArrayList< IFMECustomTransformer > customTransformers = new ArrayList< IFMECustomTransformer >();

      // Matches only direct children named CUSTOMTRANSFORMER; with none, the result is an empty
      // list, never null.
      List< Node > nodes = in_customTransformerNodes.selectNodes("./CUSTOMTRANSFORMER");

      for (Node node : nodes)
      {
         // Any child with a bad numeric or UUID attribute throws from the constructor, and the
         // whole call fails without returning the transformers built so far.
         FMECustomTransformer customTransformer = new FMECustomTransformer(node);
         customTransformers.add(customTransformer);
      }

      return customTransformers;

   }
   
   /**
    * Creates an IFMECustomTransformer object from a DOM node.
    * 
    * @param in_customTransformerNode
    * @return an IFMECustomTransformer object representing a custom transformer node, or null if there is none
    */
   public static IFMECustomTransformer getCustomTransformerFromNode(Node in_customTransformerNode)
   {
      FMECustomTransformer customTransformer = null;
      // Takes only the first direct CUSTOMTRANSFORMER child; further siblings are ignored, and
      // none gives a null result.
      Node node = in_customTransformerNode.selectSingleNode("./CUSTOMTRANSFORMER");

      if (node != null)
      {
         customTransformer = new FMECustomTransformer(node); 
      }
      

      return customTransformer;

   }
   /**
    * Works through the interface getters, so any IFMECustomTransformer can be written, not only
    * this class. Each attribute name matches one that the Node constructor reads.
    */
   static Element addElement(IFMECustomTransformer ct, Element root)
   {
      // Add the top level element
      Element elem = root.addElement("CUSTOMTRANSFORMER");
      elem.addAttribute("name", ct.getName());
      // Numbers and booleans are written with String.valueOf, for example version 3 becomes "3"
      // and isDeprecated false becomes "false". Long.valueOf and Boolean.valueOf turn these back
      // into the same values.
      elem.addAttribute("version", String.valueOf(ct.getVersion()));
      elem.addAttribute("title", ct.getTitle());
      elem.addAttribute("description", WWJDParser.wwjdEncode(ct.getDescription()));
      elem.addAttribute("filesize", String.valueOf(ct.getFileSize()));
      elem.addAttribute("category", ct.getCategory());
      elem.addAttribute("requirements", WWJDParser.wwjdEncode(ct.getRequirements()));
      elem.addAttribute("requirementskeyword", ct.getRequirementsKeyword());
      elem.addAttribute("usage", WWJDParser.wwjdEncode(ct.getUsage()));
      elem.addAttribute("history", WWJDParser.wwjdEncode(ct.getHistory()));
      elem.addAttribute("lastsavedate", ct.getLastSaveDate());
      elem.addAttribute("lastsavebuild", ct.getLastSaveBuild());
      elem.addAttribute("buildnumber", String.valueOf(ct.getBuildNumber()));
      elem.addAttribute("legaltermsconditions", WWJDParser.wwjdEncode(ct.getLegalTermsConditions()));
      elem.addAttribute("username", ct.getUserName());
      // Leaving the attribute out for a null ID lets the reader see the empty string and restore
      // null.
      if (ct.getUserID() != null)
         elem.addAttribute("lastsaveuserid", ct.getUserID().toString());
      elem.addAttribute("lastpublishdate", FMEServerUtils.formatDate(ct.getLastPublishDate()));
      elem.addAttribute("guid", String.valueOf(ct.getGUID()));
      elem.addAttribute("isdeprecated", String.valueOf(ct.getIsDeprecated()));
      elem.addAttribute("priorguids", String.valueOf(ct.getPriorGUIDs()));
      elem.addAttribute("isversioned", String.valueOf(ct.getIsVersioned()));

      // Add property manager element
      if (ct.getPropertyAccessor() != null)
      {
         FMEPropertyAccessor.addElement(ct.getPropertyAccessor(), elem);
      }

      // Null resources write no children; an empty list likewise writes none.
      if (ct.getResources() != null)
      {
         // Add children elements
         for (IFMEResource resource : ct.getResources())
         {
            // Each resource becomes its own child element under this CUSTOMTRANSFORMER element, in
            // list order.
            FMEResource.addElement(resource, elem);
         }

      }

      return elem;
   }
   

   @Override
   public String getCategory()
   {
      return FMEServerUtils.prettyUpString(category_);
   }

   @Override
   public String getRequirements()
   {
      return FMEServerUtils.prettyUpString(requirements_);
   }

   @Override
   public String getRequirementsKeyword()
   {
      return FMEServerUtils.prettyUpString(requirementsKeyword_);
   }

   @Override
   public String getUsage()
   {
      return FMEServerUtils.prettyUpString(usage_);
   }

   @Override
   public String getHistory()
   {
      return FMEServerUtils.prettyUpString(history_);
   }

   @Override
   public String getLastSaveDate()
   {
      return FMEServerUtils.prettyUpString(lastSaveDate_);
   }

   @Override
   public String getLastSaveBuild()
   {
      return FMEServerUtils.prettyUpString(lastSaveBuild_);
   }

   @Override
   public long getBuildNumber()
   {
      // Returned as stored, without prettyUpString, as for version, file size and the flags.
      return buildNum_;
   }

   @Override
   public String getLegalTermsConditions()
   {
      return FMEServerUtils.prettyUpString(legalTermsConditions_);
   }

   /**
    * @return the version # of the related custom transformer
    */
   @Override
   public long getVersion()
   {
      return version_;
   }

   /**
    * @return the guid of the related custom transformer
    */
   @Override
   public String getGUID()
   {
      // Text fields such as the GUID and prior GUIDs are stored and returned as single strings,
      // with no parsing here.
      return FMEServerUtils.prettyUpString(guid_);
   }

   /**
    * @return true if the related custom transformer has set to deprecated
    */
   @Override
   public boolean getIsDeprecated()
   {
      return isDeprecated_;
   }

   /**
    * @return the prior guid of the related custom transformer
    */
   @Override
   public String getPriorGUIDs()
   {
      return FMEServerUtils.prettyUpString(priorGuids_);
   }

   /**
    * @return properties of the given custom transformer
    */
   @Override
   public IFMEPropertyAccessor getPropertyAccessor()
   {
      return propAcc_;
   }

   @Override
   public String getUserName()
   {
      // Unlike the other string getters, the user name is returned raw without prettyUpString, so
      // a null stays null; addElement passes this raw value.
      return userName_;
   }

   @Override
   public UUID getUserID()
   {
      // Null for transformers built by the full-argument or parsed-file constructors, and for
      // nodes lacking @lastsaveuserid.
      return userID_;
   }

   @Override
   public Date getLastPublishDate()
   {
      return lastPublishDate_;
   }

   /**
    * Encode this custom transformer to a new element in XML root
    * 
    * @param root
    */
   @Override
   public void encodeTo(Element root)
   {
      // Appends one new element to root on each call; calling twice adds two CUSTOMTRANSFORMER
      // children.
      addElement(this, root);
   }

   /**
    * @return true if the related custom transformer is versioned
    */
   @Override
   public boolean getIsVersioned()
   {
      return isVersioned_;
   }

}
