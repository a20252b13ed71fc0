package COM.elrolix.fmeserver.configuration.migration;

/**
 * The action determined by the import mode for an import item.
 */
public enum ImportAction {
    /**
     * Each constant carries an explicit code instead of relying on its ordinal. Reordering or
     * inserting constants keeps the asInteger values unchanged.
     */
    UNKNOWN(0), CREATED(1), OVERWRITTEN(2), SKIPPED(3), FAILED(4);
    private final int i;

    ImportAction(int i) {
        this.i = i;
    }

    public int asInteger() {
        return i;
    }
}
