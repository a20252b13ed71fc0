package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * Factory class for instantiating a TopicRouter
 */
public class TopicRouterFactory {
  /**
   * This creates a new TopicRouter and connects to the database according to the information in configProperties
   *
   * @param msgLogger used for logging messages
   * @param resourceBundle used for translating message IDs to localized messages
   * @param configProperties connection info to establish to the database
   * @return a newly created TopicRouterDB
   * @throws FMEServerException the connection to the database couldn't be established
   */
  public static TopicRouterDB acquireTopicRouter(MessageLogger msgLogger,
                                                 IFMEResourceBundle resourceBundle,
                                                 Properties configProperties) throws FMEServerException {
    // Create a new DB instance
    FMEServerDBAccess db = FMEServerDBAccess.createNewDBAccess(configProperties, msgLogger);

    // Each call opens a new database access object, and nothing is cached or shared between
    // routers. The constructor is package private, so code outside this package gets routers only
    // through here.
    return new TopicRouterDB(db, msgLogger, resourceBundle);
  }
}
