/*
 * Unchecked exception that carries the ItemId that caused it; it sets no message or cause, so
 * handlers must call getItem.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.configuration.migration.ItemId;

public class NonSelectableTypeException extends RuntimeException {
    private final ItemId item;

    public NonSelectableTypeException(ItemId item) {
        this.item = item;
    }

    public ItemId getItem() {
        return item;
    }
}
