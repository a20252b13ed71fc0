package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

/**
 * Data access for shared resources and projects. Each method looks up a statement by key, binds
 * parameters by position and executes it. Query methods hand back the open ResultSet, which the
 * caller reads and closes.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {

    /**
     * Changes the type, display name, description and the two flags of the shared resource
     * identified by name.
     */
    public boolean updateSharedResource(long sharedrestype_id, String name, String display_name, String description, boolean is_migratable, boolean is_updatable) throws SQLException {
      PreparedStatement s = getClearStatement("updateSharedResourceByName");
      s.setLong(1, sharedrestype_id);
      s.setString(2, display_name);
      s.setString(3, description);
      s.setBoolean(4, is_migratable);
      s.setBoolean(5, is_updatable);
      // The name is bound to the last placeholder, unlike its place in the signature. Indexes
      // follow the placeholder order of the statement text, so moving this binding would put
      // strings into the wrong columns with no error.
      s.setString(6, name);

      // The result is derived from the affected-row count. An update whose name matches no row
      // gives a count of 0.
      return intToBoolean(s.executeUpdate());
    }

    public boolean deleteSharedResource(String name) throws SQLException {
      PreparedStatement s = getClearStatement("deleteSharedResourceByName");
      s.setString(1, name);

      return intToBoolean(s.executeUpdate());
    }


    public ResultSet getSharedResourceByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getSharedResourceByName");
      s.setString(1, name);

      return s.executeQuery();
    }

    public ResultSet getSharedResourceTypeByResourceName(String resourceName) throws SQLException {
      PreparedStatement s = getClearStatement("getSharedResourceTypeByResourceName");
      s.setString(1, resourceName);

      return s.executeQuery();
    }

    public ResultSet getSharedResourceIDByName(String name) throws SQLException{
      PreparedStatement s = getClearStatement("getSharedResourceIDByName");
      s.setString(1, name);

      return s.executeQuery();
    }

    public ResultSet getSharedResourceMacroDefsByType(String srType) throws SQLException{
      PreparedStatement s = getClearStatement("getSharedResourceMacroDefsByType");
      s.setString(1, srType);

      return s.executeQuery();
    }

    public ResultSet getAllSharedResources() throws SQLException {
      PreparedStatement s = getClearStatement("getAllSharedResources");

      return s.executeQuery();
    }

    /**
     * Pages the shared resources visible to the identity. The identity and paging bounds go to the
     * statement builder, not to setters here.
     */
    public ResultSet getSharedResources(IFMEIdentity identity, long startIdx, long numResults) throws SQLException {
      // Only exactly zero is short-circuited, so a request for no rows never runs a query.
      // Negative counts reach the statement builder unchanged.
      if (numResults == 0)
        return emptyResults();
      // startIdx and numResults pass through unchecked.
      PreparedStatement s = getWhereStatement("getSharedResources", startIdx, numResults, identity);
      return s.executeQuery();
    }

    /**
     * Count matching getSharedResources for the same identity, for paging totals.
     */
    public ResultSet getNumSharedResources(IFMEIdentity identity) throws SQLException {
      PreparedStatement s = getWhereStatement("getNumSharedResources", identity);
      return s.executeQuery();
    }

    /**
     * Pages the resources of one owner. numResults of zero returns an empty result without a
     * query.
     */
    public ResultSet getSharedResourcesByOwner(String userName, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getSharedResourcesByOwner", startIdx, numResults);
      // The owner is bound at index 1 after the statement is built. The other paged lookups hand
      // their values to the builder instead.
      s.setString(1, userName);
      return s.executeQuery();
    }

    /**
     * Count matching getSharedResourcesByOwner.
     */
    public ResultSet getNumSharedResourcesByOwner(String userName) throws SQLException {
      PreparedStatement s = getClearStatement("getNumSharedResourcesByOwner");
      s.setString(1, userName);
      return s.executeQuery();
    }

    /**
     * Adds one property row to the shared resource with this ID.
     */
    public void insertSharedResourceProp(long sharedResourceID, String category, String propname, String propvalue, String propattribs) throws SQLException {
      PreparedStatement s = getClearStatement("insertSharedResourceProp");
      s.setLong(1, sharedResourceID);
      s.setString(2, category);
      s.setString(3, propname);
      s.setString(4, propvalue);
      s.setString(5, propattribs);

      // The affected-row count is discarded. A failed insert surfaces only as an SQLException.
      s.executeUpdate();
    }

    /**
     * Removes all property rows of one shared resource. A resource with no properties yields a
     * count of 0.
     */
    public boolean deleteSharedResourcePropsByID(long sharedResourceID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteSharedResourcePropsByID");
      s.setLong(1, sharedResourceID);

      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getSharedResourcePropsByID(long sharedResourceID) throws SQLException {
      PreparedStatement s = getClearStatement("getSharedResourcePropsByID");
      s.setLong(1, sharedResourceID);

      return s.executeQuery();
    }

    public ResultSet getAllSharedResourceProps() throws SQLException {
      PreparedStatement s = getClearStatement("getAllSharedResourceProps");

      return s.executeQuery();
    }

    /**
     * Changes the value of a single property row, identified by property ID rather than resource
     * ID.
     */
    public void updateSharedResourcePropValueByID(String propValue, long propID) throws SQLException {
      PreparedStatement s = getClearStatement("updateSharedResourcePropValueByID");
      s.setString(1,propValue);
      s.setLong(2,propID);

      // The row count is not returned, so a property ID that matches no row passes silently.
      s.executeUpdate();
    }

    public ResultSet getProjectsAll(String userName) throws SQLException {
      // The user name is given to the statement builder rather than bound with a setter.
      // getNumProjects passes it the same way.
      PreparedStatement s = getClearStatement("getProjectsAll", userName);
      return s.executeQuery();
    }

    /**
     * Paged form of getProjectsAll. A zero count returns an empty result without a query.
     */
    public ResultSet getProjectsAllWithLimit(String userName, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getProjectsAllWithLimit", startIdx, numResults, userName);
      return s.executeQuery();
    }

    public ResultSet getProjectsByOwner(String owner) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectsByOwner");
      s.setString(1, owner);
      return s.executeQuery();
    }

    public ResultSet getProjectsByOwnerWithLimit(String owner, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getProjectsByOwnerWithLimit", startIdx, numResults, owner);
      return s.executeQuery();
    }

    public ResultSet getRecentProjectsByUser(String userName) throws SQLException {
      // The user name is supplied twice because the statement takes it in two places. The list and
      // count variants (getRecentProjectsByUserWithLimit, getNumProjectsByUser) pass it the same
      // way. Keep them alike so a count matches the rows it pages over.
      PreparedStatement s = getClearStatement("getRecentProjectsByUser", userName, userName);
      return s.executeQuery();
    }

    /**
     * Paged form of getRecentProjectsByUser. The user name again appears twice.
     */
    public ResultSet getRecentProjectsByUserWithLimit(String userName, long startIdx, long numResults) throws SQLException {
      if (numResults == 0)
        return emptyResults();
      PreparedStatement s = getLimitPreparedStatement("getRecentProjectsByUserWithLimit", startIdx, numResults, userName, userName);
      return s.executeQuery();
    }

    public ResultSet getProjectByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectByName");
      s.setString(1, name);
      return s.executeQuery();
    }

    public ResultSet getNumProjects(String userName) throws SQLException {
      PreparedStatement s = getClearStatement("getNumProjects", userName);
      return s.executeQuery();
    }

    public ResultSet getNumProjectsByOwner(String owner) throws SQLException {
      PreparedStatement s = getClearStatement("getNumProjectsByOwner");
      s.setString(1, owner);
      return s.executeQuery();
    }

    public ResultSet getNumProjectsByUser(String userName) throws SQLException {
      // The user name is passed twice, matching getRecentProjectsByUser.
      PreparedStatement s = getClearStatement("getNumProjectsByUser", userName, userName);
      return s.executeQuery();
    }

    /**
     * Parameters 1 to 8 follow the signature order. The result comes from the inserted-row count.
     */
    public boolean insertProject(String name, String uid, String hubPublisherUid, String description, String readme, String version, Date lastsavedate, UUID userID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProject");
      s.setString(1, name);
      s.setString(2, uid);
      s.setString(3, hubPublisherUid);
      s.setString(4, description);
      s.setString(5, readme);
      s.setString(6, version);
      // java.util.Date and UUID go through helpers because PreparedStatement has no typed setter
      // for either.
      setTimestamp(s, 7, lastsavedate);
      setUuid(s, 8, userID);

      return intToBoolean(s.executeUpdate());
    }

    /**
     * Rewrites every column of the project with this ID. Any value passed as null is written as
     * given.
     */
    public boolean updateProject(long projectID, String name, String uid, String hubPublisherUid, String description, String readme, String version, Date lastsavedate, UUID userID) throws SQLException {
      PreparedStatement s = getClearStatement("updateProject");
      s.setString(1, name);
      s.setString(2, uid);
      s.setString(3, hubPublisherUid);
      s.setString(4, description);
      s.setString(5, readme);
      s.setString(6, version);
      setTimestamp(s, 7, lastsavedate);
      setUuid(s, 8, userID);
      // The project ID is bound last, after all the column values. Inserting a new column binding
      // before it means shifting this index as well.
      s.setLong(9, projectID);

      return intToBoolean(s.executeUpdate());
    }

    public boolean deleteProjectByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectByName");
      s.setString(1, name);

      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectIDByName(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectIDByName");
      s.setString(1, name);
      return s.executeQuery();
    }

    public ResultSet getProjectIcon(String name) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectIcon");
      s.setString(1, name);
      return s.executeQuery();
    }

    /**
     * Replaces the icon of the project with this name. The result comes from the affected-row
     * count.
     */
    public boolean updateProjectIcon(String name, byte[] icon) throws SQLException {
      PreparedStatement s = getClearStatement("updateProjectIcon");
      // The icon bytes take index 1 and the name index 2, the reverse of the signature order.
      s.setBytes(1, icon);
      s.setString(2, name);
      return intToBoolean(s.executeUpdate());
    }

    public boolean deleteProjectIcon(String name) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectIcon");
      s.setString(1, name);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * The project link tables below share one pattern. Insert binds the project ID first and the
     * linked ID second, get returns the links of one project, and delete removes all links of one
     * project at once.
     */
    public boolean insertProjectSubProject(long projectID, long subProjectID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSubProject");
      s.setLong(1, projectID);
      s.setLong(2, subProjectID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSubProjects(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSubProjects");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public ResultSet getProjectSubProjectIDs(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSubProjectIDs");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    /**
     * Keyed by the parent project ID, removing every subproject link of that project.
     */
    public boolean deleteProjectSubProjects(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSubProjects");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * Keyed by the subproject ID, unlike deleteProjectSubProjects which uses the parent ID.
     */
    public boolean deleteSubProjectsByID(long subProjectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteSubProjectsByID");
      s.setLong(1, subProjectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectRepo(long projectID, long repoID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectRepo");
      s.setLong(1, projectID);
      s.setLong(2, repoID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectRepos(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectRepos");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectRepos(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectRepos");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectRepoItem(long projectID, long itemID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectRepoItem");
      s.setLong(1, projectID);
      s.setLong(2, itemID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectRepoItems(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectRepoItems");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectRepoItems(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectRepoItems");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectSchedule(long projectID, long scheduleID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSchedule");
      s.setLong(1, projectID);
      s.setLong(2, scheduleID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSchedules(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSchedules");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSchedules(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSchedules");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectTopic(long projectID, long topicID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectTopic");
      s.setLong(1, projectID);
      s.setLong(2, topicID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectTopics(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectTopics");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectTopics(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectTopics");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectSubscription(long projectID, long subscriptionID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSubscription");
      s.setLong(1, projectID);
      s.setLong(2, subscriptionID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSubscriptions(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSubscriptions");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSubscriptions(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSubscriptions");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectPublication(long projectID, long publicationID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectPublication");
      s.setLong(1, projectID);
      s.setLong(2, publicationID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectPublications(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectPublications");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectPublications(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectPublications");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectSharedResource(long projectID, long sharedResID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSharedResource");
      s.setLong(1, projectID);
      s.setLong(2, sharedResID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSharedResources(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSharedResources");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSharedResources(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSharedResources");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * Like insertProjectSharedResource but also stores a path as the third parameter.
     */
    public boolean insertProjectSharedResourcePath(long projectID, long sharedResID, String path) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectSharedResourcePath");
      s.setLong(1, projectID);
      s.setLong(2, sharedResID);
      s.setString(3, path);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectSharedResourcePaths(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectSharedResourcePaths");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectSharedResourcePaths(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectSharedResourcePaths");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectCleanupTask(long projectID, long cleanupTaskID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectCleanupTask");
      s.setLong(1, projectID);
      s.setLong(2, cleanupTaskID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectCleanupTasks(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectCleanupTasks");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectCleanupTasks(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectCleanupTasks");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectNamedConnection(long projectID, long ncID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectNamedConnection");
      s.setLong(1, projectID);
      s.setLong(2, ncID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectNamedConnectionIDs(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectNamedConnectionIDs");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectNamedConnections(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectNamedConnections");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    /**
     * The linked ID here is a UUID, so it goes through setUuid. The same holds for user tokens,
     * roles and automations below.
     */
    public boolean insertProjectUserAccount(long projectID, UUID accountID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectUserAccount");
      s.setLong(1, projectID);
      setUuid(s, 2, accountID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectUserAccounts(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectUserAccounts");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectUserAccounts(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectUserAccounts");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectUserToken(long projectID, UUID tokenID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectUserToken");
      s.setLong(1, projectID);
      setUuid(s, 2, tokenID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectUserTokens(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectUserTokens");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectUserTokens(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectUserTokens");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectRole(long projectID, UUID roleID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectRole");
      s.setLong(1, projectID);
      setUuid(s, 2, roleID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectRoles(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectRoles");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectRoles(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectRoles");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectAutomation(long projectID, UUID automationID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectAutomation");
      s.setLong(1, projectID);
      setUuid(s, 2, automationID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectAutomations(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectAutomations");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectAutomations(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectAutomations");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectApp(long projectID, long appID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectApp");
      s.setLong(1, projectID);
      s.setLong(2, appID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectApps(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectApps");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectApps(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectApps");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }

    public boolean insertProjectAppSuite(long projectID, long suiteID) throws SQLException {
      PreparedStatement s = getClearStatement("insertProjectAppSuite");
      s.setLong(1, projectID);
      s.setLong(2, suiteID);
      return intToBoolean(s.executeUpdate());
    }

    public ResultSet getProjectAppSuites(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("getProjectAppSuites");
      s.setLong(1, projectID);
      return s.executeQuery();
    }

    public boolean deleteProjectAppSuites(long projectID) throws SQLException {
      PreparedStatement s = getClearStatement("deleteProjectAppSuites");
      s.setLong(1, projectID);
      return intToBoolean(s.executeUpdate());
    }
}
