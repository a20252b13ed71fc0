package COM.elrolix.fmeserver.configuration.migration.request;

import java.util.Map;
import java.util.UUID;

/**
 * Result of looking up the owner of an item, together with the lookup case that produced it.
 */
public record UserLookupResult(Map.Entry<UUID, String> user, UserLookupStatus status, String ownerNameInProject) {
    /**
     * Requires a non-null user entry; a null user throws here.
     */
    public UUID userID() {
        return user().getKey();
    }

    public String userName() {
        return user().getValue();
    }

    /**
     * Returns the username that should be used as the original owner of the item this result is attached to.
     *
     * @return original username
     */
    public String originalUsername() {
        // IN_PROJECT and MATCH_NAME fall back to the looked-up user's name when the project has no
        // owner name. MATCH_ID and FALLBACK return the project name even when it is null.
        return switch (status) {
            case IN_PROJECT, MATCH_NAME ->
                ownerNameInProject == null ? user.getValue() : ownerNameInProject;
            case MATCH_ID, FALLBACK ->
                ownerNameInProject;
            case NONE -> null;
        };
    }

    static UserLookupResult matchedId(Map.Entry<UUID, String> owner, String ownerNameInProject) {
        return new UserLookupResult(owner, UserLookupStatus.MATCH_ID, ownerNameInProject);
    }
    static UserLookupResult matchedName(Map.Entry<UUID, String> owner) {
        // The matched user's own name is stored as the project name, so originalUsername() equals
        // userName().
        return new UserLookupResult(owner, UserLookupStatus.MATCH_NAME, owner.getValue());
    }
    static UserLookupResult fallback(Map.Entry<UUID, String> owner, String ownerNameInProject) {
        return new UserLookupResult(owner, UserLookupStatus.FALLBACK, ownerNameInProject);
    }
    static UserLookupResult inProject(Map.Entry<UUID, String> owner, String ownerNameInProject) {
        return new UserLookupResult(owner, UserLookupStatus.IN_PROJECT, ownerNameInProject);
    }
}
