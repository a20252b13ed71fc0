/*
 * Read-only view of a published workspace: descriptive text, parameters, source and destination
 * datasets and feature types, resources, file size, build and save data, owner, and run
 * statistics. It extends IEncodable, so an implementation can also write itself out.
 * updatePropertyAccessor is the only member here that changes state, and the only one that
 * declares FMEServerException.
 */
package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IFMEWorkspace extends IEncodable
{
   String                    getName();

   String                    getTitle();

   String                    getDescription();

   boolean                   getIsEnabled();

   List<IFMEParameter>       getParameters();

   List<IFMEDataset>         getSourceDatasets();

   List<IFMEDataset>         getDestinationDatasets();

   List<IFMEFeatureType>     getSourceFeatureTypes();

   List<IFMEFeatureType>     getDestinationFeatureTypes();

   IFMEPropertyAccessor      getPropertyAccessor();

   List<IFMEResource>        getResources();

   void                      updatePropertyAccessor(IFMEPropertyAccessor accessor) throws FMEServerException;

   long                      getFileSize();

   String                    getCategory();

   String                    getRequirements();

   String                    getRequirementsKeyword();

   String                    getUsage();

   String                    getHistory();

   /**
    * The last save date comes back as a String, while getLastPublishDate below returns a Date.
    */
   String                    getLastSaveDate();

   String                    getLastSaveBuild();

   long                      getBuildNumber();

   String                    getLegalTermsConditions();

   UUID                      getUserID();

   String                    getUserName();

   Date                      getLastPublishDate();

   long                      getAvgElapsedTime();

   long                      getAvgCpuTime();

   double                    getAvgCpuPct();

   long                      getAvgPeakMemUsage();

   long                      getTotalRuns();
}
