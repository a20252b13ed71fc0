/*
 * Logger message codes numbered consecutively from 800000 to 800005; as interface fields they are
 * implicitly public static final.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginLoggerResourceConstants {
	int kResMissingCmdLineArgs = 800000;
	int	kResUsageMessage = 800001;
	int kResAppDescriptorCore = 800002;
	int kResLogConfigBlankLine = 800003;
	int kResBadDebugLevel = 800004;
	int kResKeyValuePair = 800005;
}
