/*
 * Holds shared constants for system events: event names, each paired with a topic string, resource
 * category names, two configuration keys with their default values, migration option names, and
 * directory and localization keys. As interface members, every field is implicitly public, static
 * and final. All are compile-time constants, so the compiler copies each value into the code that
 * reads it, and a changed value only reaches classes recompiled against this interface.
 */
package COM.elrolix.fmeserver.api.event;

/**
 * Declares no methods; implementing it only brings these constants into scope without
 * qualification.
 */
public interface IFMESystemEventConstants {

  /** System event names. */
  String kSystemEventWarnLog = "SYSTEMEVENT_WARN_LOG";
  /**
   * Each Topic constant holds exactly the same string as its event name constant (here both are
   * SYSTEMEVENT_WARN_LOG), and every name and topic pair through the database connection events
   * follows this rule.
   */
  String kSystemEventWarnLogTopic = "SYSTEMEVENT_WARN_LOG";
  String kSystemEventErrorLog = "SYSTEMEVENT_ERROR_LOG";
  String kSystemEventErrorLogTopic = "SYSTEMEVENT_ERROR_LOG";
  String kSystemEventRepositoryItemCreate = "SYSTEMEVENT_REPOSITORY_ITEM_CREATE";
  String kSystemEventRepositoryItemCreateTopic = "SYSTEMEVENT_REPOSITORY_ITEM_CREATE";
  String kSystemEventRepositoryItemUpdate = "SYSTEMEVENT_REPOSITORY_ITEM_UPDATE";
  String kSystemEventRepositoryItemUpdateTopic = "SYSTEMEVENT_REPOSITORY_ITEM_UPDATE";
  String kSystemEventRepositoryItemDelete = "SYSTEMEVENT_REPOSITORY_ITEM_DELETE";
  String kSystemEventRepositoryItemDeleteTopic = "SYSTEMEVENT_REPOSITORY_ITEM_DELETE";
  String kSystemEventRepositoryItemDownload = "SYSTEMEVENT_REPOSITORY_ITEM_DOWNLOAD";
  String kSystemEventRepositoryItemDownloadTopic = "SYSTEMEVENT_REPOSITORY_ITEM_DOWNLOAD";
  String kSystemEventRepositoryCreate = "SYSTEMEVENT_REPOSITORY_CREATE";
  String kSystemEventRepositoryCreateTopic = "SYSTEMEVENT_REPOSITORY_CREATE";
  String kSystemEventRepositoryUpdate = "SYSTEMEVENT_REPOSITORY_UPDATE";
  String kSystemEventRepositoryUpdateTopic = "SYSTEMEVENT_REPOSITORY_UPDATE";
  String kSystemEventRepositoryDelete = "SYSTEMEVENT_REPOSITORY_DELETE";
  String kSystemEventRepositoryDeleteTopic = "SYSTEMEVENT_REPOSITORY_DELETE";
  String kSystemEventServerStartup = "SYSTEMEVENT_SERVER_STARTUP";
  String kSystemEventServerStartupTopic = "SYSTEMEVENT_SERVER_STARTUP";
  String kSystemEventLicenseExpiry = "SYSTEMEVENT_LICENSE_EXPIRY";
  String kSystemEventLicenseExpiryTopic = "SYSTEMEVENT_LICENSE_EXPIRY";
  /**
   * Unlike the other multiword event names, LOWCREDIT has no underscore between its words, so this
   * string cannot be rebuilt by splitting the constant name at each capital.
   */
  String kSystemEventLicenseLowCredit = "SYSTEMEVENT_LICENSE_LOWCREDIT";
  String kSystemEventLicenseLowCreditTopic = "SYSTEMEVENT_LICENSE_LOWCREDIT";
  String kSystemEventUserCreate = "SYSTEMEVENT_USER_CREATE";
  String kSystemEventUserCreateTopic = "SYSTEMEVENT_USER_CREATE";
  String kSystemEventUserUpdate = "SYSTEMEVENT_USER_UPDATE";
  String kSystemEventUserUpdateTopic = "SYSTEMEVENT_USER_UPDATE";
  String kSystemEventUserDelete = "SYSTEMEVENT_USER_DELETE";
  String kSystemEventUserDeleteTopic = "SYSTEMEVENT_USER_DELETE";
  String kSystemEventLoginSuccess = "SYSTEMEVENT_LOGIN_SUCCESS";
  String kSystemEventLoginSuccessTopic = "SYSTEMEVENT_LOGIN_SUCCESS";
  String kSystemEventLoginFailure = "SYSTEMEVENT_LOGIN_FAILURE";
  String kSystemEventLoginFailureTopic = "SYSTEMEVENT_LOGIN_FAILURE";
  String kSystemEventClientVerifyFailure = "SYSTEMEVENT_CLIENT_VERIFY_FAILURE";
  String kSystemEventClientVerifyFailureTopic = "SYSTEMEVENT_CLIENT_VERIFY_FAILURE";
  String kSystemEventSystemBackup = "SYSTEMEVENT_SYSTEM_BACKUP";
  String kSystemEventSystemBackupTopic = "SYSTEMEVENT_SYSTEM_BACKUP";
  String kSystemEventSystemRestore = "SYSTEMEVENT_SYSTEM_RESTORE";
  String kSystemEventSystemRestoreTopic = "SYSTEMEVENT_SYSTEM_RESTORE";
  String kSystemEventProjectExport = "SYSTEMEVENT_PROJECT_EXPORT";
  String kSystemEventProjectExportTopic = "SYSTEMEVENT_PROJECT_EXPORT";
  String kSystemEventProjectImport = "SYSTEMEVENT_PROJECT_IMPORT";
  String kSystemEventProjectImportTopic = "SYSTEMEVENT_PROJECT_IMPORT";
  String kSystemEventDatabaseConnectionCreate = "SYSTEMEVENT_DATABASE_CONNECTION_CREATE";
  String kSystemEventDatabaseConnectionCreateTopic = "SYSTEMEVENT_DATABASE_CONNECTION_CREATE";
  String kSystemEventDatabaseConnectionUpdate = "SYSTEMEVENT_DATABASE_CONNECTION_UPDATE";
  String kSystemEventDatabaseConnectionUpdateTopic = "SYSTEMEVENT_DATABASE_CONNECTION_UPDATE";
  String kSystemEventDatabaseConnectionDelete = "SYSTEMEVENT_DATABASE_CONNECTION_DELETE";
  String kSystemEventDatabaseConnectionDeleteTopic = "SYSTEMEVENT_DATABASE_CONNECTION_DELETE";

  /** Resources from system events */
  String kSystemEventMessageSchemaCategory = "eventmessageschema";
  /**
   * The category values are lowercase with no separators, unlike the upper-case event names above.
   */
  String kSystemEventConfigParamSchemaCategory = "eventconfigparamschema";
  String kSystemEventConfigParamValueCategory = "eventconfigparamvalue";

  /** Settings for license expiry system event */
  String kSystemEventConfigParamDaysRemaining = "daysRemaining";
  /**
   * Default paired with the daysRemaining key declared just above: 7, held as an int while its key
   * is a String.
   */
  int kSystemEventConfigParamDaysRemainingDefaultValue = 7;
  /** Settings for license low credit system event */
  String kSystemEventConfigParamCreditHoursRemaining = "creditHoursRemaining";
  /**
   * Default paired with the creditHoursRemaining key just above: 100, also an int beside a String
   * key.
   */
  int kSystemEventConfigParamCreditHoursRemainingDefaultValue = 100;

  /**
   * Migration options
   */
  String kMigrationOptionOverwriteExistingItems = "OVERWRITE_EXISTING_ITEMS";
  /**
   * Each migration option value is its constant name after the prefix, split into upper-case words
   * joined by underscores, as OverwriteExistingItems gives OVERWRITE_EXISTING_ITEMS.
   */
  String kMigrationOptionExcludeSensitiveInformation= "EXCLUDE_SENSITIVE_INFORMATION";
  String kMigrationOptionPauseNotificationsSystem= "PAUSE_NOTIFICATIONS_SYSTEM";
  String kMigrationOptionDisableProjectsOnImport = "DISABLE_PROJECTS_ON_IMPORT";

  String kSystemEventsDirectory = "systemEvents";
  String kLocalizationTitle = "title";
  String kLocalizationDescription = "description";
  /**
   * A single hyphen; joining "a" and "b" with it gives "a-b".
   */
  String kPropertySeparator = "-";

}
