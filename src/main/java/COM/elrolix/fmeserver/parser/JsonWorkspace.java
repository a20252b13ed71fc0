package COM.elrolix.fmeserver.parser;

import java.util.Collections;
import java.util.List;

/**
 * Represents the top-level JSON object of a parsed workspace.
 */
public final class JsonWorkspace
{
    /*
     ********************************************************************************************************
     * SERIALIZABLE JSON FIELDS
     ********************************************************************************************************
     */

    /**
     * All global parameters found within the workspace.
     */
    public List<GlobalParameter> globalParameters;

    /**
     * All feature types found within the workspace.
     */
    public List<FeatureType> featureTypes;

    /**
     * All datasets found within the workspace.
     */
    public List<Dataset> datasets;

    /**
     * All transformers found within the workspace.
     */
    public List<Transformer> transformers;

    /**
     * Metadata and information about the workspace.
     */
    public DocumentSettings documentSettings;

    /*
     ********************************************************************************************************
     * SUBCLASSES
     ********************************************************************************************************
     */

    /**
     * Represents a global parameter
     */
    public static final class GlobalParameter
    {
        /**
         * The function call format global parameter line found in the FMEW file.
         */
        public String guiLine;

        /**
         * The global parameter's default value.
         */
        public String defaultValue;
    }

    /**
     * Represents a feature type.
     */
    public static final class FeatureType
    {
        /**
         * The node name as represented in the FMEW workspace.
         */
        public String nodeName;

        /**
         * The node keyword as represented in the FMEW workspace.
         */
        public String keyword;

        /**
         * Whether this feature type is represented as a source node in the FMEW workspace.
         */
        public boolean isSource;

        /**
         * The attributes defined within this feature type.
         */
        public List<FeatureAttribute> featAttribute = Collections.emptyList();

        /**
         * Represents a feature attribute.
         */
        public static final class FeatureAttribute
        {
            /**
             * The attribute's name.
             */
            public String attrName;

            /**
             * The attribute's type.
             */
            public String attrType;
        }
    }

    /**
     * Represents a dataset.
     */
    public static final class Dataset
    {
        /**
         * Whether this dataset is represented as a source node in the FMEW workspace.
         */
        public boolean isSource;

        /**
         * The dataset's format.
         */
        public String format;

        /**
         * The dataset's keyword.
         */
        public String keyword;

        /**
         * The dataset's path.
         */
        public String dataset;

        /**
         * The metafile parameters associated with this dataset.
         */
        public List<MetafileParameter> metafileParameter = Collections.emptyList();

        /**
         * The type of dataset.
         */
        public String datasetType;

        /**
         * The fanout group that this dataset is part of.
         */
        public String fanoutGroup;

        /**
         * Represents a metafile parameter.
         */
        public static final class MetafileParameter
        {
            /**
             * The metafile parameter's name.
             */
            public String name;

            /**
             * The metafile parameter's value.
             */
            public String value;
        }
    }

    /**
     * Represents a transformer. Only the transformer's type and enabled state are held.
     */
    public static final class Transformer
    {
        /**
         * The type of the transformer.
         */
        public String type;

        /**
         * Whether the transformer is enabled.
         */
        public String enabled;
    }

    /**
     * Represents a workspace's document settings.
     */
    public static final class DocumentSettings
    {
        /**
         * The workspace's title.
         */
        public String title;

        /**
         * The build number of the FME version used to create this workspace.
         */
        public String fmeBuildNum;

        /**
         * The workspace's description.
         */
        public String description;

        /**
         * The workspace's category.
         */
        public String category;

        /**
         * The workspace's requirements.
         */
        public String requirements;

        /**
         * The workspace's requirements keywords.
         */
        public String requirementsKeyword;

        /**
         * An example of how to use this workspace.
         */
        public String usage;

        /**
         * The workspace's modification history.
         */
        public String history;

        /**
         * The date that this workspace was last saved.
         */
        public String lastSaveDate;

        /**
         * The build number of the workspace when it was last saved.
         */
        public String lastSaveBuild;

        /**
         * Any legal terms and conditions associated with this workspace.
         */
        public String legalTermsConditions;

        /**
         * FME Server related workspace settings.
         */
        public Server fmeServer;

        /**
         * The workspace's destination.
         */
        public String destination;

        /**
         * Guarantees fmeServer is never null after construction. Its own constructor fills in its
         * nested settings.
         */
        public DocumentSettings()
        {
            this.fmeServer = new Server();
        }

        /**
         * Server settings stored on the workspace document settings.
         */
        public static final class Server
        {
            /**
             * The services available to use with this workspace.
             */
            public List<Service> services = Collections.emptyList();

            /**
             * The source dataset "overrides" set on the workspace.
             */
            public List<Dataset> readerDatasets = Collections.emptyList();

            /**
             * The destination dataset "overrides" set on the workspace.
             */
            public List<Dataset> writerDatasets = Collections.emptyList();

            /**
             * The package dependencies of the workspace.
             */
            public Dependencies dependencies;

            /**
             * The workspace's automation settings.
             */
            public Automation automation;

            /**
             * The workspace's defined connections.
             */
            public List<Connection> connections = Collections.emptyList();

            /**
             * Ensures dependencies and automation are never null, while their lists start empty
             * and immutable.
             */
            public Server()
            {
                this.dependencies = new Dependencies();
                this.automation = new Automation();
            }

            /**
             * A named service with its categorised name/value properties.
             */
            public static final class Service
            {
                public String name;
                public List<Property> properties = Collections.emptyList();

                public static final class Property
                {
                    public String category;
                    public String name;
                    public String value;
                }
            }

            /**
             * Shadows the outer JsonWorkspace.Dataset within Server. Renaming either class changes
             * which type the override lists refer to.
             */
            public static final class Dataset
            {
                public String name;
                public String override;
                public String dataset;
            }

            public static final class Dependencies
            {
                public List<Package> packages = Collections.emptyList();

                /**
                 * A package dependency given by its name and version.
                 */
                public static final class Package
                {
                    public String name;
                    public String version;
                }
            }

            public static final class Automation
            {
                public List<Route> routes = Collections.emptyList();

                /**
                 * A named route and its keys. The keys list starts empty and immutable.
                 */
                public static final class Route
                {
                    public String name;
                    public List<String> keys = Collections.emptyList();
                }
            }

            /**
             * A connection the workspace defines, given as name, type, family and usage strings.
             */
            public static final class Connection
            {
                public String name;
                public String type;
                public String family;
                public String usage;
            }
        }
    }

    // populate all properties with non-null empty values
    {
        // This initializer runs on every construction before any field is assigned elsewhere.
        // Fields that are never set afterwards stay empty rather than null. These lists are
        // immutable, so replace them instead of adding to them.
        this.globalParameters = Collections.emptyList();
        this.featureTypes = Collections.emptyList();
        this.datasets = Collections.emptyList();
        this.transformers = Collections.emptyList();
        this.documentSettings = new DocumentSettings();
    }

}
