/*
 * Plain public-field beans that Jackson fills from a JSON workspace body; each nested class
 * mirrors one JSON object and each field one key. List and object fields start as empty lists or
 * new instances, so JsonWorkspaceParser can walk a missing section without a null check. String
 * fields have no default and stay null when absent.
 */
package COM.elrolix.fmeserver.workspace;

import java.util.Collections;
import java.util.List;

/**
 * Model the main JSON bean representation of a Workspace (FME_JSON)
 **/
public final class JsonWorkspace
{
  public static final class GlobalParameter
  {
    public String guiLine;
    public String defaultValue;
  }

  public static final class FeatureType
  {
    public static final class FeatureAttribute
    {
      public String attrName;
      public String attrType;
    }

    public String nodeName;
    public String keyword;
    public boolean isSource;

    /**
     * Each attrType is split by WorkspaceBuilder.createFeatureAttribute into type, width and
     * decimals.
     */
    public List<FeatureAttribute> featAttribute = Collections.emptyList();
  }

  public static final class Dataset
  {
    public static final class MetafileParameter
    {
      public String name;
      public String value;
    }

    public boolean isSource;
    public String format;
    public String keyword;
    /**
     * A location containing "$", other than one containing $(FME_MF_DIR), is resolved later from
     * the parameters.
     */
    public String dataset;
    public String datasetType;
    public String fanoutGroup;

    /**
     * Entries with a null value are dropped, and names must be unique within one dataset or
     * parsing fails.
     */
    public List<MetafileParameter> metafileParameter = Collections.emptyList();
  }

  public static final class Transformer
  {
    public String type;
    /**
     * Kept as text; only "true", in any case, counts as enabled.
     */
    public String enabled;
  }

  public static final class DocumentSettings
  {
    public static final class Server
    {

      public static final class Service
      {
        public static final class Property
        {
          public String category;
          public String name;
          public String value;
        }

        public String name;
        /**
         * Each property is stored under the category made of the service name, "_" and its own
         * category.
         */
        public List<Property> properties = Collections.emptyList();
      }

      /**
       * Shape shared by reader and writer file datasets; name is matched against Dataset.keyword.
       */
      public static final class Dataset
      {
        public String name;
        public String override;
        public String dataset; // a path
      }

      public static final class Dependencies
      {
        public static final class Package
        {
          public String name;
          public String version;
        }

        /**
         * Each package becomes a file name, so name "abc" with version "1.2" gives "abc-1.2.fpkg".
         * An empty list stores no dependencies property.
         */
        public List<Package> packages = Collections.emptyList();
      }

      public static final class Automation
      {
        public static final class Route
        {
          public String name;
          /**
           * Stored per route as JSON array text.
           */
          public List<String> keys = Collections.emptyList();
        }
        public List<Route> routes = Collections.emptyList();
      }

      public List<Service> services = Collections.emptyList();
      public List<Dataset> readerDatasets = Collections.emptyList();
      public List<Dataset> writerDatasets = Collections.emptyList();

      public Dependencies dependencies = new Dependencies();
      public Automation automation = new Automation();
    }

    public String title;
    /**
     * Read as a number through Utils.parseLong, with 0 as the fallback.
     */
    public String fmeBuildNum;
    public String description;

    public String category;

    public String requirements;
    public String requirementsKeyword;

    public String usage;
    public String history;

    public String lastSaveDate;
    public String lastSaveBuild;

    public String legalTermsConditions;

    public Server fmeServer = new Server();

    /**
     * Has no default. The value NONE means no writer redirect, and JsonWorkspaceParser calls
     * equals on this field.
     */
    public String destination;
  }

  public List<GlobalParameter> globalParameters = Collections.emptyList();
  public List<FeatureType> featureTypes = Collections.emptyList();
  public List<Dataset> datasets = Collections.emptyList();
  public List<Transformer> transformers = Collections.emptyList();

  public DocumentSettings documentSettings = new DocumentSettings();
}
