package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Every method here looks up a prepared statement by its key through getClearStatement and binds
 * values by position. The indices must match the placeholders of that keyed statement, not the
 * order of the method's parameters. Methods that return a ResultSet leave it open, so the caller
 * must close it; methods that unwrap a result close it before returning.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {

	/* Update an item property in the db.
	 * 
	 * @param	propID			
	 * @param	itemID			
	 * @param	propCategory	
	 * @param	propName		
	 * @param	propValue		
	 * @param	propAttribs		
	 * 
	 * @return	boolean indicating true if the record was updated, false otherwise. 
	 */
	public boolean updateItemProp(long propID, long itemID, String propCategory, String propName, String propValue, String propAttribs) throws SQLException {
		// Values are bound in placeholder order, not signature order. The row key propID comes
		// first in the signature but goes last, at index 6, after the five column values.
		PreparedStatement s = getClearStatement("updateItemProp");
		s.setLong(1, itemID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		s.setLong(6, propID);
		// The affected-row count from executeUpdate goes through intToBoolean. A key that matches
		// no row gives a count of 0, not an exception.
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's props.
	 * 
	 * @param	itemID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteItemPropsByID(long itemID) throws SQLException {
		// This may affect many rows, every prop of the item, so the count can exceed 1. An item
		// with no props gives 0.
		PreparedStatement s = getClearStatement("deleteItemPropsByID");
		s.setLong(1, itemID);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's props filtered by ID and category name.
	 * 
	 * @param	itemID			
	 * @param	category		
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteItemPropsByIDCategory(long itemID, String category) throws SQLException {
		// This narrows the delete to one category of the item. Props in other categories of the
		// same item are left alone.
		PreparedStatement s = getClearStatement("deleteItemPropsByIDCategory");
		s.setLong(1, itemID);
		s.setString(2, category);
		return intToBoolean(s.executeUpdate());
	}

	/* Get an item resource ID by the names of its repository, item and resource.
	 * 
	 * @param	repositoryName
	 * @param	itemName		
	 * @param	itemResourceName		
	 * 
	 * @return	ResultSet containing the Item Resource ID
	 */
	public ResultSet getItemResIDByName(String repositoryName, String itemName, String itemResourceName) throws SQLException {
		// Bind order is repository, item, then resource name. Only the ID comes back here;
		// getItemResByName returns the full column data for the same key.
		PreparedStatement s = getClearStatement("getItemResIDByName");
		s.setString(1, repositoryName);
		s.setString(2, itemName);
		s.setString(3, itemResourceName);
		return s.executeQuery();
	}

	/* Get an item resource by the names of its repository, item and resource.
	 * 
	 * @param	repositoryName
	 * @param	itemName		
	 * @param	itemResourceName		
	 * 
	 * @return	ResultSet containing the Item Resource column data. 
	 */
	public ResultSet getItemResByName(String repositoryName, String itemName, String itemResourceName) throws SQLException {
		PreparedStatement s = getClearStatement("getItemResByName");
		s.setString(1, repositoryName);
		s.setString(2, itemName);
		s.setString(3, itemResourceName);
		return s.executeQuery();
	}

	/* Get all the resources for an item.
	 * 
	 * @param	itemID			
	 * 
	 * @return	ResultSet containing the Item Resource column data. 
	 */
	public ResultSet getItemResAll(long itemID) throws SQLException {
		// All resources of the item come back as one open ResultSet, and the caller must close it.
		// An item with no resources gives an empty set, not null.
		PreparedStatement s = getClearStatement("getItemResAll");
		s.setLong(1, itemID);
		return s.executeQuery();
	}

	/* Insert a new item resource in the db.
	 * 
	 * @param	itemID		unique ID of the parent item		
	 * @param	name		name of resource		
	 * @param	description	description of resource
	 * @param	fileSize	resource resource size in bytes
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertItemRes(long itemID, String name, String description, long fileSize) throws SQLException {
		// fileSize is bound with setLong, so sizes past the int range of about 2 GB are kept
		// intact.
		PreparedStatement s = getClearStatement("insertItemRes");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, description);
		s.setLong(4, fileSize);
		return intToBoolean(s.executeUpdate());
	}

	/* Update an item resource in the db.
	 * 
	 * @param	itemResourceID		item resource ID to be updated		
	 * @param	itemID				unique ID of the parent item		
	 * @param	name				name of resource		
	 * @param	description			description of resource
	 * @param	fileSize			resource resource size in bytes
	 * 
	 * @return	boolean indicating true if the record was updated, false otherwise. 
	 */
	public boolean updateItemResByID(long itemResourceID, long itemID, String name, String description, long fileSize) throws SQLException {
		// The resource being updated is identified by index 5, bound last. Indices 1 to 4 carry
		// the new column values, including the parent itemID.
		PreparedStatement s = getClearStatement("updateItemResByID");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, description);
		s.setLong(4, fileSize);
		s.setLong(5, itemResourceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Update an item resource file size in the db.
	 * 
	 * @param	itemResourceId		item resource ID to be updated		
	 * @param	fileSize			resource resource size in bytes
	 * 
	 * @return	boolean indicating true if the record was updated, false otherwise. 
	 */
	public boolean updateItemResFileSize(long itemResourceId, long fileSize) throws SQLException {
		// The new size goes first and the row key second, which is the reverse of the parameter
		// order.
		PreparedStatement s = getClearStatement("updateItemResFileSize");
		s.setLong(1, fileSize);
		s.setLong(2, itemResourceId);
		return intToBoolean(s.executeUpdate());
	}

	/* Remove an item resource in the db.
	 * 
	 * @param	itemResourceID		item resource ID to be removed		
	 *
	 * @return	boolean indicating true if the record was removed, false otherwise. 
	 */
	public boolean removeItemResByID(long itemResourceID) throws SQLException {
		PreparedStatement s = getClearStatement("removeItemResByID");
		s.setLong(1, itemResourceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get an existing item resource ID by case-insensitive comparison.
	 * 
	 * @param	repositoryName
	 * @param	itemName		
	 * @param	itemResourceName		
	 * 
	 * @return	ResultSet containing the Item Resource ID
	 */
	public ResultSet getItemResNameCaseInsensitive(String repositoryName, String itemName, String itemResourceName) throws SQLException {
		// Any case folding belongs to the keyed statement. The three names are bound exactly as
		// given.
		PreparedStatement s = getClearStatement("getItemResNameCaseInsensitive");
		s.setString(1, repositoryName);
		s.setString(2, itemName);
		s.setString(3, itemResourceName);
		return s.executeQuery();
	}

	/* Get a service by repository and name.
	 * 
	 * @param	repositoryID	
	 * @param	itemName		
	 * @param	serviceName		
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServiceByName(long repositoryID, String itemName, String serviceName) throws SQLException {
		// The repository is given by its numeric ID here, whereas getItemRegistrations takes the
		// repository name.
		PreparedStatement s = getClearStatement("getItemServiceByName");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);
		s.setString(3, serviceName);
		return s.executeQuery();
	}	

	/* Get a service by its ID.
	 * 
	 * @param	workspaceID		ID of the workspace that the service belongs to.	
	 * @param	serviceID			
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServiceByID(long workspaceID, long serviceID) throws SQLException {
		// Both IDs are bound, so a service ID only matches within the given workspace.
		PreparedStatement s = getClearStatement("getItemServiceByID");
		s.setLong(1, workspaceID);
		s.setLong(2, serviceID);
		return s.executeQuery();
	}

	/* Get a list of all services of a particular type.
	 * 
	 * @param	repositoryID	
	 * @param	filetype		
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServicesAllByType(long repositoryID, long filetype) throws SQLException {
		PreparedStatement s = getClearStatement("getItemServicesAllByType");
		s.setLong(1, repositoryID);
		s.setLong(2, filetype);
		return s.executeQuery();
	}

	/* Get the services registered for a particular item.
	 * 
	 * @param	repositoryID	
	 * @param	itemName
	 * 
	 * @return	ResultSet containing the service column data. 
	 */
	public ResultSet getItemServicesAllByItemName(long repositoryID, String itemName) throws SQLException {
		PreparedStatement s = getClearStatement("getItemServicesAllByItemName");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);
		return s.executeQuery();
	}

	/* Get a list of all items of a particular type registered for the given service.
	 * 
	 * @param	serviceID	
	 * @param	fileType		
	 * 
	 * @return	ResultSet containing the registered item data. 
	 */
	public ResultSet getRegisteredItemsByType(long serviceID, long fileType) throws SQLException {
		PreparedStatement s = getClearStatement("getRegisteredItemsByType");
		s.setLong(1, serviceID);
		s.setLong(2, fileType);
		return s.executeQuery();
	}

	/* Get a list of all the items registered for the given service.
	 * 
	 * @param	serviceID			
	 * 
	 * @return	ResultSet containing the registered item data. 
	 */
	public ResultSet getAllRegisteredItems(long serviceID) throws SQLException {
		PreparedStatement s = getClearStatement("getAllRegisteredItems");
		s.setLong(1, serviceID);
		return s.executeQuery();
	}

	/* Get the list of services registered for a particular item.
	 * 
	 * @param	repositoryName	
	 * @param	fileType		
	 * @param	itemName		
	 * 
	 * @return	ResultSet containing the service registration column data. 
	 */
	public ResultSet getItemRegistrations(String repositoryName, long fileType, String itemName) throws SQLException {
		// The string and long types alternate: name at 1, fileType at 2, item name at 3. Swapping
		// them changes the setter each index needs.
		PreparedStatement s = getClearStatement("getItemRegistrations");
		s.setString(1, repositoryName);
		s.setLong(2, fileType);
		s.setString(3, itemName);
		return s.executeQuery();
	}

	/* Get a list of minimal summaries of services registered for a particular item.
	 * 
	 * @param	itemID			
	 * 
	 * @return	ResultSet containing the service registration column data. 
	 */
	public ResultSet getServiceSummariesByItemID(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getServiceSummariesByItemID");
		s.setLong(1, itemID);
		return s.executeQuery();
	}	

	/* Register a service for an item.
	 * 
	 * @param	itemID			
	 * @param	serviceID 		
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertItemService(long itemID, long serviceID) throws SQLException {
		// Inserting a pair that already exists is handled by the statement and the database;
		// nothing here checks for it first.
		PreparedStatement s = getClearStatement("insertItemService");
		s.setLong(1, itemID);
		s.setLong(2, serviceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete a service registration for an item.
	 * 
	 * @param	itemID			
	 * @param	serviceID 		
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteItemService(long itemID, long serviceID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteItemService");
		s.setLong(1, itemID);
		s.setLong(2, serviceID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of datasets for the given workspace.
	 *
	 * @param	workspaceID		ID of the workspace that the datasets belongs to.
	 *
	 * @return	ResultSet containing the dataset column data.
	 */
	public ResultSet getDatasets(long workspaceID) throws SQLException {
		PreparedStatement s = getClearStatement("getDatasets");
		s.setLong(1, workspaceID);
		return s.executeQuery();
	}

	/* Insert a new dataset in the db.
	 * 
	 * @param	itemID			
	 * @param	name 		
	 * @param	location		
	 * @param	format		
	 * @param	isSource		
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertDataset(long itemID, String name, String location, String format, boolean isSource) throws SQLException {
		// isSource is bound with setBoolean at index 5, so the column must accept a JDBC boolean.
		PreparedStatement s = getClearStatement("insertDataset");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, location);
		s.setString(4, format);
		s.setBoolean(5, isSource);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's dataset records.
	 * 
	 * @param	itemID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteDatasets(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteDatasets");
		s.setLong(1, itemID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a property accessor for datasets. 
	 * 
	 * @param	datasetID	the ID of the dataset 
	 * 
	 * @return	an accessor to the properties
	 */
	public IFMEPropertyAccessor getDatasetPropsByID(long datasetID) throws SQLException {
		// The ResultSet is closed when the try block ends. getPropertyAccessorHelper must copy
		// everything it needs before returning, because the returned accessor cannot read from
		// results afterwards.
		PreparedStatement s = getClearStatement("getDatasetPropsByID");
		s.setLong(1, datasetID);
		try (ResultSet results = s.executeQuery()) {
			return getPropertyAccessorHelper(results);
		}
	}

	/* Insert a new dataset property, stored as a text value, in the db.
	 * @param	datasetID	the dataset the property belongs to
	 * @param	propCategory	category the property belongs to.	
	 * @param	propName	name of the property	
	 * @param	propValue	the property value.
	 * @param	propAttribs	attributes of the property.
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertDatasetProp(long datasetID, String propCategory, String propName, String propValue, String propAttribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertDatasetProp");
		s.setLong(1, datasetID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs); 
		return intToBoolean(s.executeUpdate());
	}
	/* Delete a datasets's props.
	 * 
	 * @param	datasetID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteDatasetPropsByID(long datasetID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteDatasetPropsByID");
		s.setLong(1, datasetID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of parameters for the given item.
	 * 
	 * @param	itemID		ID of the item that the parameters belong to.
	 * 
	 * @return	ResultSet containing the parameter column data. 
	 */
	public ResultSet getParameters(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getParameters");
		s.setLong(1, itemID);
		return s.executeQuery();
	}

	/* Insert a new parameter in the db.
	 * 
	 * @param	itemID			
	 * @param	name 		
	 * @param	description		
	 * @param	defaultVal		
	 * @param	paramType		
	 * @param	optionsType		
	 * @param	options		
	 * @param	isOptional		
	 * @param	guiline		
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise. 
	 */
	public boolean insertParameter(long itemID, String name, String description, String defaultVal, String paramType, String optionsType, String options, boolean isOptional, String guiline) throws SQLException {
		// Nine placeholders are bound in signature order. isOptional is the only non-string value
		// after itemID, at index 8.
		PreparedStatement s = getClearStatement("insertParameter");
		s.setLong(1, itemID);
		s.setString(2, name);
		s.setString(3, description);
		s.setString(4, defaultVal);
		s.setString(5, paramType);
		s.setString(6, optionsType);
		s.setString(7, options);
		s.setBoolean(8, isOptional);
		s.setString(9, guiline);
		return intToBoolean(s.executeUpdate());
	}

	/* Delete an item's parameter records.
	 * 
	 * @param	itemID			
	 * 
	 * @return	boolean indicating true if the records were deleted, false otherwise. 
	 */
	public boolean deleteParameters(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteParameters");
		s.setLong(1, itemID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of feature types for the given dataset.
	 * 
	 * @param	datasetID		ID of the dataset that the feature type belongs to.
	 *
	 * @return	ResultSet containing the feature type column data.
	 */
	public ResultSet getFeatureTypes(long datasetID) throws SQLException {
		PreparedStatement s = getClearStatement("getFeatureTypes");
		s.setLong(1, datasetID);
		return s.executeQuery();
	}

	/* Insert a new feature type in the db.
	 * 
	 * @param	datasetID	the dataset the feature type belongs to.
	 * @param	name		the name of the feature type.
	 * @param	description the description of the feature type.
	 *
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertFeatureType(long datasetID, String name, String description) throws SQLException {
		PreparedStatement s = getClearStatement("insertFeatureType");
		s.setLong(1, datasetID);
		s.setString(2, name);
		s.setString(3, description);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a property accessor for feature types. 
	 * 
	 * @param	featureTypeID	the ID of the feature type  
	 * 
	 * @return	an accessor to the properties
	 */
	public IFMEPropertyAccessor getFeatureTypePropsByID(long featureTypeID) throws SQLException {
		PreparedStatement s = getClearStatement("getFeatureTypePropsByID");
		s.setLong(1, featureTypeID);
		// As in getDatasetPropsByID, the accessor must be fully built before the try block closes
		// results.
		try (ResultSet results = s.executeQuery()) {
			return getPropertyAccessorHelper(results);		
		}
	}

	/* Insert a new feature type property, stored as a text value, in the db.
	 * @param	featureTypeID		the feature type the property belongs to
	 * @param	propCategory	category the property belongs to.	
	 * @param	propName	name of the property	
	 * @param	propValue	the property value.
	 * @param	propAttribs	attributes of the property.
	 * 
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertFeatureTypeProp(long featureTypeID, String propCategory, String propName, String propValue, String propAttribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertFeatureTypeProp");
		s.setLong(1, featureTypeID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs); 
		return intToBoolean(s.executeUpdate());
	}
	/* Delete a feature type's props.
	 * 
	 * @param	featureTypeID			
	 * 
	 * @return	boolean indicating true if the record was deleted, false otherwise. 
	 */
	public boolean deleteFeatureTypePropsByID(long featureTypeID) throws SQLException {
		PreparedStatement s = getClearStatement("deleteFeatureTypePropsByID");
		s.setLong(1, featureTypeID);
		return intToBoolean(s.executeUpdate());
	}

	/* Get a list of attributes for the given feature type.
	 * 
	 * @param	featureTypeID		ID of the feature type that the attributes belong to.
	 *
	 * @return	ResultSet containing the attribute column data.
	 */
	public ResultSet getAttributes(long featureTypeID) throws SQLException {
		PreparedStatement s = getClearStatement("getAttributes");
		s.setLong(1, featureTypeID);
		return s.executeQuery();
	}

	/* Insert a new attribute in the db.
	 * 
	 * @param	featureTypeID	the feature type the attribute belongs to
	 * @param	name			the name of the attribute.
	 * @param	fmeType			the attribute type
	 * @param	width			the width
	 * @param	decimals		the number of decimals
	 *
	 * @return	boolean indicating true if the record was inserted, false otherwise.
	 */
	public boolean insertAttribute(long featureTypeID, String fmeType, int width, int decimals, String name) throws SQLException {
		// The bind order is featureTypeID, fmeType, width, decimals, name, which matches the
		// signature but not the order in the comment above. Width and decimals are int values.
		PreparedStatement s = getClearStatement("insertAttribute");
		s.setLong(1, featureTypeID);
		s.setString(2, fmeType);
		s.setInt(3, width);
		s.setInt(4, decimals);
		s.setString(5, name);
		return intToBoolean(s.executeUpdate());
	}

	/*
	 * Returns the UUID of a user account with a given name.
	 *
	 * @param name the user account's name as a string.
	 *
	 * @return Optional.of(the UUID of the user account with this name)
	 *         or Optional.empty() if the user account doesn't exist
	 */
	public Optional<UUID> getUserAccountID(String name) throws SQLException {
		// The statement key is getUserAccountIDByName, not the method name. Only the first row is
		// read; any further matching rows are ignored.
		final PreparedStatement s = getClearStatement("getUserAccountIDByName");
		s.setString(1, name);
		try (ResultSet rs = s.executeQuery()) {
			// Optional.of rejects null. A row whose UUID reads as null raises NullPointerException
			// rather than giving Optional.empty().
			return rs.next()
				? Optional.of(getUuid(rs, 1))
				: Optional.empty();
		}
	}

	/*
	 * Returns a user account's name given its UUID.
	 *
	 * @param userID the user account's ID
	 *
	 * @return Optional.of(the user account's name as a string)
	 *         or Optional.empty() if the user account doesn't exist
	 */
	public Optional<String> getUserAccountName(UUID userID) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserAccountNameByID");
		// The UUID is bound through setUuid, not setString, so its column encoding is decided in
		// one place.
		setUuid(s, 1, userID);
		try (ResultSet rs = s.executeQuery()) {
			return rs.next()
				? Optional.of(rs.getString(1))
				: Optional.empty();
		}
	}

	/* Get a case-insensitive username.
	 * 
	 * @param	username	
	 * 
	 * @return	ResultSet containing the user account name.
	 */
	public ResultSet getEnabledUserAccountNameByNameCaseInsensitive(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getEnabledUserAccountNameByNameCaseInsensitive");
		s.setString(1, username);
		return s.executeQuery();
	}

	/* Get the ID for a case-insensitive username.
	 *
	 * @param	username
	 *
	 * @return	Optional.of(the UUID matching this username)
	 *          or Optional.empty if it does not exist
	 */
	public Optional<UUID> getEnabledUserAccountIDByNameCaseInsensitive(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getEnabledUserAccountIDByNameCaseInsensitive");
		s.setString(1, username);
		// The result is closed before returning. Only the first match is used when the
		// case-insensitive comparison hits several accounts.
		try (ResultSet rs = s.executeQuery()) {
			return rs.next()
				? Optional.of(getUuid(rs, 1))
				: Optional.empty();
		}
	}

	/* Get the ID for a case-insensitive username.
	 * 
	 * @param	username	
	 * 
	 * @return	ResultSet containing the user account id.
	 */
	public ResultSet getUserAccountIDByNameCaseInsensitive(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getUserAccountIDByNameCaseInsensitive");
		s.setString(1, username);
		return s.executeQuery();
	}

	/* Helper function for getUserAccountIDByNameCaseInsensitive. 
	 * 
	 * @param	userName	
	 * 
	 * @return	boolean indicating whether the username exists. 
	 */
	public boolean userAccountExistsCaseInsensitiveHelper(String userName) throws SQLException {
		// This returns true when at least one row matches, and closes the ResultSet either way.
		try (ResultSet results = getUserAccountIDByNameCaseInsensitive(userName)) {
			return results.next();
		}
	}

	/*
	 * Returns the UUID of the role associated with a role name.
	 *
	 * @param name the name of the role
	 *
	 * @return Optional.of(the role's UUID) or Optional.empty() if the
	 *         user role doesn't exist.
	 */
	public Optional<UUID> getUserRoleIDByName(String name) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserRoleIDByName");
		s.setString(1, name);
		try (ResultSet rs = s.executeQuery()) {
			// This has the same first-row-only and non-null rules as getUserAccountID.
			return rs.next()
				? Optional.of(getUuid(rs, 1))
				: Optional.empty();
		}
	}

	/*
	 * Returns the name of the user role given its UUID.
	 *
	 * @param id the user role's UUID
	 *
	 * @return Optional of (the user role's name) or Optional.empty() if the
	 *         user role does not exist.
	 */
	public Optional<String> getUserRoleNameByID(UUID id) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserRoleNameByID");
		setUuid(s, 1, id);
		try (ResultSet rs = s.executeQuery()) {
			return rs.next()
				? Optional.of(rs.getString(1))
				: Optional.empty();
		}
	}

	/* Get the ID for a permission token name.
	 * 
	 * @param	name	
	 * 
	 * @return	ResultSet containing the permission id.
	 */
	public ResultSet getPermissionIDByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPermissionIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	/* Get the ID for an action name.
	 * 
	 * @param	name	
	 * 
	 * @return	ResultSet containing the action id.
	 */
	public ResultSet getActionIDByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getActionIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	/* Get the ID for an application resource 
	 * 
	 * @param	category	
	 * @param	name	
	 * 
	 * @return	ResultSet containing the id.
	 */
	public ResultSet getApplicationResourceIDByName(String category, String name) throws SQLException {
		// The statement key is getAppResourceIDByName, shorter than the method name.
		PreparedStatement s = getClearStatement("getAppResourceIDByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}

	/**
	 * Unlike getUserAccount, this returns null, not an empty Optional, when no account has this
	 * name.
	 */
	@Deprecated
	public IFMEUserAccount getUserAccountHelper(String userName) throws SQLException {
		final PreparedStatement s = getClearStatement("getUserAccountByName");
		s.setString(1, userName);
		try (ResultSet rs = s.executeQuery()) {
			// orElse(null) turns a missing account into null for callers of this older form.
			return getUserAccountHelper(rs).orElse(null);
		}
	}

	/* Get a user account by ID.
	 *
	 * @param id           the user's UUID
	 *
	 * @return	Optional of IFMEUserAccount if the record exists (or Optional.empty() if not)
	 */
	public Optional<IFMEUserAccount> getUserAccount(UUID id) throws SQLException {
		// This has the same column layout as the lookup by name, so both share
		// getUserAccountHelper.
		final PreparedStatement s = getClearStatement("getUserAccountByID");
		setUuid(s, 1, id);
		try (ResultSet results = s.executeQuery()) {
			return getUserAccountHelper(results);
		}
	}

	/**
	 * The helper reads only the first row. An empty result gives Optional.empty(), and any later
	 * rows are ignored. The column indices 1 to 12 are tied to the SELECT lists of both
	 * getUserAccountByName and getUserAccountByID.
	 */
	private Optional<IFMEUserAccount> getUserAccountHelper(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return Optional.empty();
		}
		// The account type is read first from column 12 because the constructor needs it.
		final FMEUserAccountType type = FMEUserAccountType.convertType(rs.getInt(12));
		// The constructor gets "" for its fourth argument. The stored hash from column 4 is
		// applied afterwards through setPasswordHash.
		final FMEUserAccount userAccount = new FMEUserAccount(getUuid(rs, 1), rs.getString(2), "", type);

		userAccount.setFullName(rs.getString(3));
		// This runs a second query while rs is still open, keyed by the name read from column 2.
		// Roles are matched by name, not by the UUID from column 1.
		userAccount.setAssignedUserRoles(getAssignedUserRolesHelper(userAccount.getUserName()));
		userAccount.setPasswordHash(rs.getString(4));
		userAccount.setUid(rs.getString(5));
		userAccount.setVersion(rs.getInt(6));
		userAccount.setEmail(rs.getString(7));
		userAccount.setIsEnabled(rs.getBoolean(8));
		userAccount.setIsSharingEnabled(rs.getBoolean(9));
		userAccount.setPasswordModifiedDate(rs.getTimestamp(10));
		userAccount.setIsPasswordChangeNeeded(rs.getBoolean(11));

		return Optional.of(userAccount);
	}

	/**
	 * Get the assigned user role name list.
	 *
	 * @param	userName	the user whose roles are looked up.
	 * @return	List of assigned role names
	 */
	public List<String> getAssignedUserRolesHelper(String userName) throws SQLException {
		// The list keeps the query's row order and any duplicates. A user with no roles gives an
		// empty list.
		try (ResultSet rs = getAssignedUserRolesByUserName(userName)) {
			List<String> assignedRoleNames = new ArrayList<>();
			while (rs.next()) {
				assignedRoleNames.add(rs.getString(1));
			}
			return assignedRoleNames;
		}
	}

	/* Get a user role.
	 * 
	 * @param	roleName	
	 * 
	 * @return	ResultSet containing the role data.
	 */
	public ResultSet getUserRoleByName(String roleName) throws SQLException {
		PreparedStatement s = getClearStatement("getUserRoleByName");
		s.setString(1, roleName);
		return s.executeQuery();
	}

	/*
	 * Returns a ResultSet containing the role data for a particular
	 * role's UUID.
	 *
	 * @param id the role's UUID
	 *
	 * @return a ResultSet corresponding to the role
	 */
	public ResultSet getUserRoleByID(UUID id) throws SQLException {
		// The role UUID is bound through setUuid, the same way as in getUserRoleNameByID.
		final PreparedStatement s = getClearStatement("getUserRoleByID");
		setUuid(s, 1, id);
		return s.executeQuery();
	}

	/* Get an application resource.
	 * 
	 * @param	category	
	 * @param	name	
	 * 
	 * @return	ResultSet containing the resource data.
	 */
	public ResultSet getApplicationResourceByName(String category, String name) throws SQLException {
		PreparedStatement s = getClearStatement("getAppResourceByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}

	/**
	 * Get the owner of an application resource
	 *
	 * @param category   category of resource
	 * @param name       name of resource
	 *
	 * @return The resource's owner as an Optional, or Optional.empty()
	 */
	public Optional<UUID> getApplicationResourceOwnerByName(String category, String name) throws SQLException {
		// The owner is taken from column 6 of getAppResourceByName. A missing resource gives
		// Optional.empty(), and a null owner value fails in Optional.of.
		try (final ResultSet results = getApplicationResourceByName(category, name)) {
			return !results.next() ? Optional.empty() : Optional.of(getUuid(results, 6));
		}
	}

	/**
	 * Get the azure ad user id link for a provided id
	 *
	 * @param azureUserId   the azure ad user's id
	 *
	 * @return ResultSet containing the user's azure userID
	 */
	public ResultSet getAzureADUserLinkById(UUID azureUserId) throws SQLException {
		// The statement key is getUserLinkByAzureADUserId, which differs from the method name.
		PreparedStatement s = getClearStatement("getUserLinkByAzureADUserId");
		setUuid(s, 1, azureUserId);
		return s.executeQuery();
	}	

	/* Get an application resource by name and owner
	 * 
	 * @param	owner UUID of the owner	
	 * @param	category	
	 * @param	name	
	 * 
	 * @return	ResultSet containing the resource data.
	 */
	public ResultSet getApplicationResourceByName(UUID owner, String category, String name) throws SQLException {
		// The owner is bound last, at index 3, after category and name, even though it comes first
		// in the signature.
		PreparedStatement s = getClearStatement("getAppResourceByNameAndOwner");
		s.setString(1, category);
		s.setString(2, name);
		setUuid(s, 3, owner);
		return s.executeQuery();
	}

	/* Get an email address by name.
	 * 
	 * @param	username	
	 * 
	 * @return	ResultSet containing the email.
	 */
	public ResultSet getEmailByUsername(String username) throws SQLException {
		PreparedStatement s = getClearStatement("getEmailByUsername");
		s.setString(1, username);
		return s.executeQuery();
	}

	
}
