/*
 * Wraps one boolean, fixed at construction, that isEnabled returns unchanged for the object's
 * whole life.
 */
package COM.elrolix.fmeserver.api;

public class FMEDataCollection implements IFMEDataCollection {
    private final boolean enabled_;

    public FMEDataCollection(boolean enabled) {
        enabled_ = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled_;
    }
}
