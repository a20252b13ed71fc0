/*
 * Names of the command-line arguments that the adders read from their argument maps; the port
 * entries are parsed as integers when a session is opened.
 */
package COM.elrolix.installer;

/**
 * Argument names of the post install adders.
 */
public interface IUtilityInstallConstants
{
	String kArgHost = "-host";
	String kArgUser = "-user";
	String kArgSecurityCluster = "-security_cluster";
	String kArgPort = "-port";
	String kArgNotifierPort = "-nm_port";
	String kArgRelayerPort = "-rm_port";
	String kArgCleanupPort = "-cm_port";
	String kArgConfigurationPort = "-config_port";
	String kArgConfig = "-config";
	String kArgConfigDir = "-configd";
	String kArgNodePort = "-node_port";
	String kArgServerConfig = "-server_config";
}
