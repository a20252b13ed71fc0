/*
 * Pairs an item type with its string id as one value-equal key.
 */
package COM.elrolix.fmeserver.configuration.migration;

public record ItemId(ImportItemType type, String id) {
}
