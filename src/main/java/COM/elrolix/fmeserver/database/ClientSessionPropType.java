/*
 * Maps each client session property kind to the fixed integer code returned by getPropType.
 */
package COM.elrolix.fmeserver.database;

public enum ClientSessionPropType {
    BASECAPABILITY(0),
    CAPABILITIES(1),
    MAXNUMAUTHORS(2);

    private final int propType;

    ClientSessionPropType(int propType) { this.propType = propType; }
    public int getPropType() { return this.propType; }
}
