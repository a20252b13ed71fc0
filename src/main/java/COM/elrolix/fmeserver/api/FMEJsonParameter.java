/*
 * Immutable holder for a parameter's name, JSON format string and top-level flag, all set once in
 * the constructor and returned unchanged by the IFMEJsonParameter getters.
 */
package COM.elrolix.fmeserver.api;

public class FMEJsonParameter implements IFMEJsonParameter {

    private final String name;
    private final String jsonFormat;
    private final boolean topLevel;

    public FMEJsonParameter(String name, String jsonFormat, boolean topLevel){
        this.name = name;
        this.jsonFormat = jsonFormat;
        this.topLevel = topLevel;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getJsonFormat() {
        return this.jsonFormat;
    }

    @Override
    public boolean getTopLevel() {
        return this.topLevel;
    }
}
