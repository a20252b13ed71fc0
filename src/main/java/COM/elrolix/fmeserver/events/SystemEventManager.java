/*
 * Reads and writes system event configurations, their parameter schemas and completed-event
 * records through db_, and serves message schemas from an in-memory singleton. Most public methods
 * run their database work as a lambda passed to the base class's execute, and hand each ResultSet
 * to private helpers that read columns by position into config, property, schema and event-info
 * objects. Config titles and descriptions can be replaced by entries from a "systemEvents"
 * resource bundle loaded when the instance is built. An update first reads the stored config with
 * all its properties, merges in the new properties, then deletes and rewrites every property row,
 * and sets the linked topic's enabled flag to match the event's.
 */
package COM.elrolix.fmeserver.events;

import COM.elrolix.fmeserver.api.FMEProperty;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.FMESystemEventConfigParameterSchema;
import COM.elrolix.fmeserver.api.event.FMESystemEventInfo;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfig;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConfigParameterSchema;
import COM.elrolix.fmeserver.api.event.IFMESystemEventConstants;
import COM.elrolix.fmeserver.api.event.IFMESystemEventInfo;
import COM.elrolix.fmeserver.api.event.IFMESystemEventMessageSchema;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class SystemEventManager extends ManagerBase implements ISystemEventManager, IFMEServerInternalConstants, IFMESystemEventConstants {

    /**
     * Bundle(s) for the configuration parameters
     * key is the bundle name, value is the bundle
     */
    private Map<String, PropertyResourceBundle> configBundles_ = FMEResourceUtil.getConfigBundle(resBundle_.getLocale(), resBundle_.getFileResourcePath(),  "systemEvents" );

    /**
     * The configBundles_ initializer runs after super(...) returns, so it can read resBundle_ as
     * the base constructor left it; the constructor body then logs the loaded bundle names, but
     * only when at least one bundle was found.
     */
    public SystemEventManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
        if (!configBundles_.isEmpty()) {
            msgLogger_.inform(kResLocalizedServiceConfigFound,  new Object[]{configBundles_.keySet()});
        }
    }

    /**
     * Unlike getSystemEventConfigID, which returns -1 for an unknown name, a missing topic here
     * throws NOT_FOUND, so callers never see a sentinel topic ID.
     */
    long getTopicIDHelper(final String topicName) throws SQLException, FMEServerException {
        try (ResultSet rs = db_.getTopicIDByName(topicName)) {
            return extractId(rs, kResTopicNotExist, topicName, null);
        }
    }
    
    /**
     * Reads only the first row's first column and never advances further. With no row, the message
     * gets one argument when scope is null and two otherwise; for example, extractId(emptyRs,
     * kResTopicNotExist, "t1", null) throws NOT_FOUND formatted with {"t1"}.
     */
    private long extractId(ResultSet rs, int messageKey, String item, String scope) throws SQLException, FMEServerException{
        if (rs.next()) {
            return rs.getLong(1);
        }
        if(scope == null){
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(messageKey, new Object[]{item}));
        }
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(messageKey, new Object[]{item,scope}));
    }

    @Override
    public boolean eventEnabled(final String systemEventName) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getSystemEventConfigByName(systemEventName)) {
                if (rs.next()) {
                    return rs.getBoolean(5);
                }
            }
            // Reached only when no config row matched; the ResultSet is already closed here, and
            // this exception carries no NOT_FOUND type, unlike getEventConfigHelper.
            throw new FMEServerException(resBundle_.getMessage(kResSystemEventNotExist, new Object[]{systemEventName}));
        });
    }

    // Event Config Methods
    @Override
    public List<IFMESystemEventConfig> getEventConfigs(final long startIndex, final long numResults) throws FMEServerException {
        // startIndex and numResults go straight to the database query, so paging is done there
        // rather than in memory.
        return execute(() -> {
            try (ResultSet rs = db_.getSystemEventConfigs(startIndex, numResults)) {
                return getSystemEventsConfigHelper(rs);
            }
        });
    }

    /**
     * Consumes every remaining row; each config built also issues its own property query through
     * getSystemEventConfigHelper.
     */
    private List<IFMESystemEventConfig> getSystemEventsConfigHelper(ResultSet rs) throws SQLException {
        List<IFMESystemEventConfig> eventConfigs = new ArrayList<>();
        while (rs.next()) {
            eventConfigs.add(getSystemEventConfigHelper(rs));
        }
        return eventConfigs;
    }

    /**
     * Each row becomes one setProperty call on a fresh accessor, so an empty result yields an
     * empty accessor rather than null.
     */
    IFMEPropertyAccessor getPropertyAccessorHelper(ResultSet rsProperties) throws SQLException{
        FMEPropertyAccessor propertyAccessor = new FMEPropertyAccessor();
        while (rsProperties.next()){
            propertyAccessor.setProperty(getPropertyHelper(rsProperties));
        }
        return propertyAccessor;
    }

    /**
     * Column 1 is skipped; columns 2 to 5 are passed to the FMEProperty constructor in that order.
     */
    private IFMEProperty getPropertyHelper(ResultSet rsProperty) throws SQLException {
        return new FMEProperty(rsProperty.getString(2),
                               rsProperty.getString(3), 
                               rsProperty.getString(4),
                               rsProperty.getString(5));              
    }

    /**
     * The default loads only properties in the "eventconfigparamvalue" category, which is what
     * readers of a config get back.
     */
    private IFMESystemEventConfig getSystemEventConfigHelper(ResultSet rs) throws SQLException {
        return getSystemEventConfigHelper(rs, false);
    }

    /**
     * The caller must already have moved rs onto a row with next(); columns 1 to 7 are read from
     * it. getAllProps true loads properties of every category, which the update path needs so that
     * rows outside the value category survive its delete-and-rewrite.
     */
    private IFMESystemEventConfig getSystemEventConfigHelper(ResultSet rs, boolean getAllProps) throws SQLException {
        long systemEventConfigID = rs.getLong(1);
        String name = rs.getString(2);
        String title = rs.getString(3);
        String description = rs.getString(4);
        boolean isEnabled = rs.getBoolean(5);
        boolean isSendEmail = rs.getBoolean(6);
        String topic = rs.getString(7);
        IFMEPropertyAccessor propertyAccessor;
        if (getAllProps) {
            try (ResultSet rsSystemEventConfigProps = db_.getSystemEventConfigPropsByID(systemEventConfigID)) {
                propertyAccessor = getPropertyAccessorHelper(rsSystemEventConfigProps);
            }
        } else {
            try (ResultSet rsSystemEventConfigProps = db_.getSystemEventConfigPropsByIDAndCategory(systemEventConfigID, "eventconfigparamvalue")) {
                propertyAccessor = getPropertyAccessorHelper(rsSystemEventConfigProps);
            }
        }
        // Bundle keys are the event name plus a suffix, e.g. event "x" looks up "x-title" and
        // "x-description"; a missing key leaves the database text in place, and only these two
        // fields are localized.
        boolean hasBundle = configBundles_.containsKey("systemEvents");
        if (hasBundle) {
            PropertyResourceBundle configBundle = configBundles_.get("systemEvents");
            try {
                title = configBundle.getString(name + "-" + "title");
            } catch (MissingResourceException mre) {
                // use value from database
            }
            try {
                description = configBundle.getString(name + "-" + "description");
            } catch (MissingResourceException mre) {
                // use value from database
            }
        }

        return new FMESystemEventConfig(name, title, description, isEnabled, isSendEmail, topic, propertyAccessor);
    }

    /**
     * Returns -1 when no config has this name; callers must check for that sentinel themselves.
     */
    private long getSystemEventConfigID(String systemEventConfigName) throws SQLException {
        try (ResultSet rs = db_.getSystemEventConfigByName(systemEventConfigName)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    /**
     * Rejects a property whose (config ID, category, name) already has a row, then stores its
     * attributes encoded as XML alongside the value.
     */
    void addSystemEventConfigPropertyHelper(long systemEventConfigID, IFMEProperty property) throws SQLException, FMEServerException {
        String propertyName = property.getName();
        String propertyCategory = property.getCategory();
        if(systemEventConfigPropertyExistsHelper(systemEventConfigID, propertyCategory, propertyName)){
           throw new FMEServerException(resBundle_.getMessage(kResSystemEventConfigPropertyAlreadyExists, new Object[]{systemEventConfigID, propertyCategory, propertyName}));
        }
        Map<String, String> attribs = property.getAllAttributes();
        db_.insertSystemEventConfigProp(systemEventConfigID, propertyCategory, propertyName, property.getValue(), FMEProperty.encodeAttribsAsXML(attribs));
    }

    /**
     * True whenever any matching row exists, because getSystemEventConfigPropertyID returns -1
     * only for an empty result.
     */
    private boolean systemEventConfigPropertyExistsHelper(long systemEventConfigID, String categoryName, String propertyName) throws SQLException {
        return getSystemEventConfigPropertyID(systemEventConfigID, categoryName, propertyName) > -1;
    }
    private long getSystemEventConfigPropertyID(long systemEventConfigID, String categoryName, String propertyName) throws SQLException {
        try (ResultSet rs = db_.getItemPropID(systemEventConfigID, categoryName, propertyName)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    @Override
    public void updateSystemEventConfig(final IFMESystemEventConfig config) throws FMEServerException {
        execute(() -> updateSystemEventConfigHelper(config));
    }

    /**
     * Steps run in a fixed order: confirm the config exists and snapshot it with all properties,
     * resolve the topic, write the config row and topic flag, then rewrite the properties. An
     * unknown config name or topic name throws before any write is made.
     */
    void updateSystemEventConfigHelper(final IFMESystemEventConfig config) throws FMEServerException, SQLException {
        String name = config.getName();
        String topic = config.getTopic();

        IFMESystemEventConfig oldConfig;
        try (ResultSet rs = db_.getSystemEventConfigByName(name)) {
            if (!rs.next()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSystemEventGetConfigNotFound, new Object[]{name}));
            } else {
                oldConfig = getSystemEventConfigHelper(rs, true);
            }
        }

        // A second query on the same name is needed because FMESystemEventConfig is built without
        // the row ID.
        long systemEventConfigID = getSystemEventConfigID(name);

        // The new topic name must already exist; getTopicIDHelper throws NOT_FOUND otherwise.
        long topicID = getTopicIDHelper(topic);
        db_.updateSystemEventConfigByName(
            name,
            config.getTitle(),
            config.getDescription(),
            config.getIsEnabled(),
            config.getIsSendEmail(),
            topicID);

        // The topic's enabled state always follows the event's, so toggling the event also toggles
        // its topic.
        db_.updateTopicIsEnabled(topic, config.getIsEnabled());

        //Based on the update specification patch config properties into the old config props accessor, 
        //then delete and re-write config properties of the system event config
        FMEPropertyAccessor propertyAccessor = (FMEPropertyAccessor)oldConfig.getPropertyAccessor();
        // Properties in the update are set into the old accessor, so stored properties the update
        // leaves out keep their values. The cast works because getPropertyAccessorHelper always
        // builds an FMEPropertyAccessor.
        for(IFMEProperty prop : config.getPropertyAccessor().getAllPropertyObjects()){
            propertyAccessor.setProperty(prop);
        }

        // Deleting first is required: addSystemEventConfigPropertyHelper would otherwise find
        // every existing property and throw its already-exists error.
        db_.deleteSystemEventConfigPropsByID(systemEventConfigID);
        for(IFMEProperty property : propertyAccessor.getAllPropertyObjects()){
            addSystemEventConfigPropertyHelper(systemEventConfigID, property);
        }
    }

    @Override
    public void importUpdateSystemEventConfig(final IFMESystemEventConfig config) throws FMEServerException {
        // Name, title, description and topic come from the stored config, while the enabled flag,
        // send-email flag and properties come from the import. Because origConfig comes from
        // getEventConfigHelper, any bundle-localized title and description are what get written
        // back.
        execute(() -> {
            IFMESystemEventConfig origConfig = getEventConfigHelper(config.getName());
            FMESystemEventConfig mergedConfig = new FMESystemEventConfig(origConfig.getName(),
                                                                         origConfig.getTitle(),
                                                                         origConfig.getDescription(),
                                                                         config.getIsEnabled(),
                                                                         config.getIsSendEmail(),
                                                                         origConfig.getTopic(),
                                                                         config.getPropertyAccessor());
            updateSystemEventConfigHelper(mergedConfig);
        });
    }

    @Override
    public long getNumEventConfigs() throws FMEServerException {
        // The count query should always return a row; no row is turned into an error rather than
        // zero.
        return execute(() -> {
            try (ResultSet rs = db_.getNumSystemEventConfigs()) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResSystemEventGetNumConfigError, new Object[0]));
                }
                return rs.getLong(1);
            }
        });
    }

    @Override
    public boolean eventConfigExists(String name) throws FMEServerException {
        // True as soon as any row matches the name; no row data is read.
        return execute(() -> {
            try (ResultSet rs = db_.getSystemEventConfigByName(name)) {
                return rs.next();
            }
        });
    }

    @Override
    public IFMESystemEventConfig getEventConfig(String name) throws FMEServerException {
        return execute(() -> getEventConfigHelper(name));
    }

    /**
     * Builds the config with only its parameter-value properties and reports an unknown name as
     * NOT_FOUND.
     */
    private IFMESystemEventConfig getEventConfigHelper(String name) throws FMEServerException, SQLException {
        try (ResultSet rs = db_.getSystemEventConfigByName(name)) {
            if (rs.next()) {
                return getSystemEventConfigHelper(rs);
            } else {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSystemEventGetConfigNotFound, new Object[]{name}));
            }
        }
    }

    // Event Schema Methods
    @Override
    public List<IFMESystemEventMessageSchema> getEventSchemas(long startIndex, long numResults) 
    {
        // Schemas come from a shared in-memory singleton rather than the database, so this method
        // makes no call to execute and throws no checked exception.
        SystemEventMessageSchema schema = SystemEventMessageSchema.getMessageSchemaSingleton(resBundle_);
        Map<String, IFMESystemEventMessageSchema> schemaMap = schema.getMessageSchemas();
        // Paging applies only when both arguments are non-negative; if either is negative the
        // whole list is returned. For example, with 10 schemas, startIndex 2 and numResults 3 give
        // the third to fifth in case-insensitive name order.
        if (startIndex >= 0 && numResults >= 0) {
            return schemaMap.values().stream()
                    .sorted((x, y) -> x.getName().compareToIgnoreCase(y.getName()))
                    .skip(startIndex)
                    .limit(numResults)
                    .collect(Collectors.toList());
        }
        return schemaMap.values().stream()
                .sorted((x, y) -> x.getName().compareToIgnoreCase(y.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Counts configuration rows in the database rather than entries in the in-memory schema map.
     */
    @Override
    public long getNumEventSchemas() throws FMEServerException {
        // Same count as the event configs
        return getNumEventConfigs();
    }

    /**
     * An exact, case-sensitive map lookup; an unknown name throws NOT_FOUND using the
     * config-not-found message.
     */
    @Override
    public IFMESystemEventMessageSchema getEventSchema(String name) throws FMEServerException {
        SystemEventMessageSchema schema = SystemEventMessageSchema.getMessageSchemaSingleton(resBundle_);
        Map<String, IFMESystemEventMessageSchema> schemaMap = schema.getMessageSchemas();

        IFMESystemEventMessageSchema eventSchema = schemaMap.get(name);
        if (eventSchema != null) {
            return eventSchema;
        }
        
        throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSystemEventGetConfigNotFound, new Object[]{name}));       
    }

    // Event Config Param Schema Methods
    @Override
    public List<IFMESystemEventConfigParameterSchema> getConfigParameterSchemas(final long startIndex, final long numResults) throws FMEServerException {
        // Uses the same paged config query as getEventConfigs but builds parameter schemas from
        // each row.
        return execute(() -> {
            try (ResultSet rs = db_.getSystemEventConfigs(startIndex, numResults)) {
                return getSystemEventConfigParameterSchemasHelper(rs);
            }
        });
    }

    private List<IFMESystemEventConfigParameterSchema> getSystemEventConfigParameterSchemasHelper(ResultSet rs) throws SQLException {
        List<IFMESystemEventConfigParameterSchema> schemas = new ArrayList<>();
        while (rs.next()) {
            schemas.add(getSystemEventConfigParameterSchemaHelper(rs));
        }
        return schemas;
    }

    /**
     * Only columns 1 to 4 are read, and properties come from the "eventconfigparamschema" category
     * instead of the value category.
     */
    private IFMESystemEventConfigParameterSchema getSystemEventConfigParameterSchemaHelper(ResultSet rs) throws SQLException {
        long systemEventConfigID = rs.getLong(1);
        String name = rs.getString(2);
        String title = rs.getString(3);
        String description = rs.getString(4);

        IFMEPropertyAccessor propertyAccessor;
        try (ResultSet rsSystemEventConfigProps = db_.getSystemEventConfigPropsByIDAndCategory(systemEventConfigID, "eventconfigparamschema")) {
            propertyAccessor = getPropertyAccessorHelper(rsSystemEventConfigProps);
        }

        return new FMESystemEventConfigParameterSchema(name, title, description, propertyAccessor);
    }

    @Override
    public long getNumConfigParameterSchemas() throws FMEServerException {
        // Same count as the event configs
        return getNumEventConfigs();
    }

    /**
     * Looks the row up by config name, so the name must match a stored config even though the
     * result is a parameter schema.
     */
    @Override
    public IFMESystemEventConfigParameterSchema getConfigParameterSchema(final String name) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getSystemEventConfigByName(name)) {
                if (rs.next()) {
                    return getSystemEventConfigParameterSchemaHelper(rs);
                } else {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSystemEventGetConfigNotFound, new Object[]{name}));
                }
            }
        });
    }

    // Completed Events Methods
    @Override
    public List<IFMESystemEventInfo> getCompletedEvents(final long startIndex, final long numResults) throws FMEServerException {
        // Paging is done by the database query; each row becomes one event info.
        return execute(() -> {
             try (ResultSet rs = db_.getCompletedSystemEvents(startIndex, numResults)) {
                return getCompletedSystemEventsHelper(rs);
            }
        });
    }

    @Override
    public List<IFMESystemEventInfo> getCompletedEvents(final String filterEventName, final long startIndex, final long numResults) throws FMEServerException {
        // Same as the unfiltered version, with the event name passed to the database as a filter.
        return execute(() -> {
            try (ResultSet rs = db_.getCompletedSystemEventsByName(filterEventName, startIndex, numResults)) {
                return getCompletedSystemEventsHelper(rs);
            }
        });
    }

    private List<IFMESystemEventInfo> getCompletedSystemEventsHelper(ResultSet rs) throws SQLException {
        List<IFMESystemEventInfo> events = new ArrayList<>();
        while (rs.next()) {
            events.add(getCompletedSystemEventHelper(rs));
        }
        return events;
    }
    
    /**
     * Static because it reads only from rs. Column 4 holds the header as JSON text, which is
     * flattened here into a string-to-string map by reading each top-level key with getString.
     */
    private static IFMESystemEventInfo getCompletedSystemEventHelper(ResultSet rs) throws SQLException {
        long id = rs.getLong(1);
        Date finished = rs.getTimestamp(2);
        String name = rs.getString(3);
        String strHeader = rs.getString(4);
        Map<String, String> header = new HashMap<>();
        JSONObject jsonHeader = new JSONObject(strHeader);  //This header is stored as a JSON string in DB
        Iterator<?> keys = jsonHeader.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            header.put(key, jsonHeader.getString(key));
        }
        String body = rs.getString(5);
        return new FMESystemEventInfo(id, name, header, body, finished);
    }

    @Override
    public long getNumCompletedEvents() throws FMEServerException {
        // A missing count row is reported with kResSystemEventGetNumError rather than returning
        // zero.
        return execute(() -> {
            try (ResultSet rs = db_.getNumCompletedSystemEvents()) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResSystemEventGetNumError, new Object[0]));
                } else {
                    return rs.getLong(1);
                }
            }
        });
    }

    @Override
    public long getNumCompletedEvents(String filterEventName) throws FMEServerException {
        // Same as the unfiltered count, restricted by event name in the database.
        return execute(() -> {
            try (ResultSet rs = db_.getNumCompletedSystemEventsByName(filterEventName)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResSystemEventGetNumError, new Object[0]));
                } else {
                    return rs.getLong(1);
                }
            }
        });
    }

    @Override
    public boolean deleteCompletedSystemEventsByDate(final long maxAgeSeconds) throws FMEServerException {
        // The cutoff is now minus maxAgeSeconds converted to milliseconds; e.g. maxAgeSeconds 3600
        // gives a date 3,600,000 ms before the current time, and the boolean comes from the
        // database call.
        return execute(() -> {
            Date currentDateTime = new Date();
            long dateFinishedMillis = currentDateTime.getTime() - (maxAgeSeconds * 1000);
            Date dateFinished = new Date(dateFinishedMillis);
            return db_.deleteCompletedSystemEventsByDate(dateFinished);
        });
    }

    @Override
    public boolean deleteCompletedSystemEvents(final long[] systemEventIDs) throws FMEServerException {
        // Deletes one ID per database call and returns true once the loop ends; an empty array
        // deletes nothing and still returns true.
        return execute(() -> {
            for (long systemEventID : systemEventIDs ) {
                db_.deleteCompletedSystemEventByID(systemEventID);
            }
            return true;
        });
    }

    @Override
    public boolean deleteAllCompletedSystemEvents() throws FMEServerException {
        // The database method's boolean result is passed through unchanged.
        return execute(db_::deleteAllCompletedSystemEvents);
    }

    @Override
    public void enableEvent(final String name) throws FMEServerException {
        // The config is loaded first so an unknown name throws NOT_FOUND before anything is
        // written, and so its topic name is known for the second update.
        execute(() -> {
            IFMESystemEventConfig config = getEventConfigHelper(name);
            db_.updateSystemEventConfigIsEnabled(name, true);
            db_.updateTopicIsEnabled(config.getTopic(), true);
        });
    }

   @Override
    public void disableEvent(final String name) throws FMEServerException {
        // Mirrors enableEvent: checks the name, then clears the enabled flag on both the config
        // row and its topic.
        execute(() -> {
            IFMESystemEventConfig config = getEventConfigHelper(name);
            db_.updateSystemEventConfigIsEnabled(name, false);
            db_.updateTopicIsEnabled(config.getTopic(), false);
        });
    }
}
