/*
 * Stores and loads data virtualization API definitions in the server database. Reads build a
 * DataVirtualizationApi per row, then run further queries for its allowed users and roles, and
 * separately for its tags, schemas with their properties, and endpoints with their parameters,
 * request body, response status codes, workspace details and access lists. Imports either add a
 * new API after checking that its namespace is legal and unused, ignoring case, or update an
 * existing one by rewriting its row and deleting and re-inserting every child collection. Each
 * public method does its database work inside the inherited execute call, and the private helpers,
 * which throw SQLException, are called only from inside those calls.
 */
package COM.elrolix.fmeserver.datavirtualization;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class DataVirtualizationManager extends ManagerBase {

    /**
     * Passed to addDVApi as the specification version of each newly added API; updateDVApi is not
     * given this value, so an update leaves the stored one as it is.
     */
    private static final String OPEN_API_VERSION = "3.1.0";

    public DataVirtualizationManager(FMEServerDBConnectionPool database, MessageLogger logger, IFMEResourceBundle resourceBundle) {
        super(database, logger, resourceBundle);
    }

    /**
     * True as soon as getDVApi yields at least one row; the try-with-resources block closes the
     * result set whether or not a row was found.
     */
    public boolean apiExists(UUID apiID) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getDVApi(apiID)) {
                return rs.next();
            }
        });
    }

    /**
     * The lookup ignores case, so "Roads" finds an API stored as "roads"; only the first row's id
     * is returned, and an empty Optional means no API uses the namespace.
     */
    public Optional<UUID> getApiIDByNamespace(String namespace) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getDVApiIdByNamespaceCaseInsensitive(namespace)) {
                if (rs.next()) {
                    return Optional.of(db_.getUuid(rs, "id"));
                }
                else {
                    return Optional.empty();
                }
            }
        });
    }

    /**
     * Builds one API per row returned for the caller's user name, and for each row runs two more
     * queries for its allowed users and roles while the outer result set is still open, so 10 APIs
     * cost 21 queries.
     */
    public List<DataVirtualizationApi> getAllApis(IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            List<DataVirtualizationApi> apis = new ArrayList<>();
            try (ResultSet rs = db_.getAllDVApis(identity.getUserName())) {
                while (rs.next()) {
                    UUID apiID = db_.getUuid(rs, "id");
                    List<UUID> allowedUsers = getApiAllowedUsersHelper(apiID);
                    List<UUID> allowedRoles = getApiAllowedRolesHelper(apiID);
                    DataVirtualizationApi api = new DataVirtualizationApi(
                        apiID,
                        rs.getString("title"),
                        rs.getString("namespace"),
                        rs.getString("version"),
                        rs.getString("summary"),
                        rs.getString("description"),
                        rs.getString("repository"),
                        rs.getString("queue_name"),
                        rs.getTimestamp("lastsavedate"),
                        rs.getString("owner_name"),
                        db_.getUuid(rs, "owner_id"),
                        rs.getString("contact_name"),
                        rs.getString("contact_url"),
                        rs.getString("contact_email"),
                        rs.getBoolean("requireauth"),
                        allowedUsers,
                        allowedRoles
                    );
                    apis.add(api);
                }
                return apis;
            }
        });
    }

    /**
     * Reads the same columns in the same order as getAllApis, so a change to the API record's
     * constructor must be made in both places; a missing id raises NOT_FOUND rather than returning
     * null.
     */
    public DataVirtualizationApi getApi(UUID apiID) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getDVApi(apiID)) {
                if (!rs.next()) {
                    throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        msgLogger_.getMessage(IFMEServerInternalConstants.kResDataVirtualizationApiNotExist));
                }
                // The allowed users and roles are queried only after the row is known to exist, so
                // a missing API costs a single query.
                List<UUID> allowedUsers = getApiAllowedUsersHelper(apiID);
                List<UUID> allowedRoles = getApiAllowedRolesHelper(apiID);
                return new DataVirtualizationApi(
                    db_.getUuid(rs, "id"),
                    rs.getString("title"),
                    rs.getString("namespace"),
                    rs.getString("version"),
                    rs.getString("summary"),
                    rs.getString("description"),
                    rs.getString("repository"),
                    rs.getString("queue_name"),
                    rs.getTimestamp("lastsavedate"),
                    rs.getString("owner_name"),
                    db_.getUuid(rs, "owner_id"),
                    rs.getString("contact_name"),
                    rs.getString("contact_url"),
                    rs.getString("contact_email"),
                    rs.getBoolean("requireauth"),
                    allowedUsers,
                    allowedRoles
                );
            }
        });
    }

    /**
     * Collects the useraccount_id of every row in query order; an API with no user restrictions
     * yields an empty list, never null.
     */
    private List<UUID> getApiAllowedUsersHelper(UUID apiID) throws SQLException {
        List<UUID> allowedUsers = new ArrayList<>();
        try (ResultSet rs = db_.getDVApiAllowedUsers(apiID)) {
            while (rs.next()) {
                allowedUsers.add(db_.getUuid(rs, "useraccount_id"));
            }
            return allowedUsers;
        }
    }

    /**
     * Collects the role_id of every row in query order; an empty result gives an empty list.
     */
    private List<UUID> getApiAllowedRolesHelper(UUID apiID) throws SQLException {
        List<UUID> allowedUsers = new ArrayList<>();
        try (ResultSet rs = db_.getDVApiAllowedRoles(apiID)) {
            while (rs.next()) {
                allowedUsers.add(db_.getUuid(rs, "role_id"));
            }
            return allowedUsers;
        }
    }

    /**
     * Adds a new API and all its children. The API row is written first because every later insert
     * is keyed by api.id(). The security permissions are then created for the given owner, and
     * schemas are written before endpoints.
     */
    public void importAddApi(UpdateDataVirtualizationApi api, UUID owner,
                             List<DataVirtualizationTag> tags, List<DataVirtualizationSchema> schemas,
                             List<DataVirtualizationEndpoint> endpoints)
        throws FMEServerException {
        execute(() -> {
            // The character list is only an argument to the error message; the legality test
            // itself is done by isLegalName.
            if (!FMEServerUtils.isLegalName(api.namespace())) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(IFMEServerInternalConstants.kResRepContainsInvalidCharacter, api.namespace(),
                            "\\/:*?\"<>|&='+%#"));
            }
            // The in-use check ignores case, so adding "Roads" fails with CONFLICT when "roads"
            // already exists.
            if (isApiNamespaceInUseHelper(api.namespace())) {
                throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(IFMEServerInternalConstants.kResDataVirtualizationNamespaceInUse, api.namespace()));
            }
            // A queue name that matches no tag is stored as a null queue id rather than raising an
            // error.
            Long queueID = getTagIdByNameHelper(api.queue()).orElse(null);
            // Every added API gets a fresh random routing version, written with the API row.
            UUID routingVersion = UUID.randomUUID();
            db_.addDVApi(api.id(), api.title(), api.namespace(), api.version(), OPEN_API_VERSION,
                api.summary(), api.description(), api.repository(), queueID, api.requireAuthentication(),
                api.lastUpdated(), api.contactName(), api.contactURL(), api.contactEmail(), routingVersion);
            addApiAllowedUsersHelper(api.id(), api.allowedUsers());
            addApiAllowedRolesHelper(api.id(), api.allowedRoles());
            // Registers the API under the "DataVirtualization" type with its title as display
            // name, so that the owner gets permissions on it.
            FMEAuthorizationHelper.addSecurityPermissions(db_, "DataVirtualization", api.id(), api.title(), owner);
            addApiTagsHelper(api.id(), tags);
            addApiSchemasHelper(api.id(), schemas);
            addApiEndpointsHelper(api.id(), endpoints);
        });
    }

    /**
     * Replaces an existing API's fields and all its child collections with the supplied ones.
     * getApi runs before execute, so an unknown id fails with NOT_FOUND before anything is
     * written, and its result provides the stored namespace for the checks below.
     */
    public void importUpdateApi(UpdateDataVirtualizationApi api,
                      List<DataVirtualizationTag> tags, List<DataVirtualizationSchema> schemas,
                      List<DataVirtualizationEndpoint> endpoints) throws FMEServerException {
        DataVirtualizationApi original = getApi(api.id());
        execute(() -> {
            // equals is case-sensitive, so renaming "roads" to "Roads" counts as a change and goes
            // through the legality check.
            boolean namespaceChanged = !api.namespace().equals(original.namespace());
            if (namespaceChanged) {
                if (!FMEServerUtils.isLegalName(api.namespace())) {
                    throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(IFMEServerInternalConstants.kResRepContainsInvalidCharacter, api.namespace(),
                                "\\/:*?\"<>|&='+%#"));
                }
                // A rename that changes only letter case skips the in-use lookup, which would
                // otherwise find this same API; renaming "roads" to "rivers" is checked, while
                // "roads" to "Roads" is not.
                if (!api.namespace().equalsIgnoreCase(original.namespace())
                    && isApiNamespaceInUseHelper(api.namespace())) {
                    throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.CONFLICT,
                        resBundle_.getMessage(IFMEServerInternalConstants.kResDataVirtualizationNamespaceInUse, api.namespace()));
                }
            }

            Long queueID = getTagIdByNameHelper(api.queue()).orElse(null);
            db_.updateDVApi(api.id(), api.title(), api.namespace(), api.version(), api.summary(), api.description(),
                queueID, api.requireAuthentication(), api.lastUpdated(), api.contactName(), api.contactURL(),
                api.contactEmail());
            // A new random routing version is written on every update, even when no field has
            // changed.
            db_.updateDVApiRoutingVersion(api.id(), UUID.randomUUID());

            // Clear old data
            db_.deleteDVApiAllowedUsers(api.id());
            db_.deleteDVApiAllowedRoles(api.id());
            // The access lists are rebuilt from the supplied ids; any id without an account or
            // role is dropped silently by the helpers.
            addApiAllowedUsersHelper(api.id(), api.allowedUsers());
            addApiAllowedRolesHelper(api.id(), api.allowedRoles());
            // Set the display name of the security entries to the current title
            FMEAuthorizationHelper.updateDisplayName(db_, "DataVirtualization", api.id(), api.title());

            // Tags, schemas and endpoints are each deleted and re-added, so the lists passed in
            // must hold the full new set; an empty list removes them all.
            db_.deleteDVTags(api.id());
            addApiTagsHelper(api.id(), tags);

            db_.deleteDVSchemas(api.id());
            addApiSchemasHelper(api.id(), schemas);

            db_.deleteDVEndpoints(api.id());
            addApiEndpointsHelper(api.id(), endpoints);
        });
    }

    /**
     * True when the case-insensitive namespace query returns any row, including the row of the API
     * being checked.
     */
    private boolean isApiNamespaceInUseHelper(String namespace) throws SQLException {
        try (ResultSet rs = db_.getDVApiIdByNamespaceCaseInsensitive(namespace)) {
            return rs.next();
        }
    }

    /**
     * Resolves a queue name to the tag id in the first column of the first matching row; an empty
     * Optional means no tag of that name exists.
     */
    private Optional<Long> getTagIdByNameHelper(String tagName) throws SQLException {
        try (ResultSet rs = db_.getTagIdByName(tagName)) {
            if (rs.next()) {
                return Optional.of(rs.getLong(1));
            }
            else {
                return Optional.empty();
            }
        }
    }

    /**
     * Ids for which getUserAccountName finds no account are skipped without an error; an id listed
     * twice is passed to addDVApiAllowedUser twice.
     */
    private void addApiAllowedUsersHelper(UUID apiID, List<UUID> allowedUsers) throws SQLException {
        for (UUID user : allowedUsers) {
            if (db_.getUserAccountName(user).isPresent()) {
                db_.addDVApiAllowedUser(apiID, user);
            }
        }
    }

    /**
     * Ids for which getUserRoleNameByID finds no role are skipped without an error, matching the
     * handling of users above.
     */
    private void addApiAllowedRolesHelper(UUID apiID, List<UUID> allowedRoles) throws SQLException {
        for (UUID role : allowedRoles) {
            if (db_.getUserRoleNameByID(role).isPresent()) {
                db_.addDVApiAllowedRole(apiID, role);
            }
        }
    }

    /**
     * Each tag is stored under the id it carries, so endpoints can refer to it by that id.
     */
    private void addApiTagsHelper(UUID apiID, List<DataVirtualizationTag> tags) throws SQLException {
        for (DataVirtualizationTag tag : tags) {
            db_.addDVTag(apiID, tag.id(), tag.name(), tag.description());
        }
    }

    /**
     * Returns the API's tags in the order the query yields them; an API with no tags gives an
     * empty list.
     */
    public List<DataVirtualizationTag> getAllTags(UUID apiID) throws FMEServerException {
        return execute(() -> {
            List<DataVirtualizationTag> tags = new ArrayList<>();
            try (ResultSet rs = db_.getAllDVTags(apiID)) {
                while (rs.next()) {
                    DataVirtualizationTag tag = new DataVirtualizationTag(
                        db_.getUuid(rs, "id"),
                        rs.getString("name"),
                        rs.getString("description")
                    );
                    tags.add(tag);
                }
                return tags;
            }
        });
    }

    /**
     * Each schema row triggers one more query for its properties, so 5 schemas cost 6 queries.
     */
    public List<DataVirtualizationSchema> getAllSchemas(UUID apiID) throws FMEServerException {
        return execute(() -> {
            List<DataVirtualizationSchema> schemas = new ArrayList<>();
            try (ResultSet rs = db_.getAllDVSchemas(apiID)) {
                while (rs.next()) {
                    UUID schemaID = db_.getUuid(rs, "schema_id");
                    List<DataVirtualizationProperty> properties = getSchemaPropertiesHelper(schemaID);
                    DataVirtualizationSchema schema = new DataVirtualizationSchema(
                        schemaID,
                        rs.getString("name"),
                        rs.getString("description"),
                        properties
                    );
                    schemas.add(schema);
                }
                return schemas;
            }
        });
    }

    /**
     * The stored type code is decoded by fromInteger, which throws IllegalArgumentException for
     * any code outside 0 to 4.
     */
    private List<DataVirtualizationProperty> getSchemaPropertiesHelper(UUID schemaID) throws SQLException {
        List<DataVirtualizationProperty> properties = new ArrayList<>();
        try (ResultSet rs = db_.getDVSchemaProperties(schemaID)) {
            while (rs.next()) {
                DataVirtualizationProperty property = new DataVirtualizationProperty(
                    rs.getString("name"),
                    DataVirtualizationPropertyType.fromInteger(rs.getInt("type")),
                    rs.getBoolean("required")
                );
                properties.add(property);
            }
            return properties;
        }
    }

    /**
     * Schemas keep their supplied ids, but each property gets a new random id and an order index
     * from its list position, so a schema with properties a, b and c stores orders 0, 1 and 2.
     */
    private void addApiSchemasHelper(UUID apiID, List<DataVirtualizationSchema> schemas) throws SQLException {

        for (DataVirtualizationSchema schema : schemas) {
            db_.addDVSchema(apiID, schema.id(), schema.name(), schema.description());
            int order = 0;
            for (DataVirtualizationProperty property : schema.properties()) {
                db_.addDVSchemaProperty(schema.id(), UUID.randomUUID(), property.name(), property.type().asInteger(),
                    property.required(), order++);
            }
        }
    }

    /**
     * For each endpoint row, seven more queries load its tags, users, roles, parameters, request
     * body, status codes and workspace details; the request body adds one query for its properties
     * and each status code adds one for its own.
     */
    public List<DataVirtualizationEndpoint> getAllEndpoints(UUID apiID) throws FMEServerException {
        return execute(() -> {
            List<DataVirtualizationEndpoint> endpoints = new ArrayList<>();
            try (ResultSet rs = db_.getAllDVEndpoints(apiID)) {
                while (rs.next()) {
                    UUID endpointID = db_.getUuid(rs, "id");
                    List<UUID> tags = getTagsForEndpointHelper(endpointID);
                    List<UUID> allowedUsers = getAllowedUsersForEndpointHelper(endpointID);
                    List<UUID> allowedRoles = getAllowedRolesForEndpointHelper(endpointID);
                    List<DataVirtualizationEndpointParameter> parameters = getParametersForEndpointHelper(endpointID);
                    DataVirtualizationRequestBody requestBody = getRequestBodyForEndpointHelper(endpointID);
                    List<DataVirtualizationEndpointResponseStatusCode> responses = getStatusCodesForEndpointHelper(endpointID);
                    DataVirtualizationEndpointWorkspaceDetails workspaceDetails = getWorkspaceDetailsForEndpointHelper(endpointID);

                    DataVirtualizationEndpoint endpoint = new DataVirtualizationEndpoint(
                        endpointID,
                        rs.getString("path"),
                        EndpointOperation.fromInteger(rs.getInt("operation")),
                        rs.getString("summary"),
                        rs.getString("description"),
                        tags,
                        rs.getBoolean("inheritsecurity"),
                        rs.getBoolean("requireauth"),
                        allowedUsers,
                        allowedRoles,
                        parameters,
                        rs.getBoolean("allowrequestbody"),
                        requestBody,
                        EndpointResponseType.fromInteger(rs.getInt("response_type")),
                        responses,
                        workspaceDetails
                    );
                    endpoints.add(endpoint);
                }
                return endpoints;
            }
        });
    }

    /**
     * Returns the ids of the tags assigned to the endpoint, read from the "id" column.
     */
    private List<UUID> getTagsForEndpointHelper(UUID endpointID) throws SQLException {
        List<UUID> tags = new ArrayList<>();
        try (ResultSet rs = db_.getAllTagsByEndpointID(endpointID)) {
            while (rs.next()) {
                tags.add(db_.getUuid(rs, "id"));
            }
            return tags;
        }
    }

    /**
     * Returns the role_id of every role row for the endpoint; no rows gives an empty list.
     */
    private List<UUID> getAllowedRolesForEndpointHelper(UUID endpointID) throws SQLException {
        List<UUID> roles = new ArrayList<>();
        try (ResultSet rs = db_.getAllowedRolesByEndpointID(endpointID)) {
            while (rs.next()) {
                roles.add(db_.getUuid(rs, "role_id"));
            }
            return roles;
        }
    }

    /**
     * Returns the useraccount_id of every user row for the endpoint; no rows gives an empty list.
     */
    private List<UUID> getAllowedUsersForEndpointHelper(UUID endpointID) throws SQLException {
        List<UUID> users = new ArrayList<>();
        try (ResultSet rs = db_.getAllowedUsersByEndpointID(endpointID)) {
            while (rs.next()) {
                users.add(db_.getUuid(rs, "useraccount_id"));
            }
            return users;
        }
    }

    /**
     * Each parameter's location and type are decoded from integer codes by their enums'
     * fromInteger methods.
     */
    private List<DataVirtualizationEndpointParameter> getParametersForEndpointHelper(UUID endpointID) throws SQLException {
        List<DataVirtualizationEndpointParameter> parameters = new ArrayList<>();
        try (ResultSet rs = db_.getParametersByEndpointID(endpointID)) {
            while (rs.next()) {
                DataVirtualizationEndpointParameter parameter = new DataVirtualizationEndpointParameter(
                    rs.getString("name"),
                    EndpointParameterLocation.fromInteger(rs.getInt("location")),
                    EndpointParameterType.fromInteger(rs.getInt("type")),
                    rs.getString("description"),
                    rs.getBoolean("required")
                );
                parameters.add(parameter);
            }
            return parameters;
        }
    }

    /**
     * Only the first row is used. null means the endpoint has no request body, and
     * addApiEndpointsHelper writes nothing for a null body, so the absence survives a round trip.
     */
    private DataVirtualizationRequestBody getRequestBodyForEndpointHelper(UUID endpointID) throws SQLException {
        try (ResultSet rs = db_.getRequestBodyByEndpointID(endpointID)) {
            if (rs.next()) {
                UUID requestBodyID = db_.getUuid(rs, "id");
                List<DataVirtualizationProperty> properties = getRequestBodyPropertiesHelper(requestBodyID);
                return new DataVirtualizationRequestBody(
                    rs.getBoolean("required"),
                    rs.getString("description"),
                    DataVirtualizationRequestContentType.fromInteger(rs.getInt("content_type")),
                    rs.getBoolean("use_schema"),
                    db_.getUuid(rs, "schema_id"),
                    properties
                );
            }
            else {
                return null;
            }
        }
    }

    /**
     * Loads the properties stored under one request body's generated id, in query order.
     */
    private List<DataVirtualizationProperty> getRequestBodyPropertiesHelper(UUID requestBodyID) throws SQLException {
        List<DataVirtualizationProperty> properties = new ArrayList<>();
        try (ResultSet rs = db_.getRequestBodyProperties(requestBodyID)) {
            while (rs.next()) {
                DataVirtualizationProperty property = new DataVirtualizationProperty(
                    rs.getString("name"),
                    DataVirtualizationPropertyType.fromInteger(rs.getInt("type")),
                    rs.getBoolean("required")
                );
                properties.add(property);
            }
            return properties;
        }
    }

    /**
     * Each status code's properties are loaded by the id generated when the code was written.
     */
    private List<DataVirtualizationEndpointResponseStatusCode> getStatusCodesForEndpointHelper(UUID endpointID)
        throws SQLException {

        List<DataVirtualizationEndpointResponseStatusCode> statusCodes = new ArrayList<>();
        try (ResultSet rs = db_.getStatusCodesByEndpointID(endpointID)) {
            while (rs.next()) {
                UUID statusCodeID = db_.getUuid(rs, "id");
                List<DataVirtualizationProperty> properties = getStatusCodePropertiesHelper(statusCodeID);
                DataVirtualizationEndpointResponseStatusCode statusCode = new DataVirtualizationEndpointResponseStatusCode(
                    EndpointResponseType.fromInteger(rs.getInt("response_type")),
                    rs.getInt("status_code"),
                    rs.getString("description"),
                    EndpointResponseContentType.fromInteger(rs.getInt("content_type")),
                    rs.getBoolean("use_schema"),
                    db_.getUuid(rs, "schema_id"),
                    properties,
                    rs.getString("response_message")
                );
                statusCodes.add(statusCode);
            }
            return statusCodes;
        }
    }

    /**
     * Loads the properties stored under one status code's generated id, in query order.
     */
    private List<DataVirtualizationProperty> getStatusCodePropertiesHelper(UUID statusCodeID) throws SQLException {
        List<DataVirtualizationProperty> properties = new ArrayList<>();
        try (ResultSet rs = db_.getStatusCodeProperties(statusCodeID)) {
            while (rs.next()) {
                DataVirtualizationProperty property = new DataVirtualizationProperty(
                    rs.getString("name"),
                    DataVirtualizationPropertyType.fromInteger(rs.getInt("type")),
                    rs.getBoolean("required")
                );
                properties.add(property);
            }
            return properties;
        }
    }

    /**
     * Returns null when the endpoint has no workspace row; the queue is read back as a name from
     * "queue_name", while the writer stores a tag id looked up by name.
     */
    private DataVirtualizationEndpointWorkspaceDetails getWorkspaceDetailsForEndpointHelper(UUID endpointID)
        throws SQLException {
        try (ResultSet rs = db_.getWorkspaceDetailsByEndpointID(endpointID)) {
            if (rs.next()) {
                return new DataVirtualizationEndpointWorkspaceDetails(
                    rs.getString("workspace"),
                    DataVirtualizationEndpointWorkspaceStatus.fromInteger(rs.getInt("workspace_status")),
                    rs.getBoolean("published"),
                    rs.getBoolean("inherit_api_queue"),
                    rs.getString("queue_name")
                );
            }
            else {
                return null;
            }
        }
    }

    /**
     * Writes each endpoint row first, then its parameters, assigned tags, request body and its
     * properties, status codes and their properties, workspace details, and finally the filtered
     * allowed users and roles, all keyed by the endpoint's own id.
     */
    private void addApiEndpointsHelper(UUID apiID, List<DataVirtualizationEndpoint> endpoints) throws SQLException {

        for (DataVirtualizationEndpoint endpoint : endpoints) {
            db_.addDVEndpoint(apiID, endpoint.id(), endpoint.path(), endpoint.operation().asInteger(),
                endpoint.summary(), endpoint.description(), endpoint.inheritSecurity(),
                endpoint.requireAuthentication(), endpoint.allowRequestBody(), endpoint.responseType().asInteger());

            // One counter numbers several lists; it is reset to 0 before the request body
            // properties and before each status code's properties, so two parameters get 0 and 1
            // and a status code with three properties gets 0, 1 and 2.
            int order = 0;
            for (DataVirtualizationEndpointParameter parameter : endpoint.parameters()) {
                db_.addDVEndpointParameter(endpoint.id(), parameter.name(), parameter.location().asInteger(),
                    parameter.type().asInteger(), parameter.description(), parameter.required(), order++);
            }

            // Tag ids are written as given; they are expected to be the ids used when the API's
            // tags were added.
            for (UUID tag : endpoint.tags()) {
                db_.addDVEndpointAssignedTag(endpoint.id(), tag);
            }

            if (endpoint.requestBody() != null) {
                // The request body gets a new random id on each write, so a re-import replaces it
                // with a different id.
                UUID requestBodyID = UUID.randomUUID();
                db_.addDVEndpointRequestBody(endpoint.id(), requestBodyID, endpoint.requestBody().required(),
                    endpoint.requestBody().description(), endpoint.requestBody().contentType().asInteger(),
                    endpoint.requestBody().useSchema(), endpoint.requestBody().schemaID());
                order = 0;
                for (DataVirtualizationProperty property : endpoint.requestBody().properties()) {
                    db_.addDVEndpointRequestBodyProperty(requestBodyID, UUID.randomUUID(), property.name(),
                        property.type().asInteger(), property.required(), order++);
                }
            }

            for (DataVirtualizationEndpointResponseStatusCode statusCode : endpoint.responses()) {
                // Each status code gets a new random id, under which its properties are then
                // stored.
                UUID statusCodeID = UUID.randomUUID();
                db_.addDVEndpointResponseStatusCode(endpoint.id(), statusCodeID, statusCode.responseType().asInteger(),
                    statusCode.statusCode(), statusCode.description(), statusCode.contentType().asInteger(),
                    statusCode.useSchema(), statusCode.schemaID(), statusCode.responseMessage());
                order = 0;
                for (DataVirtualizationProperty property : statusCode.properties()) {
                    db_.addDVEndpointResponseStatusCodeProperty(statusCodeID, UUID.randomUUID(), property.name(),
                        property.type().asInteger(), property.required(), order++);
                }
            }

            if (endpoint.workspaceDetails() != null) {
                // An unknown queue name becomes a null queue id, the same as for the API-level
                // queue.
                Long queueID = getTagIdByNameHelper(endpoint.workspaceDetails().queue()).orElse(null);
                db_.addDVEndpointWorkspaceDetails(endpoint.id(), endpoint.workspaceDetails().workspace(),
                    endpoint.workspaceDetails().workspaceStatus().asInteger(), endpoint.workspaceDetails().published(),
                    endpoint.workspaceDetails().inheritQueue(), queueID);
            }

            // Endpoint users and roles are filtered like the API-level lists: ids with no matching
            // account or role are skipped.
            for (UUID user : endpoint.allowedUsers()) {
                if (db_.getUserAccountName(user).isPresent()) {
                    db_.addDVEndpointAllowedUser(endpoint.id(), user);
                }
            }

            for (UUID role : endpoint.allowedRoles()) {
                if (db_.getUserRoleNameByID(role).isPresent()) {
                    db_.addDVEndpointAllowedRole(endpoint.id(), role);
                }
            }
        }

    }

}
