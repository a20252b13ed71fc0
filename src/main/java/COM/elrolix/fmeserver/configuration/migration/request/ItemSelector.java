package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ItemId;

import java.util.Set;

/**
 * Decides which items an import includes. An explicit selection only restricts selectable item
 * types.
 */
public class ItemSelector {
    private final Set<ItemId> selectedItems;
    
    /**
     * Creates an "empty" ItemSelector, which acts as if it has no
     * item selection set.
     */
    public ItemSelector() {
        selectedItems = null;
    }
    
    /**
     * Passing null behaves like the no-argument constructor. An empty set deselects every
     * selectable type, while non-selectable types still pass.
     */
    public ItemSelector(Set<ItemId> selectedItems) {
        this.selectedItems = selectedItems;
    }
    
    /**
     * Tells "no selection given" apart from an empty selection.
     */
    public boolean isSet() {
        return selectedItems != null;
    }
    
    public boolean isSelected(ItemId item) {
        //
        // If we have no item selection set, then everything is
        // selected.
        //
        if (selectedItems == null) {
            return true;
        }
        boolean typeIsSelectable =
            ImportItemType.SELECTABLE_TYPES.contains(item.type());
        boolean itemIsSelected =
            selectedItems.contains(item);
        
        //
        // If the given ItemId has a non-selectable type, but it is
        // explicitly included in the selection set, then this is an
        // error.
        //
        if (!typeIsSelectable && itemIsSelected) {
            throw new NonSelectableTypeException(item);
        }
        
        //
        // For any item type that is normally selectable, the item is
        // selected only if it was explicitly included in the
        // selection set.
        //
        if (typeIsSelectable) {
            return itemIsSelected;
        }
        
        //
        // If the item type is not normally selectable, and it was not
        // found in the selection set, then the item is treated as
        // selected.
        //
        return true;
    }
}
