package COM.elrolix.fmeserver.configuration.migration.request;

public enum UserLookupStatus {
    /**
     * The user was found in the api database looking by uuid.
     */
    FALLBACK,
    /**
     * No user was selected, use the id embedded in the data.
     */
    IN_PROJECT,
    /**
     * The owner name in the project was used to select the user.
     */
    MATCH_NAME,
    /**
     * The owner id in the project was used to select the user.
     */
    MATCH_ID,
    /**
     * Used when we return NULL for the userID
     */
    NONE;

    /**
     * Numeric code of this status.
     */
    public int asInteger() {
        // Fixed codes that do not depend on declaration order. NONE, and any constant added later,
        // falls through default to 4.
        return switch (this) {
            case FALLBACK -> 0;
            case IN_PROJECT -> 1;
            case MATCH_NAME -> 2;
            case MATCH_ID -> 3;
            default -> 4;
        };
    }
}
