/*
 * Builds the MessageLogger for publisher plugins from configuration properties, including resource
 * bundle, locale and log file.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

public class FMEPublisherPluginFactory implements IFMEPublisherPluginConstants
{
    /**
     * Reads its keys through the constants interface. MissingResourceException, for example an
     * unknown resource bundle, is rethrown as FMEServerException. The logger is initialised with
     * the log file before it is returned.
     */
    public static MessageLogger createLogger(Properties config) throws FMEServerException
    {
        try
        {
            String resourcePath = config.getProperty(kConfResourcePath);
            String resBundleName = config.getProperty(kConfResourceBundle);
            // The locale comes from the file named by LOCALE_CONFIG_PATH, not from the JVM
            // default.
            Locale locale = FMEResourceUtil.getFMELocale(config.getProperty(kConfLocaleConfigPath));
            String logfile = config.getProperty(kConfLogFileName);
            String logConfigPath = config.getProperty(kConfLogConfigPath);
                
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
}
