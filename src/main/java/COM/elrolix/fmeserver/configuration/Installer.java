/*
 * Seeds the security store with default roles, user accounts, permissions, actions and resource
 * categories read from a JSON installer file. init must run first: it builds the security and
 * password-rule managers over the given connection pool and reads the file path, the first-login
 * flag and the default owner from configuration. installDefaultComponents then parses the file and
 * handles roles, users and resource categories in that order, passing each entry to an add method
 * that leaves any existing role, user, permission or category untouched. The password rule is
 * switched off while users are created and is restored afterwards, even when reading or adding
 * fails.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.FMECategory;
import COM.elrolix.fmeserver.api.management.security.FMEPermission;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRole;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.passwordRule.PasswordRuleManager;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class Installer
{
  private final MessageLogger logger_;
  /**
   * Created in init; every add method below goes through it, so init must have run before
   * installDefaultComponents.
   */
  private ISecurityManager security_;
  private PasswordRuleManager passwordRuleManager_;

  private String installerPathString_;
  /**
   * When false, the default owner's password-change-needed flag is cleared after a successful
   * install.
   */
  private boolean passwordChangeNeededOnFirstLogin_;
  private String defaultOwner_;
  private IFMEResourceBundle resourceBundle_;

  Installer(MessageLogger logger)
  {
    logger_ = logger;
  }

  /**
   * Returns false and logs the message if any configuration lookup fails; the two managers are
   * built before the lookups, so they exist even then.
   */
  boolean init(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle)
  {
    resourceBundle_ = resourceBundle;
    security_ = new COM.elrolix.fmeserver.SecurityManager(db, logger_, resourceBundle);
    passwordRuleManager_ = new PasswordRuleManager(db, logger_, resourceBundle);

    final Configuration configuration = Configuration.configuration();
    try
    {
      installerPathString_ = configuration.getString(Configuration.PropertyKey.CONFIGURATION_INSTALLER_PATH);
      // Defaults to true when the property is not set, so users must change their password on
      // first login unless configuration says otherwise.
      passwordChangeNeededOnFirstLogin_ = configuration.getBooleanOrDefault(Configuration.PropertyKey.CONFIGURATION_PASSWORDCHANGE_FIRSTLOGIN, true);
      defaultOwner_ = configuration.getString(Configuration.PropertyKey.DEFAULT_OWNER);
      return true;
    }
    catch (FMEServerException e){
      logger_.error(e.getLocalizedMessage());
      return false;
    }
  }

  void installDefaultComponents()
  throws FMEServerException
  {
    // Read before the try so the finally block knows whether the rule has to be switched back on.
    boolean isPasswordRuleEnabledOnStartup = passwordRuleManager_.getPasswordRuleInfo().isEnabled();
    try
    {
      JSONObject json = readInstallerFile(installerPathString_);
      // Roles are added before the password rule is touched; only the user loop runs with the rule
      // disabled.
      for (JSONObject role : getOptionalObjectArray(json, "roles"))
        addRole(role);
      // only disable the password rule, if it is enabled
      if (isPasswordRuleEnabledOnStartup)
        passwordRuleManager_.enablePasswordRule(false);

      // Each user entry needs id, name, display-name and roles, or a JSONException aborts the
      // install.
      for (JSONObject user : getOptionalObjectArray(json, "users"))
        addUser(user);
      for (JSONObject category : getOptionalObjectArray(json, "resource-categories"))
      {
        // Rebuilt for each category, so resource permissions are never shared between categories.
        final List<String> resourcePermissionNames = new ArrayList<String>();
        for (JSONObject resourcePermission : getOptionalObjectArray(category, "resource-permissions"))
        {
          final String permissionName = resourcePermission.getString("name");
          addPermission(resourcePermission, "RESOURCE");
          resourcePermissionNames.add(permissionName);
        }
        // Categories without a manage-permissions key take the shorter overload, which gives them
        // no manage permissions and no role assignments.
        if (category.has("manage-permissions"))
        {
          final List<String> categoryPermissionNames = new ArrayList<String>();
          final Map<String, List<String>> roleToCategoryPermissions = new HashMap<String, List<String>>();
          for (JSONObject managePermission : getOptionalObjectArray(category, "manage-permissions"))
          {
            final String permissionName = managePermission.getString("name");
            categoryPermissionNames.add(permissionName);

            // Roles are optional here: a manage permission without a roles key is still created
            // but assigned to no role.
            final String[] roles = getOptionalRoles(managePermission);
            addPermission(managePermission, "CATEGORY");

            for (String role : roles)
            {
              // Builds role to manage-permission names. A role's first permission is stored as an
              // immutable singleton list, so later ones copy it into an ArrayList before adding.
              // For example, role R on permissions P1 and P2 becomes [P1], then [P1, P2];
              // repeating P1 adds nothing.
              final List<String> permissions = roleToCategoryPermissions.get(role);
              if (permissions == null)
              {
                roleToCategoryPermissions.put(role, Collections.singletonList(permissionName));
              }
              else
              {
                final List<String> permissionNames = new ArrayList<String>(permissions);
                if (!permissionNames.contains(permissionName))
                  permissionNames.add(permissionName);
                roleToCategoryPermissions.put(role, permissionNames);
              }
            }
          }
          // The map, category names and resource names are all non-null here, so the null check in
          // the overload never triggers from this path.
          addResourceCategory(category, roleToCategoryPermissions, categoryPermissionNames, resourcePermissionNames);
        }
        else{
          addResourceCategory(category, resourcePermissionNames);
        }
      }
    }
    catch (JSONException | IOException e)
    {
      // Only parse and read errors are wrapped; an FMEServerException from the add methods
      // propagates unchanged. Either way the finally block still runs.
      throw new FMEServerException("An error occurred while reading the installer file: " + e.getLocalizedMessage());
    }
    finally
    {
      // only re-enable the password rule, if it was previously enabled on startup
      if (isPasswordRuleEnabledOnStartup)
        passwordRuleManager_.enablePasswordRule(true);
    }

    // Skipped when any exception is thrown above, since it sits after the try statement.
    if (!passwordChangeNeededOnFirstLogin_)
    {
      security_.updateUserAccountPasswordChangeNeeded(defaultOwner_, false);
    }
  }

  /**
   * Decodes as US-ASCII, so non-ASCII bytes in the file fail the read with an IOException; the
   * reader is closed by try-with-resources.
   */
  private static JSONObject readInstallerFile(final String pathString)
  throws IOException, JSONException
  {
    final Path path = Paths.get(pathString);
    final Charset charset = StandardCharsets.US_ASCII;

    try (BufferedReader reader = Files.newBufferedReader(path, charset))
    {
      return new JSONObject(new JSONTokener(reader));
    }
  }

  /**
   * Throws a JSONException when the key is missing or its value is not an array, and element
   * values are read with getString.
   */
  private static String[] getStringArray(JSONObject object, String key)
  throws JSONException
  {
    final JSONArray jsonArray = object.getJSONArray(key);
    final String[] array = new String[jsonArray.length()];
    for (int i = 0; i < jsonArray.length(); ++i)
    {
      array[i] = jsonArray.getString(i);
    }
    return array;
  }

  /**
   * Only an absent key yields an empty array; a present key with a wrong value still throws.
   */
  private static String[] getOptionalStringArray(JSONObject object, String key)
  throws JSONException
  {
    return object.has(key)
            ? getStringArray(object, key)
            : new String[0];
  }

  private static JSONObject[] getObjectArray(JSONObject object, String key)
  throws JSONException
  {
    final JSONArray jsonArray = object.getJSONArray(key);
    final JSONObject[] array = new JSONObject[jsonArray.length()];
    for (int i = 0; i < jsonArray.length(); ++i)
    {
      array[i] = jsonArray.getJSONObject(i);
    }
    return array;
  }

  /**
   * Lets the file omit whole sections such as roles, users or resource-categories, which then add
   * nothing.
   */
  private static JSONObject[] getOptionalObjectArray(JSONObject object, String key)
  throws JSONException
  {
    return object.has(key)
            ? getObjectArray(object, key)
            : new JSONObject[0];
  }

  /**
   * Required form used for users; manage permissions use the optional form.
   */
  private static String[] getRoles(JSONObject object)
  throws JSONException
  {
    return getStringArray(object, "roles");
  }

  private static String[] getOptionalRoles(JSONObject object)
  throws JSONException
  {
    return getOptionalStringArray(object, "roles");
  }

  private void addUser(JSONObject user)
  throws JSONException, FMEServerException
  {
    final String id = user.getString("id");
    final String name = user.getString("name");
    final String displayName = user.getString("display-name");
    final String[] roles = getRoles(user);
    addUser(id, name, displayName, roles);
  }

  private void addResourceCategory(JSONObject category, List<String> resourcePermissionNames)
  throws JSONException, FMEServerException
  {
    final String name = category.getString("name");
    final String displayName = category.getString("display-name");
    addResourceCategory(name, displayName, resourcePermissionNames);
  }

  private void addResourceCategory(JSONObject category, Map<String, List<String>> roleToCategoryPermissions, List<String> categoryPermissionNames, List<String> resourcePermissionNames)
  throws JSONException, FMEServerException
  {
    final String name = category.getString("name");
    final String displayName = category.getString("display-name");
    addResourceCategory(name, displayName, roleToCategoryPermissions, categoryPermissionNames, resourcePermissionNames);
  }

  /**
   * The permission is registered before its actions, so each addAction call can refer to it by
   * name.
   */
  private void addPermission(JSONObject permission, String permissionType)
  throws JSONException, FMEServerException
  {
    final String name = permission.getString("name");
    final String displayName = permission.getString("display-name");
    addPermission(name, displayName, permissionType);
    final String[] actions = getOptionalStringArray(permission, "actions");
    for (String action : actions)
      addAction(action, name);
  }

  /**
   * An existing role is left as is, so a changed name in the file does not update it.
   */
  private void addRole(JSONObject role) throws FMEServerException
  {
    final UUID id = Utils.toUserRoleUuid(role.getString("id"), resourceBundle_);
    // role exists, do nothing
    if (security_.userRoleExists(id))
      return;
    final String name = role.getString("name");
    // New roles from the file are always created with the System role type.
    final IFMEUserRole userRole = new FMEUserRole(id, name, FMEUserRoleType.System, false);
    security_.addUserRole(userRole, false);
  }

  private void addUser(String id, String name, String displayName, String[] roles) throws FMEServerException
  {
    final UUID userAccountID = Utils.toUserAccountUuid(id, resourceBundle_);
    // user exists, do nothing
    if (security_.userAccountExists(userAccountID))
      return;
    // Accounts are created as System type, disabled, with the password modified date set to now;
    // an existing account is returned from early and not updated.
    final FMEUserAccount userAccount = new FMEUserAccount(userAccountID, name, name, FMEUserAccountType.System);
    userAccount.setFullName(displayName);
    userAccount.setAssignedUserRoles(Arrays.asList(roles));
    userAccount.setPasswordModifiedDate(new Date());
    userAccount.setIsEnabled(false);

    security_.addUserAccount(userAccount);
  }

  /**
   * Resource permissions are referenced by name only, with an empty display name; their display
   * names were stored earlier through addPermission.
   */
  private void addResourceCategory(String name, String displayName, List<String> resourcePermissionNames)
  throws FMEServerException
  {
    if (security_.categoryExists(name)) // category exists, do nothing
      return;
    final List<IFMEPermission> managePermissions = Collections.emptyList();
    final List<IFMEPermission> resourcePermissions = new ArrayList<IFMEPermission>();
    for (String resourcePermissionName : resourcePermissionNames) {
      resourcePermissions.add(new FMEPermission(resourcePermissionName, ""));
    }
    final IFMECategory category = new FMECategory(name, displayName, managePermissions, resourcePermissions);
    security_.addCategory(category);
  }

  private void addResourceCategory(String name, String displayName, Map<String, List<String>> nullableRoleToCategoryPermissions, List<String> categoryPermissionNames, List<String> resourcePermissionNames)
  throws FMEServerException
  {
    // The existence check runs first, so an existing category keeps its permissions and role
    // assignments even if the file lists new ones.
    if (security_.categoryExists(name)) // category exists, do nothing
      return;
    final List<IFMEPermission> managePermissions = new ArrayList<IFMEPermission>();
    for (String permissionName : categoryPermissionNames) {
      managePermissions.add(new FMEPermission(permissionName, ""));
    }
    final List<IFMEPermission> resourcePermissions = new ArrayList<IFMEPermission>();
    for (String resourcePermissionName : resourcePermissionNames) {
      resourcePermissions.add(new FMEPermission(resourcePermissionName, ""));
    }
    final IFMECategory category = new FMECategory(name, displayName, managePermissions, resourcePermissions);
    // Each role gets its own setAssignedPermissions call with a one-element role list and that
    // role's permission names.
    if (nullableRoleToCategoryPermissions != null)
    {
      for (String role : nullableRoleToCategoryPermissions.keySet())
      {
        List<String> permissions = nullableRoleToCategoryPermissions.get(role);
        if (permissions != null)
        {
          category.setAssignedPermissions(Collections.singletonList(role), permissions);
        }
      }
    }
    security_.addCategory(category);
  }

  /**
   * Existing permissions are skipped, so their display name and type stay as first stored.
   */
  private void addPermission(String name, String displayName, String permissionType) throws FMEServerException
  {
    if (security_.permissionExists(name)) // permission exists, do nothing
      return;
    final IFMEPermission permission = new FMEPermission(name, displayName);
    security_.addPermission(permission, permissionType);
  }

  /**
   * A new action is created under the permission; an existing one is instead assigned to it, so
   * one action can end up under several permissions across entries.
   */
  private void addAction(String action, String permission) throws FMEServerException
  {
    if (!security_.actionExists(action))
    {
      security_.addAction(action, permission);
    }
    else
    {
      security_.assignActionToPermission(action, permission);
    }
  }
}
