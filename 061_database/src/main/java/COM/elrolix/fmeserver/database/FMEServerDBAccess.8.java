package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Each method fetches a prepared statement by its string key, binds parameters by 1-based index
 * and runs it. The indices must follow the placeholder order of the statement stored under that
 * key, not the order of the Java parameters. Several update methods bind the new values first and
 * the row key last. Deletes and most updates fold the affected-row count into a boolean, so a
 * caller cannot tell one changed row from many. Query methods return the open ResultSet from
 * executeQuery for the caller to read.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {

	/**
	 * Delete a publication by name
	 * Return true only if there were entries to delete, otherwise returns false.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete the named publication
	 * 	boolean result = dbLong.deletePublicationByName("Repl8-Example4-longTransactionPublication");
	 * 
	 * @param name
	 * @return true only if there were entries to delete
	 * @throws SQLException
	 */
	public boolean deletePublicationByName (String name) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublicationByName");
		s.setString(1, name);
		// The row count is folded into a boolean, so how many publications were removed is lost.
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Returns the ID corresponding to the named publication
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the ID corresponding to the named publication
	 * 	ResultSet results = dbLong.getPublicationIDByName("Repl8-Example4-longTransactionPublication");
	 * 
	 * @param name
	 * @return the publication ID
	 * @throws SQLException
	 */
	public ResultSet getPublicationIDByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationIDByName");
		s.setString(1, name);
		return(s.executeQuery());
	}

	/**
	 * Returns the total number of publications for a specified user
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the total number of publications for admin
	 * 	ResultSet results = dbLong.getNumPublications("admin");
	 * 
	 * @param userName
	 * @return publicationCount
	 * @throws SQLException
	 */
	public ResultSet getNumPublications(final String userName) throws SQLException {
		// userName goes to getClearStatement as an argument instead of being bound with setString,
		// unlike getNumPublicationsByOwner below.
		PreparedStatement s = getClearStatement("getNumPublications", userName);
		return(s.executeQuery());
	}

	/**
	 * Returns the total number of publications owned by a specified user
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the total number of publications owned by admin
	 * 	ResultSet results = dbLong.getNumPublicationsByOwner("admin");
	 * 
	 * @param userName
	 * @return publicationCount
	 * @throws SQLException
	 */
	public ResultSet getNumPublicationsByOwner (String userName) throws SQLException {
		PreparedStatement s = getClearStatement("getNumPublicationsByOwner");
		s.setString(1, userName);
		return(s.executeQuery());
	}

	/**
	 * Returns the publication details for the named publication
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the publication details
	 * 	ResultSet results = dbLong.getPublicationByName("Repl8-Example4-longTransactionPublication");
	 * 
	 * @return ResultSet The details of the requested publication
	 * @param name Name of the publication
	 * @throws SQLException
	 */
	public ResultSet getPublicationByName (String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationByName");
		s.setString(1, name);
		return(s.executeQuery());
	}

	/**
	 * Returns the details of the publications for a specified user
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbLong = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the publication details
	 * 	ResultSet results = dbLong.getPublications ("admin", -1, -1);
	 * 
	 * @param userName
	 * @param startIdx
	 * @param numResults
	 * @return publications
	 * @throws SQLException
	 */
	public ResultSet getPublications(final String userName, final long startIdx, final long numResults)
			throws SQLException {
		// A request for zero rows returns emptyResults() without preparing or running a statement.
		// Only zero is caught here. Negative values, such as the -1, -1 in the example above,
		// reach getLimitPreparedStatement unchanged, and that helper decides what they mean.
		if (numResults == 0) {
			return emptyResults();
		}
		// userName is passed into the helper rather than bound here. getPublicationsByOwner binds
		// its user name by hand instead.
		final PreparedStatement s = getLimitPreparedStatement("getPublications",
				startIdx,
				numResults,
				userName);
		return s.executeQuery();
	}

	/** Returns ResultSet (Publication) */
	public ResultSet getPublicationsByOwner(final String userName, final long startIdx, final long numResults)
			throws SQLException {
		// Same zero guard as getPublications: a zero count never reaches the database.
		if (numResults == 0) {
			return emptyResults();
		}
		final PreparedStatement s =
				getLimitPreparedStatement("getPublicationsByOwner", startIdx, numResults);
		// This is bound after the helper returns, so index 1 of the statement under
		// getPublicationsByOwner must be the user-name placeholder.
		s.setString(1, userName);
		return s.executeQuery();
	}

	public ResultSet getPublicationsByPublisherID(final long publisherID)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationsByPublisherID");
		s.setLong(1, publisherID);
		return(s.executeQuery());
	}


	/** Returns ResultSet (PublicationTopic) */
	public ResultSet getPublicationTopic(final long publicationID, final long topicID, final long type)
			throws SQLException {
		final PreparedStatement s = getClearStatement("getPublicationTopicByPublicationAndTopicID");
		s.setLong(1, publicationID);
		s.setLong(2, topicID);
		// Type is bound at 3 as well, although the statement key names only the publication and
		// topic IDs.
		s.setLong(3, type);
		return s.executeQuery();
	}

	/**
	 * Creates a new publication_topic record
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Link the publication to the topic
	 * 	adminDBAccess.insertPublicationTopic(bamWorkspaceID, ds.getCurrentValue("ID").getLong(), 0);
	 * 
	 * @param publicationID	Id of the publication
	 * @param topicID Id of the Topic
	 * @param type Publication Topic Type
	 * @throws SQLException
	 */
	public void insertPublicationTopic(
			final long publicationID, final long topicID, final long type) throws SQLException {

		PreparedStatement s = getClearStatement("insertPublicationTopic");
		s.setLong(1, publicationID);
		s.setLong(2, topicID);
		s.setLong(3, type);
		// The update count is discarded. Database errors such as a rejected duplicate surface only
		// as SQLException from executeUpdate.
		s.executeUpdate();
	}

	/**
	 * Deletes all publication topic rows by publicationID.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete all publication topics associated with the publication
	 * 	boolean result =
	 * 		adminDBAccess.deletePublicationTopicsByID(publicationID);
	 * 
	 * @param publicationID Id of the publication
	 * @return true if rows were deleted, otherwise false
	 * @throws SQLException
	 */
	public boolean deletePublicationTopicsByID(final long publicationID) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublicationTopicsByID");
		s.setLong(1, publicationID);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Returns the topics assigned to a publication.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get all topics associated with the publication
	 * 	ResultSet result =
	 * 		adminDBAccess.getTopicsByPublicationID(publicationID);
	 * 
	 * @param publicationID	Id of the publication
	 * @return ResultSet The topics which are assigned to the specified publication
	 * @throws SQLException
	 */
	public ResultSet getTopicsByPublicationID(final long publicationID) throws SQLException {
		PreparedStatement s = getClearStatement("getTopicsByPublicationID");
		s.setLong(1, publicationID);
		return(s.executeQuery());
	}

	/** Insert a new publication property
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Insert the publication property
	 * 	dbAccess.insertPublicationProp(workspaceID, category, propName, propValue, "");
	 * 
	 * @param publicationID: The ID of the publication
	 * @param category: Identifies a grouping of properties
	 * @param propname: The property text name
	 * @param propvalue: The property text value 
	 * @param propattribs: The property attributes
	 * @throws SQLException
	 */
	public void insertPublicationProp(final long publicationID, final String category, final String propname,
			final String propvalue, final String propattribs) throws SQLException {
		final PreparedStatement s = getClearStatement("insertPublicationProp");
		// The publication ID is bound at 1, then category, name, value and attributes in parameter
		// order. insertPublisherProp and insertSystemEventConfigProp use the same layout.
		s.setLong(1, publicationID);
		s.setString(2, category);
		s.setString(3, propname);
		s.setString(4, propvalue);
		s.setString(5, propattribs);
		s.executeUpdate();
	}

	public boolean deletePublicationPropsByID(final long publicationID) throws SQLException {
		final PreparedStatement s = getClearStatement("deletePublicationPropsByID");
		s.setLong(1, publicationID);
		// The row count is folded into a boolean, so a publication with no properties and a failed
		// match both give the same result.
		return (intToBoolean(s.executeUpdate()));
	}

	/** Returns ResultSet (PublicationProp) */
	public ResultSet getPublicationPropsByID(final long publicationID) throws SQLException {
		final PreparedStatement s = getClearStatement("getPublicationPropsByID");
		s.setLong(1, publicationID);
		return s.executeQuery();
	}

	/** Returns a resultset of all publication properties in the system 
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get all publication properties
	 * 	ResultSet props = dbAccess.getPublicationProps();
	 * 
	 * @return ResultSet of publication properties
	 * @throws SQLException
	 */
	public ResultSet getPublicationProps() throws SQLException {
		PreparedStatement s = getClearStatement("getPublicationProps");
		return(s.executeQuery());
	}

	/**
	 * Updates a publication property by its ID
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Set a publication property value
	 * 	boolean enabledSuccess = dbAccess.updatePublicationPropValueByID(enabledValue, publicationPropID);
	 * 
	 * The value is not checked.
	 * 
	 * @param publicationPropID Id of the Property to update
	 * @param propValue New value for Property to update
	 * @return true if a publication property was updated, otherwise false
	 * @throws SQLException
	 */
	public boolean updatePublicationPropValueByID(final String propValue, final long publicationPropID)
			throws SQLException {

		PreparedStatement s = getClearStatement("updatePublicationPropValueByID");
		// The value at 1 and the ID at 2 happen to match the parameter order here. The property is
		// picked by its own ID, not by publication.
		s.setString(1, propValue);
		s.setLong(2, publicationPropID);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Add a publisher to the database.  
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Assume publisherName is set to TestPublisher1
	 * 	adminDBAccess.insertPublisher(publisherName, "Test Description");
	 * 
	 * @param name
	 * @param displayName
	 * @throws SQLException
	 */
	public void insertPublisher(final String name, final String displayName) throws SQLException {
		PreparedStatement s = getClearStatement("insertPublisher");
		s.setString(1, name);
		s.setString(2, displayName);
		s.executeUpdate();
	}

	/**
	 * Updates the name and display name of a Publisher.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Assume previously set publisher name was TestPublisher1
	 * 	boolean updateSuccess = adminDBAccess.updatePublisherByID(publisherID, "TestPublisherA", "Test Description A");
	 * 
	 * @param publisherID
	 * @param name
	 * @param displayName
	 * @return true if a publisher was updated, otherwise false.   
	 * @throws SQLException
	 */
	public boolean updatePublisherByID(final long publisherID, final String name, final String displayName)
			throws SQLException {
		PreparedStatement s = getClearStatement("updatePublisherByID");
		// publisherID is the first method parameter but is bound last, at index 3, after the new
		// name and display name.
		s.setString(1, name);
		s.setString(2, displayName);
		s.setLong(3, publisherID);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Delete a publisher from the database
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete publisher
	 * 	boolean res = adminDBAccess.deletePublisherByName("ArbitraryPublisherName");
	 * 
	 * @param name of publisher
	 * @return true if a publisher was deleted, otherwise false
	 * @throws SQLException
	 */
	public boolean deletePublisherByName(final String name) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublisherByName");
		s.setString(1, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Get publisher's id by publisher's name
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get ID for Publisher named TestPublisher1
	 * 	ResultSet results = adminDBAccess.getPublisherIDByName("TestPublisher1");
	 * 
	 * @param name
	 * @return publisher Id 
	 * @throws SQLException
	 */
	public ResultSet getPublisherIDByName(final String name) throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherIDByName");
		s.setString(1, name);
		return (s.executeQuery());
	}

	/**
	 * Get the total number of publishers in the system
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the number of publishers
	 * 	ResultSet publishers = adminDBAccess.getNumPublishers();
	 * 
	 * @return numPublishers
	 * @throws SQLException
	 */
	public ResultSet getNumPublishers () throws SQLException {
		PreparedStatement s = getClearStatement("getNumPublishers");
		return (s.executeQuery());
	}

	/**
	 * Get the details of a named publisher
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the details of the publisher
	 * 	ResultSet localPubl = adminDBAccess.getPublisherByName("Local")
	 * 
	 * @param name
	 * @return publisher
	 * @throws SQLException
	 */
	public ResultSet getPublisherByName (final String name)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherByName");
		s.setString(1, name);
		return (s.executeQuery());
	}

	/**
	 * Get the name of a publisher by its ID
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the name of the publisher
	 * 	ResultSet publName = adminDBAccess.getPublisherNameByID(publisherID)
	 * 
	 * @param publisherID
	 * @return publisher name
	 * @throws SQLException
	 */
	public ResultSet getPublisherNameByID (final long publisherID)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherNameByID");
		s.setLong(1, publisherID);
		return (s.executeQuery());
	}

	/**
	 * Get details of all publishers
	 * 
	 * @param startIdx First row returned by query
	 * @param numResults Number of rows returned by query
	 * @return publishers
	 * @throws SQLException
	 */
	public ResultSet getPublishers (final long startIdx, final long numResults)
			throws SQLException {
		// Same zero guard: a zero count returns emptyResults() with no query run.
		if (numResults == 0) {
			return emptyResults();
		}
		PreparedStatement s = getLimitPreparedStatement("getPublishers",
				startIdx,
				numResults);
		return (s.executeQuery());
	}

	/**
	 * Insert a new PublisherProp
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Insert the Publisher property
	 * 	dbAccess.insertPublisherProp(publisherID, category, propName, propValue, "");
	 * 
	 * @param publisherID: The ID of the publisher
	 * @param category: Identifies a grouping of properties
	 * @param propname: The property text name
	 * @param propvalue: The property text value 
	 * @param propattribs: The property attributes
	 * @throws SQLException
	 */
	public void insertPublisherProp (final long publisherID, final String category, final String propname,
			final String propvalue, final String propattribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertPublisherProp");
		s.setLong(1, publisherID);
		s.setString(2, category);
		s.setString(3, propname);
		s.setString(4, propvalue);
		s.setString(5, propattribs);
		s.executeUpdate();
	}

	/**
	 * Deletes the properties of a publisher
	 * 
	 * @param publisherID ID of the publisher
	 * @return true if properties were deleted, otherwise false 
	 * @throws SQLException
	 */
	public boolean deletePublisherPropsByID (final long publisherID) throws SQLException {
		PreparedStatement s = getClearStatement("deletePublisherPropsByID");
		s.setLong(1, publisherID);
		return (intToBoolean(s.executeUpdate()));
	}

	/** 
	 * Gets the properties of a publisher
	 * 
	 * @param publisherID ID of the publisher
	 * @return publisherProps resultSet containing the publisher properties 
	 * @throws SQLException
	 */
	public ResultSet getPublisherPropsByID (final long publisherID) throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherPropsByID");
		s.setLong(1, publisherID);
		return (s.executeQuery());
	}

	/**
	 * Looks up publisher properties matching the given name and value, to check whether newly
	 * entered values would duplicate an existing publisher property.
	 * 
	 * @param publisherConfigPropName
	 * @param publisherConfigPropValue
	 * @return Duplicate row from publisherProp
	 * @throws SQLException
	 */	
	public ResultSet getPublisherConfigPropDuplicate (final String publisherConfigPropName, final String publisherConfigPropValue)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherConfigPropDuplicate");
		s.setString(1, publisherConfigPropName);
		s.setString(2, publisherConfigPropValue);
		return (s.executeQuery());
	}

	/**
	 * Looks up publisher properties matching the given name and value, to check whether newly
	 * entered values would duplicate an existing publisher property, taking the given
	 * publisher property ID into account.
	 * 
	 * @param publisherConfigPropID
	 * @param publisherConfigPropName
	 * @param publisherConfigPropValue
	 * @return Duplicate row from publisherProp
	 * @throws SQLException
	 */	
	public ResultSet getPublisherConfigPropDuplicateByID (final long publisherConfigPropID, final String publisherConfigPropName, final String publisherConfigPropValue)
			throws SQLException {
		PreparedStatement s = getClearStatement("getPublisherConfigPropDuplicateByID");
		// The property ID comes at 1, ahead of name and value, matching the parameter order.
		s.setLong(1, publisherConfigPropID);
		s.setString(2, publisherConfigPropName);
		s.setString(3, publisherConfigPropValue);
		return (s.executeQuery());
	}

	/**
	 * Deletes rows from the completedsystemevent table by their finish date. A null dateFinished
	 * is bound as an SQL NULL timestamp.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Delete Completed System Events by date
	 * 	boolean res = adminDBAccess.deleteCompletedSystemEventsByDate(oldestDate);
	 * 
	 * @param dateFinished The finish date the deleted records are compared against.
	 * @return true if any values were deleted, otherwise false
	 * @throws SQLException
	 */
	public boolean deleteCompletedSystemEventsByDate(final Date dateFinished) throws SQLException {
		// The Date is converted through its millisecond count. For example, getTime() of 1500
		// gives a Timestamp of the same 1500 milliseconds, so fractions of a second are kept. A
		// null Date stays null instead of failing on getTime().
		Timestamp dbDateFinished = (dateFinished == null)? null: new Timestamp (dateFinished.getTime());
		PreparedStatement s = getClearStatement("deleteCompletedSystemEventsByDate");
		if (dbDateFinished != null) {
			s.setTimestamp(1, dbDateFinished);
		} else {
			// A null date is bound with setNull and Types.TIMESTAMP, so the driver receives the
			// SQL type of the missing value. Which rows a NULL selects is then decided by the
			// stored statement.
			s.setNull(1, Types.TIMESTAMP);
		}
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Inserts the system event entry into the completedsystemevent table.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	adminDBAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Insert the completed system event into the Database
	 * 	adminDBAccess.insertCompletedSystemEvent (currentTime, name, header, body);
	 *
	 * @param finished Time completed system event was finished
	 * @param name Name of the system event
	 * @param msgHeader Message header of the system event
	 * @param msgBody Message body of the system event
	 * @throws SQLException
	 */
	public void insertCompletedSystemEvent(final Date finished, final String name, final String msgHeader,
			final String msgBody) throws SQLException {
		final PreparedStatement s = getClearStatement("insertCompletedSystemEvent");
		// This binding goes through the class's setTimestamp helper instead of the inline null
		// branch in deleteCompletedSystemEventsByDate. How a null finish time is handled is
		// decided by that helper.
		setTimestamp(s, 1, finished);
		s.setString(2, name);
		s.setString(3, msgHeader);
		s.setString(4, msgBody);
		s.executeUpdate();
	}

	/** Returns ResultSet (CompletedSystemEvent) */
	public ResultSet getCompletedSystemEvents(final long startIdx, final long numResults)
			throws SQLException {
		// Same zero guard: a zero count returns emptyResults() with no query run.
		if (numResults == 0) {
			return emptyResults();
		}
		final PreparedStatement s =
				getLimitPreparedStatement("getCompletedSystemEvents",
						startIdx,
						numResults);
		return s.executeQuery();
	}

	/** Returns ResultSet (CompletedSystemEvent) */
	public ResultSet getCompletedSystemEventsByName(final String filterEventName,
			final long startIdx, final long numResults) throws SQLException {
		// Same zero guard; the filter name below is only bound when rows are asked for.
		if (numResults == 0) {
			return emptyResults();
		}
		PreparedStatement s =
				getLimitPreparedStatement("getCompletedSystemEventsByName",
						startIdx,
						numResults);
		// The event-name filter is bound at index 1 after the limit statement is built, as in
		// getPublicationsByOwner.
		s.setString(1, filterEventName);
		return s.executeQuery();
	}

	/** Returns ResultSet containing a result to count(*) column. */
	public ResultSet getNumCompletedSystemEvents() throws SQLException {
		PreparedStatement s = getClearStatement("getNumCompletedSystemEvents");
		return s.executeQuery();
	}

	/** Returns ResultSet containing a result to count(*) column. */
	public ResultSet getNumCompletedSystemEventsByName(final String filterEventName)
			throws SQLException {
		PreparedStatement s =
				getClearStatement("getNumCompletedSystemEventsByName");
		s.setString(1, filterEventName);
		return s.executeQuery();
	}

	/** Delete a completed system event by ID */
	public boolean deleteCompletedSystemEventByID(final long systemEventID) throws SQLException {
		final PreparedStatement s =
				getClearStatement("deleteCompletedSystemEventByID");
		s.setLong(1, systemEventID);
		return intToBoolean(s.executeUpdate());
	}

	/** Delete all completed system events */
	public boolean deleteAllCompletedSystemEvents() throws SQLException {
		final PreparedStatement s =
				getClearStatement("deleteAllCompletedSystemEvents");
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Insert an entry into the system event config table
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Call the Insert statement
	 * 	dbAccess.insertSystemEventConfig ("WebSocketMonitor.Failed", "Web Socket Monitor Failed",
	 * 			"The Web Socket Monitor has failed or terminated.", false, false, 0);
	 * 
	 * @param name name of SystemEventConfig
	 * @param title title of SystemEventConfig
	 * @param description description of SystemEventConfig
	 * @param isEnabled is SystemEventConfig enabled or disabled
	 * @param isSendEmail send email when this SystemEventConfig occurs
	 * @param topicID ID of the notification topic for this SystemEventConfig 
	 * @throws SQLException
	 */
	public void insertSystemEventConfig(final String name, final String title, final String description,
		final boolean isEnabled, final boolean isSendEmail, final long topicID) throws SQLException {
		final PreparedStatement s = getClearStatement("insertSystemEventConfig");
		s.setString(1, name);
		s.setString(2, title);
		s.setString(3, description);
		// Both flags go through setBoolean, and topicID is bound last at 6, matching the parameter
		// order.
		s.setBoolean(4, isEnabled);
		s.setBoolean(5, isSendEmail);
		s.setLong(6, topicID);
		s.executeUpdate();
	}

	/** Update SystemEventConfig details
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 *  // Update each of the details for the named System Event Configuration
	 *	dbAccess.updateSystemEventConfigByName ("WebSocketMonitor.Failed", 
	 *     "Web Socket Monitor Failed/Terminated", "The Web Socket Monitor has failed or terminated.",
	 *     true, true, 1);
	 *  
	 * @param name: The name of the event
	 * @param title: The new event title
	 * @param description: The new description of the event
	 * @param isEnabled: Whether the event monitoring is enabled 
	 * @param isSendEmail: Whether an email should be sent when the event occurs
	 * @param topicID: The notification topic ID for this event 
	 * @return true if a configuration was updated, otherwise false
	 * @throws SQLException
	 */
	public boolean updateSystemEventConfigByName(final String name, final String title, final String description,
			final boolean isEnabled, final boolean isSendEmail, final long topicID) throws SQLException {
		final PreparedStatement s = getClearStatement("updateSystemEventConfigByName");
		// Title through topicID are the new values at 1 to 5. The name is bound last, at 6,
		// because it selects the row. A name that matches no row gives false; nothing is inserted.
		s.setString(1, title);
		s.setString(2, description);
		s.setBoolean(3, isEnabled);
		s.setBoolean(4, isSendEmail);
		s.setLong(5, topicID);
		s.setString(6, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Gets the list of system event configurations
	 * 
	 * @param startIdx First row returned by query
	 * @param numResults Number of rows returned by query
	 * @return systemeventconfig 
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigs(final long startIdx, final long numResults) throws SQLException {
		// Same zero guard: a zero count returns emptyResults() with no query run.
		if (numResults == 0) {
			return emptyResults();
		}
		final PreparedStatement s = getLimitPreparedStatement("getSystemEventConfigs", startIdx, numResults);
		return (s.executeQuery());
	}

	/**
	 * Get a ResultSet containing the system event configuration with the given name
	 * 
	 * A typical usage of this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Check if a specific System Event Configuration exists
	 * 	ResultSet systemEventConfRS = dbAccess.getSystemEventConfigByName("WebSocketMonitorFailed");
	 * 	while (systemEventConfRS.next()) {
	 * 		// read the configuration columns
	 * 	}
	 *
	 * @param name: The name of the system event
	 * @return SystemEventConfig entry
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigByName (final String name)
			throws SQLException {
		PreparedStatement s = getClearStatement("getSystemEventConfigByName");
		s.setString(1, name);
		return (s.executeQuery());
	}

	/**
	 * Returns a ResultSet containing a result to count(*) column.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Check how many System Event Configurations exist
	 * 	ResultSet systemEvents = dbAccess.getNumSystemEventConfigs();
	 * 	while (systemEvents.next()) {
	 * 		int total = systemEvents.getInt(1);
	 * 		System.out.println(total);
	 * 	}
	 * 
	 * @throws SQLException
	 */
	public ResultSet getNumSystemEventConfigs() throws SQLException {
		PreparedStatement s = getClearStatement("getNumSystemEventConfigs");
		return (s.executeQuery());
	}

	/**
	 * Updates the enabled state of a SystemEventConfig
	 * 
	 * @param name: The name of the system event
	 * @param isEnabled: The new enabled state
	 * @return Was the operation successful
	 * @throws SQLException
	 */
	public boolean updateSystemEventConfigIsEnabled (final String name, final boolean isEnabled)
			throws SQLException {

		PreparedStatement s = getClearStatement("updateSystemEventConfigIsEnabled");
		// The enabled flag is bound at 1 and the name at 2, the reverse of the parameter order.
		s.setBoolean(1, isEnabled);
		s.setString(2, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Returns a result set containing the SystemEventConfigProps that are stored in the database
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the properties of a System Event Config
	 * 	ResultSet props = dbAccess.getSystemEventConfigPropsByID(1);
	 * 
	 * @param systemEventConfigID
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigPropsByID (final long systemEventConfigID)
			throws SQLException {
		PreparedStatement s = getClearStatement("getSystemEventConfigPropsByID");
		s.setLong(1, systemEventConfigID);
		return (s.executeQuery());
	}

	/**
	 * Returns a result set containing the SystemEventConfigProps of one category that are stored in the database
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Get the properties of a System Event Config in one category
	 * 	ResultSet props = dbAccess.getSystemEventConfigPropsByIDAndCategory(1, "ServerLogFiles");
	 * 
	 * @param systemEventConfigID
	 * @param category
	 * @throws SQLException
	 */
	public ResultSet getSystemEventConfigPropsByIDAndCategory(final long systemEventConfigID,
			final String category) throws SQLException {
		final PreparedStatement s =
				getClearStatement("getSystemEventConfigPropsByIDAndCategory");
		s.setLong(1, systemEventConfigID);
		s.setString(2, category);
		return s.executeQuery();
	}

	/**
	 * Inserts an entry into the <code>systemeventconfigprop</code> table.
	 * 
	 * A typical usage for this method is:
	 * 	// Create an instance of the access class
	 * 	FMEServerDBAccess dbAccess = dbAccess.makeDBAccessSpecific(1);
	 * 	// Create a new Property for a System Event Config
	 * 	boolean sysPropSuccess = dbAccess.insertSystemEventConfigProp(1, "ServerLogFiles",
	 * 			"MailBodyLinesInEmail", "20", "");
	 * 
	 * @param systemEventConfigID: The ID of the system event configuration the property belongs to
	 * @param propCategory: The name of the property's category
	 * @param propName: The name of the property
	 * @param propValue: The value the property should have
	 * @param propAttribs: property attributes
	 * @return true if property was inserted, otherwise false
	 * @throws SQLException
	 */
	public boolean insertSystemEventConfigProp (final long systemEventConfigID, final String propCategory,
			final String propName, final String propValue, final String propAttribs) throws SQLException {
		PreparedStatement s = getClearStatement("insertSystemEventConfigProp");
		s.setLong(1, systemEventConfigID);
		s.setString(2, propCategory);
		s.setString(3, propName);
		s.setString(4, propValue);
		s.setString(5, propAttribs);
		// Unlike the other insert methods in this class, this one reports its row count as a
		// boolean.
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Removes the entries from the <code>systemeventconfigprop</code> table belonging to the 
	 * 	<code>systemEventConfigID</code> supplied
	 * 
	 * @param systemEventConfigID: The ID of the system event configuration
	 * @return Did the delete delete at least one row
	 * @throws SQLException
	 */
	public boolean deleteSystemEventConfigPropsByID (final long systemEventConfigID)
			throws SQLException {
		PreparedStatement s = getClearStatement("deleteSystemEventConfigPropsByID");
		s.setLong(1, systemEventConfigID);
		return (intToBoolean(s.executeUpdate()));
	}


	/******************************************************************
	 * Cluster-related database queries
	 ******************************************************************/

	public ResultSet getDefaultDeployment() throws SQLException {
		PreparedStatement s = getClearStatement("getDefaultDeployment");
		return s.executeQuery();
	}

	public ResultSet getRegisteredNodeByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getRegisteredNodeByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	/**
	 * Returns the specified node, regardless of registration status.
	 * */
	public ResultSet getNodeByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("getNodeByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAllRegisteredNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getAllRegisteredNodes");
		return s.executeQuery();
	}

	public ResultSet getAllNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getAllNodes");
		return s.executeQuery();
	}

	/**
	 * The resultset will contain a count of registered nodes.
	 * */
	public ResultSet getNumRegisteredNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getNumRegisteredNodes");
		return s.executeQuery();
	}

	/**
	 * The resultset will contain a count of nodes.
	 * */
	public ResultSet getNumNodes() throws SQLException {
		PreparedStatement s = getClearStatement("getNumNodes");
		return s.executeQuery();
	}

	/**
	 * Returns true if a row was inserted.
	 * */
	public boolean insertNode(String name, String description, String host, int coreadminport,
			int engineadminport, int version) throws SQLException {
		// Both ports and the version are bound as int. The boolean comes from the insert's row
		// count.
		PreparedStatement s = getClearStatement("insertNode");
		s.setString(1, name);
		s.setString(2, description);
		s.setString(3, host);
		s.setInt(4, coreadminport);
		s.setInt(5, engineadminport);
		s.setInt(6, version);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean deleteNodeByName(String name) throws SQLException {
		PreparedStatement s = getClearStatement("deleteNodeByName");
		s.setString(1, name);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean insertRegisteredNode(long deployment_id, long node_id) throws SQLException {
		PreparedStatement s = getClearStatement("insertRegisteredNode");
		// deployment_id is bound before node_id; deleteRegisteredNode uses the same order.
		s.setLong(1, deployment_id);
		s.setLong(2, node_id);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean deleteRegisteredNode(long deployment_id, long node_id) throws SQLException {
		PreparedStatement s = getClearStatement("deleteRegisteredNode");
		// Same order as insertRegisteredNode: deployment, then node.
		s.setLong(1, deployment_id);
		s.setLong(2, node_id);
		return (intToBoolean(s.executeUpdate()));
	}

	public boolean insertProcessConfig(long node_id, String name, String description, String type,
			String execparams, String monitoringparams, String startcommand,
			String stopcommand, int startorder, int stoporder, int version) throws SQLException {
		PreparedStatement s = getClearStatement("insertProcessConfig");
		// node_id goes first. The remaining parameters follow in declaration order, ending with
		// version at 11.
		s.setLong(1, node_id);
		s.setString(2, name);
		s.setString(3, description);
		s.setString(4, type);
		s.setString(5, execparams);
		s.setString(6, monitoringparams);
		s.setString(7, startcommand);
		s.setString(8, stopcommand);
		// The start and stop orders and the version are bound as int, not long like the IDs.
		s.setInt(9, startorder);
		s.setInt(10, stoporder);
		s.setInt(11, version);
		return (intToBoolean(s.executeUpdate()));
		
	}

	public boolean deleteProcessConfigByName(long node_id, String name) throws SQLException {
		PreparedStatement s = getClearStatement("deleteProcessConfigByName");
		// node_id is bound before the name, the same order as getProcessConfigByName.
		s.setLong(1, node_id);
		s.setString(2, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/**
	 * Returns the process configurations of a node.
	 * */
	public ResultSet getAllProcessConfigs(long node_id) throws SQLException {
		PreparedStatement s = getClearStatement("getAllProcessConfigs");
		s.setLong(1, node_id);
		return s.executeQuery();
	}

	/**
	 * Returns the process configurations of a node with the given type.
	 * */
	public ResultSet getAllProcessConfigsByType(long node_id, String type) throws SQLException {
		PreparedStatement s = getClearStatement("getAllProcessConfigsByType");
		s.setLong(1, node_id);
		s.setString(2, type);
		return s.executeQuery();
	}

	/**
	 * Returns the process configuration of a node with the given name.
	 */
	public ResultSet getProcessConfigByName(long node_id, String name) throws SQLException {
		PreparedStatement s = getClearStatement("getProcessConfigByName");
		s.setLong(1, node_id);
		s.setString(2, name);
		return s.executeQuery();
	}

	public ResultSet getAllSharedResourceTypes() throws SQLException {
		PreparedStatement s = getClearStatement("getAllSharedResourceTypes");
		return s.executeQuery();
	}

	public ResultSet getSharedResourceTypeIDByName(String type) throws SQLException {
		PreparedStatement s = getClearStatement("getSharedResourceTypeIDByName");
		s.setString(1, type);
		return s.executeQuery();
	}

	public boolean insertSharedResource(long sharedrestype_id, String name,
			String display_name, String description, boolean is_migratable,
			boolean is_updatable) throws SQLException {
		PreparedStatement s = getClearStatement("insertSharedResource");
		// The resource type ID is bound at 1, ahead of the name. The two flags at 5 and 6 go
		// through setBoolean.
		s.setLong(1, sharedrestype_id);
		s.setString(2, name);
		s.setString(3, display_name);
		s.setString(4, description);
		s.setBoolean(5, is_migratable);
		s.setBoolean(6, is_updatable);
		return (intToBoolean(s.executeUpdate()));
	}

	
	/* =============================    CLEANUP TASK    ============================= */

	/* ***************************************************************************************************
	 * Method: getAllCleanupTasks
	 * Description: Get all cleanup tasks
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getAllCleanupTasks() throws SQLException {
		PreparedStatement s = getClearStatement("getAllCleanupTasks");
		return s.executeQuery();
	}

	/* ***************************************************************************************************
	 * Method: getCleanupTask
	 * Description: Get a cleanup task
	 * 
	 * Parameters:
	 *  - category:		task category
	 *  - name:			task name
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getCleanupTask(String category, String name) throws SQLException {
		// The statement key is getCleanupTaskByName, not the method name. Category is bound before
		// name.
		PreparedStatement s = getClearStatement("getCleanupTaskByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}


	/* ***************************************************************************************************
	 * Method: getCleanupTaskIDByName
	 * Description: Get a cleanupTask's ID by its name
	 * 
	 * Parameters:
	 *  - category:		task category
	 *  - name:			task name
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getCleanupTaskIDByName(String category, String name) throws SQLException {
		// Binds category then name, the same order as getCleanupTask.
		PreparedStatement s = getClearStatement("getCleanupTaskIDByName");
		s.setString(1, category);
		s.setString(2, name);
		return s.executeQuery();
	}

	/* ***************************************************************************************************
	 * Method: insertCleanupTask
	 * Description: Insert a cleanup task in the DB
	 * 
	 * Parameters:
	 *  - category:			task category
	 *  - name:				task name
	 *  - description:		task description
	 *  - is_enabled:		task enabled flag
	 *  - sourcelocator:	task sourcelocator
	 *  - destlocator:		task destlocator
	 *  - filefilter:		task filefilter
	 *  - maxage:			task maxage
	 *  - compressfiles:	task compressfiles
	 *  - type:				task type
	 * 
	 * Returns:
	 * 	- void
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public void insertCleanupTask(String category, String name,
			String description, boolean is_enabled, String sourcelocator,
			String destlocator, String filefilter, long maxage,
			boolean compressfiles, long type) throws SQLException {
		PreparedStatement s = getClearStatement("insertCleanupTask");
		// The bindings follow the parameter order, 1 to 10. updateCleanupTask moves category and
		// name to the end instead.
		s.setString(1, category);
		s.setString(2, name);
		s.setString(3, description);
		s.setBoolean(4, is_enabled);
		s.setString(5, sourcelocator);
		s.setString(6, destlocator);
		s.setString(7, filefilter);
		s.setLong(8, maxage);
		s.setBoolean(9, compressfiles);
		s.setLong(10, type);
		// The row count is discarded here, as in the other void inserts.
		s.executeUpdate();
	}

	/* ***************************************************************************************************
	 * Method: updateCleanupTask
	 * Description: Update a cleanup task in the DB
	 * 
	 * Parameters:
	 *  - category:			task category
	 *  - name:				task name
	 *  - description:		task description
	 *  - is_enabled:		task enabled flag
	 *  - sourcelocator:	task sourcelocator
	 *  - destlocator:		task destlocator
	 *  - filefilter:		task filefilter
	 *  - maxage:			task maxage
	 *  - compressfiles:	task compressfiles
	 *  - type:				task type
	 * 
	 * Returns:
	 * 	- void
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public void updateCleanupTask(String category, String name,
			String description, boolean is_enabled, String sourcelocator,
			String destlocator, String filefilter, long maxage,
			boolean compressfiles, long type) throws SQLException {
		// The statement key is updateCleanupTaskByName; the row is chosen by category and name
		// together, not by an ID.
		PreparedStatement s = getClearStatement("updateCleanupTaskByName");
		// The changed columns take indices 1 to 8, and category and name, which pick the row, take
		// 9 and 10. This differs from the method's parameter order, where category and name come
		// first. Adding a column to the statement means renumbering category and name here to
		// match.
		s.setString(1, description);
		s.setBoolean(2, is_enabled);
		s.setString(3, sourcelocator);
		s.setString(4, destlocator);
		s.setString(5, filefilter);
		s.setLong(6, maxage);
		s.setBoolean(7, compressfiles);
		s.setLong(8, type);
		s.setString(9, category);
		s.setString(10, name);
		// The row count is discarded, so updating a category and name that match no task raises
		// nothing and reports nothing.
		s.executeUpdate();
	}


	/* ***************************************************************************************************
	 * Method: deleteCleanupTask
	 * Description: Delete a cleanup task from the DB
	 * 
	 * Parameters:
	 *  - category:			task category
	 *  - name:				task name
	 * 
	 * Returns:
	 * 	- boolean
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public boolean deleteCleanupTask(String category, String name) throws SQLException {
		// The statement key is deleteCleanupTaskByName; category and name are bound in the same
		// order as in getCleanupTask.
		PreparedStatement s = getClearStatement("deleteCleanupTaskByName");
		s.setString(1, category);
		s.setString(2, name);
		return (intToBoolean(s.executeUpdate()));
	}

	/* ***************************************************************************************************
	 * Method: getCleanupConfig
	 * Description: Get the cleanup config
	 * 
	 * Returns:
	 * 	- ResultSet
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public ResultSet getCleanupConfig() throws SQLException {
		PreparedStatement s = getClearStatement("getCleanupConfig");
		return s.executeQuery();
	}

	/* ***************************************************************************************************
	 * Method: updateCleanupConfig
	 * Description: Update the cleanup config
	 * 
	 * Parameters:
	 * 	- IFMECleanupConfig
	 * 
	 * Returns:
	 * 	- boolean
	 * 
	 * Exceptions:
	 * 	- SQLException
	 *
	 * ****************************************************************************************************/
	public boolean updateCleanupConfig(IFMECleanupConfig config) throws SQLException {
		PreparedStatement s = getClearStatement("updateCleanupConfig");
		// Only values from config are bound; no key parameter picks a row. A null config throws
		// NullPointerException on this line, before any update is sent.
		s.setLong(1, config.getWatchInterval());
		s.setLong(2, config.getTaskInterval());

		// The warning values take indices 3 to 6 and the critical values take 7 to 10, in the same
		// order: notification topic, minimum gigabytes, minimum percent, operation. Both
		// thresholds are longs, so swapping the gigabyte and percent lines would raise no error.
		// It would store one threshold in the other's column.
		s.setString(3, config.getWarningNotificationTopic());
		s.setLong(4, config.getWarningMinDiskSizeGigabyte());
		s.setLong(5, config.getWarningMinDiskSizePercent());
		// The warning and critical operations are stored as the text their toString() returns, so
		// that text must match what readers of the column expect. A null operation throws
		// NullPointerException here, before executeUpdate runs, so the stored config stays as it
		// was.
		s.setString(6, config.getWarningOp().toString());

		s.setString(7, config.getCriticalNotificationTopic());
		s.setLong(8, config.getCriticalMinDiskSizeGigabyte());
		s.setLong(9, config.getCriticalMinDiskSizePercent());
		s.setString(10, config.getCriticalOp().toString());

		return intToBoolean(s.executeUpdate());
	}

}
