/*
 * Immutable settings for dynamic parameters that round-trip through a DYNAMICPARAMSCONFIG XML
 * element. addElement writes the five attributes, and getDynamicParametersConfigFromNode reads
 * them back through the private Element constructor.
 */
package COM.elrolix.fmeserver.api.apps;

import java.util.Optional;

import org.dom4j.Element;

public class FMEDynamicParametersConfig
        implements IFMEDynamicParametersConfig {
    private final boolean enabled;
    private final boolean loadQueryParameters;
    private final boolean loadParameterDefaults;
    private final FMEDynamicParameterDataSource dataSource;
    private final String dataSourceOrigin;

    public FMEDynamicParametersConfig(boolean enabled, boolean loadQueryParameters, boolean loadParameterDefaults, FMEDynamicParameterDataSource dataSource, String dataSourceOrigin) {
        this.enabled = enabled;
        this.loadQueryParameters = loadQueryParameters;
        this.loadParameterDefaults = loadParameterDefaults;
        this.dataSource = dataSource;
        this.dataSourceOrigin = dataSourceOrigin;
    }

    /**
     * Missing boolean attributes parse as false, because Boolean.parseBoolean(null) is false.
     * dataSource must hold a constant name such as WORKSPACE, since Enum.valueOf throws for any
     * other or absent value.
     */
    private FMEDynamicParametersConfig(Element node) {
        this.enabled = Boolean.parseBoolean(node.attributeValue("dynamicParametersEnabled"));
        this.loadQueryParameters = Boolean.parseBoolean(node.attributeValue("loadQueryParameters"));
        this.loadParameterDefaults = Boolean.parseBoolean(node.attributeValue("loadParameterDefaults"));
        this.dataSource = FMEDynamicParameterDataSource.valueOf(node.attributeValue("dataSource"));
        this.dataSourceOrigin = node.attributeValue("dataSourceOrigin");
    }

    /**
     * Looks for the DYNAMICPARAMSCONFIG child of configNode and returns null when there is none,
     * so callers must handle a missing config.
     */
    static IFMEDynamicParametersConfig getDynamicParametersConfigFromNode(Element configNode) {
        return Optional.ofNullable(configNode.element("DYNAMICPARAMSCONFIG"))
                .map(FMEDynamicParametersConfig::new)
                .orElse(null);
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public boolean loadQueryParameters() {
        return loadQueryParameters;
    }

    @Override
    public boolean loadParameterDefaults() {
        return loadParameterDefaults;
    }

    @Override
    public FMEDynamicParameterDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String getDataSourceOrigin() {
        return dataSourceOrigin;
    }

    /**
     * Adds a new child under root on each call, so calling it twice gives two elements.
     */
    static void addElement(IFMEDynamicParametersConfig config, Element root) {
        Element elem = root.addElement("DYNAMICPARAMSCONFIG");
        addDynamicParametersConfigAttributes(config, elem);
    }

    /**
     * These attribute names must match the ones the Element constructor reads. dataSource is
     * written with name() rather than asInteger() because the reader uses valueOf.
     */
    private static void addDynamicParametersConfigAttributes(IFMEDynamicParametersConfig config, Element elem) {
        elem.addAttribute("dynamicParametersEnabled", String.valueOf(config.enabled()));
        elem.addAttribute("loadQueryParameters", String.valueOf(config.loadQueryParameters()));
        elem.addAttribute("loadParameterDefaults", String.valueOf(config.loadParameterDefaults()));
        elem.addAttribute("dataSource", config.getDataSource().name());
        elem.addAttribute("dataSourceOrigin", config.getDataSourceOrigin());
    }
}
