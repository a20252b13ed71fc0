/*
 * Turns server objects of many kinds into ImportItem records, giving each a type, a key, a display
 * name and a package identifier. Every public build overload passes through the two private of
 * helpers, so all new items start selected and sourced from a project item. The accessors read the
 * type and plain id from the ItemId and read owner details from the optional UserLookupResult,
 * falling back to null or NONE when it is absent. Records cannot change, so the with methods each
 * return a copy that differs in one field.
 */
package COM.elrolix.fmeserver.configuration.migration.request.changeset;

import COM.elrolix.fmeserver.api.FMERepositoryItem;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.deploymentparameter.IFMEDeploymentParameter;
import COM.elrolix.fmeserver.api.management.security.FMEUserToken;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMETopic;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.api.project.IFMEProject;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.api.streams.IFMEStream;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.ImportItemType;
import COM.elrolix.fmeserver.configuration.migration.ImportSource;
import COM.elrolix.fmeserver.configuration.migration.ItemId;
import COM.elrolix.fmeserver.configuration.migration.request.UserLookupResult;
import COM.elrolix.fmeserver.configuration.migration.request.UserLookupStatus;

import java.util.UUID;

/**
 * One entry of an import change set: an item of the package, its owner and what the import does
 * with it. The package identifier is the item's key in a project's content listing.
 */
public record ImportItem(ItemId id, String name, String importPackageIdentifier, UserLookupResult owner,
                         ImportAction action, boolean selected, ImportSource source) {

    /**
     * The item's name serves as both its display name and its package identifier, and the id comes
     * as a String, so the record's Object constructor has already converted it.
     */
    public static ImportItem build(GenericImportItemData data, UserLookupResult owner, ImportAction action) {
        return of(data.type(), data.id(), data.name(), data.name(), owner, action);
    }

    public static ImportItem build(IFMERepository repository, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.REPOSITORY, repository.getName(), owner, action);
    }

    /**
     * Only three type strings are matched, and any other string, including an unknown one, yields
     * WORKSPACE. A null type would throw NullPointerException from the string switch.
     */
    public static ImportItem build(FMERepositoryItem item, UserLookupResult owner, ImportAction action) {
        ImportItemType type;
        switch (item.getType()) {
            case "template":
                type = ImportItemType.TEMPLATE;
                break;
            case "customformat":
                type = ImportItemType.CUSTOM_FORMAT;
                break;
            case "customtransform":
                type = ImportItemType.CUSTOM_TRANSFORMER;
                break;
            default:
                type = ImportItemType.WORKSPACE;
        }
        // The key joins the repository and item names, so repository "Samples" and item "a.fmw"
        // give "Samples/a.fmw" as id, name and identifier.
        return of(type, item.getRepositoryName() + "/" + item.getName(), owner, action);
    }

    public static ImportItem build(IFMESubscription subscription, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.SUBSCRIPTION, subscription.getName(), owner, action);
    }

    public static ImportItem build(IFMEPublication publication, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.PUBLICATION, publication.getName(), owner, action);
    }

    public static ImportItem build(FMETask task, UserLookupResult owner, ImportAction action) {
        // Schedules take their key from the task config as category/name, so the same name in two
        // categories gives two distinct items.
        return of(ImportItemType.SCHEDULE, task.getTaskConfig().getCategory() + "/" + task.getTaskConfig().getName(), owner, action);
    }

    public static ImportItem build(IFMESharedResource sharedResource, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.RESOURCE_CONNECTION, sharedResource.getName(), owner, action);
    }

    /** A folder or file of a shared resource, keyed "$(resource)path" as in a project listing. */
    public static ImportItem build(IFMEPath path, IFMESharedResource sharedResource, UserLookupResult owner,
                                   ImportAction action) {
        // For resource "DATA" and absolute path "/in/x.csv" the key is "$(DATA)/in/x.csv". The
        // display name is only the path's own name, while the key serves as both id and
        // identifier.
        String id = "$(" + sharedResource.getName() + ")" + path.getAbsolutePath();
        return of(ImportItemType.RESOURCE_PATH, id, path.getName(), id, owner, action);
    }

    /**
     * Cleanup tasks, roles, users and packages are built with no owner, so getOwnerStatus reports
     * NONE for them and the other owner getters return null.
     */
    public static ImportItem build(IFMECleanupTask task, ImportAction action) {
        return of(ImportItemType.CLEANUP_TASK, task.getCategory() + "/" + task.getName(), null, action);
    }

    public static ImportItem build(IFMEProject project, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.PROJECT, project.getName(), owner, action);
    }

    public static ImportItem build(IFMEUserRole role, ImportAction action) {
        return of(ImportItemType.ROLE, role.getName(), null, action);
    }

    public static ImportItem build(IFMEUserAccount account, ImportAction action) {
        return of(ImportItemType.USER, account.getUserName(), null, action);
    }

    public static ImportItem build(FMEUserToken token, UserLookupResult owner, ImportAction action) {
        // The numeric token id becomes the item id, but the token name is used for both display
        // and package identifier, so the project listing matches tokens by name.
        return of(ImportItemType.TOKEN, String.valueOf(token.getID()), token.getName(), token.getName(), owner, action);
    }

    public static ImportItem build(IFMEAutomation automation, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.AUTOMATION, automation.getName(), owner, action);
    }

    public static ImportItem build(IFMEServerApp app, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.WORKSPACE_APP, app.getName(), owner, action);
    }

    public static ImportItem build(IFMEServerAutomationApp app, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.AUTOMATION_APP, app.getName(), owner, action);
    }

    public static ImportItem build(IFMEServerARApp app, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.AR_APP, app.getName(), owner, action);
    }

    public static ImportItem build(IFMEServerAppSuite suite, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.GALLERY_APP, suite.getName(), owner, action);
    }

    public static ImportItem build(IFMEStream stream, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.STREAM, stream.getName(), owner, action);
    }

    public static ImportItem build(IFMEPackage fpkg, ImportAction action) {
        // Packages are the one case with three different strings: the formatted id pair as id, the
        // name for display, and the uid as package identifier.
        return of(ImportItemType.PACKAGE, fpkg.getFormattedIdPair(), fpkg.getName(), fpkg.getUid(), null, action);
    }

    public static ImportItem build(IFMEDeploymentParameter parameter, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.DEPLOYMENT_PARAMETER, parameter.getName(), owner, action);
    }

    public static ImportItem build(IFMETopic topic, UserLookupResult owner, ImportAction action) {
        return of(ImportItemType.TOPIC, topic.getName(), owner, action);
    }

    /**
     * Shorthand for kinds whose single key serves as id, display name and package identifier.
     */
    private static ImportItem of(ImportItemType type, String id, UserLookupResult owner, ImportAction action) {
        return of(type, id, id, id, owner, action);
    }

    private static ImportItem of(ImportItemType type, String id, String name, String identifier, UserLookupResult owner,
                                 ImportAction action) {
        // Every item built here starts selected with source PROJECT_ITEM. Callers change these
        // through withSelected and withSource.
        return new ImportItem(new ItemId(type, id), name, identifier, owner, action, true, ImportSource.PROJECT_ITEM);
    }

    /**
     * The id without its type. Items of different types can share this string, so only the full
     * ItemId tells them apart.
     */
    public String untypedId() {
        return id.id();
    }

    public ImportItemType type() {
        return id.type();
    }

    /** An item that is skipped or overwritten is already on the server. */
    public boolean exists() {
        // Any action other than CREATED counts as existing, not only the skip and overwrite
        // actions named in the comment above.
        return action != ImportAction.CREATED;
    }

    public String getImportPackageIdentifier() {
        return importPackageIdentifier;
    }

    public UUID getOwnerId() {
        // Null both when no lookup was made and when the lookup found no user, so the original
        // username below can still be known while this is null.
        return owner == null || owner.user() == null ? null : owner.userID();
    }

    public String getOwner() {
        return owner == null || owner.user() == null ? null : owner.userName();
    }

    public UserLookupStatus getOwnerStatus() {
        // NONE only when no lookup result is present. A result whose user is missing reports its
        // own status instead.
        return owner == null ? UserLookupStatus.NONE : owner.status();
    }

    /**
     * Read straight from the lookup result, so it can be set even when the lookup matched no user.
     */
    public String getOriginalOwner() {
        return owner == null ? null : owner.originalUsername();
    }

    /**
     * The copy reuses every other component as is, including the same owner lookup result.
     */
    public ImportItem withSource(ImportSource source) {
        return new ImportItem(id, name, importPackageIdentifier, owner, action, selected, source);
    }

    public ImportItem withSelected(boolean selected) {
        return new ImportItem(id, name, importPackageIdentifier, owner, action, selected, source);
    }

    public ImportItem withAction(ImportAction action) {
        return new ImportItem(id, name, importPackageIdentifier, owner, action, selected, source);
    }
}
