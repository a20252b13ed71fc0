/*
 * Describes a published workspace, exposing its metadata, parameters, datasets, feature types,
 * resources, packages and run statistics. It extends IEncodable, so any implementation must also
 * meet that interface.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.datavirtualization.WorkspaceDataVirtualizationProperties;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IFMEWorkspace extends IEncodable {
    String getName();

    String getTitle();

    String getDescription();

    boolean getIsEnabled();

    List<IFMEParameter> getParameters();

    List<IFMEDataset> getSourceDatasets();

    List<IFMEDataset> getDestinationDatasets();

    List<IFMEFeatureType> getSourceFeatureTypes();

    List<IFMEFeatureType> getDestinationFeatureTypes();

    IFMEPropertyAccessor getPropertyAccessor();

    List<IFMEResource> getResources();

    /**
     * The only method here that takes an argument, and the only one that declares
     * FMEServerException.
     */
    void updatePropertyAccessor(IFMEPropertyAccessor propertyAccessor) throws FMEServerException;

    long getFileSize();

    String getCategory();

    String getRequirements();

    String getRequirementsKeyword();

    String getUsage();

    String getHistory();

    /**
     * Returns the last save date as a String, whereas getLastPublishDate returns a java.util.Date.
     */
    String getLastSaveDate();

    String getLastSaveBuild();

    long getBuildNumber();

    String getLegalTermsConditions();

    UUID getUserID();

    String getUserName();

    Date getLastPublishDate();

    long getAvgElapsedTime();

    long getAvgCpuTime();

    double getAvgCpuPct();

    long getAvgPeakMemUsage();

    long getTotalRuns();

    long getTotalElapsedTime();

    long getTotalCpuTime();

    long getTotalPeakMemUsage();

    List<IFMEPackage> getPackages();

    List<String> getDeploymentParameters();

    WorkspaceDataVirtualizationProperties getWorkspaceDataVirtualizationProperties();
}
