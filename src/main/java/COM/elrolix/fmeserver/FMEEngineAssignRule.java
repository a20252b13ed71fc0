/*
 * Holds one engine assignment rule (id, name, type, rule text and enabled flag), plus queues, job
 * tag properties and active period IDs that are attached later through setters.
 * getEngineProperties reads the JSON rule text and collects the property names it refers to. It
 * then caches that set, so the JSON is parsed at most once per instance.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.utility.string.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FMEEngineAssignRule implements IFMEEngineAssignRuleConstants
{
    private final UUID id;
    private final String name;
    private final FMEEngineAssignRuleType type;
    private final String rule;
    private final boolean enabled;
    /**
     * The queues, job tags and active periods start as empty lists, so their getters return an
     * empty list rather than null until a setter runs. Each setter stores the list it is given as
     * is.
     */
    private List<String> queues = Collections.emptyList();
    private List<JobTagProp> jobTagProps = Collections.emptyList();
    /**
     * Null until getEngineProperties first succeeds. A JSONException leaves it null, so the next
     * call parses the rule again.
     */
    private Set<String> engineProps;
    private List<UUID> activePeriodIDs = Collections.emptyList();

    public FMEEngineAssignRule(UUID id, String name, FMEEngineAssignRuleType type, String rule, boolean enabled)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.rule = rule;
        this.enabled = enabled;
    }

    public UUID getID()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public FMEEngineAssignRuleType getType()
    {
        return this.type;
    }

    public String getRule()
    {
        return this.rule;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setQueues(List<String> queues)
    {
        this.queues = queues;
    }

    public List<String> getQueues()
    {
        return this.queues;
    }

    public void setJobTagProps(List<JobTagProp> jobTagProps)
    {
        this.jobTagProps = jobTagProps;
    }

    public List<JobTagProp> getJobTagProps()
    {
        return this.jobTagProps;
    }

    public void setActivePeriodIDs(List<UUID> activePeriodIDs)
    {
        this.activePeriodIDs = activePeriodIDs;
    }

    public List<UUID> getActivePeriodIDs()
    {
        return activePeriodIDs;
    }

    public Set<String> getEngineProperties()
            throws JSONException
    {
        // The rule field is final, so a cached set never goes out of date.
        if (this.engineProps != null) {
            // use cached props
            return this.engineProps;
        }

        Set<String> props = new HashSet<>();

        JSONObject jsobj = new JSONObject(this.rule);
        // Only the first string of the "rule" array is used; it is split on single spaces. For
        // "fmeenginehostprocessorcount > 4 AND gpu", the first word is added and its next two
        // words, ">" and "4", are skipped. "AND" is ignored and "gpu" is added, giving
        // {fmeenginehostprocessorcount, gpu}.
        Iterator<String> parts = Arrays.stream(jsobj.getJSONArray("rule").getString(0).split(" ")).iterator();
        boolean doubleSkip = false;
        while (parts.hasNext()) {
            String word = parts.next();
            String engineProp;
            // The loop's own next() has already consumed the first word after the numeric
            // property, and this call consumes the second.
            if (doubleSkip) {
                // skip the two words following a numeric property
                parts.next();
                doubleSkip = false;
                continue;
            }
            word = StringUtil.lstrip(word, "(");
            word = StringUtil.rstrip(word, ")");
            if (word.startsWith("fmeenginehostphysicalmemory") || word.startsWith("fmeenginehostprocessorcount") || word.startsWith("fmequeuedjobsnum_") ||
                    word.startsWith("fmequeuedjobstime_") || word.startsWith("fmequeuedjobstotalcpu_") || word.startsWith("fmequeuedjobstotaltime_") || word.startsWith("fmemaxnumengines_")) {
                engineProp = word;
                doubleSkip = true;
            }
            else if (word.equals("AND") || word.equals("OR")) {
                continue;
            }
            else {
                engineProp = word;
            }
            props.add(engineProp);
        }

        this.engineProps = props;
        return this.engineProps;
    }
}
