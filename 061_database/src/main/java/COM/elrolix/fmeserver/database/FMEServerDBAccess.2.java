package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Data access for service properties, repositories, items, favorites, item versions and item
 * properties. Each method looks up a prepared statement by name and binds parameters in the
 * placeholder order of that statement. Methods that return a ResultSet leave closing it to the
 * caller. Write methods return intToBoolean applied to the affected-row count.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {
	// ---- Service properties ----
	// Statements come from getClearStatement and are left open; only result sets read here are closed.
	public List<IFMEProperty> getServicePropsByID(
			long serviceID
			) throws SQLException {
		List<IFMEProperty> properties = new ArrayList<>();
		PreparedStatement s = getClearStatement("getServicePropsByID");
		s.setLong(1, serviceID);
		// The result set is closed even when getPropertyHelper throws. No matching rows gives an
		// empty list, never null.
		try (ResultSet results = s.executeQuery()) {
			while (results.next()) {
				properties.add(getPropertyHelper(results));
			}
			return properties;
		}
	}
	
	public List<IFMEProperty> getServicePropsByIDCategory(
			long serviceID, 
			String category
			) throws SQLException {
		List<IFMEProperty> properties = new ArrayList<>();
		PreparedStatement s = getClearStatement("getServicePropsByIDCategory");
		s.setLong(1, serviceID);
		s.setString(2, category);
		try (ResultSet results = s.executeQuery()) {
			while (results.next()) {
				properties.add(getPropertyHelper(results));
			}
			return properties;
		}
	}
	
	public boolean insertServiceProp(
			long serviceID, 
			String propCategory, 
			String propName, 
			String propValue, 
			String propAttribs
			) throws SQLException {
		PreparedStatement s = getClearStatement("insertServiceProp");
		s.setLong(1, serviceID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		
		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteServicePropsByID(
			long serviceID
			) throws SQLException {
		PreparedStatement s = getClearStatement("deleteServicePropsByID");
		s.setLong(1, serviceID);
		return intToBoolean(s.executeUpdate());
	}

	// ================ REPOSITORY ===================
	// CRUD  Create, Read, Update, Delete
	
	
	// ---- Repository CRUD ----	
	public ResultSet getRepositoryIDByName(
			String name
			) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoryIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	public long getRepositoryId(
			String name
			) throws SQLException {
		try (ResultSet results = getRepositoryIDByName(name)) {
			// -1 is the "not found" sentinel. getRepositoryExists depends on it, so a real
			// repository ID of -1 would read as missing.
			return (results.next()) ? results.getLong(1) : -1;
		}
	}
	
	public boolean getRepositoryExists(
			String name
			) throws SQLException {
		// This costs one query and one open result set, which getRepositoryId closes.
		return (getRepositoryId(name) != -1);
	}
	
	
	public ResultSet getRepositoriesAll(
			IFMEIdentity identity
			) throws SQLException {
		PreparedStatement s = getWhereStatement("getRepositoriesAll", identity);
		return s.executeQuery();
	}
	
	public ResultSet getRepositories(
			IFMEIdentity identity, 
			long startIdx, 
			long numResults
			) throws SQLException {
		
		// A zero page size returns emptyResults() without touching the database. Negative sizes
		// and any start index go straight to the statement.
		if (numResults == 0) {
			return emptyResults();
		}
		PreparedStatement s = getWhereStatement("getRepositories", startIdx, numResults, identity);
		return s.executeQuery();
	}
	
	public ResultSet getRepositoryByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoryByName");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	// ---- Repository size ----
	public ResultSet getNumRepositories(IFMEIdentity identity) throws SQLException {
		PreparedStatement s = getWhereStatement("getNumRepositories", identity);
		return s.executeQuery();
	}
	
	
	
	// ---- Repository CRUD by ownership -----
	public ResultSet getRepositoriesAllByOwner(String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoriesAllByOwner");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	public ResultSet getRepositoriesByOwner(String userName, long startIdx, long numResults) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		// Only the paging values are given to getLimitPreparedStatement here. The owner name is
		// bound by hand at index 1, so this statement must keep index 1 free for it.
		PreparedStatement s = getLimitPreparedStatement("getRepositoriesByOwner", startIdx, numResults);
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	public ResultSet getNumRepositoriesByOwner(String userName) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumRepositoriesByOwner");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	
	// ---- Repository validation ----
	public ResultSet getAppResourceExistByOwner(
			UUID owner, 
			String category, 
			String appResourceName
			) throws SQLException {
		PreparedStatement s = getClearStatement("getAppResourceExistByOwner");
		s.setString(1, category);
		s.setString(2, appResourceName);
		// The owner UUID is the last placeholder, after category and name, and goes through
		// setUuid rather than a plain setter.
		setUuid(s, 3, owner);
		return s.executeQuery();
	}

	
	// ---- Repository creation, deletion, update ----
	public boolean addRepository(
			String name, 
			String description
			) throws SQLException {
		PreparedStatement s = getClearStatement("addRepository");
		s.setString(1, name);
		s.setString(2, description);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateRepository(
			String name, 
			String description
			) throws SQLException {
		PreparedStatement s = getClearStatement("updateRepository");
		// The description is bound before the name, so the name is the last placeholder of
		// updateRepository. Swapping them would update the wrong column or no row.
		s.setString(1, description);
		s.setString(2, name);
		return intToBoolean(s.executeUpdate());
	}

	public boolean removeRepositoryByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("removeRepositoryByName");
		s.setString(1, name);
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getRepositoryNameCaseInsensitive(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getRepositoryNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	
	// =============== ITEM ===============
		
	// ---- Item CRUD ----
	
	/**
	 * Get an item ID by its name
	 */
	public ResultSet getItemIDByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemIDByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	/**
	 * Get an item id by its name
	 */
	public long getItemId(
			long repositoryId, 
			String name
			) throws SQLException {
		
		try (ResultSet results = getItemIDByName(repositoryId, name)) {
			// -1 means no matching item, and getItemExists depends on that value. Only the first
			// row is read, so a duplicate name quietly returns one of the IDs.
			return (results.next()) ? results.getLong(1) : -1;
		}
	}
		
	public boolean getItemExists(
			long repositoryId, 
			String name
			) throws SQLException {
		// Existence rests entirely on the -1 sentinel from getItemId.
		return (getItemId(repositoryId, name) != -1);
	}
	
	/**
	 * Get an item by its name
	 */
	public ResultSet getItemByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	
	
	/**
	 * Get all items by their file type
	 */
	public ResultSet getItemsAllByType(
			long repositoryID, 
			long filetype
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemsAllByType");
		s.setLong(1, repositoryID);
		s.setLong(2, filetype);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummariesAllByType(
			long repositoryID, 
			long filetype
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemSummariesAllByType");
		s.setLong(1, repositoryID);
		s.setLong(2, filetype);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummaryByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemSummaryByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummaries(
			long repositoryID, 
			long startIdx, 
			long numResults
			) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		
		// The repository ID goes through the parameter list rather than a setter, so
		// getLimitPreparedStatement decides where it is placed relative to the paging values.
		PreparedStatement s = getLimitPreparedStatement("getItemSummaries", startIdx, numResults, Collections.singletonList(repositoryID));
		return s.executeQuery();
	}
	
	public ResultSet getNumItemSummaries(
			long repositoryID
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumItemSummaries");
		s.setLong(1, repositoryID);
		return s.executeQuery();
	}
	
	public ResultSet getItemSummariesByUserAndType(
			String userName, 
			long filetype, 
			long startIdx, 
			long numResults
			) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		// The array holds the user name and the boxed file type in the placeholder order of the
		// named statement.
		PreparedStatement s = getLimitPreparedStatement("getItemSummariesByUserAndType", 
				startIdx, numResults, Arrays.asList(new Serializable[]{userName, filetype}));
		return s.executeQuery();
	}

	public ResultSet getNumItemSummariesByUserAndType(String userName, long filetype) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumItemSummariesByUserAndType");
		s.setString(1, userName);
		s.setLong(2, filetype);
		return s.executeQuery();
	}
	
	/**
	 * Insert an item
	 */
	public boolean insertItem(
			long repositoryID, 
			String name, 
			long version, 
			String title, 
			String description, 
			long fileSize, 
			String category, 
			String requirements, 
			String requirementskeyword, 
			String useage, 
			String history,
			String lastSaveDate, 
			String lastSaveBuild, 
			long buildNum, 
			String legaltermsconditions, 
			String guid, 
			boolean isdeprecated, 
			String priorguids, 
			long filetype,
			UUID userID, 
			Date lastPublishDate
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("insertItem");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		s.setLong(3, version);
		s.setString(4, title);
		s.setString(5, description);
		s.setLong(6, fileSize);
		s.setString(7, category);
		s.setString(8, requirements);
		s.setString(9, requirementskeyword);
		s.setString(10, useage);
		s.setString(11, history);
		s.setString(12, lastSaveDate);
		s.setString(13, lastSaveBuild);
		s.setLong(14, buildNum);
		s.setString(15, legaltermsconditions);
		s.setString(16, guid);
		s.setBoolean(17, isdeprecated);
		s.setString(18, priorguids);
		s.setLong(19, filetype);
		setUuid(s, 20, userID);
		setTimestamp(s, 21, lastPublishDate);
		// The insertItem statement takes 25 parameters. The last four are always bound to zero on
		// insert, and updateItem never sets them. updateItemMetrics and resetItemMetrics change
		// some of these columns later.
		s.setLong(22, 0L);
		s.setLong(23, 0L);
		s.setLong(24, 0L);
		s.setLong(25, 0L);
		
		return intToBoolean(s.executeUpdate());
	}
	
	
	
	// ---- Item update ----
	/**
	 * Update an item
	 */
	public boolean updateItem(
			long itemID, 
			long repositoryID, 
			String name, 
			long version, 
			String title, 
			String description, 
			long fileSize, 
			String category, 
			String requirements, 
			String requirementskeyword, 
			String useage, 
			String history, 
			String lastSaveDate, 
			String lastSaveBuild,
			long buildNum, 
			String legaltermsconditions, 
			String guid, 
			boolean isdeprecated, 
			String priorguids, 
			long filetype, 
			UUID userID,
			Date lastPublishDate
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("updateItem");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		s.setLong(3, version);
		s.setString(4, title);
		s.setString(5, description);
		s.setLong(6, fileSize);
		s.setString(7, category);
		s.setString(8, requirements);
		s.setString(9, requirementskeyword);
		s.setString(10, useage);
		s.setString(11, history);
		s.setString(12, lastSaveDate);
		s.setString(13, lastSaveBuild);	
		s.setLong(14, buildNum);
		s.setString(15, legaltermsconditions);
		s.setString(16, guid);
		s.setBoolean(17, isdeprecated);
		s.setString(18, priorguids);
		s.setLong(19, filetype);
		setUuid(s, 20, userID);
		setTimestamp(s, 21, lastPublishDate);
		// The item ID is bound last, after all 21 field values, so it must stay the final
		// placeholder of the updateItem statement. Parameters 1 to 21 share the same order as
		// insertItem.
		s.setLong(22, itemID);
		
		return intToBoolean(s.executeUpdate());
	}
	
	
	
	/**
	 * Delete an item by name
	 */
	public boolean removeItemByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("removeItemByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean updateItemMetrics(
			long totalElapsedTime, 
			long totalCPUTime, 
			long totalPeakMemUsage, 
			long repositoryID, 
			String itemName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("updateItemMetrics");
		// The item is chosen by repository ID and item name rather than by item ID. The three
		// metric values come first.
		s.setLong(1, totalElapsedTime);
		s.setLong(2, totalCPUTime);
		s.setLong(3, totalPeakMemUsage);
		s.setLong(4, repositoryID);
		s.setString(5, itemName);
		
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean resetItemMetrics(
			long repositoryID, 
			String itemName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("resetItemMetrics");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);

		return intToBoolean(s.executeUpdate());
	}
	
		
	// ---- Favorites ----
	
	public boolean insertFavoriteItem(
			UUID userID, 
			long itemID
			) throws SQLException {
		PreparedStatement s = getClearStatement("insertFavoriteItem");
		setUuid(s, 1, userID);
		s.setLong(2, itemID);
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeFavoriteItem(
			UUID userID, 
			long itemID
			) throws SQLException {
		PreparedStatement s = getClearStatement("removeFavoriteItem");
		setUuid(s, 1, userID);
		s.setLong(2, itemID);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getFavoriteItemSummary(
			UUID userID, 
			long itemID
			) throws SQLException {
		PreparedStatement s = getClearStatement("getFavoriteItemSummary");
		// The item ID comes first here and the user ID second, the reverse of insertFavoriteItem
		// and removeFavoriteItem. The order must follow the getFavoriteItemSummary statement.
		s.setLong(1, itemID);
		setUuid(s, 2, userID);
		return s.executeQuery();
	}
	
	public ResultSet getFavoriteItemSummariesByRepUser(
			long repositoryID, 
			String userName, 
			long startIdx, 
			long numResults
			) throws SQLException {
		if (numResults == 0) {
			return emptyResults();
		}
		
		// The statement key differs from the method name. The count method below uses the matching
		// "ByRepAndUser" key too.
		PreparedStatement s = getLimitPreparedStatement("getFavoriteItemSummariesByRepAndUser", 
				startIdx, numResults, Arrays.asList(new Serializable[]{repositoryID, userName}));
		return s.executeQuery();
	}

	public ResultSet getNumFavoriteItemSummariesByRepUser(
			long repositoryID, 
			String userName
			) throws SQLException {
		PreparedStatement s = getClearStatement("getNumFavoriteItemSummariesByRepAndUser");
		s.setLong(1, repositoryID);
		s.setString(2, userName);
		return s.executeQuery();
	}
	

	public ResultSet getFavoriteItemSummariesByUser(
			String userName, 
			long startIdx, 
			long numResults
			) throws SQLException {
		
		if (numResults == 0) {
			return emptyResults();
		}
		
		PreparedStatement s = getLimitPreparedStatement("getFavoriteItemSummariesByUser", 
				startIdx, numResults, userName);
		return s.executeQuery();
	}

	public ResultSet getNumFavoriteItemSummariesByUser(
			String userName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getNumFavoriteItemSummariesByUser");
		s.setString(1, userName);
		return s.executeQuery();
	}
	
	
	// ----- Item Version -----
	public boolean insertItemVersion(
			long repositoryID, 
			String name, 
			long version, 
			String title, 
			String description, 
			long fileSize, 
			String category, 
			String requirements, 
			String requirementskeyword, 
			String useage, 
			String history,
			String lastSaveDate, 
			String lastSaveBuild, 
			long buildNum, 
			String legaltermsconditions, 
			String guid, 
			boolean isdeprecated, 
			String priorguids, 
			long filetype,
			UUID userID, 
			Date lastPublishDate
	) throws SQLException {
		
		// Same field order as insertItem for parameters 1 to 21.
		PreparedStatement s = getClearStatement("insertItemVersion");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		s.setLong(3, version);
		s.setString(4, title);
		s.setString(5, description);
		s.setLong(6, fileSize);
		s.setString(7, category);
		s.setString(8, requirements);
		s.setString(9, requirementskeyword);
		s.setString(10, useage);
		s.setString(11, history);
		s.setString(12, lastSaveDate);
		s.setString(13, lastSaveBuild);
		s.setLong(14, buildNum);
		s.setString(15, legaltermsconditions);
		s.setString(16, guid);
		s.setBoolean(17, isdeprecated);
		s.setString(18, priorguids);
		s.setLong(19, filetype);
		setUuid(s, 20, userID);
		setTimestamp(s, 21, lastPublishDate);
		
		// Unlike insertItem, this statement binds only 21 parameters, with no trailing zero
		// values.
		return intToBoolean(s.executeUpdate());
	}
	
	public boolean removeItemVersionByName(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("removeItemVersionByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return intToBoolean(s.executeUpdate());
	}
	
	public ResultSet getItemVersionByName(
			long repositoryID, 
			String name
			) throws SQLException {

		PreparedStatement s = getClearStatement("getItemVersionByName");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	
	// ---- Item validation ----
	
	public ResultSet getItemNameCaseInsensitive(
			long repositoryID, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemNameCaseInsensitive");
		s.setLong(1, repositoryID);
		s.setString(2, name);
		return s.executeQuery();
	}
	
	public ResultSet getItemNameAndRepositoryByID(
			long itemID
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemNameAndRepositoryByID");
		s.setLong(1, itemID);
		return s.executeQuery();
	}
	
	public String getItemThumbnail(
			long repositoryID, 
			String itemName
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemThumbnail");
		s.setLong(1, repositoryID);
		s.setString(2, itemName);
		try (ResultSet results = s.executeQuery()) {
			// An empty string comes back both when no row matches and when the stored thumbnail is
			// null, so a caller cannot tell the two apart.
			return (results.next()) ? StringUtils.defaultString(results.getString(1)) : "";
		}
	}
	
	public void updateItemThumbnail(
			long repositoryID, 
			String itemName, 
			String thumbnail
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("updateItemThumbnail");
		s.setString(1, thumbnail);
		s.setLong(2, repositoryID);
		s.setString(3, itemName);
		// The update count is discarded. A repository and name that match nothing give no signal
		// to the caller.
		s.executeUpdate();
	}




	// ----- Item Properties -----
	public ResultSet getItemPropID(
			long itemID, 
			String category, 
			String name
			) throws SQLException {
		
		// The statement key differs from the method name, and the call returns the raw result set
		// for the caller to read.
		PreparedStatement s = getClearStatement("getItemPropIDByIDCategoryName");
		s.setLong(1, itemID);
		s.setString(2, category);
		s.setString(3, name);

		return s.executeQuery();
	}
	
	public Collection<IFMEProperty> getItemPropsByIDCategory(
			long itemID,
			String category) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemPropsByIDCategory");
		s.setLong(1, itemID);
		s.setString(2, category);
		
		try (ResultSet results = s.executeQuery()) {
			// The result set is consumed into an accessor, and only the properties stored under
			// the requested category are returned from it.
			return getPropertyAccessorHelper(results).getAllPropertyObjects(category);
		}
		
	}
	
	
	public ResultSet getItemProp(
			long itemId, 
			String category, 
			String name
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("getItemProp");
		s.setLong(1, itemId);
		s.setString(2, category);
		s.setString(3, name);

		return s.executeQuery();
	}
	
	public IFMEPropertyAccessor getItemPropsByID(long itemID) throws SQLException {
		PreparedStatement s = getClearStatement("getItemPropsByID");
		s.setLong(1, itemID);
		try (ResultSet results = s.executeQuery()) {
			// try-with-resources closes the result set once the accessor is built. The returned
			// accessor no longer depends on it.
			return getPropertyAccessorHelper(results);
		}
	}
	
	
	/**
	 * This reads the result set to its end but leaves it open. Callers close it.
	 */
	private IFMEPropertyAccessor getPropertyAccessorHelper(
			ResultSet rsProperties
			) throws SQLException {
		FMEPropertyAccessor propertyAccessor = new FMEPropertyAccessor();
		
		while (rsProperties.next()) {
			propertyAccessor.setProperty(getPropertyHelper(rsProperties));
		}
				
		return propertyAccessor;
	}
	
	private IFMEProperty getPropertyHelper(
			ResultSet rsProperty
			) throws SQLException {
		// Every query whose rows come through here must put the four property fields in columns 2
		// to 5, in the order the FMEProperty constructor takes them. Column 1 is never read.
		return new FMEProperty(
				rsProperty.getString(2),
				rsProperty.getString(3),
				rsProperty.getString(4),
				rsProperty.getString(5));
	}
	
	public boolean insertItemProp(
			long itemID, 
			String propCategory, 
			String propName, 
			String propValue, 
			String propAttribs
			) throws SQLException {
		
		PreparedStatement s = getClearStatement("insertItemProp");
		s.setLong(1, itemID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		
		return intToBoolean(s.executeUpdate());
	}
}
