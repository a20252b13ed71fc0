package COM.elrolix.fmeserver.database;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Every query goes through a prepared statement that the connection keeps under a string keyword,
 * so all calls using the same keyword share one statement object. A ResultSet returned from a
 * method here belongs to the caller, who must close it. Under JDBC it is also closed when the same
 * statement is executed again, so it must be read before another call uses that keyword.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {

    /**
     * Every method dereferences this connection, so it has to be assigned before any call is made,
     * or the call fails with a NullPointerException.
     */
    private FMEServerDBConnection fmeDBConnection_ = null;

    /**
     * Builds the keyword of the schedule task query for the given filter and sort order, registering
     * the matching prepared statement if it does not exist yet.
     * @param dbStatement		the name of the stored SQL statement
     * @param sqlQueryParameters Array list to add parameters that need to replace wildcard ? values
     * @param scheduleFilter     Filter strings are tested against various fields in the DB for matches.
     * @param sortOrder          The sort order of the list
     * @param userName           User name of the session who submitted the request
     * @return                        the keyword of the prepared statement
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */
    private String getScheduleTasksKeyword(String dbStatement, List<Object> sqlQueryParameters, Map<String, String> scheduleFilter, String sortOrder, String userName) throws SQLException {

        // The suffix added to the statement name encodes the filter, user and sort order. The same
        // call appends the matching bind values to sqlQueryParameters. This runs before the cache
        // check, so the list is filled even when the statement already exists, and the caller can
        // always bind it.
        String keyword = dbStatement + SchedulesFilterUtil.generateKeywordAndParameters(scheduleFilter, sqlQueryParameters, userName, sortOrder);

        // The cached SQL is reused for any later call that produces the same keyword. The where
        // and order-by clauses built below must therefore depend only on what the keyword suffix
        // encodes. A filter that changed the SQL without changing the suffix would run an older
        // statement.
        if (!fmeDBConnection_.preparedStatementExists(keyword)) {
            String whereClause = SchedulesFilterUtil.buildWhereClause(scheduleFilter);
            // The order-by text is built with the connection type, so the same sort order can
            // produce different SQL on different database types.
            String orderByClause = SchedulesFilterUtil.buildOrderByClause(sortOrder, fmeDBConnection_.getType());
            // The stored statement is a template whose where and order-by parts are replaced in
            // turn. The finished text is registered under the keyword, so the next matching call
            // skips this work.
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(dbStatement)
                    .replaceWhereClause(whereClause)
                    .replaceOrderByClause(orderByClause);
            fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
        }

        return keyword;
    }

     /**
     * Builds the keyword of the schedule task count query for the given filter, registering
     * the matching prepared statement if it does not exist yet.
     * @param dbStatement the name of the stored SQL statement
     * @param sqlQueryParameters list to add parameters that need to replace wildcard ? values
     * @param scheduleFilter a map of different field filters
     * @param userName user name of the session who submitted the request
     * @return keyword
     * @throws SQLException
     */
    private String getNumScheduleTasksKeyword(String dbStatement, List<Object> sqlQueryParameters, Map<String, String> scheduleFilter, String userName) throws SQLException {

        // A null sort order keeps ordering out of the keyword, since a count takes no order-by.
        // Count requests that differ only in sorting share one statement.
        String keyword = dbStatement + SchedulesFilterUtil.generateKeywordAndParameters(scheduleFilter, sqlQueryParameters, userName, null);

        if (!fmeDBConnection_.preparedStatementExists(keyword)) {
            String whereClause = SchedulesFilterUtil.buildWhereClause(scheduleFilter);
            // Only the where clause is replaced here; the count template keeps whatever order-by
            // text it already holds.
            DynamicSQLStatement dynamicStatement = fmeDBConnection_.getDynamicStatement(dbStatement)
                    .replaceWhereClause(whereClause);
            fmeDBConnection_.addPreparedStatement(keyword, dynamicStatement.getStatement());
        }

        return keyword;
    }

    /**
     * Returns number of all Schedule Tasks matching the filter.
     * @param scheduleFilter its a map of different field filters
     * @param userName  User name of the session who submitted the request
     * @return      number of tasks
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */

    public ResultSet getNumScheduleTasks(Map<String, String> scheduleFilter, String userName) throws SQLException {
        // Starts empty and is filled by the keyword builder. Its entries bind to the ?
        // placeholders in the order they were added.
        List<Object> sqlQueryParameters = new ArrayList<Object>();
        String keyword = getNumScheduleTasksKeyword("getNumScheduleTasks", sqlQueryParameters, scheduleFilter, userName);
        // The list filled while building the keyword is passed on, so its values line up with the
        // placeholders of the statement that keyword selects.
        PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, sqlQueryParameters);
        return s.executeQuery();
    }

     /**
     * Returns number of all Schedule and Automation Tasks.
     * @param userName  User name of the session who submitted the request
     * @return      number of tasks
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */
    public ResultSet getNumScheduleAndAutomationTasks(String userName) throws SQLException {
        List<Object> sqlQueryParameters = new ArrayList<Object>();
        // No field filters apply here; an empty map is passed rather than null.
        String keyword = getNumScheduleTasksKeyword("getNumScheduleAndAutomationTasks", sqlQueryParameters, Collections.emptyMap(), userName);
        PreparedStatement s = getLimitPreparedStatement(keyword, -1L, -1L, sqlQueryParameters);
        return s.executeQuery();
    }

    /**
     * Returns statistics of the scheduled tasks.
     * @return                        the scheduled task statistics
     * @throws SQLException      If a database access error occurs, this method is called on a closed Connection, specified SQLState cannot be used, etc.
     */
    public ResultSet getScheduledTaskStatistics() throws SQLException {
        // This statement is executed without clearing parameters. It binds none here, so it relies
        // on having no placeholders.
        PreparedStatement s = fmeDBConnection_.getPreparedStatement("getScheduledTaskStatistics");
        return s.executeQuery();
    }

    /**
     * Gets a prepared statement from the connection and clears the parameters, making it ready to use.
     * @param keyword The name of the prepared statement.
     * @return PreparedStatement the prepared statement identified by the keyword.
     * @throws SQLException If a database access error occurs, this method is called on a closed PreparedStatement
     */
    private PreparedStatement getClearStatement(String keyword) throws SQLException {
        // Returns the shared statement for this keyword, not a new one.
        PreparedStatement s = fmeDBConnection_.getPreparedStatement(keyword);
        // Clearing drops values bound by the previous user of this shared statement. Under JDBC, a
        // placeholder a caller forgets to set then makes execution fail instead of silently
        // reusing an old value.
        s.clearParameters();
        return s;
    }

    /**
     * Extracts all categories of application type resources
     */
    public ResultSet getApplicationResourceCategories() throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceCategories");
        return s.executeQuery();
    }

    /**
     * Extracts all application resources for a category
     * @param categoryName the category name that resource belongs to
     */
    public ResultSet getApplicationResourceCategory(String categoryName) throws SQLException {
        PreparedStatement s = getClearStatement("getAppResourceCategoryByName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    /**
     * Gets the id of a category specifying it's name.
     * @param name the name of the category
     * @return the id of the category
     */
    public ResultSet getCategoryIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getCategoryIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Extracts the resource permissions of a category
     * @param categoryName The resources category name
     */
    public ResultSet getResourcePermissionsByCategoryName(String categoryName) throws SQLException {
        PreparedStatement s = getClearStatement("getResourcePermissionsByCategoryName");
        s.setString(1, categoryName);
        return s.executeQuery();
    }

    /**
     * Extracts the category permissions of a category
     * @param categoryName The category name
     */
    public ResultSet getCategoryPermissionsByCategoryName(String categoryName) throws SQLException {
    	PreparedStatement s = getClearStatement("getCategoryPermissionsByCategoryName");
    	s.setString(1, categoryName);
        return s.executeQuery();
    }

    /**
     * Extracts all category permission IDs
     */
    public ResultSet getCategoryPermissionIDs() throws SQLException {
    	PreparedStatement s = getClearStatement("getCategoryPermissionIDs");
        return s.executeQuery();
    }

    /**
     * Extracts all permissions for an application resouce and a roleID
     * @param appResourceID The application's resource ID
     * @param roleID The application's role UUID
     */
    public ResultSet getPermissionNamesByAppResourceAndRoleID(long appResourceID, UUID roleID) throws SQLException {
        // Index order must match the placeholders of the stored SQL: resource id first, then role
        // id.
        PreparedStatement s = getClearStatement("getPermissionNamesByAppResourceAndRoleID");
        s.setLong(1, appResourceID);
        // UUIDs are bound through setUuid rather than a JDBC setter, so every UUID placeholder in
        // this class goes through the same helper.
        setUuid(s, 2, roleID);
        return s.executeQuery();
    }

    /**
     * Extracts all permissions for a category and a roleID
     * @param categoryID The application's category ID
     * @param roleID The application's role UUID
     */
    public ResultSet getPermissionNamesByCategoryAndRoleID(long categoryID, UUID roleID) throws SQLException {
        PreparedStatement s = getClearStatement("getPermissionNamesByCategoryAndRoleID");
        s.setLong(1, categoryID);
        setUuid(s, 2, roleID);
        return s.executeQuery();
    }

    /**
     * Extracts all available permissions for a type
     * @param permissionType The permission type id
     */
    public ResultSet getPermissionsByType(long permissionType) throws SQLException {
        PreparedStatement s = getClearStatement("getPermissionsByType");
        s.setLong(1, permissionType);
        return s.executeQuery();
    }

    /**
     * Adds a topic.
     * @param name     the name of the topic
     * @param description  the description of the topic
     * @param isEnabled whether or not the topic is enabled/disabled
     * @throws SQLException
     */
    public void insertTopic(String name, String description, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("insertTopic");
        s.setString(1, name);
        s.setString(2, description);
        s.setBoolean(3, isEnabled);
        s.executeUpdate();
    }

    /**
     * Updates a topic with the specified ID
     * @param topicID   the id of the topic
     * @param name     the name of the topic
     * @param description  the description of the topic
     * @param isEnabled whether or not the topic is enabled/disabled
     * @throws SQLException
     */
    public boolean updateTopicByID(long topicID, String name, String description, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("updateTopicByID");
        s.setString(1, name);
        s.setString(2, description);
        s.setBoolean(3, isEnabled);
        // The id is bound last, at index 4, although it is the first argument. Reordering these
        // calls would put the name into the id's placeholder.
        s.setLong(4, topicID);
        // executeUpdate returns the number of affected rows, and the boolean is derived from that
        // count. An id that matches no row is not an error from executeUpdate.
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Delete a topic.
     * @param topic the name of the topic to remove.
     * @return true if the topic was removed, false if it could not be removed
     * @throws SQLException
     */
    public boolean deleteTopicByName(String topic) throws SQLException {
        PreparedStatement s = getClearStatement("deleteTopicByName");
        s.setString(1, topic);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Read topic ID of a topic.
     * @param topic the name of the topic
     * @return the ID of the topic.
     */
    public ResultSet getTopicIDByName(String topic) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicIDByName");
        s.setString(1, topic);
        return s.executeQuery();
    }

     /**
     * Get topic by topic id.
     * @param id the id of the topic
     * @return the name of the topic.
     */
    public ResultSet getTopicNameByID(long id) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicNameByID");
        s.setLong(1, id);
        return s.executeQuery();
    }

    /**
     * Update topic status to enabled or disabled
     * @param topic the name of the topic
     * @param isEnabled the new status of the topic
     * @return If the topic status was updated.
     */
    public boolean updateTopicIsEnabled(String topic, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("updateTopicIsEnabled");
        // The status is bound before the name, which is the reverse of the method's argument
        // order.
        s.setBoolean(1, isEnabled);
        s.setString(2, topic);
        return intToBoolean(s.executeUpdate());
    }
    /**
     * Gets the topic with the specified name
     * @param name the name of the topic
     * @return a result set containing the topic.
     */
    public ResultSet getTopicByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Read all topics. It optionally limits the number of rows returned and can return a partial set of result by using the
     * startIdx and maxReturn parameters.
     * @param userName the user name
     * @param startIdx the first row to read, contiguous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all matching topics.
     */
    public ResultSet getTopics(String userName, long startIdx, long maxReturn) throws SQLException {
        // A request for zero rows returns an empty result without touching the database. Negative
        // values are not caught here and go on to the limit helper unchanged.
        if (maxReturn == 0) {
            return emptyResults();
        }
        // The user name is handed to the limit helper rather than bound here, unlike
        // getTopicsByOwner, which binds it itself.
        PreparedStatement s = getLimitPreparedStatement("getTopics", startIdx, maxReturn, userName);
        return s.executeQuery();
    }

     /**
     * Returns number of all Topics.
     * @param userName the user name
     * @return      the number of topics
     */
    public ResultSet getNumTopics(String userName) throws SQLException {
        // The user name goes to the getClearStatement overload instead of being set at index 1
        // here.
        PreparedStatement s = getClearStatement("getNumTopics", userName);
        return s.executeQuery();
    }

    /**
     * Get all Topics owned by a particular user, specifying the start index and max number of results.
     * @param userName      the user name of the owner.
     * @param startIdx the first row to read, continuous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return      all matching topics
     * @throws SQLException
     */
    public ResultSet getTopicsByOwner(String userName, long startIdx, long maxReturn) throws SQLException {
        if (maxReturn == 0) {
            return emptyResults();
        }
        // The owner name is bound only after the statement is fetched and fills placeholder 1.
        PreparedStatement s = getLimitPreparedStatement("getTopicsByOwner", startIdx, maxReturn);
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * Returns number of all Topics owned by a particular user.
     * @param userName      the user name of the owner.
     * @return      the number of matching topics
     * @throws SQLException
     */
    public ResultSet getNumTopicsByOwner(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumTopicsByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * Binds the aggregator id, its automation id and a description, in that placeholder order.
     */
    public void addAggregator(UUID id, UUID automationId, String description) throws SQLException {
        PreparedStatement s = getClearStatement("addAggregator");
        setUuid(s, 1, id);
        setUuid(s, 2, automationId);
        s.setString(3, description);
        s.executeUpdate();
    }

    /**
     * Links one topic to an aggregator. The type is stored as given, with no check on its range.
     */
    public void addAggregatorTopic(UUID aggregatorId, long topicId, int type) throws SQLException {
        PreparedStatement s = getClearStatement("addAggregatorTopic");
        setUuid(s, 1, aggregatorId);
        s.setLong(2, topicId);
        s.setInt(3, type);
        s.executeUpdate();
    }

    public ResultSet getAggregator(UUID aggregatorId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregator");
        setUuid(s, 1, aggregatorId);
        return s.executeQuery();
    }

    public ResultSet getAggregatorTopics(UUID aggregatorId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregatorTopics");
        setUuid(s, 1, aggregatorId);
        return s.executeQuery();
    }

    public List<UUID> getAggregatorIdsByInputTopic(String inputTopic) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregatorIdsByInputTopic");
        s.setString(1, inputTopic);
        // The ids are copied into a list before returning, so the result set is closed here.
        // Unlike most methods in this class, nothing is left for the caller to close.
        try (ResultSet results = s.executeQuery()) {
            return getAggregatorIds(results);
        }
    }

    public List<UUID> getAggregators(UUID automationId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregators");
        setUuid(s, 1, automationId);
        try (ResultSet results = s.executeQuery()) {
            return getAggregatorIds(results);
        }
    }

    /**
     * Reads the first column of every row as a UUID. An empty result gives an empty list, never
     * null.
     */
    private List<UUID> getAggregatorIds(ResultSet results) throws SQLException {
        List<UUID> aggregatorIds = new ArrayList<>();
        while(results.next()) {
            aggregatorIds.add(getUuid(results, 1));
        }
        return aggregatorIds;
    }

    public Optional<UUID> getAggregatorIdByCorrelationId(UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("getAggregatorIdByCorrelationId");
        setUuid(s, 1, correlationId);
        try (ResultSet results = s.executeQuery()) {
            // Only the first row is used: extra rows are ignored, and no row gives an empty
            // Optional. Optional.of rejects null, so a null id in that row throws
            // NullPointerException instead of giving an empty result.
            return results.next()
                ? Optional.of(getUuid(results, 1))
                : Optional.empty();
        }
    }

    /**
     * Removes every aggregator stored under the automation id. A call that matches no row ends
     * without error.
     */
    public void removeAggregators(UUID automationId) throws SQLException {
        PreparedStatement s = getClearStatement("deleteAggregators");
        setUuid(s, 1, automationId);
        s.executeUpdate();
    }

    /**
     * The bind order differs from the argument order: id, topic id, correlation id, then values.
     * The placeholder indexes, not the argument list, must follow the stored SQL.
     */
    public void addActiveAggregate(UUID id, UUID correlationId, long topicId, String values) throws SQLException {
        PreparedStatement s = getClearStatement("addActiveAggregate");
        setUuid(s, 1, id);
        s.setLong(2, topicId);
        setUuid(s, 3, correlationId);
        s.setString(4, values);
        s.executeUpdate();
    }

    /**
     * An active aggregate is looked up by the pair of id and correlation id, and both are bound.
     */
    public ResultSet getActiveAggregate(UUID id, UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("getActiveAggregate");
        setUuid(s, 1, id);
        setUuid(s, 2, correlationId);
        return s.executeQuery();
    }

    /**
     * Uses the same key pair as getActiveAggregate, bound in the same order.
     */
    public void removeActiveAggregate(UUID id, UUID correlationId) throws SQLException {
        PreparedStatement s = getClearStatement("deleteActiveAggregate");
        setUuid(s, 1, id);
        setUuid(s, 2, correlationId);
        s.executeUpdate();
    }

    /**
     * Add a new subscription.
     * @param subscriberID the subscriber id
     * @param subscriptionName the name of the subscription
     * @throws SQLException
     */
    public void insertSubscription(long subscriberID, String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscription");
        s.setLong(1, subscriberID);
        s.setString(2, subscriptionName);
        s.executeUpdate();
    }

    /**
     * Update a subscription
     * @param subscriptionID The subscription id.
     * @param subscriberID The subscriber id.
     * @param subscriptionName The new name of the subscription
     * @return success status.
     * @throws SQLException
     */
    public boolean updateSubscriptionByID(long subscriptionID, long subscriberID, String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("updateSubscriptionByID");
        s.setLong(1, subscriberID);
        s.setString(2, subscriptionName);
        // The subscription id is bound last, at index 3, although it is the first argument.
        s.setLong(3, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Delete a subscription.
     * @param subscriptionName subscription name
     * @return whether a subscription was deleted
     * @throws SQLException
     */
    public boolean deleteSubscriptionByName(String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriptionByName");
        s.setString(1, subscriptionName);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Get subscription ID by subscription name.
     * @param subscriptionName the subscription name
     * @return the ID of the subscription
     */
    public ResultSet getSubscriptionIDByName(String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionIDByName");
        s.setString(1, subscriptionName);
        return s.executeQuery();
    }

    /**
     * Returns number of all subscriptions.
     * @param user The user name who submitted the request
     * @return      the number of subscriptions
     */
    public ResultSet getNumSubscriptions(String user) throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscriptions", user);
        return s.executeQuery();
    }

    /**
     * Get a subscription by name.
     * @param subscriptionName subscription name
     * @return      Result set with one row that is the matching subscription
     * @throws SQLException
     */
    public ResultSet getSubscriptionByName(String subscriptionName) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionByName");
        s.setString(1, subscriptionName);
        return s.executeQuery();
    }

    /**
     * Read all subscriptions. It optionally limits the number of rows returned.
     * @param user the user name.
     * @param startIdx the first row to read, contiguous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all subscriptions.
     * @throws SQLException
     */
    public ResultSet getSubscriptions(String user, long startIdx, long maxReturn) throws SQLException {
        // Same zero-row short cut as getTopics; other values reach the limit helper unchanged.
        if (maxReturn == 0) {
            return emptyResults();
        }
        // As in getTopics, the user name goes to the limit helper rather than being bound here.
        PreparedStatement s = getLimitPreparedStatement("getSubscriptions", startIdx, maxReturn, user);
        return s.executeQuery();
    }

    /**
     * Get all subscriptions owned by a particular user, specifying the start index and max number of results.
     * @param user the user name.
     * @param startIdx the first row to read, continuous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all matching subscriptions.
     * @throws SQLException
     */
    public ResultSet getSubscriptionsByOwner(String user, long startIdx, long maxReturn) throws SQLException {
        // Zero returns an empty result before any statement is fetched.
        if (maxReturn == 0) {
            return emptyResults();
        }
        // The owner name is bound after the statement is fetched and fills placeholder 1.
        PreparedStatement s = getLimitPreparedStatement("getSubscriptionsByOwner", startIdx, maxReturn);
        s.setString(1, user);
        return s.executeQuery();
    }

    /**
     * Get a number of subscriptions owned by a particular user.
     * @param user the user name as the owner.
     * @return  the total number contained within a result set.
     * @throws SQLException
     */
    public ResultSet getNumSubscriptionsByOwner(String user) throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscriptionsByOwner");
        s.setString(1, user);
        return s.executeQuery();
    }

    /**
     * Get all Subscriptions of a particular subscriber.
     * @param subscriberID the ID of the Subscriber.
     * @param user the user name.
     * @return all matching subscriptions.
     */
    public ResultSet getSubscriptionsBySubscriber(long subscriberID, String user) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionsBySubscriber");
        // The user name fills placeholder 1 and the subscriber id placeholder 2, the reverse of
        // the argument order.
        s.setString(1, user);
        s.setLong(2, subscriberID);
        return s.executeQuery();
    }

    /**
     * Returns number of subscriptions of a particular subscriber.
     * @param user The user name who submitted the request.
     * @param subscriberID the ID of the Subscriber.
     * @return the number of matching subscriptions.
     */
    public ResultSet getNumSubscriptionsBySubscriber(long subscriberID, String user) throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscriptionsBySubscriber");
        // Same binding order as getSubscriptionsBySubscriber: user name first, then subscriber id.
        s.setString(1, user);
        s.setLong(2, subscriberID);
        return s.executeQuery();
    }

    /**
     * Gets a subscription topic by subscriptionID and topic ID
     * @param subscriptionID the subscription id
     * @param topicID the topic id
     * @param entityType the type of the subscription topic
     */
    public ResultSet getSubscriptionTopic(long subscriptionID, long topicID, long entityType) throws SQLException {

        // A subscription topic is matched on all three values: subscription id, topic id and
        // entity type.
        PreparedStatement s = getClearStatement("getSubscriptionTopicBySubscriptionAndTopicID");

        s.setLong(1, subscriptionID);
        s.setLong(2, topicID);
        s.setLong(3, entityType);

        return s.executeQuery();

    }

    /**
     * Insert a subscription topic (many to many entries between subscriptions and topics)
     * @param subscriptionID the subscription id
     * @param topicID the topic id
     * @param entityType the type of the subscription topic
     * @throws SQLException
     */
    public void insertSubscriptionTopic(long subscriptionID, long topicID, long entityType) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriptionTopic");
        s.setLong(1, subscriptionID);
        s.setLong(2, topicID);
        s.setLong(3, entityType);
        s.executeUpdate();
    }

    /**
     * Delete the subscription Topics associated with subscription
     * @param subscriptionID the subscription id
     * @return whether any subscription Topics were deleted
     * @throws SQLException
     */
    public boolean deleteSubscriptionTopicsByID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriptionTopicsByID");
        s.setLong(1, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Gets all the topics associated with a subscription ID
     * @param subscriptionID the subscription id
     */
    public ResultSet getTopicsBySubscriptionID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("getTopicsBySubscriptionID");
        s.setLong(1, subscriptionID);
        return s.executeQuery();
    }

    /**
     * Inserts a subscription property
     * @param subscriptionID the subscription id
     * @param category the property category
     * @param propname the property name
     * @param propvalue the property value
     * @param propattribs the property attributes
     * @throws SQLException
     */
    public void insertSubscriptionProp(long subscriptionID, String category, String propname, String propvalue, String propattribs) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriptionProp");
        s.setLong(1, subscriptionID);
        s.setString(2, category);
        s.setString(3, propname);
        s.setString(4, propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();
    }

    /**
     * Delete the properties of a subscription
     * @param subscriptionID the subscription id
     * @return whether any subscription props were deleted
     * @throws SQLException
     */
    public boolean deleteSubscriptionPropsByID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriptionPropsByID");
        s.setLong(1, subscriptionID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Gets the properties of a subscription
     * @param subscriptionID the subscription id
     */
    public ResultSet getSubscriptionPropsByID(long subscriptionID) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionPropsByID");
        s.setLong(1, subscriptionID);
        return s.executeQuery();
    }

    /**
     * Gets all subscription properties
     */
    public ResultSet getSubscriptionProps() throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionProps");
        return s.executeQuery();
    }

    /**
     * Update prop values by ID
     * @param propvalue the new property value
     * @param propID the property id
     */
    public boolean updateSubscriptionPropValueByID(String propvalue, long propID) throws SQLException {
        PreparedStatement s = getClearStatement("updateSubscriptionPropValueByID");
        s.setString(1, propvalue);
        s.setLong(2, propID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Add a new subscriber.
     * @param name the name of the subscriber
     * @param displayName the displayed name of the subscriber
     */
    public void insertSubscriber(String name, String displayName) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriber");
        s.setString(1, name);
        s.setString(2, displayName);
        s.executeUpdate();
    }

    /**
     * Update a subscriber
     * @param subscriberID The subscriber id.
     * @param name The name of the subscriber
     * @param displayName The displayed name of the subscriber
     * @return successfully updated.
     */
    public boolean updateSubscriberByID(long subscriberID, String name, String displayName) throws SQLException {
        PreparedStatement s = getClearStatement("updateSubscriberByID");
        s.setString(1, name);
        s.setString(2, displayName);
        // The subscriber id is bound last, after the name and display name.
        s.setLong(3, subscriberID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Delete a subscriber.
     * @param name name of the subscriber
     * @return whether a subscriber was deleted
     */
    public boolean deleteSubscriberByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriberByName");
        s.setString(1, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Get a subscriber ID by its name.
     * @param name the name of the subscriber
     * @return the ID of the subscriber
     */
    public ResultSet getSubscriberIDByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberIDByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Returns number of subscribers.
     * @return number of subscribers
     */
    public ResultSet getNumSubscribers() throws SQLException {
        PreparedStatement s = getClearStatement("getNumSubscribers");
        return s.executeQuery();
    }

    /**
     * Gets a subscriber based on it's name.
     * @param name the name of the subscriber
     * @return result set of the subscriber.
     */
    public ResultSet getSubscriberByName(String name) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberByName");
        s.setString(1, name);
        return s.executeQuery();
    }

    /**
     * Get a subscriber's name based on its ID.
     * @param id the id of the subscriber.
     * @return the name of the subscriber.
     * @throws SQLException
     */
    public ResultSet getSubscriberNameByID(long id) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberNameByID");
        s.setLong(1, id);
        return s.executeQuery();
    }

    /**
     * Read all subscribers. It optionally limits the number of rows returned.
     * @param startIdx the first row to read, contiguous rows are read thereafter.
     * @param maxReturn the maximum number of rows to return.
     * @return all subscribers.
     * @throws SQLException
     */
    public ResultSet getSubscribers(long startIdx, long maxReturn) throws SQLException {
        // Zero returns an empty result without a database call; other values go unchanged to the
        // limit helper.
        if (maxReturn == 0) {
            return emptyResults();
        }
        PreparedStatement s = getLimitPreparedStatement("getSubscribers", startIdx, maxReturn);
        return s.executeQuery();
    }

    /**
     * Inserts a subscriber property
     * @param subscriberID the subscriber id
     * @param category the property category
     * @param propname the property name
     * @param propvalue the property value
     * @param propattribs the property attributes
     * @throws SQLException
     */
    public void insertSubscriberProp(long subscriberID, String category, String propname, String propvalue, String propattribs) throws SQLException {
        PreparedStatement s = getClearStatement("insertSubscriberProp");
        s.setLong(1, subscriberID);
        s.setString(2, category);
        s.setString(3, propname);
        s.setString(4, propvalue);
        s.setString(5, propattribs);
        s.executeUpdate();
    }

    /**
     * Delete the properties of a subscriber
     * @param subscriberID the subscriber id
     * @return whether any subscriber props were deleted
     * @throws SQLException
     */
    public boolean deleteSubscriberPropsByID(long subscriberID) throws SQLException {
        PreparedStatement s = getClearStatement("deleteSubscriberPropsByID");
        s.setLong(1, subscriberID);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Gets the properties of a subscriber
     * @param subscriberID the subscriber id
     */
    public ResultSet getSubscriberPropsByID(long subscriberID) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriberPropsByID");
        s.setLong(1, subscriberID);
        return s.executeQuery();
    }

    /**
     * Retrieves the subscriptions associated with a subscriber.
     * @param subscriberID the ID of the subscriber
     */
    public ResultSet getConfigsBySubscriberID(long subscriberID) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionsBySubscriberID");
        s.setLong(1, subscriberID);
        return s.executeQuery();
    }

    /**
     * Get all the subscriptions for a particular subscriber and topic combination.
     * @param topicName the topic name
     * @param subscriberName the subscriberName
     * @return a result set containing the matching subscription.
     */
    public ResultSet getSubscriptionsByTopicNameAndSubscriberName(String topicName, String subscriberName) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscriptionsByTopicNameAndSubscriberName");
        s.setString(1, topicName);
        s.setString(2, subscriberName);
        return s.executeQuery();
    }

    /**
     * Get the subscribers for a particular topic with the given enabled status.
     * @param topicName the topic name
     * @param isEnabled the enabled status to match
     * @return a result set containing the matching subscribers
     *         or no rows if none found.
     */
    public ResultSet getSubscribersByTopicName(String topicName, boolean isEnabled) throws SQLException {
        PreparedStatement s = getClearStatement("getSubscribersByTopicName");
        s.setString(1, topicName);
        // Only subscribers whose enabled flag equals isEnabled are matched, so one call returns
        // either the enabled or the disabled rows, not both.
        s.setBoolean(2, isEnabled);
        return s.executeQuery();
    }

    /**
     * Add a new Publication.
     * @param publisherID the publisher id
     * @param publicationName the name of the publication
     * @throws SQLException
     */
    public void insertPublication(long publisherID, String publicationName) throws SQLException {
        PreparedStatement s = getClearStatement("insertPublication");
        s.setLong(1, publisherID);
        s.setString(2, publicationName);
        s.executeUpdate();
    }

    /**
     * Update a publication
     * @param publicationID The publication id.
     * @param publisherID The publisher id.
     * @param name The name of the publication
     * @return success status.
     * @throws SQLException
     */
    public boolean updatePublicationByID(long publicationID, long publisherID, String name) throws SQLException {
        PreparedStatement s = getClearStatement("updatePublicationByID");
        s.setLong(1, publisherID);
        s.setString(2, name);
        // The publication id is bound last, at index 3, although it is the first argument.
        s.setLong(3, publicationID);
        return intToBoolean(s.executeUpdate());
    }

}
