package COM.elrolix.fmeserver.configuration.migration;

import java.util.List;

/**
 * A node of a configuration package that holds child items grouped by type: the package itself or
 * an item.
 */
public interface IFMEConfigurationItemParent {

    void addItem(IFMEConfigurationItem item);

    void addItems(List<IFMEConfigurationItem> items);

    boolean removeItem(IFMEConfigurationItem item);

    List<IFMEConfigurationItem> getItems();

    List<String> getItemTypes();

    List<IFMEConfigurationItem> getItems(String type);

    /**
     * Selects the items matching a slash-separated "type/name/..." expression; "*" matches any
     * type or name.
     */
    List<IFMEConfigurationItem> selectItems(String expression);

    IFMEConfigurationItem selectFirstItem(String expression);

    IFMEConfigurationItem getFirstItem(String type);

    IFMEConfigurationItem getItem(String type, String name);

    IFMEConfigurationItem getItemFromURI(String uri);
}
