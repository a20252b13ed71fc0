/*
 * Describes a named parameter with JSON format text and a top-level flag.
 */
package COM.elrolix.fmeserver.api;

public interface IFMEJsonParameter {

    String getName();
    String getJsonFormat();
    boolean getTopLevel();
}
