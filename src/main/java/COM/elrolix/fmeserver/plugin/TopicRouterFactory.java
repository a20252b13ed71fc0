package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBParms;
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
    FMEServerDBConnectionPool db = new FMEServerDBConnectionPool(new FMEServerDBParms(configProperties));

    // Each call opens a new database access object, and nothing is cached or shared between
    // routers.
    return new TopicRouterDB(db, msgLogger, resourceBundle);
  }
}
