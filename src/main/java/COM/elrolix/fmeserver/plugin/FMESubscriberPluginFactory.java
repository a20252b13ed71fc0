/*
 * Builds the MessageLogger for subscriber plugins from configuration properties, and indexes
 * subscription lists by name.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

public class FMESubscriberPluginFactory implements IFMESubscriberPluginConstants
{
    /**
     * Uses the same property keys as the publisher factory, written as literals. A
     * MissingResourceException from bundle or locale lookup becomes FMEServerException, and the
     * logger is initialised with LOG_FILE_NAME before it is returned.
     */
    public static MessageLogger createLogger(Properties config) throws FMEServerException
    {
        try
        {
            String resourcePath = config.getProperty("RESOURCE_PATH");
            String resBundleName = config.getProperty("RESOURCE_BUNDLE");
            Locale locale = FMEResourceUtil.getFMELocale(config.getProperty("LOCALE_CONFIG_PATH"));
            String logfile = config.getProperty("LOG_FILE_NAME");
            String logConfigPath = config.getProperty("LOG_CONFIG_PATH");
                
            MessageLogger msgLogger = new MessageLogger(resourcePath,
                                                        resBundleName,
                                                        locale,
                                                        logConfigPath);
            msgLogger.init(logfile);
            return msgLogger;
        }
        catch (MissingResourceException e)
        {
            throw new FMEServerException(e);
        }
    }
    
    /**
     * Puts each subscription into the caller's map under its name and returns nothing. A later
     * subscription with the same name overwrites an earlier one, and entries already in the map
     * are kept unless replaced.
     */
    public static void getSubscriptionMap(Map<String, IFMESubscription> subscriptionMap, List<IFMESubscription> subscriptions)
    {
        for (IFMESubscription subscription : subscriptions)
        {
            subscriptionMap.put(subscription.getName(), subscription);
        }
    }
}
