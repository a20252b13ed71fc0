/*
 * Read-only view of an app's dynamic-parameter switches and its data source and origin.
 */
package COM.elrolix.fmeserver.api.apps;

public interface IFMEDynamicParametersConfig {

    boolean enabled();
    boolean loadQueryParameters();
    boolean loadParameterDefaults();
    FMEDynamicParameterDataSource getDataSource();
    String getDataSourceOrigin();

}
