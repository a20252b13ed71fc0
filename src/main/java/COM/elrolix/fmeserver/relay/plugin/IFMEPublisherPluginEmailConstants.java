/*
 * Holds the configuration keys for an email user and an attachment path, plus message resource ids
 * from 801000 to 801019, as implicitly public static final interface constants. Unlike the watch
 * interfaces here, it declares no topic names.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginEmailConstants
{
	// Core config file entries
	public static final String kConfEmailUser = "EMAIL_USER";
	public static final String kConfAttachmentPath = "EMAIL_ATTACHMENT_PATH";

	static final int kResAppDescriptorCore = 801000;

	static final int kResOnStartup =		801001;
	static final int kResOnConfigure =		801002;
	static final int kResOnShutdown =		801003;

	static final int kResConfigureEmailAcct =  801004;
	static final int kResFailedServerStartup = 801005;
	static final int kResInvalidEmailUser =	801006;
	static final int kResUsingDefaultValue = 801007;
	static final int kResOnServerStartup =	801008;
	static final int kResSucceededServerStartup = 801009;
	static final int kResRejectUnknownRecipient  = 801010;
	static final int kResFailedProcessingEmail  = 801011;

	/**
	 * 801012 is skipped; the add and remove publication ids follow straight after the
	 * failed-processing id.
	 */
	static final int kResOnAddPublication  = 801013;
	static final int kResOnRemovePublication  = 801014;
	static final int kResInvalidDownloadPath = 801015;
	static final int kResWarnDefaultPath = 801016;
	static final int kResErrorSharedResourcePath = 801017;
	static final int kResProcessedEmail = 801018;
	static final int kResCopyAttachments  = 801019;
}
