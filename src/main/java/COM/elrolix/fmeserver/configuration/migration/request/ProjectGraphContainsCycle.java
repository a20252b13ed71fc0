/*
 * Unchecked exception that collects the names of projects on a detected cycle and the project
 * whose search found it; getCycle joins those names with commas.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import java.util.ArrayList;
import java.util.List;

public class ProjectGraphContainsCycle extends RuntimeException {
	String badProject = null;

    List<String> cycle = new ArrayList<>();

	public void setBadProject(String badProject) {
    	this.badProject = badProject;
    }

	public String getBadProject() {
		return badProject;
	}

    public void appendCycleElement(String element) {
		cycle.add(element);
	}

    public String getCycle() {
		return String.join(", ", cycle);
	}
}
