/*
 * Holds one package-private constant naming the flow configuration file's path.
 */
package COM.elrolix.fmeserver.configuration;

interface IConfigurationConstants 
{
    static final String kFmeFlowConfigFileBasePath = "/Server/fmeFlowConfig.txt";
}
