package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ItemId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Interface to convert from a selection filter on configuration categories into an ItemSelector.
 */
public interface FilterToItemSelector {
    /**
     * Keys must match the filter's category names exactly, including their mixed naming styles. A
     * category missing from this map never contributes selected items.
     */
    Map<String, ImportItemType> SELECTABLE_CATEGORIES = new HashMap<String, ImportItemType>() {{
        put("users", ImportItemType.USER);
        put("user_tokens", ImportItemType.TOKEN);
        put("shared_resources", ImportItemType.RESOURCE_CONNECTION);
        put("deploymentParameters", ImportItemType.DEPLOYMENT_PARAMETER);
        put("named_connections", ImportItemType.CONNECTION);
    }};

    /**
     * Convert a filter to an item selector holding the items selected in the selectable categories.
     * A null filter gives a default item selector.
     *
     * @param filter the selection filter, may be null
     * @return an item selector with the IDs of the selected items
     */
    static ItemSelector convert(IFMEConfigurationFilter filter) {
        // A null filter gives a default selector, not one built from an empty set.
        if (filter == null) {
            return new ItemSelector();
        }

        Set<ItemId> selectedItems = new HashSet<>();
        for (Map.Entry<String, ImportItemType> category: SELECTABLE_CATEGORIES.entrySet()) {
            IFMEConfigurationFilter categoryFilter = filter.get(category.getKey());
            // A category absent from the filter adds nothing.
            if (categoryFilter == null) {
                continue;
            }

            // Each child's name becomes an item ID under the category's type. For example, child
            // "bob" under "users" gives ItemId(USER, "bob"). Duplicates collapse in the set.
            for (IFMEConfigurationFilter itemFilter: categoryFilter.getChildren()) {
                selectedItems.add(new ItemId(category.getValue(), itemFilter.getName()));
            }
        }

        return new ItemSelector(selectedItems);
    }
}
