package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Describes one dataset. It keeps the channel and resource helper so updatePropertyAccessor can
 * send a request and build error messages.
 */
public class FMEDataset implements IFMEDataset, IFMEServerMessageConstants
{
   private IFMEServerChannel channelHelper_ = null;

   private FMEServerResourceHelper resourceHelper_ = null;

   private long id_;
   private String format_ = null;

   private String name_ = null;

   private String location_ = null;

   private boolean isSource_;

   private ArrayList< IFMEFeatureType > featureTypes_ = null;

   private IFMEPropertyAccessor propAccessor_ = null;

   /**
    * constructor
    * 
    * @param in_channel
    * @param in_resourceHandler
    * @param in_id
    * @param in_format
    * @param in_name
    * @param in_location
    * @param in_isSource
    * @param in_featureTypes
    * @param in_propAccessor
    */
   public FMEDataset(IFMEServerChannel in_channel, FMEServerResourceHelper in_resourceHandler, long in_id,
      String in_format, String in_name, String in_location, boolean in_isSource,
      ArrayList< IFMEFeatureType > in_featureTypes, IFMEPropertyAccessor in_propAccessor)
   {
      channelHelper_ = in_channel;
      resourceHelper_ = in_resourceHandler;
      id_ = in_id;
      format_ = in_format;
      name_ = in_name;
      location_ = in_location;
      isSource_ = in_isSource;
      featureTypes_ = in_featureTypes;
      propAccessor_ = in_propAccessor;
   }

   /**
    * constructor
    * 
    * @param in_channel
    * @param in_resourceHandler
    * @param in_config
    */
   public FMEDataset(IFMEServerChannel in_channel, FMEServerResourceHelper in_resourceHandler, Node in_config)
   {
      channelHelper_ = in_channel;
      resourceHelper_ = in_resourceHandler;
      // A missing or non-numeric dataset_id throws NumberFormatException.
      id_ = Long.valueOf(in_config.valueOf("@dataset_id"));
      format_ = in_config.valueOf("@format");
      name_ = in_config.valueOf("@name");
      location_ = in_config.valueOf("@location");
      isSource_ = Boolean.valueOf(in_config.valueOf("@is_source"));
      // Feature types come from FEATURE_TYPE children of this node and share this dataset's
      // channel and resource helper.
      featureTypes_ = FMEFeatureType.getFeatureTypesFromNode(in_channel, in_resourceHandler, in_config);
      propAccessor_ = FMEPropertyAccessor.getPropertyAccessorFromNode(in_config);
   }

   /**
    * @return the related FME Server RepositoryDataset string
    */
   @Override
   public String getName()
   {
      return FMEServerUtils.prettyUpString(name_);
   }

   /**
    * @return list of FMEFeatureTypes related to the RepositoryDataset request.
    */
   @Override
   public ArrayList< IFMEFeatureType > getFeatureTypes()
   {
      return featureTypes_;
   }

   /**
    * @return format of the related RepositoryDataset.
    */
   @Override
   public String getFormat()
   {
      return FMEServerUtils.prettyUpString(format_);
   }

   /**
    * @return the location of the dataset.
    */
   @Override
   public String getLocation()
   {
      return FMEServerUtils.prettyUpString(location_);
   }

   /**
    * @return true if the related dataset request is a source dataset. False means it is a destination dataset.
    */
   @Override
   public boolean isSource()
   {
      return isSource_;
   }

   /**
    * @return properties of the given dataset
    */
   @Override
   public IFMEPropertyAccessor getPropertyAccessor()
   {
      return propAccessor_;
   }

   /**
    * Sends the given propertyAccessor to the server as the property accessor of this dataset.
    * 
    * @param in_propertyAccessor
    *           the propertyAccessor for this dataset; must not be null.
    * @throws FMEServerException
    */
   @Override
   public void updatePropertyAccessor(IFMEPropertyAccessor in_propertyAccessor) throws FMEServerException
   {
      // Null is rejected before any request is created, so nothing is sent.
      if (in_propertyAccessor == null)
      {
         throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "propertyAccessor", null));
      }

      // Only the server is updated. propAccessor_ is left as it was, so getPropertyAccessor still
      // returns the previous accessor.
      IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_UPDATE_DATASETPROPERTYACCESSOR");

      request.appendString("datasetID", String.valueOf(id_));
      request.append("propertyAccessorObject", in_propertyAccessor);

      channelHelper_.genericRequest(request);
   }

   /**
    * Changes only this local object. Nothing is sent to the server.
    */
   public void setFeatureTypes(ArrayList< IFMEFeatureType > in_featureTypes)
   {
      featureTypes_ = in_featureTypes;
   }

   public void setLocation(String in_location)
   {
      location_ = in_location;
   }

   /**
    * Get a list of Datasets from a DOM node.
    * 
    * @param in_channelHelper
    * @param in_resourceHelper
    * @param in_datasetsNode
    * @return an ArrayList of IFMEDatasets representing dataset nodes.
    */
   public static ArrayList< IFMEDataset > getDatasetsFromNode(IFMEServerChannel in_channelHelper,
      FMEServerResourceHelper in_resourceHelper, Node in_datasetsNode)
   {
      ArrayList< IFMEDataset > datasets = new ArrayList< IFMEDataset >();
      // Only direct DATASET children match. With none, the result is an empty list.
      List< Node > nodes = in_datasetsNode.selectNodes("./DATASET");

      for (Node node : nodes)
      {
         FMEDataset dataset = new FMEDataset(in_channelHelper, in_resourceHelper, node);
         datasets.add(dataset);
      }
      return datasets;
   }

   /**
    * Adds the FMEDataset parameter to root element of the XML file.
    * 
    * @param in_dst
    * @param in_root
    * @return the newly added element
    */
   static Element addElement(IFMEDataset in_dst, Element in_root)
   {
      // The id sits only in this class's private field, so any IFMEDataset that is not an
      // FMEDataset throws ClassCastException here. Use the overload that takes an id for other
      // implementations.
      FMEDataset baseDataset = (FMEDataset) in_dst;

      return addElement(baseDataset.id_, in_dst, in_root);
   }

   /**
    * The id comes from the argument, and everything else comes from the getters. Feature type
    * children go before the property accessor child.
    */
   static Element addElement(long in_datasetID, IFMEDataset in_dst, Element in_root)
   {
      // Add the top level element
      Element elem = in_root.addElement("DATASET");
      elem.addAttribute("dataset_id", String.valueOf(in_datasetID));
      elem.addAttribute("format", in_dst.getFormat());
      elem.addAttribute("location", in_dst.getLocation());
      elem.addAttribute("name", in_dst.getName());
      elem.addAttribute("is_source", String.valueOf(in_dst.isSource()));
      // Add any children elements
      if (in_dst.getFeatureTypes() != null)
      {
         for (IFMEFeatureType featureType : in_dst.getFeatureTypes())
         {
            FMEFeatureType.addElement(featureType, elem);
         }
      }
      // Add property manager element
      if (in_dst.getPropertyAccessor() != null)
      {
         FMEPropertyAccessor.addElement(in_dst.getPropertyAccessor(), elem);
      }

      return elem;
   }

}
