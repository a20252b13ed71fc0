/*
 * Read-only contract for one app parameter. FMEServerAppParameter implements it, and its
 * addElement can write any implementation to XML.
 */
package COM.elrolix.fmeserver.api.apps;

public interface IFMEServerAppParameter {

    String getName();
    String getValue();
    boolean showInApp();
    boolean useDefaultValue();
    boolean dynamicParameterEnabled();
    FMEDynamicParameterDataSource getDynamicParameterDataSource();
    String getDynamicParameterDataSourceOrigin();

}
