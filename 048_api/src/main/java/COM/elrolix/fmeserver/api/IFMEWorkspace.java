/*
 * Declares the full, encodable description of one workspace: its descriptive text and enabled
 * flag, its parameters, its source and destination datasets and feature types, its resources, and
 * file and save metadata. Every member is a getter except updatePropertyAccessor, which can throw
 * FMEServerException. List results are typed as ArrayList rather than List, so implementations
 * must return that concrete class.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Date;

public interface IFMEWorkspace extends IEncodable
{
  // get workspace name, title, description, etc
  String           getName();
  String           getTitle();
  String           getDescription();
  boolean          getIsEnabled();
  ArrayList<IFMEParameter>   getParameters();
  ArrayList<IFMEDataset>     getSourceDatasets();
  ArrayList<IFMEDataset>     getDestinationDatasets();
  ArrayList<IFMEFeatureType> getSourceFeatureTypes();
  ArrayList<IFMEFeatureType> getDestinationFeatureTypes();
  IFMEPropertyAccessor getPropertyAccessor();
  ArrayList<IFMEResource>    getResources();
  void             updatePropertyAccessor(IFMEPropertyAccessor p) throws FMEServerException;
  
  long    getFileSize();
  String  getCategory();
  String  getRequirements();
  String  getRequirementsKeyword();
  String  getUsage();
  String  getHistory();
  String  getLastSaveDate();
  String  getLastSaveBuild();
  long    getBuildNumber();
  String  getLegalTermsConditions();
  String  getUserName();
  Date    getLastPublishDate();
  boolean getIsVersioned();
}
