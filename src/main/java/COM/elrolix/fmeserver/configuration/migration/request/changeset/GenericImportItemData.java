package COM.elrolix.fmeserver.configuration.migration.request.changeset;

import COM.elrolix.fmeserver.configuration.migration.ImportItemType;

/**
 * Type, id and name of an import item that has no server object to build it from.
 */
public record GenericImportItemData(ImportItemType type, String id, String name) {

    public GenericImportItemData(ImportItemType type, Object id, String name) {
        this(type, String.valueOf(id), name);
    }
}
