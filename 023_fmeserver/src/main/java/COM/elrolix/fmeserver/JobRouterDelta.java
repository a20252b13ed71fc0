package COM.elrolix.fmeserver;

import java.util.Collections;
import java.util.List;

/**
 * The result of applying a JobRouter configuration delta. It indicates whether
 * the delta was successfully applied and if it was, what work needs to be done
 * to apply the delta to the engines.
 *
 */
public class JobRouterDelta {

    // If true, tag configuration was persisted.
    public boolean isSuccess = false;

    // Name of a new default tag or null if no change.
    public String defaultTagName = null;

    // Engines that must have a new tag applied.
    public List<String> enginesToUpdateToTag = Collections.emptyList();

    // Engines that must have tags removed.
    public List<String> enginesToRemoveFromTag = Collections.emptyList();

    // Engines that must have the default tag applied.
    public List<String> enginesToAddToDefault = Collections.emptyList();

    // Repositories that must have the default tag applied.
    public List<String> reposToAddToDefault = Collections.emptyList();

}
