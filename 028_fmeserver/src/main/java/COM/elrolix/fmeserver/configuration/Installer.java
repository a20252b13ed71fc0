/*
 * Seeds default security objects from a JSON file whose path comes from the
 * CONFIGURATION_INSTALLER_PATH property. init builds a SecurityManager and reads that path, and it
 * must succeed before installDefaultComponents is called. installDefaultComponents reads the file
 * and adds roles, then users, then permissions and resource categories, then resources, all
 * through the SecurityManager and in that order. Names used in a step, such as a user's roles or a
 * resource's category, were therefore handled by an earlier step. Each add method returns early
 * when its item already exists, so running the install again adds only what is missing and leaves
 * existing items unchanged.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.FMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.FMECategory;
import COM.elrolix.fmeserver.api.management.security.FMEPermission;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class Installer {
    private final MessageLogger logger_;
    /**
     * Created in init and null until then.
     */
    private COM.elrolix.fmeserver.SecurityManager security_;
    /**
     * Null until init runs; init returns false if the property is unset.
     */
    private String installerPathString_;

    Installer(final MessageLogger logger) {
        this.logger_ = logger;
    }

    boolean init(final FMEServerDBAccess dbAccess, final Properties properties, final IFMEResourceBundle resourceBundle) {
        this.security_ = new COM.elrolix.fmeserver.SecurityManager(dbAccess, this.logger_, resourceBundle);
        if (!this.security_.init(properties)) {
            this.logger_.error(405405, new Object[0]);
            return false;
        }
        this.installerPathString_ = properties.getProperty("CONFIGURATION_INSTALLER_PATH");
        if (this.installerPathString_ == null) {
            this.logger_.error(401805, new Object[] { "CONFIGURATION_INSTALLER_PATH" });
            return false;
        }
        return true;
    }

    /**
     * The top-level roles key is required, because getRoles reads it with getJSONArray; users,
     * resource-categories and resources may be absent and are then skipped. A JSON or IO error
     * stops the install partway and is rethrown as an FMEServerException, and items added before
     * the error are not removed here.
     */
    void installDefaultComponents() throws FMEServerException {
        try {
            final JSONObject json = readInstallerFile(this.installerPathString_);
            for (final String role : getRoles(json)) {
                this.addRole(role);
            }
            for (final JSONObject user : getOptionalObjectArray(json, "users")) {
                this.addUser(user);
            }
            // For each category, its resource permissions are added first with type RESOURCE and
            // their names collected. Its manage permissions are then added with type CATEGORY, and
            // only after that is the category itself built from those names.
            for (final JSONObject category : getOptionalObjectArray(json, "resource-categories")) {
                final List<String> resourcePermissionNames = new ArrayList<>();
                for (final JSONObject resourcePermission : getOptionalObjectArray(category, "resource-permissions")) {
                    final String permissionName = resourcePermission.getString("name");
                    this.addPermission(resourcePermission, "RESOURCE");
                    resourcePermissionNames.add(permissionName);
                }
                // A category without manage-permissions goes to the overload that adds no manage
                // permissions and no role assignments. An empty manage-permissions array goes to
                // the other overload with an empty map, which has the same result.
                if (category.has("manage-permissions")) {
                    final Map<String, List<String>> roleToCategoryPermissions = new HashMap<>();
                    for (final JSONObject managePermission : getOptionalObjectArray(category, "manage-permissions")) {
                        final String permissionName2 = managePermission.getString("name");
                        // Each manage permission must carry its own roles array; a missing one
                        // throws JSONException before the permission is added.
                        final String[] roles = getRoles(managePermission);
                        this.addPermission(managePermission, "CATEGORY");
                        for (final String role2 : roles) {
                            // Builds a map from role to permission names across all manage
                            // permissions. Example: A with roles [r1, r2] followed by B with roles
                            // [r1] gives r1 to [A, B] and r2 to [A]. A name listed twice for one
                            // role is kept once.
                            final List<String> permissions = roleToCategoryPermissions.get(role2);
                            if (permissions == null) {
                                // singletonList is immutable, so the next permission for the same
                                // role first copies it into an ArrayList and then adds to the
                                // copy.
                                roleToCategoryPermissions.put(role2, Collections.singletonList(permissionName2));
                            }
                            else {
                                final List<String> permissionNames = new ArrayList<>(permissions);
                                if (!permissionNames.contains(permissionName2)) {
                                    permissionNames.add(permissionName2);
                                }
                                roleToCategoryPermissions.put(role2, permissionNames);
                            }
                        }
                    }
                    this.addResourceCategory(category, roleToCategoryPermissions, resourcePermissionNames);
                }
                else {
                    this.addResourceCategory(category, resourcePermissionNames);
                }
            }
            for (final JSONObject resource : getOptionalObjectArray(json, "resources")) {
                this.addResource(resource);
            }
        }
        catch (final JSONException | IOException e) {
            throw new FMEServerException("An error occurred while reading the installer file: " + e.getLocalizedMessage());
        }
    }

    private static JSONObject readInstallerFile(final String pathString) throws IOException, JSONException {
        final Path path = Paths.get(pathString, new String[0]);
        // Files.newBufferedReader decodes strictly, so any byte outside US-ASCII in the file
        // raises an IOException. installDefaultComponents turns that into an FMEServerException.
        final Charset charset = StandardCharsets.US_ASCII;
        try (final BufferedReader reader = Files.newBufferedReader(path, charset)) {
            return new JSONObject(new JSONTokener(reader));
        }
    }

    /**
     * Throws JSONException if the key is missing, if the value is not an array, or if an element
     * is not a string.
     */
    private static String[] getStringArray(final JSONObject object, final String key) throws JSONException {
        final JSONArray jsonArray = object.getJSONArray(key);
        final String[] array = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); ++i) {
            array[i] = jsonArray.getString(i);
        }
        return array;
    }

    /**
     * An absent key gives an empty array, but a key that is present with a value that is not an
     * array still throws.
     */
    private static String[] getOptionalStringArray(final JSONObject object, final String key) throws JSONException {
        return object.has(key) ? getStringArray(object, key) : new String[0];
    }

    private static JSONObject[] getObjectArray(final JSONObject object, final String key) throws JSONException {
        final JSONArray jsonArray = object.getJSONArray(key);
        final JSONObject[] array = new JSONObject[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); ++i) {
            array[i] = jsonArray.getJSONObject(i);
        }
        return array;
    }

    /**
     * Follows the same rule as getOptionalStringArray for arrays of objects; an element that is
     * not an object throws.
     */
    private static JSONObject[] getOptionalObjectArray(final JSONObject object, final String key) throws JSONException {
        return object.has(key) ? getObjectArray(object, key) : new JSONObject[0];
    }

    private static String[] getRoles(final JSONObject object) throws JSONException {
        return getStringArray(object, "roles");
    }

    /**
     * A user entry needs name, display-name and roles. If one is missing, JSONException is thrown
     * before anything is added for that user.
     */
    private void addUser(final JSONObject user) throws JSONException, FMEServerException {
        final String name = user.getString("name");
        final String displayName = user.getString("display-name");
        final String[] roles = getRoles(user);
        this.addUser(name, displayName, roles);
    }

    private void addResourceCategory(final JSONObject category, final List<String> resourcePermissionNames) throws JSONException, FMEServerException {
        final String name = category.getString("name");
        final String displayName = category.getString("display-name");
        this.addResourceCategory(name, displayName, resourcePermissionNames);
    }

    /**
     * Unlike the two-argument overload, this passes on the role map, so manage permissions and
     * their role assignments are added to the category.
     */
    private void addResourceCategory(final JSONObject category, final Map<String, List<String>> roleToCategoryPermissions, final List<String> resourcePermissionNames) throws JSONException, FMEServerException {
        final String name = category.getString("name");
        final String displayName = category.getString("display-name");
        this.addResourceCategory(name, displayName, roleToCategoryPermissions, resourcePermissionNames);
    }

    /**
     * A resource needs name, display-name, client-id, resource-category and owner. Its
     * resource-permissions are optional, and each maps a permission name to the roles that get it.
     * If a permission name appears twice, only the roles of its last entry are kept, because the
     * map put replaces the earlier value.
     */
    private void addResource(final JSONObject resource) throws JSONException, FMEServerException {
        final String name = resource.getString("name");
        final String displayName = resource.getString("display-name");
        final String clientId = resource.getString("client-id");
        final String categoryName = resource.getString("resource-category");
        final String owner = resource.getString("owner");
        final Map<String, String[]> permissions = new HashMap<String, String[]>();
        for (final JSONObject permission : getOptionalObjectArray(resource, "resource-permissions")) {
            final String permissionName = permission.getString("name");
            final String[] roles = getRoles(permission);
            permissions.put(permissionName, roles);
        }
        this.addResource(owner, name, displayName, clientId, categoryName, permissions);
    }

    /**
     * The permission is added before its actions, so addAction receives a permission name that
     * this call added or that already existed.
     */
    private void addPermission(final JSONObject permission, final String permissionType) throws JSONException, FMEServerException {
        final String name = permission.getString("name");
        final String displayName = permission.getString("display-name");
        this.addPermission(name, displayName, permissionType);
        final String[] actions = getOptionalStringArray(permission, "actions");
        for (final String action : actions) {
            this.addAction(action, name);
        }
    }

    private void addRole(final String role) throws FMEServerException {
        if (this.security_.userRoleExists(role)) {
            return;
        }
        final IFMEUserRole userRole = new FMEUserRole(role, IFMEUserRole.RoleType.System);
        // Roles are created with the System role type and are added with addCategoryPermissions
        // set to false.
        final boolean addCategoryPermissions = false;
        this.security_.addUserRole(userRole, addCategoryPermissions);
    }

    private void addUser(final String name, final String displayName, final String[] roles) throws FMEServerException {
        // An existing account with this name is left as it is, even if the file gives it different
        // roles or a different display name.
        if (this.security_.userAccountExists(name)) {
            return;
        }
        final FMEUserAccount userAccount = new FMEUserAccount(name, name, IFMEUserAccount.AccountType.System);
        userAccount.setFullName(displayName);
        userAccount.setAssignedUserRoles(Arrays.asList(roles));
        this.security_.addUserAccount(userAccount);
    }

    private void addResourceCategory(final String name, final String displayName, final List<String> resourcePermissionNames) throws FMEServerException {
        if (this.security_.categoryExists(name)) {
            return;
        }
        // The category gets an empty manage list. Its resource permissions are referenced by name
        // only, with an empty display name; the display names from the file were passed to
        // addPermission earlier.
        final List<IFMEPermission> managePermissions = Collections.emptyList();
        final List<IFMEPermission> resourcePermissions = new ArrayList<IFMEPermission>();
        for (final String resourcePermissionName : resourcePermissionNames) {
            resourcePermissions.add(new FMEPermission(resourcePermissionName, ""));
        }
        final IFMECategory category = new FMECategory(name, displayName, managePermissions, resourcePermissions);
        this.security_.addCategory(category);
    }

    private void addResourceCategory(final String name, final String displayName, final Map<String, List<String>> nullableRoleToCategoryPermissions, final List<String> resourcePermissionNames) throws FMEServerException {
        if (this.security_.categoryExists(name)) {
            return;
        }
        final List<IFMEPermission> managePermissions = new ArrayList<IFMEPermission>();
        // A null map gives no manage permissions and no role assignments.
        if (nullableRoleToCategoryPermissions != null) {
            final List<String> permissionNames = new ArrayList<String>();
            // Collects the distinct permission names over all roles, in HashMap iteration order.
            // With r1 to [A, B] and r2 to [A], it yields A and B once each.
            for (final List<String> permissions : nullableRoleToCategoryPermissions.values()) {
                for (final String permissionName : permissions) {
                    if (!permissionNames.contains(permissionName)) {
                        permissionNames.add(permissionName);
                    }
                }
            }
            for (final String permissionName2 : permissionNames) {
                managePermissions.add(new FMEPermission(permissionName2, ""));
            }
        }
        final List<IFMEPermission> resourcePermissions = new ArrayList<IFMEPermission>();
        for (final String resourcePermissionName : resourcePermissionNames) {
            resourcePermissions.add(new FMEPermission(resourcePermissionName, ""));
        }
        final IFMECategory category = new FMECategory(name, displayName, managePermissions, resourcePermissions);
        if (nullableRoleToCategoryPermissions != null) {
            // Assigns each role its permission list through a separate call with a one-role list;
            // for example, r1 gets [A, B] and then r2 gets [A].
            for (final String role : nullableRoleToCategoryPermissions.keySet()) {
                final List<String> permissions2 = nullableRoleToCategoryPermissions.get(role);
                if (permissions2 != null) {
                    category.setAssignedPermissions(Collections.singletonList(role), permissions2);
                }
            }
        }
        this.security_.addCategory(category);
    }

    private void addResource(final String owner, final String name, final String displayName, final String clientId, final String categoryName, final Map<String, String[]> permissions) throws FMEServerException {
        // Existence is checked on the category and resource name together, so a resource with this
        // name under a different category does not cause a skip.
        if (this.security_.applicationResourceExists(categoryName, name)) {
            return;
        }
        final IFMEApplicationResource resource = new FMEApplicationResource(name, displayName, clientId, categoryName, owner);
        // Each permission is assigned to its roles in a separate call; for run mapped to [a, b],
        // the call is setAssignedPermissions([a, b], [run]).
        for (final Map.Entry<String, String[]> permission : permissions.entrySet()) {
            final String permissionName = permission.getKey();
            final String[] roles = permission.getValue();
            resource.setAssignedPermissions(Arrays.asList(roles), Collections.singletonList(permissionName));
        }
        this.security_.addApplicationResource(owner, resource);
    }

    private void addPermission(final String name, final String displayName, final String permissionType) throws FMEServerException {
        // A permission name that already exists is skipped whatever its type or display name. A
        // name reused in a later category therefore keeps the type it was first added with.
        if (this.security_.permissionExists(name)) {
            return;
        }
        final IFMEPermission permission = new FMEPermission(name, displayName);
        this.security_.addPermission(permission, permissionType);
    }

    private void addAction(final String action, final String permission) throws FMEServerException {
        // An existing action is not added again, so an action listed under two permissions is
        // passed to addAction only for the first of them.
        if (this.security_.actionExists(action)) {
            return;
        }
        this.security_.addAction(action, permission);
    }
}
