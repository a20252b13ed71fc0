package COM.elrolix.fmeserver;

import java.util.Collections;
import java.util.List;

// helper struct to keep current states of relevant
// data for each lane.
// simplified to ease 'exposure' of data members
// for use as 'struct'.
public class JobRouterDelta {

	public boolean isSuccess = false;
	public String defaultTagName = null;

	/**
	 * These lists default to Collections.emptyList(), which is immutable. Assign a new list before
	 * adding entries.
	 */
	public List<String> enginesToUpdateToTag = Collections.emptyList();
	public List<String> enginesToRemoveFromTag = Collections.emptyList();
	public List<String> enginesToAddToDefault = Collections.emptyList();

	public List<String> reposToAddToTag = Collections.emptyList();
	public List<String> reposToRemoveFromOtherTags = Collections.emptyList();
	public List<String> reposToAddToDefault = Collections.emptyList();
    
}
