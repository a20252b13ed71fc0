/*
 * Immutable routing rule holding an id, name, type, target queue, rule text, ordering value and
 * enabled flag. The name, queue and rule getters return the stored text passed through
 * FMEServerUtils.prettyUpString, so they may differ from what the constructor received; the other
 * getters return fields unchanged.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.UUID;

public class FMEJobRoutingRule
{
    private final UUID id;
    private final String name;
    private final FMEJobRoutingRuleType type;
    private final String queue;
    private final String rule;

    private final long orderID;
    private final boolean enabled;

    /**
     * The rule text comes before queue in the parameters, the reverse of their field order, so
     * callers must not swap them.
     */
    public FMEJobRoutingRule(UUID id, String name, FMEJobRoutingRuleType type, String rule, String queue, long orderID, boolean enabled)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.queue = queue;
        this.rule = rule;
        this.orderID = orderID;
        this.enabled = enabled;
    }

    public UUID getID() {
        return id;
    }

    public String getName() {
        return FMEServerUtils.prettyUpString(name);
    }

    public FMEJobRoutingRuleType getType()
    {
        return type;
    }

    public String getQueue()
    {
        return FMEServerUtils.prettyUpString(queue);
    }

    public String getRule()
    {
        return FMEServerUtils.prettyUpString(rule);
    }

    /**
     * Plain stored ordering value; nothing in this class sorts or compares rules by it.
     */
    public long getOrderID()
    {
        return orderID;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
