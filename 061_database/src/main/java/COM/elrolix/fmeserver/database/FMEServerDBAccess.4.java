package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Adds, updates, removes, queries and links user accounts, user roles, application resources,
 * categories, permissions and actions through prepared statements.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {

  /**
   * Connection to the database holding user accounts, user roles and application resources.
   */
  private FMEServerDBConnection fmeDBConnection_ = null;


  /**
   * Inserts an existing user account into memdb.
   *
   * @param userAccountID User account id
   * @param passwordModifiedDate Date that the account's password was last changed
   * @param type Account type
   * @throws SQLException When something goes wrong with database
   */
  public void addUserAccount(UUID userAccountID, String userName, String userPassword, String uid, int version, String fullName, String email, boolean isEnabled, boolean isSharingEnabled, Date passwordModifiedDate, boolean isPasswordChangeNeeded, FMEUserAccountType type) throws SQLException {
    // Parameter indexes follow the placeholder order of "addUserAccount". Adding or moving a
    // column there means renumbering every setter below.
    final PreparedStatement s = getClearStatement("addUserAccount");
    setUuid(s, 1, userAccountID);
    s.setString(2, userName);
    s.setString(3, userPassword);
    s.setString(4, uid);
    s.setInt(5, version);
    s.setString(6, fullName);
    s.setString(7, email);
    s.setBoolean(8, isEnabled);
    s.setBoolean(9, isSharingEnabled);
    // passwordModifiedDate must not be null. getTime() runs before the insert, so a null date
    // throws NullPointerException and no row is written. The Timestamp carries the Date's
    // millisecond value unchanged.
    s.setTimestamp(10, new Timestamp(passwordModifiedDate.getTime()));
    s.setBoolean(11, isPasswordChangeNeeded);
    // type must not be null. It is stored as its asInteger() code, so that mapping must stay
    // stable for rows already written to keep their meaning.
    s.setInt(12, type.asInteger());
    s.executeUpdate();
  }

  /**
   * Inserts an existing user role into memdb.
   *
   * @param roleID User role id
   * @param roleName User role name
   * @param type User role type (i.e. what this role is allowed to configure)
   * @throws SQLException When something goes wrong with database
   */
  public void addUserRole(UUID roleID, String roleName, FMEUserRoleType type) throws SQLException {
    // Shares the "addUserRole" statement with addInternalUserRole. The boolean at 3 is what
    // separates the two, and it is always false here.
    PreparedStatement s = getClearStatement("addUserRole");
    setUuid(s, 1, roleID);
    s.setString(2, roleName);
    s.setBoolean(3, false);
    s.setInt(4, type.asInteger());

    s.executeUpdate();
  }

  /**
   * Inserts a system role into memdb.
   *
   * @param roleID User role id
   * @param roleName User role name
   * @throws SQLException When something goes wrong with database
   */
  public void addInternalUserRole(UUID roleID, String roleName) throws SQLException {
    // Same statement as addUserRole, but the boolean at 3 is always true and the type is always
    // System. Callers cannot choose another type for an internal role.
    PreparedStatement s = getClearStatement("addUserRole");
    setUuid(s, 1, roleID);
    s.setString(2, roleName);
    s.setBoolean(3, true);
    s.setInt(4, FMEUserRoleType.System.asInteger());

    s.executeUpdate();
  }

  /**
   * Inserts an existing application resource into memdb.
   *
   * @param name Application resource name
   * @param clientID Application resource client id
   * @param categoryID The category this application resource belongs to
   * @param ownerID Application resource owner id
   * @throws SQLException When something goes wrong with database
   */
  public void addApplicationResource(String name, String displayName, String clientID, long categoryID, UUID ownerID) throws SQLException {
    PreparedStatement s = getClearStatement("addAppResource");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setString(3, clientID);
    s.setLong(4, categoryID);
    setUuid(s, 5, ownerID);

    s.executeUpdate();
  }

  /**
   * Inserts an existing category into memdb.
   *
   * @param name Category name
   * @param displayName Category display name
   * @throws SQLException When something goes wrong with database
   */
  public void addCategory(String name, String displayName) throws SQLException {
    PreparedStatement s = getClearStatement("addCategory");
    s.setString(1, name);
    s.setString(2, displayName);
    
    s.executeUpdate();
  }

  /**
   * Inserts an existing Permission into memdb.
   *
   * @param name Permission name
   * @param displayName Permission display name
   * @param permissionType Permission type
   * @throws SQLException When something goes wrong with database
   */
  public void addPermission(String name, String displayName, long permissionType) throws SQLException {
    PreparedStatement s = getClearStatement("addPermission");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setLong(3, permissionType);
    
    s.executeUpdate();
  }

  /**
   * Inserts an existing Action into memdb.
   *
   * @param name Action name
   * @throws SQLException When something goes wrong with database
   */
  public void addAction(String name) throws SQLException {
    PreparedStatement s = getClearStatement("addAction");
    s.setString(1, name);
    
    s.executeUpdate();
  }

  /**
   * Updates an existing user account in memdb.
   *
   * @param userAccountID User account id
   * @param passwordModifiedDate Date that the account's password was last changed
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserAccountByID(UUID userAccountID, String userName, String userPassword, String uid, int version, String fullName, String email, boolean isEnabled, boolean isSharingEnabled, Date passwordModifiedDate, boolean isPasswordChangeNeeded) throws SQLException {
    // The account id is bound last, at 11, after the ten SET values. Its position must follow the
    // WHERE placeholder in "updateUserAccountByID". Account type is not part of this statement;
    // updateUserAccountType changes it separately.
    PreparedStatement s = getClearStatement("updateUserAccountByID");
    s.setString(1, userName);
    s.setString(2, userPassword);
    s.setString(3, uid);
    s.setInt(4, version);
    s.setString(5, fullName);
    s.setString(6, email);
    s.setBoolean(7, isEnabled);
    s.setBoolean(8, isSharingEnabled);
    // A null passwordModifiedDate throws NullPointerException here, before the update runs.
    s.setTimestamp(9, new Timestamp(passwordModifiedDate.getTime()));
    s.setBoolean(10, isPasswordChangeNeeded);
    setUuid(s, 11, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing user account in memdb.
   *
   * @param userAccountID User account id
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserAccountNoPasswordByID(UUID userAccountID, String userName, String fullName, String email, boolean isEnabled, boolean isSharingEnabled, boolean isPasswordChangeNeeded) throws SQLException {
    // Binds only name, full name, email and three flags. Password, uid, version and the
    // password-modified date are not set by this statement; updateUserAccountByID covers those.
    PreparedStatement s = getClearStatement("updateUserAccountNoPasswordByID");
    s.setString(1, userName);
    s.setString(2, fullName);
    s.setString(3, email);
    s.setBoolean(4, isEnabled);
    s.setBoolean(5, isSharingEnabled);
    s.setBoolean(6, isPasswordChangeNeeded);
    setUuid(s, 7, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing user account in memdb.
   *
   * @param userAccountID User account id
   * @param type Account type
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserAccountType(UUID userAccountID, FMEUserAccountType type) throws SQLException {
    // The statement name ends in "ByID" although the method name does not. The type is bound first
    // and the id second, matching the placeholder order.
    PreparedStatement s = getClearStatement("updateUserAccountTypeByID");
    s.setInt(1, type.asInteger());
    setUuid(s, 2, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing user role in memdb.
   *
   * @param userRoleID User role id
   * @param roleName User role name to be updated
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserRoleByID(UUID userRoleID, String roleName) throws SQLException {
    PreparedStatement s = getClearStatement("updateUserRoleByID");
    s.setString(1, roleName);
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing user role in memdb.
   *
   * @param userRoleID User role id
   * @param type User role type (i.e. what this role is allowed to configure)
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateUserRoleType(UUID userRoleID, FMEUserRoleType type) throws SQLException {
    PreparedStatement s = getClearStatement("updateUserRoleTypeByID");
    s.setInt(1, type.asInteger());
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing application resource in memdb.
   *
   * @param appResourceID Application resource id
   * @param name Application resource name
   * @param clientID Application resource client id
   * @param categoryID The category this application resource belongs to
   * @param owner Application resource owner id
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateApplicationResourceByID(long appResourceID, String name, String displayName, String clientID, long categoryID, UUID owner) throws SQLException {
    // appResourceID is bound last, at 6, as the WHERE value after the five column values.
    PreparedStatement s = getClearStatement("updateAppResourceByID");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setString(3, clientID);
    s.setLong(4, categoryID);
    setUuid(s, 5, owner);
    s.setLong(6, appResourceID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Updates an existing category in memdb.
   *
   * @param categoryID Category id
   * @param name Category name to be updated
   * @param displayName Category display name to be updated
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean updateCategoryByID(long categoryID, String name, String displayName) throws SQLException {
    PreparedStatement s = getClearStatement("updateCategoryByID");
    s.setString(1, name);
    s.setString(2, displayName);
    s.setLong(3, categoryID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing user account in memdb.
   *
   * @param userName User account
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeUserAccountByName(String userName) throws SQLException {
    PreparedStatement s = getClearStatement("removeUserAccountByName");
    s.setString(1, userName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing user role in memdb.
   *
   * @param userRoleName User role name
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeUserRoleByName(String userRoleName) throws SQLException {
    PreparedStatement s = getClearStatement("removeUserRoleByName");
    s.setString(1, userRoleName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing user role in memdb.
   *
   * @param userRoleID User role id
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeUserRoleByID(UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("removeUserRoleByID");
    setUuid(s, 1, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing application resource in memdb.
   *
   * @param categoryName Category name 
   * @param appResourceName Application resource name
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeApplicationResourceByName(String categoryName, String appResourceName) throws SQLException {
    // The category name comes first, then the resource name. Both are plain strings, so swapping
    // them still binds without error but matches different rows.
    PreparedStatement s = getClearStatement("removeAppResourceByName");
    s.setString(1, categoryName);
    s.setString(2, appResourceName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes an existing category in memdb.
   *
   * @param categoryName Category name
   * @return True if a row was effected
   * @throws SQLException When something goes wrong with database
   */
  public boolean removeCategoryByName(String categoryName) throws SQLException {
    PreparedStatement s = getClearStatement("removeCategoryByName");
    s.setString(1, categoryName);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Retrieves the role names of the tokens assigned to a given user account.
   *
   * @param userAccountName A user account name
   * @return A ResultSet containing token role names
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getTokenRoleNamesByAccountName(String userAccountName) throws SQLException {
    // The open ResultSet is handed to the caller, who is responsible for closing it.
    PreparedStatement s = getClearStatement("getTokenRoleNamesByAccountName");
    s.setString(1, userAccountName);

    return s.executeQuery();
  }

  /**
   * Retrieves the user accounts in the user account table.
   *
   * @param startIdx Start index of results to return
   * @param numResults The maximum number of results to return
   * @param serverName The server name
   * @return A ResultSet containing user account table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getUserAccounts(long startIdx, long numResults, String serverName) throws SQLException {
    // Check 'no results' case early.
    if (numResults == 0L) {
      // Returns before any statement is built, registered or run, so a zero page size never adds a
      // cached statement. A negative numResults is not caught here and goes on to the query.
      return emptyResults();
    }

    // The keyword in components identifies the generated SQL for this serverName filter. Any two
    // filters that produce different SQL must produce different keywords, because a keyword
    // already registered is reused without rebuilding.
    StatementComponents components = UserAccountFilterUtil.buildFilteredStatement(
        "getUserAccounts", serverName);

    // Builds the dynamic statement once per keyword and registers it on the connection. Later
    // calls with the same keyword skip straight to binding the parameters.
    if(!fmeDBConnection_.preparedStatementExists(components.keyword)) {
      DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement("getUserAccounts");
      dynamicStatement.buildSQLStatement(components);
      
      fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());
    }

    final PreparedStatement s = getLimitPreparedStatement(components.keyword, startIdx, numResults, components.parameters);
    return s.executeQuery();
  }

  /**
   * Retrieves the user roles in the user role table.
   *
   * @param startIdx Start index of results to return
   * @param numResults The maximum number of results to return
   * @param serverName The server name
   * @return A ResultSet containing user role table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getUserRoles(long startIdx, long numResults, String serverName) throws SQLException {
    // Check 'no results' case early.
    if (numResults == 0L) {
      return emptyResults();
    }

    // Built the same way as getUserAccounts. The two boolean arguments are part of the filter, so
    // they feed into the keyword through components.
    StatementComponents components = UserRoleFilterUtil.buildFilteredStatement(
        "getUserRoles", serverName, false, true);

    if(!fmeDBConnection_.preparedStatementExists(components.keyword)) {
      DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement("getUserRoles");
      dynamicStatement.buildSQLStatement(components);
      
      fmeDBConnection_.addPreparedStatement(components.keyword, dynamicStatement.getStatement());      
    }

    final PreparedStatement s = getLimitPreparedStatement(components.keyword, startIdx, numResults, components.parameters);
    return s.executeQuery();
  }

  /**
   * Retrieves all the user roles in the user role table.
   *
   * @return A ResultSet containing user role table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAllUserRoles() throws SQLException {
    // No filter and no paging are applied, and the caller closes the returned ResultSet.
    PreparedStatement s = getClearStatement("getAllUserRoles");
    return s.executeQuery();
  }

  /**
   * Retrieves the names of all the user roles in the user role table.
   *
   * @return A ResultSet containing user role names
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAllUserRoleNames() throws SQLException {
    PreparedStatement s = getClearStatement("getAllUserRoleNames");
    return s.executeQuery();
  }

  /**
   * Retrieves the application resources in the application resource table.
   *
   * @param ownerID Filter by this owner id. If null, then all owners
   * @param category Filter by category
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getApplicationResources(UUID ownerID, String category) throws SQLException {
    // The keyword is derived from the same ownerID and category that shape the WHERE clause, so
    // each filter combination gets its own cached statement. A null ownerID and a given owner
    // never share one.
    final String keyword = SecurityResourcesDbUtils.buildStatementKeyword(
        "getAllAppResources", ownerID, category);

    if (!fmeDBConnection_.preparedStatementExists(keyword)) {
      DynamicSQLStatement builder = fmeDBConnection_.getDynamicStatement("getAllAppResources").
          replaceWhereClause(SecurityResourcesDbUtils.buildWhereClause(ownerID, category));
      fmeDBConnection_.addPreparedStatement(keyword, builder.getStatement());
    }

    final List<Object> queryArgs = SecurityResourcesDbUtils.buildParameters(ownerID, category);
    // Passes -1 for both start and count, the same values getNumApplicationResources uses. This
    // overload has no paging arguments of its own.
    PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, queryArgs);
    return s.executeQuery();
  }
  
  /**
   * Retrieves the number of application resources in the application resource table.
   *
   * @param ownerID Filter by this owner id. If null, then all owners
   * @param categoryID Filter by category id since category id is unique
   * @return A ResultSet containing the number of application resources
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getNumApplicationResources(UUID ownerID, long categoryID) throws SQLException {
    // The keyword passes null for the category, so only ownerID tells cached statements apart. The
    // WHERE clause built from categoryID must therefore be the same SQL for every categoryID, with
    // the id carried only in queryArgs. Otherwise the statement cached for the first categoryID
    // would be reused for all later ones.
    final String keyword = SecurityResourcesDbUtils.buildStatementKeyword(
        "getNumAppResourcesByCategory", ownerID, null);

    if (!fmeDBConnection_.preparedStatementExists(keyword)) {
      DynamicSQLStatement builder = fmeDBConnection_.getDynamicStatement("getNumAppResourcesByCategory").
          replaceWhereClause(SecurityResourcesDbUtils.buildWhereClause(ownerID, categoryID));
      fmeDBConnection_.addPreparedStatement(keyword, builder.getStatement());
    }

    // The arguments come from the same ownerID and categoryID as the WHERE clause, so their count
    // and order line up with its placeholders.
    final List<Object> queryArgs = SecurityResourcesDbUtils.buildParameters(ownerID, categoryID);
    PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, queryArgs);
    return s.executeQuery();
  }

  /**
   * Retrieves the application resources in the application resource table.
   *
   * @param ownerID Filter by this owner id. If null, then all owners
   * @param categoryID Filter by category id since category is unique
   * @param offset The offset to start getting the application resources
   * @param limit The maximum number of application resources to return
   * @return A ResultSet containing application resource table rows
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getApplicationResources(UUID ownerID, long categoryID, long limit, long offset) throws SQLException {
    // Check 'no results' case early.
    if (limit == 0L) {
      // A zero limit returns before the statement cache is touched. Negative limits are passed
      // through unchanged.
      return emptyResults();
    }
    final String keyword = SecurityResourcesDbUtils.buildStatementKeyword(
        "getAppResourcesByCategory", ownerID, null);

    if (!fmeDBConnection_.preparedStatementExists(keyword)) {
      DynamicSQLStatement builder = fmeDBConnection_.getDynamicStatement("getAppResourcesByCategory").
          replaceWhereClause(SecurityResourcesDbUtils.buildWhereClause(ownerID, categoryID));
      fmeDBConnection_.addPreparedStatement(keyword, builder.getStatement());
    }

    final List<Object> queryArgs = SecurityResourcesDbUtils.buildParameters(ownerID, categoryID);
    // The signature takes limit before offset, but getLimitPreparedStatement takes the start
    // first. The two are swapped here to match, the same start-then-count order getUserAccounts
    // uses with startIdx and numResults.
    PreparedStatement s = getLimitPreparedStatement(keyword, offset, limit, queryArgs);
    return s.executeQuery();
  }

  /**
   * Retrieves the application resources in the application resource table for the given user token ID.
   *
   * @param userTokenID A user token ID
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAppResourcesByTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getAppResourcesByTokenID");
    setUuid(s, 1, userTokenID);

    return s.executeQuery();
  }

  /**
   * Removes all roles assigned with the accounts whose user account ID is userAccountID.
   *
   * @param userAccountID The user account ID that we want to remove all of its assigned role
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteAssignedRolesByUserAccountID(UUID userAccountID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteAssignedRolesByUserAccountID");
    setUuid(s, 1, userAccountID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all user accounts in a role whose user role ID is userRoleID.
   *
   * @param userRoleID The user role ID that we want to remove all of its assigned user accounts
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteAssignedUserAccountsByRoleID(UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteAssignedUserAccountsByRoleID");
    setUuid(s, 1, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all roles assigned with userTokenID.
   *
   * @param userTokenID The user token ID that we want to remove all of its assigned role
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteAssignedRolesByUserTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteAssignedRolesByUserTokenID");
    setUuid(s, 1, userTokenID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all permissions assigned with the application resources whose resource ID is appResourceID
   * and whose user role ID is userRoleID.
   *
   * @param appResourceID The application resource ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deletePermissionsByAppResourceIDAndRoleID(long appResourceID, UUID userRoleID) throws SQLException {
    // The resource id comes first and the role id second, matching the two WHERE placeholders.
    PreparedStatement s = getClearStatement("deletePermissionsByAppResourceIDAndRoleID");
    s.setLong(1, appResourceID);
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all roles assigned with the application resources whose resource ID is appResourceID.
   *
   * @param appResourceID The application resource ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteRolesbyAppResourceID(long appResourceID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteRolesByAppResourceID");
    s.setLong(1, appResourceID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all permissions assigned with the application categories whose resource ID is categoryID
   * and whose user role ID is userRoleID.
   *
   * @param categoryID The category ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deletePermissionsByCategoryIDAndRoleID(long categoryID, UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("deletePermissionsByCategoryIDAndRoleID");
    s.setLong(1, categoryID);
    setUuid(s, 2, userRoleID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all roles assigned with the application categories whose resource ID is categoryID.
   *
   * @param categoryID The category ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deleteRolesByCategoryID(long categoryID) throws SQLException {
    PreparedStatement s = getClearStatement("deleteRolesByCategoryID");
    s.setLong(1, categoryID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Removes all permissions for a category whose resource ID is categoryID.
   *
   * @param categoryID The category ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean deletePermissionsByCategoryID(long categoryID) throws SQLException {
    PreparedStatement s = getClearStatement("deletePermissionsByCategoryID");
    s.setLong(1, categoryID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the user account userAccountID.
   *
   * @param userAccountID The user account ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertUserAccountAssignedRole(UUID userAccountID, UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("insertUserAccountAssignedRole");
    setUuid(s, 1, userAccountID);
    setUuid(s, 2, userRoleID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the token userTokenID.
   *
   * @param userTokenID The user token ID
   * @param userRoleID The user role ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertUserTokenAssignedRole(UUID userTokenID, UUID userRoleID) throws SQLException {
    PreparedStatement s = getClearStatement("insertUserTokenAssignedRole");
    setUuid(s, 1, userTokenID);
    setUuid(s, 2, userRoleID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the resource appResourceID by assigning the permission 
   * permissionID.
   *
   * @param appResourceID The application resource ID 
   * @param userRoleID The user role ID
   * @param permissionID The permission ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertAppResourceAssignedRole(long appResourceID, UUID userRoleID, long permissionID) throws SQLException {
    // The order is resource id, role id, then permission id, matching
    // "insertAppResourceAssignedRole".
    PreparedStatement s = getClearStatement("insertAppResourceAssignedRole");
    s.setLong(1, appResourceID);
    setUuid(s, 2, userRoleID);
    s.setLong(3, permissionID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the role userRoleID with the category categoryID by assigning the permission 
   * permissionID.
   *
   * @param categoryID The category ID 
   * @param userRoleID The user role ID
   * @param permissionID The permission ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertCategoryAssignedRole(long categoryID, UUID userRoleID, long permissionID) throws SQLException {
    PreparedStatement s = getClearStatement("insertCategoryAssignedRole");
    s.setLong(1, categoryID);
    setUuid(s, 2, userRoleID);
    s.setLong(3, permissionID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the category categoryID to a permission permissionID
   *
   * @param categoryID The category ID 
   * @param permissionID The permission ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertCategoryPermission(long categoryID, long permissionID) throws SQLException {
    PreparedStatement s = getClearStatement("insertCategoryPermission");
    s.setLong(1, categoryID);
    s.setLong(2, permissionID);
    
    return intToBoolean(s.executeUpdate());
  }

  /**
   * Associates the permission permissionID with the action actionID.
   *
   * @param permissionID The permission ID 
   * @param actionID The action ID
   * @return True on success
   * @throws SQLException When something goes wrong with database
   */
  public boolean insertPermissionAssignedAction(long permissionID, long actionID) throws SQLException {
    PreparedStatement s = getClearStatement("insertPermissionAssignedAction");
    s.setLong(1, permissionID);
    s.setLong(2, actionID);

    return intToBoolean(s.executeUpdate());
  }

  /**
   * Checks whether the permission permissionID is associated with the action actionID.
   *
   * @param permissionID The permission ID 
   * @param actionID The action ID
   * @return True if the association exists
   * @throws SQLException When something goes wrong with database
   */
  public boolean getPermissionAssignedActionExist(long permissionID, long actionID) throws SQLException {
    PreparedStatement s = getClearStatement("getPermissionAssignedActionExist");
    s.setLong(1, permissionID);
    s.setLong(2, actionID);
    
    // Only whether at least one row exists matters. Duplicate links still give true. The ResultSet
    // is closed before the value is returned.
    try(ResultSet results = s.executeQuery()) {
      return results.next();
    }
  }

  /**
   * Gets the roles associated with a userAccountName.
   *
   * @param userAccountName The user account name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  private ResultSet getAssignedUserRolesByUserName(String userAccountName) throws SQLException {
    // The open ResultSet is returned to the calling method in this class, which must close it.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByUserName");
    s.setString(1, userAccountName);

    return s.executeQuery();
  }

  /**
   * Gets the roles associated with a userAccountID.
   *
   * @param userAccountID The user account ID
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByUserID(UUID userAccountID) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByAccountID");
    setUuid(s, 1, userAccountID);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with a user token.
   *
   * @param userToken A user token
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByToken(String userToken) throws SQLException {
    // Takes the token string itself, unlike the methods below that take a token UUID.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByToken");
    s.setString(1, userToken);

    return s.executeQuery();
  }

  /**
   * Gets the role ID associated with a user token's id.
   *
   * @param userTokenID A user token ID
   * @return The role ID associated with this token ID
   * @throws SQLException When something goes wrong with database
   */
  public Optional<UUID> getAssignedUserRolesByTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByTokenID");
    setUuid(s, 1, userTokenID);

    // Only the first row is read. If the token is linked to several roles, the others are ignored,
    // and which one comes first depends on the ordering in the named statement. try-with-resources
    // closes the ResultSet on every path, including when getUuid throws.
    try (ResultSet results = s.executeQuery()) {
      return (results.next())
          ? Optional.of(getUuid(results, 1))
          : Optional.empty();
    }
  }

  /**
   * Gets role ID for user token ID. 
   *
   * @param userTokenID A user token ID
   * @return The role ID associated with userTokenID
   * @throws SQLException When something goes wrong with database
   */
  public Optional<UUID> getRoleIDByAssignedTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getRoleIDByAssignedTokenID");
    setUuid(s, 1, userTokenID);

    // Same first-row rule as getAssignedUserRolesByTokenID: any further rows are ignored, and the
    // ResultSet is always closed.
    try (ResultSet results = s.executeQuery()) {
      return (results.next())
          ? Optional.of(getUuid(results, 1))
          : Optional.empty();
    }
  }

  /**
   * Gets role name for user token ID. 
   *
   * @param userTokenID A user token ID
   * @return The role name associated with userTokenID
   * @throws SQLException When something goes wrong with database
   */
  public Optional<String> getRoleNameByAssignedTokenID(UUID userTokenID) throws SQLException {
    PreparedStatement s = getClearStatement("getRoleNameByAssignedTokenID");
    setUuid(s, 1, userTokenID);

    try (ResultSet results = s.executeQuery()) {
      // Optional.of rejects null, and getString returns null for an SQL NULL. A first row with a
      // NULL name therefore throws NullPointerException instead of producing an empty result. Only
      // the absence of any row gives Optional.empty().
      return (results.next())
          ? Optional.of(results.getString(1))
          : Optional.empty();
    }
  }

  /**
   * Gets assigned user roles for category displayName.
   *
   * @param categoryDisplayName The category display name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByCategoryName(String categoryDisplayName) throws SQLException {
    // Binds the category display name, not its internal name.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryName");
    s.setString(1, categoryDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets user accounts associated with a roleName.
   *
   * @param roleName A role name
   * @return A ResultSet containing assigned user account information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserAccountsByRoleName(String roleName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserAccountsByRoleName");
    s.setString(1, roleName);

    return s.executeQuery();
  }

  /**
   * Gets user accounts associated with a role's id.
   *
   * @param roleID A role ID
   * @return A ResultSet containing assigned user account information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserAccountsByRoleID(UUID roleID) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserAccountsByRoleID");
    setUuid(s, 1, roleID);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with an application resource name.
   *
   * @param categoryDisplayName The category display name
   * @param appResourceDisplayName The application resource display name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByAppResourceName(String categoryDisplayName, String appResourceDisplayName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByAppResourceName");
    s.setString(1, categoryDisplayName);
    s.setString(2, appResourceDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with an application resource name and an action name.
   *
   * @param categoryDisplayName The category display name
   * @param appResourceDisplayName The application resource display name
   * @param permissionDisplayName The action name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByAppResourceAndActionName(String categoryDisplayName, String appResourceDisplayName, String permissionDisplayName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByAppResourceAndActionName");
    s.setString(1, categoryDisplayName);
    s.setString(2, appResourceDisplayName);
    s.setString(3, permissionDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with a category display name and an action name.
   *
   * @param categoryDisplayName The category display name
   * @param permissionDisplayName The action name
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByCategoryAndActionName(String categoryDisplayName, String permissionDisplayName) throws SQLException {
    PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryAndActionName");
    s.setString(1, categoryDisplayName);
    s.setString(2, permissionDisplayName);

    return s.executeQuery();
  }

  /**
   * Gets roles associated with a category permission name.
   *
   * @param permissionName A permission name that is associated explicitly with categories
   * @return A ResultSet containing assigned user role information
   * @throws SQLException When something goes wrong with database
   */
  public ResultSet getAssignedUserRolesByCategoryPermissionName(String permissionName) throws SQLException {
    // Binds the permission name, not a display name, unlike the other lookups in this group.
    PreparedStatement s = getClearStatement("getAssignedUserRolesByCategoryPermissionName");
    s.setString(1, permissionName);

    return s.executeQuery();
  }

} // class FMEServerDBAccess
