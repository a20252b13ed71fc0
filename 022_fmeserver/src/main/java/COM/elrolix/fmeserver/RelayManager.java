package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to the relay publications and publishers stored on the FME Server.
 */
public class RelayManager extends FMEServerManagerBase implements IFMEServerInternalConstants,
                                                                  IFMEServerAPIConstants,
                                                                  IUtilityConstants,
                                                                  IFMEServerMessageConstants,
                                                                  IRelayManager
{
    /**
     * Each constant's number is the topic type stored with a publication-topic row and matched
     * when rows are read back, so changing a number breaks every row already stored with it.
     */
    public enum TopicType
	{
    	ASSIGNED (0),
    	SUCCESS  (1),
    	FAILURE  (2);
    	
		private final long topictype_;
	
		TopicType(long topictype) { topictype_ = topictype; }
		public long getTopicType(){ return topictype_; }
	}
	
	private IFMEEncryptionKeyAccessor         keyAccessor_ = null;
	private Map<String, PropertyResourceBundle> configBundles_ = null;
	
	/**
	 * Constructs a new <code>RelayManager</code> with the specified access to the FME Server database and resources.
	 * 
	 * @param db                    the FME Server database.
	 * @param messageLogger         the access to the FME Server message logger.
	 * @param resourceBundle        the access to the FME Server resources.
	 * @param authorizationProvider an authorization provider. 
	 */
	public RelayManager(FMEServerDBAccess          db,
						MessageLogger              messageLogger,
				    	IFMEResourceBundle         resourceBundle,
				    	IFMEAuthorizationProvider  authorizationProvider)
	{
		super(db, messageLogger, resourceBundle, authorizationProvider);
	}

	/**
	 * Initializes the <code>RelayManager</code>.
	 * 
	 * @param configProperties the configuration properties of the FME Server that owns this manager.
	 * @return <code>true</code> if the operation was successful, <code>false</code> otherwise.
	 */
	public boolean init(final Properties configProperties)
	{
		try
		{
			// If the base initialization fails, no key accessor or bundles are set up, and the
			// later steps must not run.
			if (!super.init(configProperties))
				return false;
			
			try
			{
				// The key accessor is read from the server configuration. Publication password
				// encryption and refreshEncryptionKey depend on it.
				keyAccessor_ = new FMEEncryptionKeyAccessorFile(configProperties);
			}
			catch (FMEEncryptionException cause)
			{
				// The encryption failure is wrapped so that the outer catch logs it and init
				// returns false.
				throw new FMEServerException(cause);
			}
			
			// The map of publisher name to bundle may be empty. The lookups below only need it to
			// be non-null.
			configBundles_ = FMEResourceUtil.getConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath(),
			                                                 "publishers");
			
			// The loaded publisher names are logged only when at least one bundle was found.
			if (!configBundles_.isEmpty())
					msgLogger_.inform(408216,
							          new Object[] { configBundles_.keySet() });
			
			return true;
		}
		catch (FMEServerException e)
		{
			msgLogger_.error(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Ascertains whether a publication by the specified name exists on the FME Server.
	 * 
	 * @param name the name of the publication to check.
	 * @return <code>true</code> if the publication exists, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean publicationExists(final String name) throws FMEServerException
	{
		return execute(new Transaction<Boolean>()
				{
					public Boolean execute() throws SQLException, FMEServerException
					{
						boolean exists = false;

						try (ResultSet rs = db_.getPublicationIDByName(name))
						{
							if (rs.next())
								exists = true;
						}

						return exists;
					}
				});
	}
	
	/**
	 * Ascertains whether a duplicate publisher service configuration by the specified property name and value exists on the FME Server.
	 * The ID is used to check for a value duplicate for the same configuration.
	 * 
	 * @param id the ID of the publication to check.
	 * @param publisherConfigPropName the name of the property to check.
	 * @param publisherConfigPropValue the value of the property to check.
	 * @return <code>true</code> if the duplicate publisher service configuration exists, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	private boolean duplicatePublisherConfigExists(final long id,
			final String publisherConfigPropName, final String publisherConfigPropValue) throws FMEServerException
	{
		// Same check as the overload below, but run in its own transaction and keyed by a
		// publication ID.
		return execute(new Transaction<Boolean>()
		{
			public Boolean execute() throws SQLException, FMEServerException
			{
				boolean exists = false;

				try (ResultSet rs = db_.getPublisherConfigPropDuplicateByID(id,
						publisherConfigPropName, publisherConfigPropValue))
				{
					if (rs.next())
						exists = true;
				}

				return exists;
			}
		});
	}
	
	/**
	 * Ascertains whether a duplicate publisher service configuration by the specified property name and value exists on the FME Server.
	 * 
	 * @param publisherConfigPropName the name of the property to check.
	 * @param publisherConfigPropValue the value of the property to check.
	 * @return <code>true</code> if the duplicate publisher service configuration exists, <code>false</code> otherwise.
	 * @throws SQLException if a database error occurs.
	 */
	private boolean duplicatePublisherConfigExists(final String publisherConfigPropName,
			final String publisherConfigPropValue) throws SQLException
	{
		// This overload runs without its own transaction, so it is called from inside
		// addPublication's transaction.
		boolean exists = false;

		try (ResultSet rs = db_.getPublisherConfigPropDuplicate(publisherConfigPropName, publisherConfigPropValue))
		{
			if (rs.next())
				exists = true;
		}

		return exists;
	}

	/**
	 * Retrieves a collection of <code>IFMEPublication</code> objects from the FME Server.
	 * 
	 * @param identity
	 *            the identity of the user requesting the list of publications.
	 * @param startIndex
	 *            the index of the publication to start from.
	 * @param numResults
	 *            the max. number of results to return starting at startIndex.
	 * @return a list of publications.
	 * @throws FMEServerException
	 *             if an error occurs.
	 * @throws FMEServerAuthorizationException if an authorization error occurs.
	 */
	public List<IFMEPublication> getPublications(final IFMEIdentity identity,
			                                     final long startIndex, final long numResults)
	                                     throws FMEServerException,
	                                            FMEServerAuthorizationException
	{
		return execute(new Transaction<List<IFMEPublication>>() {
			public List<IFMEPublication> execute() throws SQLException, FMEServerException {
				// Sharing permission is worked out once per call and reused for every row of the
				// page.
				final boolean isPermittedToShare = isPermittedToShare(identity);
				List<IFMEPublication> publications = new ArrayList<IFMEPublication>();

				// The identity must be non-null here, since its ID filters the query.
				try (ResultSet rs = db_.getPublications(identity.getID(), startIndex, numResults)) {
					while (rs.next()) {
						IFMEPublication publication = getPublicationHelper(rs, identity, isPermittedToShare);
						publications.add(publication);
					}
				}

				return publications;
			}
		});
	}
	
	/**
	 * Helper to retrieve a publication from the database.
	 * 
	 * @param rs the result set obtained from a query on the database, positioned on the row with the publication info.
	 * @param identity the identity of the requester or <code>null</code> if the requester should not be checked for
	 *                 permission.
	 * @param isPermittedToShare a flag indicating whether the requesting user is permitted to share the resource.
	 * @return an IFMEPublication representing the requested publication.
	 * @throws FMEServerException if an error occurs.
	 * @throws SQLException if an error occurs.
	 */
	private IFMEPublication getPublicationHelper(final ResultSet rs,
			                                     final IFMEIdentity identity,
			                                     final boolean isPermittedToShare)
			     throws FMEServerException,
			            SQLException
	{
		IFMEPublication publication;
		List<String>    assignedTopics, successTopics, failureTopics;
		long            publicationID, publisherID;
		String          name, owner, publisherName;

		// Every query passed in must return the publication ID, publisher ID, name and owner as
		// columns 1 to 4, in that order.
		publicationID = rs.getLong(1);
		publisherID   = rs.getLong(2);
		name          = rs.getString(3);
		owner         = rs.getString(4);
		
		// retrieve the publisher and check for errors
		try (ResultSet rsPublisher = db_.getPublisherNameByID(publisherID))
		{
			// A publication whose publisher row is gone is an error here, not a publication with a
			// null publisher name.
			if (rsPublisher.next() == false)
				throw new FMEServerException(resBundle_.getMessage(407042, new Object[0]));
			else
				publisherName = rsPublisher.getString(1);
		}
		
		assignedTopics = new ArrayList<String>();
		successTopics = new ArrayList<String>();
		failureTopics = new ArrayList<String>();

		try (ResultSet rsTopics = db_.getTopicsByPublicationID(publicationID))
		{
			while (rsTopics.next())
			{
				String topicName = rsTopics.getString(1);
				long   type      = rsTopics.getLong(2);
				
				// Rows whose type is not 0, 1 or 2 go into none of the three lists and are dropped
				// from the returned publication.
				if (TopicType.ASSIGNED.getTopicType() == type)
					assignedTopics.add(topicName);
				else if (TopicType.SUCCESS.getTopicType() == type)
					successTopics.add(topicName);
				else if (TopicType.FAILURE.getTopicType() == type)
					failureTopics.add(topicName);
			}
		}
		
		publication = new FMEPublication(name, publisherName,
										 assignedTopics, successTopics, failureTopics, owner,
										 isShareable(identity, owner, isPermittedToShare));

		FMEPropertyAccessor propAccessor = (FMEPropertyAccessor)publication.getPropertyAccessor();

		try (ResultSet rsPublicationProps = db_.getPublicationPropsByID(publicationID))
		{
			// Columns 2 to 5 feed the FMEProperty constructor. Column 1 of the property rows is
			// not read.
			while (rsPublicationProps.next())
				propAccessor.setProperty(new FMEProperty(rsPublicationProps.getString(2), rsPublicationProps.getString(3),
						                                 rsPublicationProps.getString(4), rsPublicationProps.getString(5)));
		}

		return publication;
	}
	
	/**
	 * Retrieves the number of publications.
	 * 
	 * @param userName the name of the user for filtering or <code>null</code>.
	 * @return the number of publications.
	 * @throws FMEServerException if an error occurs.
	 */
	public long getNumPublications(final String userName) throws FMEServerException
	{
		return execute(new Transaction<Long>() {
			public Long execute() throws SQLException, FMEServerException {
				// A null userName is passed straight to the query. The count query always returns
				// one row, so an empty result is treated as an error.
				try (ResultSet rs = db_.getNumPublications(userName))
				{
					if (rs.next())
						return rs.getLong(1);
					else
						throw new FMEServerException(resBundle_.getMessage(407043, new Object[0]));
				}
			}
		});
	}
	
	/**
	 * Retrieves a collection of <code>IFMEPublication</code> objects from the FME Server, limited to those
	 * with the specified owner.
	 * 
	 * @param identity   the identity of the user requesting the list of publications.
	 * @param userName   the name of the owner of the publications.
	 * @param startIndex the index of the publication to start from.
	 * @param numResults the max. number of results to return starting at startIndex.
	 * @return a list of publications.
	 * @throws FMEServerException               if an error occurs.
	 * @throws FMEServerAuthorizationException if an authorization error occurs.
	 */
	public List<IFMEPublication> getPublicationsOwned(final IFMEIdentity identity,
			                                          final String       userName,
			                                          final long         startIndex,
			                                          final long         numResults)
			                                          throws FMEServerException,
			                                                 FMEServerAuthorizationException
	{
		return execute(new Transaction<List<IFMEPublication>>() {
			public List<IFMEPublication> execute() throws SQLException, FMEServerException {
				final boolean isPermittedToShare = isPermittedToShare(identity);
				List<IFMEPublication> publications = new ArrayList<IFMEPublication>();

				try (ResultSet rs = db_.getPublicationsByOwner(userName, startIndex, numResults)) {
					while (rs.next()) {
						IFMEPublication publication = getPublicationHelper(rs, identity, isPermittedToShare);
						publications.add(publication);
					}
				}

				return publications;
			}
		});
	}
	
	/**
	 * Retrieves the number of publications owned by the specified user on the FME Server.
	 * 
	 * @param userName the user who owns the publications.
	 * @return the number of publications owned by the specified user on the FME Server.
	 * @throws FMEServerException if an error occurs.
	 */
	public long getNumPublicationsOwned(final String userName) throws FMEServerException
	{
		return execute(new Transaction<Long>()
				{
					public Long execute() throws SQLException, FMEServerException
					{
						try (ResultSet rs = db_.getNumPublicationsByOwner(userName))
						{
							if (rs.next())
								return rs.getLong(1);
							else
								throw new FMEServerException(resBundle_.getMessage(407043, new Object[0]));
						}
					}
				});
	}

	/**
	 * Retrieves a particular publication from the FME Server.
	 * 
	 * @param identity the identity of the user requesting the publication.
	 * @param name     the name of the publication.
	 * @return the requested publication.
	 * @throws FMEServerException if the publication was not found, or any other error occurs.
	 */
	public IFMEPublication getPublication(final IFMEIdentity  identity,
			                              final String        name) throws FMEServerException
	{
		return execute(new Transaction<IFMEPublication>() {
			public IFMEPublication execute() throws SQLException, FMEServerException {
				try (ResultSet rs = db_.getPublicationByName(name)) {
					// A missing publication throws NOT_FOUND here, whereas getPublisher returns
					// null for a missing publisher.
					if (rs.next() == false)
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(407042, new Object[0]));

					return getPublicationHelper(rs, identity, isPermittedToShare(identity));
                }
            }
        });
    }
	
	/**
	 * Adds the specified publication.
	 * 
	 * @param owner the new owner of the publication.
	 * @param config the configuration of the new publication.
	 * @param addTopicRegistration whether topics for this configuration should be created
	 * @return the canonical name assigned to the new publication.
	 * @throws FMEServerException if a publication with the specified name already exists, or any other error occurs.
	 */
	public String addPublication(final String          owner,
			                     final IFMEPublication config,
			                     final boolean         addTopicRegistration) throws FMEServerException
	{
		final String          publisherName = config.getPublisherName();
        // This lookup runs outside the transaction and may return null. The ID lookup below throws
        // for an unknown publisher before getGuiType dereferences it.
        final IFMEPublisher   publisher     = getPublisher(publisherName);

		return execute(new Transaction<String>()
		{
			public String execute() throws SQLException, FMEServerException
			{
	    		long publisherID;
				
	    		try (ResultSet rsPublisherID = db_.getPublisherIDByName(publisherName))
	    		{
		    		if (rsPublisherID.next())
		    			publisherID = rsPublisherID.getLong(1);
		    		else
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
								resBundle_.getMessage(407042, new Object[0]));
	    		}
	    		
	            String publicationName = config.getName();
				// The second argument lists the characters named in the error text shown to the
				// caller.
				if (!FMEServerUtils.isLegalName(publicationName))
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
					                             resBundle_.getMessage(403479,
										                               new Object[] { publicationName, "\\/:*?\"<>|&='+%#" }));
	            
	            long configID;
	    		ArrayList<String> servicePropCategories;
	    		ArrayList<IFMEProperty> serviceProps;
	    		Hashtable<String, String> attribs = null;
	    		ArrayList<String> attribNames;
	    		String propName;
				String propValue;
				String guiType;
	            
	            IFMEPropertyAccessor propAccessor = config.getPropertyAccessor();
                
                //check for unique publisher service configs
				final ArrayList<IFMEProperty> publisherProps = propAccessor.getAllPropertyObjects("FMEPUBLISHERDATA");

                // The uniqueness rule applies only to properties in the FMEPUBLISHERDATA category.
                // Other categories are stored without any duplicate check.
                for (IFMEProperty prop : publisherProps)
                {
                    //check for gui_flag in each property set from the publisher config
                    attribNames = prop.getAllAttributeNames();
                    for (Iterator j = attribNames.iterator(); j.hasNext();)
                    {
                        propName = (String)j.next();
                        propValue = prop.getAttribute(propName);
                        // Only an attribute named "gui_flags" (any case) is checked, and its whole
                        // value must be "UNIQUE" (any case). For example, "unique" triggers the
                        // check, but "UNIQUE,REQUIRED" does not.
                        if (propName != null && propValue != null && propName.equalsIgnoreCase("gui_flags"))
                        {
                            //if a flag has been found for this publisher config, check if one with the same config already exists in the db
                            if (propValue.equalsIgnoreCase("UNIQUE"))
                            	if (duplicatePublisherConfigExists(prop.getName(), prop.getValue()))
                						throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(408206,
                								new Object[] { prop.getValue() }));
                        }
                    }
                }
                
                //check if a publication config with the specified name already exists
        		try (ResultSet rsConfigID = db_.getPublicationIDByName(publicationName))
        		{
        			if (rsConfigID.next())
        				throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
        						resBundle_.getMessage(408215, new Object[] { publicationName }));
        		}
                
        		// The ID read next belongs to the row just inserted, so no other insert may come
        		// between these two calls.
        		db_.insertPublication(publisherID, publicationName);
                configID = db_.getPublicationLastInsertID();
                
                servicePropCategories = propAccessor.getAllPropertyCategories();
                
                for (String category : servicePropCategories)
                {
                    serviceProps = propAccessor.getAllPropertyObjects(category);
                    
                    for (IFMEProperty prop : serviceProps)
                    {
                        attribs = new Hashtable<String, String>();
                        attribNames = prop.getAllAttributeNames();
                        
                        for (String attribName : attribNames)
                        	attribs.put(attribName, prop.getAttribute(attribName));
                        
                        //choose value (if gui_type is "PASSWORD" then we encrypt it)
                        propValue = prop.getValue();
                		try
						{
							guiType = getGuiType(publisher, prop.getName());
							// The match is exact and case-sensitive ("PASSWORD"), unlike the
							// case-insensitive gui_flags match above. The type comes from the
							// publisher's schema, not from the publication.
							if (guiType != null && guiType.equals("PASSWORD"))
							    propValue =  FMEEncryptionUtils.AESencryptData(prop.getValue(), keyAccessor_);
						}
						catch (FMEServerException guiTypeError)
						{
							msgLogger_.warn(408214, new Object[] {prop.getName(), publicationName,
									                                               guiTypeError.getMessage()});
							throw guiTypeError;
						}

                        db_.insertPublicationProp(configID, category, prop.getName(), propValue, FMEProperty.encodeAttribsAsXML(attribs));
                    }
                }
                
                if (addTopicRegistration)
                {
                	// Insert topics passed in with the configuration
                	List<String> assignedTopics = config.getAssignedTopics();
                	insertPublicationTopicHelper(configID, assignedTopics, TopicType.ASSIGNED);
			
                	List<String> successTopics = config.getTopicsToNotifyOnSuccess();
                	insertPublicationTopicHelper(configID, successTopics, TopicType.SUCCESS);
                	
                	List<String> failureTopics = config.getTopicsToNotifyOnFailure();
                	insertPublicationTopicHelper(configID, failureTopics, TopicType.FAILURE);
                }
                
                // The permission resource is registered under "Publications" with the publication
                // name. removePublication deletes it by the same category and name.
                FMEAuthorizationHelper.addSecurityPermissions(db_, "Publications", publicationName, publicationName, publicationName, owner, new String[0]);
				return publicationName;
			}
		});
	}
	
	/**
	 * Ascertains whether a subscription to the specified assigned topic exists on the FME Server.
	 * 
	 * @param publicationName the name of the publication that owns the assigned topic subscription.
	 * @param topicName       the name of the assigned topic to which the subscription was made.  
	 * @return <code>true</code> if the assigned topic subscription exists, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean publicationAssignedTopicExists(final String publicationName, final String topicName) throws FMEServerException
	{
		return execute(new Transaction<Boolean>()
				{
					public Boolean execute() throws SQLException, FMEServerException
					{
						return publicationTopicExists(publicationName, topicName, TopicType.ASSIGNED);
					}
				});
	}
	
	/**
	 * Ascertains whether a subscription to the specified success topic exists on the FME Server.
	 * 
	 * @param publicationName the name of the publication that owns the success topic subscription.
	 * @param topicName       the name of the success topic to which the subscription was made.  
	 * @return <code>true</code> if the success topic subscription exists, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean publicationSuccessTopicExists(final String publicationName, final String topicName) throws FMEServerException
	{
		return execute(new Transaction<Boolean>()
				{
					public Boolean execute() throws SQLException, FMEServerException
					{
						return publicationTopicExists(publicationName, topicName, TopicType.SUCCESS);
					}
				});
	}
	
	/**
	 * Ascertains whether a subscription to the specified failure topic exists on the FME Server.
	 * 
	 * @param publicationName the name of the publication that owns the failure topic subscription.
	 * @param topicName       the name of the failure topic to which the subscription was made.  
	 * @return <code>true</code> if the failure topic subscription exists, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean publicationFailureTopicExists(final String publicationName, final String topicName) throws FMEServerException
	{
		return execute(new Transaction<Boolean>()
				{
					public Boolean execute() throws SQLException, FMEServerException
					{
						return publicationTopicExists(publicationName, topicName, TopicType.FAILURE);
					}
				});
	}

	/**
	 * Ascertains whether a topic subscription exists.
	 * 
	 * @param publicationName the name of the publication that owns the topic subscription.
	 * @param topicName       the name of the topic to which the subscription was made.
	 * @param topicType       the type of topic that was subscribed to.
	 * @return <code>true</code> if the topic subscription exists, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	private boolean publicationTopicExists(final String publicationName, final String topicName, final TopicType topicType) throws FMEServerException, SQLException 
	{
		boolean exists = false;
		long configID, topicID;
		
		// An unknown publication or topic name raises an error instead of returning false.
		try (ResultSet rsConfigID = db_.getPublicationIDByName(publicationName))
		{
			if (rsConfigID.next())
				configID = rsConfigID.getLong(1);
			else
				throw new FMEServerException(resBundle_.getMessage(408204, new Object[0]));
		}
		
		try (ResultSet rsTopicID = db_.getTopicIDByName(topicName))
		{
			if (rsTopicID.next())
				topicID = rsTopicID.getLong(1);
			else
				throw new FMEServerException(resBundle_.getMessage(407035, new Object[] {topicName}));
		}

		// An existing row needs the publication, the topic and the type to all match. The same
		// topic may be stored under another type.
		try (ResultSet rs = db_.getPublicationTopic(configID, topicID, topicType.getTopicType()))
		{
			if (rs.next())
				exists = true;
		}
		
		return exists;
	}
	
	/**
	 * Adds an assigned topic subscription to the specified publication.
	 * 
	 * @param publicationName the name of the publication that owns the topic subscription.
	 * @param topicName       the name of the topic to which the subscription will be made.
	 * 
	 * @throws FMEServerException if an error occurs.
	 */
	public void addPublicationAssignedTopic(final String publicationName, final String topicName) throws FMEServerException
	{
		execute(new Transaction<Void>()
				{
					public Void execute() throws SQLException, FMEServerException
					{
						addPublicationTopic(publicationName, topicName, TopicType.ASSIGNED);
						
						return null;
					}
				});
	}
	
	/**
	 * Adds a success topic subscription to the specified publication.
	 * 
	 * @param publicationName the name of the publication that owns the topic subscription.
	 * @param topicName       the name of the topic to which the subscription will be made.
	 * 
	 * @throws FMEServerException if an error occurs.
	 */
	public void addPublicationSuccessTopic(final String publicationName, final String topicName) throws FMEServerException
	{
		execute(new Transaction<Void>()
				{
					public Void execute() throws SQLException, FMEServerException
					{
						addPublicationTopic(publicationName, topicName, TopicType.SUCCESS);
						
						return null;
					}
				});
	}

	/**
	 * Adds a failure topic subscription to the specified publication.
	 * 
	 * @param publicationName the name of the publication that owns the topic subscription.
	 * @param topicName       the name of the topic to which the subscription will be made.
	 * 
	 * @throws FMEServerException if an error occurs.
	 */
	public void addPublicationFailureTopic(final String publicationName, final String topicName) throws FMEServerException
	{
		execute(new Transaction<Void>()
				{
					public Void execute() throws SQLException, FMEServerException
					{
						addPublicationTopic(publicationName, topicName, TopicType.FAILURE);
						
						return null;
					}
				});
	}
	
	/**
	 * Adds a topic subscription to the specified publication.
	 * 
	 * @param publicationName  the name of the publication that owns the topic subscription.
	 * @param topicName        the name of the topic to which the subscription will be made.
	 * @param topicType        the type of topic that was subscribed to.
	 * 
	 * @throws FMEServerException if an error occurs.
	 */
	private void addPublicationTopic(final String publicationName, final String topicName, final TopicType topicType) throws FMEServerException, SQLException
	{
		long configID;
		long topicID;

		try (ResultSet rsConfigID = db_.getPublicationIDByName(publicationName))
		{
			if (rsConfigID.next())
				configID = rsConfigID.getLong(1);
			else
				throw new FMEServerException(resBundle_.getMessage(408204, new Object[0]));
		}

		try (ResultSet rsTopicID = db_.getTopicIDByName(topicName))
		{
			if (rsTopicID.next())
				topicID = rsTopicID.getLong(1);
			else
				throw new FMEServerException(resBundle_.getMessage(407035, new Object[] { topicName }));
		}
		// The name lookups above throw before the insert, so no row is written with an unresolved
		// ID.
		db_.insertPublicationTopic(configID, topicID, topicType.getTopicType());
	}

	/**
	 * Updates the specified publication.
	 * 
	 * @param config            the configuration of the existing publication.
	 * @param updateTopicRegistration whether topics for this configuration should be updated.
	 * @return the canonical name of the updated publication.
	 * @throws FMEServerException if the publication does not exist, or any other error occurs.
	 */
	public String updatePublication(final IFMEPublication config,
			                        final boolean updateTopicRegistration) throws FMEServerException
	{
		final String          publisherName = config.getPublisherName();
        final IFMEPublisher   publisher     = getPublisher(publisherName);

        return execute(new Transaction<String>()
		{
			public String execute() throws SQLException, FMEServerException
			{
	    		long    configID,
	    		        publisherID;
				boolean updated;

	    		try (ResultSet rsPublisherID = db_.getPublisherIDByName(publisherName))
	    		{
	    			if (rsPublisherID.next())
	    				publisherID = rsPublisherID.getLong(1);
	    			else
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
								resBundle_.getMessage(407042, new Object[0]));
	    		}

	            String publicationName = config.getName();

				// check if a publication config with the specified name exists
	    		try (ResultSet rsConfigID = db_.getPublicationIDByName(publicationName))
				{
					if (rsConfigID.next())
						configID = rsConfigID.getLong(1);
					else
						throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
								                     resBundle_.getMessage(407042, new Object[0]));
				}

	    		IFMEProperty property;
	    		String  propName, propValue;
	            
	            IFMEPropertyAccessor propAccessor = config.getPropertyAccessor();
	            
                //check for unique service configs
				final ArrayList<IFMEProperty> publisherProps = propAccessor.getAllPropertyObjects("FMEPUBLISHERDATA");

	    		for (Iterator i = publisherProps.iterator(); i.hasNext();)
                {
                    property = (IFMEProperty)i.next();
                    
                    //check for gui_flag in each property set from the publisher config
                    ArrayList<String> attribNames = property.getAllAttributeNames();
                    for (Iterator j = attribNames.iterator(); j.hasNext();)
                    {
                        propName = (String)j.next();
                        propValue = property.getAttribute(propName);
                        
                        if (propName != null && propValue != null && propName.equalsIgnoreCase("gui_flags"))
                        {
                            
                            // Unlike in addPublication, the publication's own ID is passed, so its
                            // own stored value can be told apart from another configuration's.
                            if (propValue.equalsIgnoreCase("UNIQUE"))
                            	if (duplicatePublisherConfigExists(configID, property.getName(), property.getValue()))
                						throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(408206,
                								new Object[] { property.getValue() }));
                        }
                    }
                }
				
	    		// Updating a publication replaces all of its properties. The old property rows are
	    		// deleted and every property in config is inserted again, so a property left out
	    		// of config is lost.
	    		updated = db_.updatePublicationByID(configID, publisherID, publicationName);
	    		db_.deletePublicationPropsByID(configID);

	    		IFMEProperty prop;
	    		Hashtable<String, String> attribs;
                ArrayList<String> attribNames;
                String guiType;
                
	    		ArrayList<String> servicePropCategories = propAccessor.getAllPropertyCategories();
                for(String category : servicePropCategories)
                {
	    			ArrayList<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(category);
	    			for(IFMEProperty prop1 : serviceProps)
                    {
                        prop = prop1;
                        attribs = new Hashtable<String, String>();
                        attribNames = prop.getAllAttributeNames();
                        
                        for (Iterator j = attribNames.iterator(); j.hasNext();)
                        {
                            propName = (String)j.next();
                            propValue = prop.getAttribute(propName);
                            
                            attribs.put(propName, propValue);
                        }
                        
                        //choose value (if gui_type is "PASSWORD" then we encrypt it)
                        propValue = prop.getValue();
                		try
						{
							guiType = getGuiType(publisher, prop.getName());
							if (guiType != null && guiType.equals("PASSWORD"))
							    propValue =  FMEEncryptionUtils.AESencryptData(prop.getValue(), keyAccessor_);
						}
						catch (FMEServerException guiTypeError)
						{
							msgLogger_.warn(408214, new Object[] {prop.getName(), publicationName,
																				   guiTypeError.getMessage()});
							throw guiTypeError;
						}

                        db_.insertPublicationProp(configID, category, prop.getName(), propValue, FMEProperty.encodeAttribsAsXML(attribs));
                    }
                }
	    		
	    		if (updateTopicRegistration)
	    		{
	                // Topics are replaced only when asked. Otherwise the stored topic rows are
	                // kept as they are, whatever config holds.
	                db_.deletePublicationTopicsByID(configID);
	                
	                List<String> assignedTopics = config.getAssignedTopics();
	                insertPublicationTopicHelper(configID, assignedTopics, TopicType.ASSIGNED);
	                
	                List<String> successTopics = config.getTopicsToNotifyOnSuccess();
	                insertPublicationTopicHelper(configID, successTopics, TopicType.SUCCESS);
	                
	                List<String> failureTopics = config.getTopicsToNotifyOnFailure();
	                insertPublicationTopicHelper(configID, failureTopics, TopicType.FAILURE);
	    		}
	
	    		// The update result is checked only after the properties and topics have been
	    		// rewritten.
	    		if (updated)
                    return publicationName;
                else
                    throw new FMEServerException(resBundle_.getMessage(407046, new Object[] { publicationName }));
			}
		});
	}
	
	/**
	 * Removes the specified publication.
	 * 
	 * @param name the name of the publication to delete.
	 * @return <code>true</code> if the publication was successfully removed, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean removePublication(final String name) throws FMEServerException
	{
		return execute(new Transaction<Boolean>()
		{
			public Boolean execute() throws SQLException, FMEServerException
			{
				boolean deleted = db_.deletePublicationByName(name);
                
                // The security resource is removed even when no publication row was deleted. The
                // result reports only the publication delete.
                db_.removeApplicationResourceByName("Publications", name);
                
				return deleted;
			}
		});
	}
	
	/**
	 * Ascertains whether a publisher by the specified name exists on the FME Server.
	 * 
	 * @param name the name of the publisher to check.
	 * @return <code>true</code> if the publisher exists, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean publisherExists(final String name) throws FMEServerException
	{
		return execute(new Transaction<Boolean>()
		{
			public Boolean execute() throws SQLException, FMEServerException
			{
				boolean exists = false;

				try (ResultSet rs = db_.getPublisherIDByName(name))
	    		{
					if (rs.next())
						exists = true;
	    		}

				return exists;
			}
		});
	}
	
	/**
	 * Retrieves a collection of <code>IFMEPublisher</code> objects from the FME Server.
	 * 
	 * @param startIndex the index of the publisher to start from.
	 * @param numResults the max. number of results to return starting at startIndex.
	 * @return a list of publishers.
	 * @throws FMEServerException if an error occurs.
	 */
	public List<IFMEPublisher> getPublishers(final long startIndex, final long numResults) throws FMEServerException
	{
		return execute(new Transaction<List<IFMEPublisher>>() {
			public List<IFMEPublisher> execute() throws SQLException, FMEServerException {
				List<IFMEPublisher> publishers = new ArrayList<IFMEPublisher>();

				try (ResultSet rs = db_.getPublishers(startIndex, numResults)) {
					while (rs.next()) {
						publishers.add(getPublisherHelper(rs));
					}
				}

				return publishers;
			}
		});
	}
	
	/**
	 * Helper to retrieve a publisher from the database.
	 * 
	 * @param rs the result set obtained from a query on the database with the results including the publisher info.
	 * @return an IFMEPublisher representing the requested publisher.
	 * @throws SQLException if an error occurs.
	 */
	private IFMEPublisher getPublisherHelper(final ResultSet rs) throws SQLException
	{
		long       publisherID;
		String     name, displayName;
		boolean    hasBundle;
		FMEProperty  prop;
		
		// Queries passed here must return the publisher ID, name and display name as columns 1 to
		// 3.
		publisherID = rs.getLong(1);
		name        = rs.getString(2);
		displayName = rs.getString(3);
		
		// configBundles_ is filled only by init, so publishers can be read only after init has
		// succeeded.
		hasBundle   = configBundles_.containsKey(name);

		IFMEPublisher publisher = new FMEPublisher(name, displayName);
		
		FMEPropertyAccessor propAccessor = (FMEPropertyAccessor)publisher.getPropertyAccessor();
		
		try (ResultSet rsPublisherProps = db_.getPublisherPropsByID(publisherID))
		{
			while (rsPublisherProps.next()) 
			{
				prop = new FMEProperty(rsPublisherProps.getString(2), rsPublisherProps.getString(3),
				                       rsPublisherProps.getString(4), rsPublisherProps.getString(5));
				propAccessor.setProperty(prop);
			}
		}

        //Overwrite properties with info from publisher config bundles (if present)
        if (hasBundle)
            overwritePublisherProperties(publisher);
        
		return publisher;
	}
	
	/**
	 * Overwrite information from the publisher properties in the db with what is in the bundle.
	 * @param publisher Publisher info from the db.
	 */
	private void overwritePublisherProperties(IFMEPublisher publisher)
    {
        String name;
        String value;

        //get the config bundles for the publisher (key === publisher name)
        PropertyResourceBundle configBundle = (PropertyResourceBundle)configBundles_.get(publisher.getName());

        //now go through all the properties in the publisher and see if anything needs to be updated (read from bundle)
        ArrayList<IFMEProperty> properties = publisher.getPropertyAccessor().getAllPropertyObjects("FMEPUBLISHERSCHEMA");
        // Only FMEPUBLISHERSCHEMA properties are relabelled from the bundle.
        for (IFMEProperty property : properties)
        {
            try{
                // Bundle keys take the form "<property name>-gui_label". For example, the property
                // "host" is relabelled from the key "host-gui_label".
                name = property.getName() + "-" + "gui_label";
                
                // look up value of this key, put it into the prop
                value = configBundle.getString(name);
                // The label changes only in memory on this publisher object. The stored property
                // rows keep their values.
                property.setAttribute("gui_label", value);  
            }catch(MissingResourceException mre){
                //no entry found...just continue
            }
            
            //parse the gui config string
            if(property.getAllAttributeNames().contains("gui_config")){
                
                value = property.getAttribute("gui_config");
                // Only comma-separated gui_config values are handed to the bundle override. A
                // value with no comma stays as it is.
                if(value.contains(","))
                    property.setAttribute("gui_config", FMEResourceUtil.overwriteGuiConfig(value, property.getName(), configBundle));
            }
        }
    }

	/**
	 * Retrieves the number of publishers.
	 * 
	 * @return the number of publishers.
	 * @throws FMEServerException if an error occurs.
	 */
	public long getNumPublishers() throws FMEServerException
	{
		return execute(new Transaction<Long>()
		{
			public Long execute() throws SQLException, FMEServerException
			{
				try (ResultSet rs = db_.getNumPublishers())
				{
					if (rs.next())
						return rs.getLong(1);
					else
						throw new FMEServerException(resBundle_.getMessage(408201, new Object[0]));
				}
			}
		});
	}
	
	/**
	 * Retrieves a particular publisher from the FME Server.
	 * 
	 * @param name the name of the publisher to retrieve.
	 * @return the publisher or <code>null</code> if the publisher does not exist.
	 * @throws FMEServerException if an error occurs.
	 */
	public IFMEPublisher getPublisher(final String name) throws FMEServerException
	{
		return execute(new Transaction<IFMEPublisher>() {
			public IFMEPublisher execute() throws SQLException, FMEServerException {
				// Returns null for an unknown name instead of throwing, and addPublication and
				// updatePublication call it before their own checks.
				IFMEPublisher fmePublisher = null;

				try (ResultSet rs = db_.getPublisherByName(name)) {
					if (rs.next())
						fmePublisher = getPublisherHelper(rs);
				}

				return fmePublisher;
			}
		});
	}

	/**
	 * Adds a new publisher.
	 * 
	 * @param publisher the the new publisher.
	 * @return the publisher name of the added publisher.
	 * @throws FMEServerException if an error occurs.
	 */
	public String addPublisher(final IFMEPublisher publisher) throws FMEServerException
	{
		return execute(new Transaction<String>()
		{
			public String execute() throws SQLException, FMEServerException
			{
				String name = publisher.getName();
				db_.insertPublisher(name, publisher.getDisplayName());
				// This ID must be read right after the insert, before any other insert, so that it
				// refers to the new publisher row.
				long publisherID = db_.getPublisherLastInsertID();
				
				IFMEPropertyAccessor propAccessor = publisher.getPropertyAccessor();
	            ArrayList<String>    attribNames;
                
	    		ArrayList<String> servicePropCategories = propAccessor.getAllPropertyCategories();
	    		for (String category : servicePropCategories)
	    		{
	    			ArrayList<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(category);
	    			for (IFMEProperty prop : serviceProps)
                    {
                        Hashtable<String, String> attribs = new Hashtable<String, String>();
                        attribNames = prop.getAllAttributeNames();
                        
                        for (String attribName : attribNames)
                            attribs.put(attribName, prop.getAttribute(attribName));
                        
                        // Publisher property values are stored as given. Encryption of PASSWORD
                        // values happens only for publication properties.
                        db_.insertPublisherProp(publisherID, category, prop.getName(), prop.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
                    }
                }
				
				return name;
			}
		});
	}
	
	/**
	 * Updates the specified publisher.
	 * 
	 * @param publisher the the existing publisher.
	 * @return the publisher name of the updated publisher.
	 * @throws FMEServerException if an error occurs.
	 */
	public String updatePublisher(final IFMEPublisher publisher) throws FMEServerException
	{
		return execute(new Transaction<String>()
		{
			public String execute() throws SQLException, FMEServerException
			{
				long publisherID;
				String name = publisher.getName();
				
				try (ResultSet rsPublisherID = db_.getPublisherIDByName(name))
	    		{
	    			if (rsPublisherID.next())
	    				publisherID = rsPublisherID.getLong(1);
	    			else
						throw new FMEServerException(resBundle_.getMessage(408202, new Object[0]));
	    		}
				
				// As with publications, all publisher property rows are deleted and reinserted
				// from the given publisher.
				boolean updated = db_.updatePublisherByID(publisherID, name, publisher.getDisplayName());
				db_.deletePublisherPropsByID(publisherID);
				
				IFMEPropertyAccessor propAccessor = publisher.getPropertyAccessor();
				String propName, propValue;
	            ArrayList<String>    attribNames;
                
	    		ArrayList<String> servicePropCategories = propAccessor.getAllPropertyCategories();
	    		for (String category : servicePropCategories)
	    		{
	    			ArrayList<IFMEProperty> serviceProps = propAccessor.getAllPropertyObjects(category);
	    			for (IFMEProperty prop : serviceProps)
                    {
                        Hashtable<String, String> attribs = new Hashtable<String, String>();
                        attribNames = prop.getAllAttributeNames();
                        
                        for (String attribName : attribNames)
                        {
                            propName = attribName;
                            propValue = prop.getAttribute(propName);
                            
                            attribs.put(propName, propValue);
                        }
                        
                        db_.insertPublisherProp(publisherID, category, prop.getName(), prop.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
                    }
                }
				
				// The result is checked only after the properties have been rewritten.
				if (updated)
					return name;
				else
					throw new FMEServerException(resBundle_.getMessage(408203, new Object[] { name }));
			}
		});
	}
	
	/**
	 * Removes the specified publisher.
	 * 
	 * @param name the name of the publisher to delete.
	 * @return <code>true</code> if the publisher was successfully removed, <code>false</code> otherwise.
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean removePublisher(final String name) throws FMEServerException
	{
		return execute(new Transaction<Boolean>()
		{
			public Boolean execute() throws SQLException, FMEServerException
			{
				// Publications that point to this publisher are not touched here.
				return db_.deletePublisherByName(name);
			}
		});
	}
	
	/**
	 * Retrieves the map of all publisher names to their configs
	 * 
	 * @return a map of publisher names to their configs
	 * @throws FMEServerException if an error occurs.
	 */
	public Map<String, IFMEPublisherConfig> getAllPublisherConfigs() throws FMEServerException
	{
		return execute(new Transaction<Map<String, IFMEPublisherConfig>>() {
			public Map<String, IFMEPublisherConfig> execute() throws SQLException, FMEServerException {
				// A ConcurrentHashMap rejects null keys and values, so a publisher with a null
				// name would fail here.
				Map<String, IFMEPublisherConfig> publisherConfigs = new ConcurrentHashMap<String, IFMEPublisherConfig>();
				long    relayerID;
				IFMEPublisher fmePublisher;
				List<IFMEPublication> configs;
				
				// The current publisher count is used as the page size, so one page starting at 0
				// returns every publisher.
				try (ResultSet rsPublishers = db_.getPublishers(0, getNumPublishers())) {
					while (rsPublishers.next()) {
						relayerID = rsPublishers.getLong(1);
						fmePublisher = getPublisherHelper(rsPublishers);
						configs = new ArrayList<IFMEPublication>();
						
						IFMEPublication fmeConfig;

						try (ResultSet rsConfigs = db_.getPublicationsByPublisherID(relayerID)) {
							while (rsConfigs.next()) {
							    // A null identity with false builds each publication without a
							    // requesting user.
							    fmeConfig = getPublicationHelper(rsConfigs, null, false);
								configs.add(fmeConfig);
							}
						}

						// Entries are keyed by publisher name, so a later row with the same name
						// replaces an earlier one.
						publisherConfigs.put(fmePublisher.getName(), new FMEPublisherConfig(fmePublisher, configs));
					}
				}

				return publisherConfigs;
			}
		});
	}
	
	/**
	 * Retrieves a particular publisher configuration from the FME Server.
	 * 
	 * @param publisherName the name of the publisher to retrieve.
	 * @return the publisher configuration.
	 * @throws FMEServerException if the publisher does not exist, or any other error occurs.
	 */
	public FMEPublisherConfig getPublisherConfig(final String publisherName) throws FMEServerException 
	{
		return execute(new Transaction<FMEPublisherConfig>() {
			public FMEPublisherConfig execute() throws SQLException, FMEServerException {
				try (ResultSet rsPublisher = db_.getPublisherByName(publisherName)) {
					if (rsPublisher.next()) {
						IFMEPublisher fmePublisher = getPublisherHelper(rsPublisher);
						IFMEPublication fmeConfig;
						List<IFMEPublication> configs = new ArrayList<IFMEPublication>();
						long    publisherID;

						// The helper reads columns without moving the cursor, so the ID is still
						// on the current row.
						publisherID = rsPublisher.getLong(1);
						try (ResultSet rsConfigs = db_.getPublicationsByPublisherID(publisherID)) {
							while (rsConfigs.next()) {
								fmeConfig = getPublicationHelper(rsConfigs, null, false);
								configs.add(fmeConfig);
							}
						}

						return new FMEPublisherConfig(fmePublisher, configs);
					}

					// This is reached only when no publisher row matched the given name.
					throw new FMEServerException(resBundle_.getMessage(408204, new Object[0]));
				}
			}
		});
	}
	
	/**
	 * Refreshes the encryption key
	 * 
	 * @return boolean indicating if the key refresh was successful
	 * 
	 * @throws FMEServerException if an error occurs.
	 */
	public boolean refreshEncryptionKey() throws FMEServerException
	{
		try
		{
			// keyAccessor_ is set only in init, so this needs init to have succeeded first.
			keyAccessor_.refresh();
		}
		catch (FMEEncryptionException cause)
		{
			throw new FMEServerException(cause);
		}
		// The method returns true on every path that does not throw.
		return true;
	}
	
	/**
	 * Creates topic and publication assignment.
	 * 
	 * @param configID the publication ID.
	 * @param topics the topics to associate.
	 * @param type the topic type.
	 * @throws FMEServerException if an error occurs.
	 */
	private void insertPublicationTopicHelper(final long configID, final List<String> topics, final TopicType type) throws FMEServerException, SQLException
	{
		// Topics are resolved by name and never created here, so every name must already exist as
		// a topic. An empty list inserts nothing.
		long topicID;
		for (String topic : topics)
		{
			try (ResultSet rsTopicID = db_.getTopicIDByName(topic))
			{
				if (rsTopicID.next())
				{
					topicID = rsTopicID.getLong(1);
				}
				else
				{
					throw new FMEServerException(resBundle_.getMessage(407035, new Object[] { topic }));
				}

				db_.insertPublicationTopic(configID, topicID, type.getTopicType());
			}
		}
	}
	
	/**
	 * Gets the gui type associated with a publisher property.
	 * @param publisher Publisher to find the property in.
	 * @param propName Property name.
	 * @return GUI type or null if not found.
	 */
	private String getGuiType(final IFMEPublisher publisher, final String propName)
	{
		String guiType = null;
		
		// Find the publisher property by name
		IFMEPropertyAccessor propAcc = publisher.getPropertyAccessor();
		// Returns null when there is no accessor, no schema property of that name, or no gui_type
		// attribute. Callers treat that as "not a password".
		if (propAcc != null)
		{
			IFMEProperty prop = propAcc.getPropertyObject("FMEPUBLISHERSCHEMA",
					                                      propName);
			if (prop != null)
			{
				// Get the gui_type attribute
				guiType = prop.getAttribute("gui_type");
			}
		}
		return guiType;
	}
    
}
