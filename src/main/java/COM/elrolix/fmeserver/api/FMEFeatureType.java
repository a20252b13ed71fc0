package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * One feature type of a dataset. It keeps the channel and resource helper so
 * updatePropertyAccessor can send a request and build error messages.
 */
public class FMEFeatureType implements IFMEFeatureType, IFMEServerMessageConstants
{
   IFMEServerChannel channelHelper_ = null;

   FMEServerResourceHelper resourceHelper_ = null;

   private long id_;

   private String name_ = null;

   private String description_ = null;

   private ArrayList< IFMEAttribute > attributes_ = null;

   private IFMEPropertyAccessor propMgr_ = null;

   /**
    * constructor
    * 
    * @param in_channelHelper
    * @param in_resourceHelper
    * @param in_id
    * @param in_name
    * @param in_description
    * @param in_attributes
    * @param in_propMgr
    */
   public FMEFeatureType(IFMEServerChannel in_channelHelper, FMEServerResourceHelper in_resourceHelper, long in_id,
      String in_name, String in_description, ArrayList< IFMEAttribute > in_attributes, IFMEPropertyAccessor in_propMgr)
   {
      channelHelper_ = in_channelHelper;
      resourceHelper_ = in_resourceHelper;
      id_ = in_id;
      name_ = in_name;
      description_ = in_description;
      attributes_ = in_attributes;
      propMgr_ = in_propMgr;
   }

   /**
    * constructor
    * 
    * @param in_channelHelper
    * @param in_resourceHelper
    * @param in_config
    */
   public FMEFeatureType(IFMEServerChannel in_channelHelper, FMEServerResourceHelper in_resourceHelper, Node in_config)
   {
      channelHelper_ = in_channelHelper;
      resourceHelper_ = in_resourceHelper;
      // A missing or non-numeric feature_type_id throws NumberFormatException.
      id_ = Long.valueOf(in_config.valueOf("@feature_type_id"));
      name_ = in_config.valueOf("@name");
      // Read as is, with no WWJD decoding, and addElement writes it back the same way.
      description_ = in_config.valueOf("@description");
      attributes_ = FMEAttribute.getAttributesFromNode(in_config);
      propMgr_ = FMEPropertyAccessor.getPropertyAccessorFromNode(in_config);
   }

   /**
    * @return the related RepositoryDataset FME Server featureType Name.
    */
   @Override
   public String getName()
   {
      return FMEServerUtils.prettyUpString(name_);
   }

   /**
    * @return the related RepositoryDataset FME Server featureType Description.
    */
   @Override
   public String getDescription()
   {
      return FMEServerUtils.prettyUpString(description_);
   }

   /**
    * @return list of FMEAttributes related to a RepositoryDataset featureType.
    */
   @Override
   public ArrayList< IFMEAttribute > getAttributes()
   {
      return attributes_;
   }

   /**
    * @return properties of the given FMEFeatureType
    */
   @Override
   public IFMEPropertyAccessor getPropertyAccessor()
   {
      return propMgr_;
   }

   /**
    * Sends the given propertyAccessor to the server as the property accessor of this feature type.
    * 
    * @param in_propertyAccessor
    *           the propertyAccessor for this feature type; must not be null.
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

      // Only the server is updated. propMgr_ is left as it was, so getPropertyAccessor still
      // returns the previous accessor.
      IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_UPDATE_FEATURETYPEPROPERTYACCESSOR");

      request.appendString("featureTypeID", String.valueOf(id_));
      request.append("propertyAccessorObject", in_propertyAccessor);

      channelHelper_.genericRequest(request);
   }

   /**
    * Get a list of FeatureTypes from a DOM node.
    * 
    * @param channelHelper
    * @param resourceHelper
    * @param in_featureTypesNode
    * @return an ArrayList of IFMEFeatureTypes representing featureTypes nodes.
    */
   public static ArrayList< IFMEFeatureType > getFeatureTypesFromNode(IFMEServerChannel channelHelper,
      FMEServerResourceHelper resourceHelper, Node in_featureTypesNode)
   {
      ArrayList< IFMEFeatureType > featureTypes = new ArrayList< IFMEFeatureType >();
      // Only direct FEATURE_TYPE children match. With none, the result is an empty list.
      List< Node > nodes = in_featureTypesNode.selectNodes("./FEATURE_TYPE");

      for (Node node : nodes)
      {
         FMEFeatureType featureType = new FMEFeatureType(channelHelper, resourceHelper, node);
         featureTypes.add(featureType);
      }
      return featureTypes;
   }

   /**
    * Adds the FMEFeatureType parameter to root element of the XML file.
    * 
    * @param in_ft
    * @param in_root
    * @return the newly added element
    */
   static Element addElement(IFMEFeatureType in_ft, Element in_root)
   {
      // The id sits only in this class's private field, so any IFMEFeatureType that is not an
      // FMEFeatureType throws ClassCastException here. Use the overload that takes an id for other
      // implementations.
      FMEFeatureType baseFeature = (FMEFeatureType) in_ft;

      return addElement(baseFeature.id_, in_ft, in_root);
   }

   /**
    * The id comes from the argument, and the rest comes from the getters. Attribute children go
    * before the property accessor child.
    */
   static Element addElement(long in_featureTypeID, IFMEFeatureType in_ft, Element in_root)
   {
      // Add the top level element
      Element elem = in_root.addElement("FEATURE_TYPE");
      elem.addAttribute("feature_type_id", String.valueOf(in_featureTypeID));
      elem.addAttribute("name", in_ft.getName());
      elem.addAttribute("description", in_ft.getDescription());
      // Add children elements
      if (in_ft.getAttributes() != null)
      {
         for (IFMEAttribute attribute : in_ft.getAttributes())
         {
            FMEAttribute.addElement(attribute, elem);
         }
      }
      // Add property manager element
      if (in_ft.getPropertyAccessor() != null)
      {
         FMEPropertyAccessor.addElement(in_ft.getPropertyAccessor(), elem);
      }

      return elem;
   }

}
