package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;

/**
 * A job queue (tag) assigned to an engine, with its priority, its type and the number of jobs the
 * engine has taken from it. The natural order is the order in which an engine polls its queues:
 * lower priority number first, as "_pzero_" (priority zero) is always polled before them; among
 * equal priorities the queue with fewer jobs taken first; then by name, so that no two queues
 * collapse into one entry of a sorted set.
 */
public class JobTagProp implements Comparable<JobTagProp>
{
    private final String name_;
    private int priority_;
    private final FMEJobRouterTagType type_;
    private int count_ = 0;

    public JobTagProp(String name, int priority)
    {
        this(name, priority, FMEJobRouterTagType.STANDARD_SYSTEM);
    }

    public JobTagProp(String name, int priority, FMEJobRouterTagType type)
    {
        name_ = name;
        priority_ = priority;
        type_ = type;
    }

    public String getName()
    {
        return name_;
    }

    public int getPriority()
    {
        return priority_;
    }

    public void setPriority(int priority)
    {
        priority_ = priority;
    }

    public FMEJobRouterTagType getType()
    {
        return type_;
    }

    public int getCount()
    {
        return count_;
    }

    public void setCount(int count)
    {
        count_ = count;
    }

    @Override
    public int compareTo(JobTagProp other)
    {
        int result = Integer.compare(priority_, other.priority_);
        if (result == 0)
        {
            result = Integer.compare(count_, other.count_);
        }
        if (result == 0)
        {
            result = name_.compareTo(other.name_);
        }
        return result;
    }
}
