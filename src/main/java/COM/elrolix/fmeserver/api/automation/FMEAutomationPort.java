/*
 * Port with an id, a name and a map of event keys, where a null map becomes an empty one.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class FMEAutomationPort implements IFMEAutomationPort {
    private final UUID id_;
    private final String name_;
    private final Map<String, String> keys_;

    public FMEAutomationPort(UUID id, String name) {
        this(id, name, Collections.emptyMap());
    }

    public FMEAutomationPort(UUID id, String name, Map<String, String> keys) {
        if (keys == null) keys = Collections.emptyMap();
        this.id_ = id;
        this.name_ = name;
        this.keys_ = keys;
    }

    @Override
    public UUID getId() {
        return id_;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public Map<String, String> getEventKeys() {
        // Callers get a read-only view, not a copy, so later changes to the map given to the
        // constructor still show through it.
        return Collections.unmodifiableMap(keys_);
    }
}
