/*
 * Holds the metadata of one published workspace: descriptive text, save and publish details, run
 * statistics, its source and destination datasets with their feature types, parameters, property
 * accessor, resources and connections. Instances come either from plain values through the two
 * public value constructors, both of which delegate to the private one, or from a
 * WORKSPACE_DEFINITIONS XML element read by the Element constructor. addElement writes that
 * element back using the same attribute names, and encodeTo routes through it, so reading and
 * writing form a round trip for the attributes they share. Every field is final; only
 * updatePropertyAccessor talks to the server, through the channel and resource helpers that the
 * Element constructor stores.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.datavirtualization.WorkspaceDataVirtualizationProperties;
import COM.elrolix.fmeserver.api.namedconnection.FMEWorkspaceConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWorkspaceConnection;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.json.JSONObject;

/**
 * An implementation of IFMEWorkspace.
 * 
 */
public class FMEWorkspace implements IFMEWorkspace, IFMEServerMessageConstants
{

	/**
	 * Used only by updatePropertyAccessor to build, send and report on requests; the Element
	 * constructor stores the passed helpers, while the value constructors set both to null, so
	 * updatePropertyAccessor needs an instance read from XML.
	 */
	private final IFMEServerChannel channelHelper_;
	private final FMEServerResourceHelper resourceHelper_;

	private final long id_;
	private final String name_;
	private final String title_;
	private final String description_;
	private final boolean isEnabled_;
	private final long fileSize_;
	private final String category_;
	private final String requirements_;
	private final String requirementsKeyword_;
	private final String usage_;
	private final String history_;
	/**
	 * The last save date stays the raw attribute string, whereas lastPublishDate_ is parsed into a
	 * Date by FormattedDate on read and formatted back on write.
	 */
	private final String lastSaveDate_;
	private final String lastSaveBuild_;
	private final long buildNum_;
	private final String legalTermsConditions_;
	/**
	 * Null when no saving user is known: the first public constructor passes null, and the Element
	 * constructor yields null when the lastsaveuserid attribute is absent.
	 */
	private final UUID userID_;
	private final String userName_;
	private final Date lastPublishDate_;
    /**
     * Set only by the first public constructor; the second public constructor and the Element
     * constructor fix it at false.
     */
    private final boolean writesARData_;
	/**
	 * Run statistics: the first public constructor zeroes all seven, and the Element constructor
	 * requires each one as a numeric attribute.
	 */
	private final long avgElapsedTime_;
	private final long avgCpuTime_;
	private final long avgPeakMemUsage_;
	private final long totalElapsedTime_;
	private final long totalCpuTime_;
	private final long totalPeakMemUsage_;
	private final long totalRuns_;

	/**
	 * These lists are stored by reference and returned by their getters without copying, so
	 * changes a caller makes through a getter are seen by this workspace and by addElement.
	 */
	private final List<IFMEDataset> destinationDatasets_;
	private final List<IFMEFeatureType> destinationFeatureTypes_;
	private final List<IFMEParameter> parameters_;
	/**
	 * Non-null only through the first public constructor; the second public constructor and the
	 * Element constructor store null, and addElement never writes these.
	 */
	private final List<JSONObject> jsonParameters_;
	private final List<String> deploymentParameters_;
	private final List<IFMEWorkspaceConnection> connections_;
	private final List<IFMEPackage> packages_;
	private final List<IFMEDataset> sourceDatasets_;
	private final List<IFMEFeatureType> sourceFeatureTypes_;
	private final List<IFMEResource> resources_;
	private final WorkspaceDataVirtualizationProperties workspaceDataVirtualizationProperties_;

	private final IFMEPropertyAccessor propAcc_;

	/**
	 * Builds a workspace not yet tied to a server record: id -1, no user ID, an empty user name,
	 * zero run statistics and no resources, while JSON parameters, packages, deployment parameters
	 * and data virtualization properties are taken as given.
	 */
	public FMEWorkspace(final String name, final String title, final String description,
			final boolean isEnabled, final long fileSize, final String category,
			final String requirements, final String requirementsKeyword,
			final String usage, final String history, final String lastSaveDate, final String lastSaveBuild,
			final long buildNum, final String legalTermsConditions, final Date lastPublishDate,
			final boolean writesARData,
			final List<IFMEDataset> destinationDatasets,
			final List<IFMEFeatureType> destinationFeatureTypes,
			final List<IFMEParameter> parameters,
			final List<JSONObject> jsonParameters,
			final List<IFMEDataset> sourceDatasets,
			final List<IFMEFeatureType> sourceFeatureTypes,
			final IFMEPropertyAccessor propAcc,
			final List<IFMEWorkspaceConnection> connections,
			final List<IFMEPackage> packages,
			final List<String> deploymentParameters,
			final WorkspaceDataVirtualizationProperties workspaceDataVirtualizationProperties)
	{

		// Arguments follow the private constructor's order, where the seven statistics run total
		// elapsed, total CPU, total peak memory, average elapsed, average CPU, average peak
		// memory, total runs; because all are long, a reorder would silently swap values instead
		// of failing to compile.
		this(-1, name, title, description, isEnabled, fileSize, category, requirements,
				requirementsKeyword, usage, history, lastSaveDate, lastSaveBuild, buildNum,
				legalTermsConditions, null, "" /* userName */, lastPublishDate, writesARData, 0L /* totalTimes */, 0L,
                0L, 0L /* avgTimes */, 0L, 0L, 0L /* totalRuns */,
				destinationDatasets,
				destinationFeatureTypes,
				parameters,
				jsonParameters,
				sourceDatasets,
				sourceFeatureTypes,
				propAcc,
				null /* resources */,
				connections,
				packages,
				deploymentParameters,
                workspaceDataVirtualizationProperties);

	}

	/**
	 * Builds a workspace with a known id, user and run statistics, but without writesARData, JSON
	 * parameters or data virtualization properties.
	 */
	public FMEWorkspace(final long id, final String name, final String title,
			final String description, final boolean isEnabled, final long fileSize,
			final String category, final String requirements, final String requirementsKeyword,
			final String usage, final String history, final String lastSaveDate, final String lastSaveBuild,
			final long buildNum, final String legalTermsConditions, final UUID userID, final String userName,
			final Date lastPublishDate, final long totalElapsedTime, final long totalCpuTime,
			final long totalPeakMemUsage, final long avgElapsedTime, final long avgCpuTime,
			final long avgPeakMemUsage, final long totalRuns,
			final List<IFMEDataset> destinationDatasets,
			final List<IFMEFeatureType> destinationFeatureTypes,
			final List<IFMEParameter> parameters,
			final List<IFMEDataset> sourceDatasets,
			final List<IFMEFeatureType> sourceFeatureTypes,
			final IFMEPropertyAccessor propAcc,
			final List<IFMEResource> resources)
	{

        // Fills the values this constructor lacks: writesARData false, JSON parameters null, empty
        // lists for connections, packages and deployment parameters, and null data virtualization
        // properties. Collections.emptyList is immutable, so adding to those lists throws
        // UnsupportedOperationException.
        this(id, name, title,
                description, isEnabled, fileSize, category,
                requirements, requirementsKeyword, usage,
                history, lastSaveDate, lastSaveBuild, buildNum,
                legalTermsConditions, userID, userName,
                lastPublishDate, false,
                totalElapsedTime, totalCpuTime, totalPeakMemUsage,
                avgElapsedTime, avgCpuTime, avgPeakMemUsage, totalRuns,
                destinationDatasets, destinationFeatureTypes, parameters, null, sourceDatasets, sourceFeatureTypes, propAcc, resources,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null);

	}

	/**
	 * The single place where the value constructors assign every field; it leaves both server
	 * helpers null.
	 */
	private FMEWorkspace(final long id, final String name, final String title,
			final String description, final boolean isEnabled, final long fileSize,
            final String category, final String requirements, final String requirementsKeyword,
			final String usage, final String history, final String lastSaveDate, final String lastSaveBuild,
			final long buildNum, final String legalTermsConditions, final UUID userID, final String userName,
			final Date lastPublishDate, final boolean writesARData, final long totalElapsedTime, final long totalCpuTime,
			final long totalPeakMemUsage, final long avgElapsedTime, final long avgCpuTime,
            final long avgPeakMemUsage, final long totalRuns,
			final List<IFMEDataset> destinationDatasets,
			final List<IFMEFeatureType> destinationFeatureTypes,
			final List<IFMEParameter> parameters,
			final List<JSONObject> jsonParameters,
			final List<IFMEDataset> sourceDatasets,
			final List<IFMEFeatureType> sourceFeatureTypes,
			final IFMEPropertyAccessor propAcc,
			final List<IFMEResource> resources,
			final List<IFMEWorkspaceConnection> connections,
			final List<IFMEPackage> packages,
			final List<String> deploymentParameters,
			final WorkspaceDataVirtualizationProperties workspaceDataVirtualizationProperties)
	{

		channelHelper_ = null;
		resourceHelper_ = null;

		id_ = id;
		name_ = name;
		title_ = title;
		description_ = description;
		isEnabled_ = isEnabled;
		fileSize_ = fileSize;
		category_ = category;
		requirements_ = requirements;
		requirementsKeyword_ = requirementsKeyword;
		usage_ = usage;
		history_ = history;
		lastSaveDate_ = lastSaveDate;
		lastSaveBuild_ = lastSaveBuild;
		buildNum_ = buildNum;
		legalTermsConditions_ = legalTermsConditions;
		userID_ = userID;
		userName_ = userName;
		lastPublishDate_ = lastPublishDate;
        writesARData_ = writesARData;
		totalElapsedTime_ = totalElapsedTime;
		totalCpuTime_ = totalCpuTime;
		totalPeakMemUsage_ = totalPeakMemUsage;
		avgElapsedTime_ = avgElapsedTime;
		avgCpuTime_ = avgCpuTime;
		avgPeakMemUsage_ = avgPeakMemUsage;
		totalRuns_ = totalRuns;

		destinationDatasets_ = destinationDatasets;
		destinationFeatureTypes_ = destinationFeatureTypes;

		parameters_ = parameters;
        jsonParameters_ = jsonParameters;

		sourceDatasets_ = sourceDatasets;
		sourceFeatureTypes_ = sourceFeatureTypes;
		propAcc_ = propAcc;
		resources_ = resources;

		connections_ = connections;
		packages_ = packages;
		deploymentParameters_ = deploymentParameters;

		workspaceDataVirtualizationProperties_ = workspaceDataVirtualizationProperties;

	}

	/**
	 * Numeric attributes workspace_id, filesize, buildnumber and the seven statistics must be
	 * present and numeric, since Long.parseLong throws NumberFormatException on null or
	 * non-numeric text. Boolean.parseBoolean yields false for anything but a case-insensitive
	 * "true", including a missing is_enabled.
	 */
	public FMEWorkspace(final IFMEServerChannel channelHelper,
			final FMEServerResourceHelper resourceHelper, final Element node)
	{

		channelHelper_ = channelHelper;
		resourceHelper_ = resourceHelper;

		id_ = Long.parseLong(node.attributeValue("workspace_id"));
		isEnabled_ = Boolean.parseBoolean(node.attributeValue("is_enabled"));
		name_ = node.attributeValue("name");
		title_ = node.attributeValue("title");
		// Description, requirements, usage, history and legal terms are stored after
		// FMEParsableTextDecode, matching the FMEParsableTextEncode that addElement applies to the
		// same five attributes.
		description_ = FMEParsableTextUtil.FMEParsableTextDecode(node
				.attributeValue("description"));
		fileSize_ = Long.parseLong(node.attributeValue("filesize"));
		category_ = node.attributeValue("category");
		requirements_ = FMEParsableTextUtil.FMEParsableTextDecode(node
				.attributeValue("requirements"));
		requirementsKeyword_ = node.attributeValue("requirementskeyword");
		usage_ = FMEParsableTextUtil.FMEParsableTextDecode(node
				.attributeValue("usage"));
		history_ = FMEParsableTextUtil.FMEParsableTextDecode(node
				.attributeValue("history"));
		lastSaveDate_ = node.attributeValue("lastsavedate");
		lastSaveBuild_ = node.attributeValue("lastsavebuild");
		buildNum_ = Long.parseLong(node.attributeValue("buildnumber"));
		legalTermsConditions_ = FMEParsableTextUtil
				.FMEParsableTextDecode(node.attributeValue("legaltermsconditions"));
		userName_ = node.attributeValue("username");
		// A missing attribute gives null rather than an exception; a present but malformed value
		// makes UUID.fromString throw IllegalArgumentException.
		userID_ = Optional.ofNullable(node.attributeValue("lastsaveuserid")).map(UUID::fromString).orElse(null);
		lastPublishDate_ = FormattedDate.parseDateValue(node.attributeValue("lastpublishdate"));
		// The element carries no attribute for this flag, and addElement writes none.
		writesARData_ = false;
		avgElapsedTime_ = Long.parseLong(node.attributeValue("avgElapsedTime"));
		avgCpuTime_ = Long.parseLong(node.attributeValue("avgCpuTime"));
		avgPeakMemUsage_ = Long.parseLong(node.attributeValue("avgPeakMemUsage"));
		totalRuns_ = Long.parseLong(node.attributeValue("totalRuns"));
		totalElapsedTime_ = Long.parseLong(node.attributeValue("totalElapsedTime"));
		totalCpuTime_ = Long.parseLong(node.attributeValue("totalCpuTime"));
		totalPeakMemUsage_ = Long.parseLong(node.attributeValue("totalPeakMemUsage"));

		// Datasets arrive as one combined list and are split here by isSource, so the order in
		// which addElement writes them does not decide which list each lands in.
		final List<IFMEDataset> allDatasets = FMEDataset
                .getDatasetsFromNode(channelHelper, resourceHelper, node);

		sourceDatasets_ = new ArrayList<>();
		destinationDatasets_ = new ArrayList<>();

		for (final IFMEDataset dataset : allDatasets) {
			if (dataset.isSource()) {
				sourceDatasets_.add(dataset);
			} else {
				destinationDatasets_.add(dataset);
			}
		}

		// Feature types are flattened in dataset order; for example, source datasets holding 2 and
		// then 3 feature types give a five-entry list with the first dataset's two first.
		sourceFeatureTypes_ = new ArrayList<>();
		for (final IFMEDataset sourceDataset : sourceDatasets_) {
			sourceFeatureTypes_.addAll(sourceDataset.getFeatureTypes());
		}

		destinationFeatureTypes_ = new ArrayList<>();
		for (final IFMEDataset destinationDataset : destinationDatasets_) {
			destinationFeatureTypes_.addAll(destinationDataset
					.getFeatureTypes());
		}

        // Parameters, property accessor, resources and connections are each parsed by their own
        // class from the same element.
        parameters_ = FMEParameter.getParametersFromNode(node);
        jsonParameters_ = null;

		propAcc_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
		resources_ = FMEResource.getResourcesFromNode(node);
		connections_ = FMEWorkspaceConnection.getConnectionsFromNode(node);
        // Packages and deployment parameters have no representation in the element and come back
        // as immutable empty lists; JSON parameters and data virtualization properties come back
        // null.
        packages_ = Collections.emptyList();
        deploymentParameters_ = Collections.emptyList();
		workspaceDataVirtualizationProperties_ = null;
	}

    @Override
    public String getName()
    {

        // Most text getters pass the stored value through FMEServerUtils.prettyUpString instead of
        // returning it raw; getUserName does not. Because addElement writes getter results, the
        // written values are the processed ones.
        return FMEServerUtils.prettyUpString(name_);
    }

    @Override
    public String getTitle()
    {

        return FMEServerUtils.prettyUpString(title_);
    }

    @Override
    public String getDescription()
    {

        return FMEServerUtils.prettyUpString(description_);
    }

    @Override
    public boolean getIsEnabled()
    {

        return isEnabled_;
    }

    @Override
    public List<IFMEParameter> getParameters()
    {

        return parameters_;
    }

    public List<JSONObject> getJsonParameters()
    {
        // Null unless the workspace was built with the first public constructor.
        return jsonParameters_;
    }

    public List<IFMEWorkspaceConnection> getConnections()
    {

        return connections_;
    }

    @Override
    public List<IFMEDataset> getSourceDatasets()
    {

        return sourceDatasets_;
    }

    @Override
    public List<IFMEDataset> getDestinationDatasets()
    {

        return destinationDatasets_;
    }

    @Override
    public List<IFMEFeatureType> getSourceFeatureTypes()
    {

        return sourceFeatureTypes_;
    }

    @Override
    public List<IFMEFeatureType> getDestinationFeatureTypes()
    {

        return destinationFeatureTypes_;
    }

    @Override
    public IFMEPropertyAccessor getPropertyAccessor()
    {

        return propAcc_;
    }

    @Override
    public List<IFMEResource> getResources()
    {

        // Null for workspaces built with the first public constructor, a case addElement checks
        // for before writing resources.
        return resources_;
    }

    @Override
    public long getFileSize()
    {

        return fileSize_;
    }

    @Override
    public void updatePropertyAccessor(final IFMEPropertyAccessor propertyAccessor)
            throws FMEServerException
    {

        // A null accessor is rejected before any request is built, with the message looked up
        // under QSInvalidParameter.
        if (propertyAccessor == null)
        {
            throw new FMEServerException(resourceHelper_.getMessage(
                    "QSInvalidParameter", "propertyAccessor", null));
        }

        // The request identifies the workspace by id_ as text and carries the new accessor;
        // propAcc_ is final and is not changed, so getPropertyAccessor keeps returning the value
        // held before the call.
        final IFMEServerRequestMessage request = channelHelper_
                .createRequestMessage("REP_UPDATE_WORKSPACEPROPERTYACCESSOR");

        request.appendString("workspaceID", String.valueOf(id_));
        request.append("propertyAccessorObject", propertyAccessor);

        channelHelper_.genericRequest(request);

    }

    static IFMEWorkspace getWorkspaceFromNode(
			final IFMEServerChannel channelHelper,
			final FMEServerResourceHelper resourceHelper, final Element workspaceNode)
	{

		// Reads only the first WORKSPACE_DEFINITIONS child of the given node, as dom4j's element
		// returns the first match, and returns null when there is none.
		return Optional.ofNullable(workspaceNode.element("WORKSPACE_DEFINITIONS"))
                .map(node -> new FMEWorkspace(channelHelper, resourceHelper, node))
                .orElse(null);
	}

	static List<IFMEWorkspace> getWorkspacesFromNode(
			final IFMEServerChannel channelHelper,
			final FMEServerResourceHelper resourceHelper, final Element workspacesNode) {

        // Produces one workspace per WORKSPACE_DEFINITIONS child, in document order; a node with
        // no such children gives an empty list.
        return workspacesNode.elements("WORKSPACE_DEFINITIONS").stream()
                .map(node -> new FMEWorkspace(channelHelper, resourceHelper, node)).collect(Collectors.toList());
    }

	static void addElement(final IFMEWorkspace workspace, final Element root)
	{

        // The workspace must be an FMEWorkspace, because the id is read from its private field;
        // any other implementation throws ClassCastException, and such callers must use the
        // overload that takes the id explicitly.
        final FMEWorkspace baseWorkspace = (FMEWorkspace) workspace;

        addElement(baseWorkspace.id_, workspace, root);
	}

	static void addElement(final long workspaceID, final IFMEWorkspace workspace, final Element root)
	{

		// A new child is appended even if root already has one, so two calls write two workspace
		// elements.
		final Element elem = root.addElement("WORKSPACE_DEFINITIONS");
        elem.addAttribute("workspace_id", String.valueOf(workspaceID));
		elem.addAttribute("is_enabled", String.valueOf(workspace.getIsEnabled()));
		elem.addAttribute("name", workspace.getName());
		elem.addAttribute("title", workspace.getTitle());
		elem.addAttribute("description", FMEParsableTextUtil
				.FMEParsableTextEncode(workspace.getDescription()));
		elem.addAttribute("filesize", String.valueOf(workspace.getFileSize()));
		elem.addAttribute("category", workspace.getCategory());
		elem.addAttribute("requirements", FMEParsableTextUtil
				.FMEParsableTextEncode(workspace.getRequirements()));
		elem.addAttribute("requirementskeyword", workspace.getRequirementsKeyword());
		elem.addAttribute("usage", FMEParsableTextUtil
				.FMEParsableTextEncode(workspace.getUsage()));
		elem.addAttribute("history", FMEParsableTextUtil
				.FMEParsableTextEncode(workspace.getHistory()));
		elem.addAttribute("lastsavedate", workspace.getLastSaveDate());
		elem.addAttribute("lastsavebuild", workspace.getLastSaveBuild());
		elem.addAttribute("buildnumber", String.valueOf(workspace.getBuildNumber()));
		elem.addAttribute("legaltermsconditions", FMEParsableTextUtil
				.FMEParsableTextEncode(workspace.getLegalTermsConditions()));
		elem.addAttribute("username", workspace.getUserName());
		// The attribute is omitted for a null user ID, which the Element constructor reads back as
		// null.
		if (workspace.getUserID() != null)
		{
            elem.addAttribute("lastsaveuserid", workspace.getUserID().toString());
		}
		// lastpublishdate goes through FormattedDate.formatDate, the counterpart of parseDateValue
		// on read, while lastsavedate is written as plain text.
		elem.addAttribute("lastpublishdate", FormattedDate.formatDate(workspace.getLastPublishDate()));
        elem.addAttribute("avgElapsedTime", String.valueOf(workspace.getAvgElapsedTime()));
        elem.addAttribute("avgCpuTime", String.valueOf(workspace.getAvgCpuTime()));
        elem.addAttribute("avgPeakMemUsage", String.valueOf(workspace.getAvgPeakMemUsage()));
        elem.addAttribute("totalRuns", String.valueOf(workspace.getTotalRuns()));
        elem.addAttribute("totalElapsedTime", String.valueOf(workspace.getTotalElapsedTime()));
        elem.addAttribute("totalCpuTime", String.valueOf(workspace.getTotalCpuTime()));
        elem.addAttribute("totalPeakMemUsage", String.valueOf(workspace.getTotalPeakMemUsage()));

        // Destination datasets are written before source ones, and either list is skipped when
        // null; the Element constructor later separates them again with isSource.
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

        // Parameters, property accessor and resources are optional here; connections, packages,
        // deployment parameters, JSON parameters and writesARData are not written at all.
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

		return buildNum_;
	}

	@Override
    public String getLegalTermsConditions()
	{

        return FMEServerUtils.prettyUpString(legalTermsConditions_);
	}

	@Override
    public UUID getUserID()
	{

		return userID_;
	}

	@Override
    public String getUserName()
	{

		return userName_;
	}

	@Override
	public Date getLastPublishDate() {
		return lastPublishDate_;
	}

    public boolean getWritesARData() {
        return writesARData_;
    }

	@Override
    public long getAvgElapsedTime()
	{

		return avgElapsedTime_;
	}

	@Override
    public long getAvgCpuTime()
	{

		return avgCpuTime_;
	}

	@Override
    public double getAvgCpuPct()
	{

		// Gives the share of elapsed time spent on CPU as a percentage, for example 30 CPU over
		// 120 elapsed gives 25.0; an elapsed time of zero or less returns 0.0 instead of dividing
		// by it.
		return getAvgElapsedTime() > 0 ? (double) getAvgCpuTime()/(double) getAvgElapsedTime()*100.0 : 0.0;
	}

	@Override
    public long getAvgPeakMemUsage()
	{

		return avgPeakMemUsage_;
	}

	@Override
    public long getTotalRuns()
	{

		return totalRuns_;
	}

	@Override
    public long getTotalElapsedTime()
	{

		return totalElapsedTime_;
	}

	@Override
    public long getTotalCpuTime()
	{

		return totalCpuTime_;
	}

	@Override
    public long getTotalPeakMemUsage()
	{

		return totalPeakMemUsage_;
	}

	@Override
    public List<IFMEPackage> getPackages()
	{

		// An immutable empty list except from the first public constructor, which stores the list
		// it is given.
		return packages_;
	}

	@Override
    public List<String> getDeploymentParameters()
	{

		return deploymentParameters_;
	}

	@Override
    public WorkspaceDataVirtualizationProperties getWorkspaceDataVirtualizationProperties()
	{

		// Null except from the first public constructor.
		return workspaceDataVirtualizationProperties_;
	}

	@Override
    public void encodeTo(final Element root)
	{
		// Uses the casting overload, so the written workspace_id is this instance's id_.
		addElement(this, root);
	}
}
