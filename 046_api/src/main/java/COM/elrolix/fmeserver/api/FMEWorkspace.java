/*
 * Holds one workspace definition as final fields and converts it to and from a dom4j
 * WORKSPACE_DEFINITIONS element. An instance is built either from explicit values or by parsing an
 * element. Parsing decodes the free-text attributes, splits the element's datasets into source and
 * destination lists by isSource, and then gathers feature types from those datasets. addElement
 * writes back the same attribute names, so an element it produces can be parsed by the node
 * constructor. Only the node constructor stores the channel and resource helpers, which
 * updatePropertyAccessor needs to send an update request for this workspace's ID.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEWorkspace
    implements
    IFMEWorkspace,
    IFMEServerMessageConstants
{

    /**
     * Sent in update requests and written as workspace_id; it is -1 when the shorter value
     * constructor is used.
     */
    private final long                 id_;
    private final String               name_;
    private final String               title_;
    private final String               description_;
    private final boolean              isEnabled_;
    private final long                 fileSize_;
    private final String               category_;
    private final String               requirements_;
    private final String               requirementsKeyword_;
    private final String               usage_;
    private final String               history_;
    /**
     * Kept as the raw attribute string, unlike lastPublishDate_, which is parsed into a Date.
     */
    private final String               lastSaveDate_;
    private final String               lastSaveBuild_;
    private final long                 buildNum_;
    private final String               legalTermsConditions_;
    /**
     * Null when the element has no lastsaveuserid attribute or when the shorter constructor is
     * used; addElement then omits that attribute.
     */
    private final UUID                 userID_;
    private final String               userName_;
    private final Date                 lastPublishDate_;
    private final long                 avgElapsedTime_;
    private final long                 avgCpuTime_;
    private final long                 avgPeakMemUsage_;
    private final long                 totalRuns_;
    /**
     * The list fields are stored and returned as the same list objects with no copy, so a caller's
     * changes show through every getter.
     */
    private final List<IFMEDataset>    destinationDatasets_;
    private final List<IFMEFeatureType> destinationFeatureTypes_;
    private final List<IFMEParameter>  parameters_;
    private final List<IFMEDataset>    sourceDatasets_;
    private final List<IFMEFeatureType> sourceFeatureTypes_;
    private final List<IFMEResource>   resources_;
    private final IFMEPropertyAccessor propAcc_;

    /**
     * Set only by the node constructor; both value constructors leave these null.
     */
    private final IFMEServerChannel    channelHelper_;
    private final FMEServerResourceHelper resourceHelper_;

    public FMEWorkspace(final String name, final String title, final String description, final boolean isEnabled, final long fileSize, final String category,
            final String requirements, final String requirementsKeyword, final String usage, final String history, final String lastSaveDate,
            final String lastSaveBuild, final long buildNum, final String legalTermsConditions, final Date lastPublishDate, final long avgElapsedTime,
            final long avgCpuTime, final long avgPeakMemUsage, final long totalRuns, final List<IFMEDataset> destinationDatasets,
            final List<IFMEFeatureType> destinationFeatureTypes, final List<IFMEParameter> parameters, final List<IFMEDataset> sourceDatasets,
            final List<IFMEFeatureType> sourceFeatureTypes, final IFMEPropertyAccessor propAcc)
    {
        // Delegates with ID -1, no last-save user ID, an empty user name and no resources.
        this(-1, name, title, description, isEnabled, fileSize, category, requirements, requirementsKeyword, usage, history, lastSaveDate, lastSaveBuild,
                buildNum, legalTermsConditions, null, "", lastPublishDate, avgElapsedTime, avgCpuTime, avgPeakMemUsage, totalRuns,
                destinationDatasets, destinationFeatureTypes, parameters, sourceDatasets, sourceFeatureTypes, propAcc, null);
    }

    /**
     * Stores every argument as given, including list references; no value is checked or copied.
     */
    public FMEWorkspace(final long workspaceID, final String name, final String title, final String description, final boolean isEnabled, final long fileSize, final String category,
            final String requirements, final String requirementsKeyword, final String usage, final String history, final String lastSaveDate,
            final String lastSaveBuild, final long buildNum, final String legalTermsConditions, final UUID lastSaveUserID, final String lastSaveUserName,
            final Date lastPublishDate, final long avgElapsedTime, final long avgCpuTime, final long avgPeakMemUsage, final long totalRuns,
            final List<IFMEDataset> destinationDatasets, final List<IFMEFeatureType> destinationFeatureTypes, final List<IFMEParameter> parameters,
            final List<IFMEDataset> sourceDatasets, final List<IFMEFeatureType> sourceFeatureTypes, final IFMEPropertyAccessor propAcc, final List<IFMEResource> resources)
    {
        super();

        this.channelHelper_ = null;
        this.resourceHelper_ = null;

        this.id_ = workspaceID;
        this.name_ = name;
        this.title_ = title;
        this.description_ = description;
        this.isEnabled_ = isEnabled;
        this.fileSize_ = fileSize;
        this.category_ = category;
        this.requirements_ = requirements;
        this.requirementsKeyword_ = requirementsKeyword;
        this.usage_ = usage;
        this.history_ = history;
        this.lastSaveDate_ = lastSaveDate;
        this.lastSaveBuild_ = lastSaveBuild;
        this.buildNum_ = buildNum;
        this.legalTermsConditions_ = legalTermsConditions;
        this.userID_ = lastSaveUserID;
        this.userName_ = lastSaveUserName;
        this.lastPublishDate_ = lastPublishDate;
        this.avgElapsedTime_ = avgElapsedTime;
        this.avgCpuTime_ = avgCpuTime;
        this.avgPeakMemUsage_ = avgPeakMemUsage;
        this.totalRuns_ = totalRuns;
        this.destinationDatasets_ = destinationDatasets;
        this.destinationFeatureTypes_ = destinationFeatureTypes;
        this.parameters_ = parameters;
        this.sourceDatasets_ = sourceDatasets;
        this.sourceFeatureTypes_ = sourceFeatureTypes;
        this.propAcc_ = propAcc;
        this.resources_ = resources;
    }

    public FMEWorkspace(final IFMEServerChannel channelHelper, final FMEServerResourceHelper resourceHelper, final Element node)
    {
        super();

        this.channelHelper_ = channelHelper;
        this.resourceHelper_ = resourceHelper;

        // Numeric attributes go through Long.parseLong, so a missing or non-numeric workspace_id,
        // filesize, buildnumber or any of the four run statistics throws NumberFormatException.
        this.id_ = Long.parseLong(node.attributeValue("workspace_id"));
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing attribute
        // gives false.
        this.isEnabled_ = Boolean.parseBoolean(node.attributeValue("is_enabled"));
        this.name_ = node.attributeValue("name");
        this.title_ = node.attributeValue("title");
        // The free-text attributes (description, requirements, usage, history, legal terms) pass
        // through wwjdDecode, which pairs with the wwjdEncode calls in addElement; the other
        // strings are stored as read.
        this.description_ = WWJDParser.wwjdDecode(node.attributeValue("description"));
        this.fileSize_ = Long.parseLong(node.attributeValue("filesize"));
        this.category_ = node.attributeValue("category");
        this.requirements_ = WWJDParser.wwjdDecode(node.attributeValue("requirements"));
        this.requirementsKeyword_ = node.attributeValue("requirementskeyword");
        this.usage_ = WWJDParser.wwjdDecode(node.attributeValue("usage"));
        this.history_ = WWJDParser.wwjdDecode(node.attributeValue("history"));
        this.lastSaveDate_ = node.attributeValue("lastsavedate");
        this.lastSaveBuild_ = node.attributeValue("lastsavebuild");
        this.buildNum_ = Long.parseLong(node.attributeValue("buildnumber"));
        this.legalTermsConditions_ = WWJDParser.wwjdDecode(node.attributeValue("legaltermsconditions"));
        this.userName_ = node.attributeValue("username");
        // The attribute is optional: if it is absent the field is null, while a present but
        // malformed value makes UUID.fromString throw IllegalArgumentException.
        this.userID_ = Optional
                .ofNullable(node.attributeValue("lastsaveuserid"))
                .map(UUID::fromString)
                .orElse(null);
        this.lastPublishDate_ = FormattedDate.parseDateValue(node.attributeValue("lastpublishdate"));
        this.avgElapsedTime_ = Long.parseLong(node.attributeValue("avgElapsedTime"));
        this.avgCpuTime_ = Long.parseLong(node.attributeValue("avgCpuTime"));
        this.avgPeakMemUsage_ = Long.parseLong(node.attributeValue("avgPeakMemUsage"));
        this.totalRuns_ = Long.parseLong(node.attributeValue("totalRuns"));

        // Process datasets
        final List<IFMEDataset> allDatasets = FMEDataset.getDatasetsFromNode(channelHelper, resourceHelper, node);
        this.sourceDatasets_ = new ArrayList<>();
        this.destinationDatasets_ = new ArrayList<>();

        // Each dataset goes into exactly one of the two lists, chosen by isSource.
        for (final IFMEDataset dataset : allDatasets)
        {
            if (dataset.isSource())
            {
                this.sourceDatasets_.add(dataset);
            }
            else
            {
                this.destinationDatasets_.add(dataset);
            }
        }

        // Feature types are collected from each dataset in list order, so this must run after the
        // split above; for example, source datasets with 2 and 3 feature types give 5 source
        // feature types.
        this.sourceFeatureTypes_ = new ArrayList<>();
        for (final IFMEDataset sourceDataset : this.sourceDatasets_)
        {
            this.sourceFeatureTypes_.addAll(sourceDataset.getFeatureTypes());
        }

        this.destinationFeatureTypes_ = new ArrayList<>();
        for (final IFMEDataset destDataset : this.destinationDatasets_)
        {
            this.destinationFeatureTypes_.addAll(destDataset.getFeatureTypes());
        }

        // Parameters, property accessor and resources are each parsed by their own class from this
        // same element.
        this.parameters_ = FMEParameter.getParametersFromNode(node);

        this.propAcc_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);

        this.resources_ = FMEResource.getResourcesFromNode(node);
    }

    @Override
    public String getName()
    {
        // The string getters return prettyUpString of the stored value rather than the field
        // itself; getUserName returns its field directly.
        return FMEServerUtils.prettyUpString(this.name_);
    }

    @Override
    public String getTitle()
    {
        return FMEServerUtils.prettyUpString(this.title_);
    }

    @Override
    public String getDescription()
    {
        return FMEServerUtils.prettyUpString(this.description_);
    }

    @Override
    public boolean getIsEnabled()
    {
        return this.isEnabled_;
    }

    @Override
    public List<IFMEParameter> getParameters()
    {
        return this.parameters_;
    }

    @Override
    public List<IFMEDataset> getSourceDatasets()
    {
        return this.sourceDatasets_;
    }

    @Override
    public List<IFMEDataset> getDestinationDatasets()
    {
        return this.destinationDatasets_;
    }

    @Override
    public List<IFMEFeatureType> getSourceFeatureTypes()
    {
        return this.sourceFeatureTypes_;
    }

    @Override
    public List<IFMEFeatureType> getDestinationFeatureTypes()
    {
        return this.destinationFeatureTypes_;
    }

    @Override
    public IFMEPropertyAccessor getPropertyAccessor()
    {
        return this.propAcc_;
    }

    @Override
    public List<IFMEResource> getResources()
    {
        return this.resources_;
    }

    @Override
    public long getFileSize()
    {
        return this.fileSize_;
    }

    @Override
    public void updatePropertyAccessor(final IFMEPropertyAccessor propertyAccessor) throws FMEServerException
    {
        if (propertyAccessor == null)
        {
            throw new FMEServerException(
                    this.resourceHelper_.getMessage("QSInvalidParameter", "propertyAccessor", null));
        }
        final IFMEServerRequestMessage request = this.channelHelper_
                .createRequestMessage("REP_UPDATE_WORKSPACEPROPERTYACCESSOR");
        request.appendString("workspaceID", String.valueOf(this.id_));
        request.append("propertyAccessorObject", propertyAccessor);
        this.channelHelper_.genericRequest(request);
    }

    /**
     * Parses only the first direct WORKSPACE_DEFINITIONS child and returns null when there is
     * none.
     */
    static IFMEWorkspace getWorkspaceFromNode(final IFMEServerChannel channelHelper, final FMEServerResourceHelper resourceHelper, final Element workspaceNode)
    {
        return Optional
                .ofNullable(workspaceNode.element("WORKSPACE_DEFINITIONS"))
                .map(node -> new FMEWorkspace(channelHelper, resourceHelper, node))
                .orElse(null);
    }

    /**
     * Parses every direct WORKSPACE_DEFINITIONS child in document order; an element with none
     * gives an empty list.
     */
    static List<IFMEWorkspace> getWorkspacesFromNode(final IFMEServerChannel channelHelper, final FMEServerResourceHelper resourceHelper, final Element workspacesNode)
    {
        return workspacesNode
                .elements("WORKSPACE_DEFINITIONS")
                .stream()
                .map(node -> new FMEWorkspace(channelHelper, resourceHelper, node))
                .collect(Collectors.toList());
    }

    /**
     * Casts to FMEWorkspace to read id_, so any other IFMEWorkspace implementation causes a
     * ClassCastException; the overload with an explicit ID handles those.
     */
    static void addElement(final IFMEWorkspace workspace, final Element root)
    {
        final FMEWorkspace baseWorkspace = (FMEWorkspace) workspace;
        addElement(baseWorkspace.id_, workspace, root);
    }

    /**
     * Adds one WORKSPACE_DEFINITIONS child to root, using the attribute names the node constructor
     * reads. Values come from the getters, so the strings written are the prettyUpString results
     * rather than the raw fields.
     */
    static void addElement(final long workspaceID, final IFMEWorkspace workspace, final Element root)
    {
        final Element elem = root.addElement("WORKSPACE_DEFINITIONS");
        elem.addAttribute("workspace_id", String.valueOf(workspaceID));
        elem.addAttribute("is_enabled", String.valueOf(workspace.getIsEnabled()));
        elem.addAttribute("name", workspace.getName());
        elem.addAttribute("title", workspace.getTitle());
        elem.addAttribute("description", WWJDParser.wwjdEncode(workspace.getDescription()));
        elem.addAttribute("filesize", String.valueOf(workspace.getFileSize()));
        elem.addAttribute("category", workspace.getCategory());
        elem.addAttribute("requirements", WWJDParser.wwjdEncode(workspace.getRequirements()));
        elem.addAttribute("requirementskeyword", workspace.getRequirementsKeyword());
        elem.addAttribute("usage", WWJDParser.wwjdEncode(workspace.getUsage()));
        elem.addAttribute("history", WWJDParser.wwjdEncode(workspace.getHistory()));
        elem.addAttribute("lastsavedate", workspace.getLastSaveDate());
        elem.addAttribute("lastsavebuild", workspace.getLastSaveBuild());
        elem.addAttribute("buildnumber", String.valueOf(workspace.getBuildNumber()));
        elem.addAttribute("legaltermsconditions", WWJDParser.wwjdEncode(workspace.getLegalTermsConditions()));
        elem.addAttribute("username", workspace.getUserName());
        // Written only when set, mirroring the optional read in the node constructor.
        if (workspace.getUserID() != null)
        {
            elem.addAttribute("lastsaveuserid", workspace.getUserID().toString());
        }
        elem.addAttribute("lastpublishdate", FormattedDate.formatDate(workspace.getLastPublishDate()));
        elem.addAttribute("avgElapsedTime", String.valueOf(workspace.getAvgElapsedTime()));
        elem.addAttribute("avgCpuTime", String.valueOf(workspace.getAvgCpuTime()));
        elem.addAttribute("avgPeakMemUsage", String.valueOf(workspace.getAvgPeakMemUsage()));
        elem.addAttribute("totalRuns", String.valueOf(workspace.getTotalRuns()));

        // Process datasets
        final List<IFMEDataset> datasets = new ArrayList<>();
        if (workspace.getDestinationDatasets() != null)
        {
            datasets.addAll(workspace.getDestinationDatasets());
        }
        if (workspace.getSourceDatasets() != null)
        {
            datasets.addAll(workspace.getSourceDatasets());
        }
        for (final IFMEDataset dataset : datasets)
        {
            FMEDataset.addElement(dataset, elem);
        }

        // Null lists and a null property accessor are skipped, so the output simply lacks those
        // children.
        if (workspace.getParameters() != null)
        {
            for (final IFMEParameter parameter : workspace.getParameters())
            {
                FMEParameter.addElement(parameter, elem);
            }
        }

        if (workspace.getPropertyAccessor() != null)
        {
            FMEPropertyAccessor.addElement(workspace.getPropertyAccessor(), elem);
        }

        if (workspace.getResources() != null)
        {
            for (final IFMEResource resource : workspace.getResources())
            {
                FMEResource.addElement(resource, elem);
            }
        }
    }

    @Override
    public String getCategory()
    {
        return FMEServerUtils.prettyUpString(this.category_);
    }

    @Override
    public String getRequirements()
    {
        return FMEServerUtils.prettyUpString(this.requirements_);
    }

    @Override
    public String getRequirementsKeyword()
    {
        return FMEServerUtils.prettyUpString(this.requirementsKeyword_);
    }

    @Override
    public String getUsage()
    {
        return FMEServerUtils.prettyUpString(this.usage_);
    }

    @Override
    public String getHistory()
    {
        return FMEServerUtils.prettyUpString(this.history_);
    }

    @Override
    public String getLastSaveDate()
    {
        return FMEServerUtils.prettyUpString(this.lastSaveDate_);
    }

    @Override
    public String getLastSaveBuild()
    {
        return FMEServerUtils.prettyUpString(this.lastSaveBuild_);
    }

    @Override
    public long getBuildNumber()
    {
        return this.buildNum_;
    }

    @Override
    public String getLegalTermsConditions()
    {
        return FMEServerUtils.prettyUpString(this.legalTermsConditions_);
    }

    @Override
    public UUID getUserID()
    {
        return this.userID_;
    }

    @Override
    public String getUserName()
    {
        return this.userName_;
    }

    @Override
    public Date getLastPublishDate()
    {
        return this.lastPublishDate_;
    }

    @Override
    public long getAvgElapsedTime()
    {
        return this.avgElapsedTime_;
    }

    @Override
    public long getAvgCpuTime()
    {
        return this.avgCpuTime_;
    }

    @Override
    public double getAvgCpuPct()
    {
        // Average CPU time as a percentage of average elapsed time; for example, 300 and 1200 give
        // 25.0. An elapsed time of zero or less returns 0.0 instead of dividing.
        return this.getAvgElapsedTime() > 0
                ? ((((double) this.getAvgCpuTime()) / this.getAvgElapsedTime()) * 100.0)
                : 0.0D;
    }

    @Override
    public long getAvgPeakMemUsage()
    {
        return this.avgPeakMemUsage_;
    }

    @Override
    public long getTotalRuns()
    {
        return this.totalRuns_;
    }

    @Override
    public void encodeTo(final Element root)
    {
        // Goes through the casting overload, so the element carries this instance's own ID.
        FMEWorkspace.addElement(this, root);
    }
}
