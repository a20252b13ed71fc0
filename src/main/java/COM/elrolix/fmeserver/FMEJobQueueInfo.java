/*
 * Pairs a queue name with its router tag type; both values are set only by the constructor.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;

public class FMEJobQueueInfo {
    private String name;
    private FMEJobRouterTagType type;

    public FMEJobQueueInfo(String name, FMEJobRouterTagType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public FMEJobRouterTagType getType() {
        return type;
    }
}
