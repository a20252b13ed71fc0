/*
 * Builds a containment graph over a category's projects and iterates them so that each project
 * comes after every project it contains. fromProjectCategory copies the "projects" list,
 * buildGraph records parent-to-child edges and clears the root flag of each contained project, and
 * topologicalSort runs a depth-first search that fills sorted or throws ProjectGraphContainsCycle.
 * getTopLevelProject caches the first root it finds.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.api.project.IFMEProjectItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.utility.CacheableOptional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

public class ProjectGraph implements Iterable<IFMEConfigurationItem> {
	private final ArrayList<IFMEConfigurationItem> projects;
	/**
	 * adjacencyMatrix[i][j] is true when project i lists project j as a PROJECT-type child;
	 * indices are positions in projects.
	 */
	private final boolean[][] adjacencyMatrix;
	/**
	 * Post-order of the search: each index is placed after every index reachable from it.
	 */
	private final int[] sorted;

	/**
	 * Starts true for every project and is cleared once another project names it as a child.
	 */
	private final boolean[] roots;

	private final CacheableOptional<IFMEConfigurationItem> topLevelProject = new CacheableOptional<>();

	/**
	 * Zero-length arrays make iteration yield nothing and getTopLevelProject return empty.
	 */
	private ProjectGraph() {
		projects = new ArrayList<>();
		roots = new boolean[0];
		adjacencyMatrix = new boolean[0][0];
		sorted = new int[0];
	}

	private ProjectGraph(List<IFMEConfigurationItem> items) {
		projects = new ArrayList<>();
		projects.addAll(items);

		roots = new boolean[projects.size()];
		Arrays.fill(roots, true);

		adjacencyMatrix = new boolean[projects.size()][projects.size()];
		sorted = new int[projects.size()];
	}

	public static ProjectGraph empty() {
		return new ProjectGraph();
	}

	public static ProjectGraph fromProjectCategory(IFMEConfigurationItem projectCat) {
		ProjectGraph graph = new ProjectGraph(projectCat.getItems("projects"));

		// buildGraph must run before topologicalSort, because the sort reads only adjacencyMatrix.
		graph.buildGraph();

		graph.topologicalSort();

		return graph;
	}

	public Optional<IFMEConfigurationItem> getTopLevelProject() {
		// Example: if A contains B, roots is {A: true, B: false}, so A is returned. When several
		// roots exist, only the first in list order is returned. A returned graph with projects
		// always has a root, because a graph with no root would contain a cycle, and the sort
		// throws on cycles.
		return topLevelProject.computeIfAbsent(() -> {
			return IntStream.range(0, projects.size())
					.filter((i) -> roots[i])
					.mapToObj(projects::get)
					.findFirst();
		});
	}

	private void buildGraph() {
		Map<String, Integer> uuidToIndex = new HashMap<>();

		for (int i = 0; i < projects.size(); i++) {
			IFMEConfigurationItem item = projects.get(i);

			// Keys are item names; a duplicate name keeps the later index, so edges to that name
			// go to the last such item.
			uuidToIndex.put(item.getName(), i);
		}

		for (int i = 0; i < projects.size(); i++) {
			IFMEConfigurationItem item = projects.get(i);
			List<IFMEConfigurationItem> children = item.getItems("project_items");
			for (IFMEConfigurationItem child : children) {
				String itemType = child.getStringAttribute("itemtype");
				// Children whose itemtype is not PROJECT, compared case-insensitively, add no
				// edge.
				if (!itemType.equalsIgnoreCase(IFMEProjectItem.FMEProjectItemType.PROJECT.toString())) {
					continue;
				}
				String childUUID = child.getStringAttribute("itemname");
				Integer childIndex = uuidToIndex.get(childUUID);
				// A child that names a project outside this category is ignored and leaves roots
				// unchanged.
				if (childIndex != null) {
					adjacencyMatrix[i][childIndex] = true;
					roots[childIndex] = false;
				}
			}
		}
	}

	private void topologicalSort() {
		int index = 0;
		boolean[] visited = new boolean[adjacencyMatrix.length];
		boolean[] onCurrentPath = new boolean[adjacencyMatrix.length];

		for (int i = 0; i < adjacencyMatrix.length; i++) {
			if (!visited[i]) {
				try {
					index = visit(index, visited, onCurrentPath, i);
				} catch (ProjectGraphContainsCycle e) {
					// Records the project where this outer search started, which may not be on the
					// cycle itself.
					e.setBadProject(projects.get(i).getStringAttribute("name"));
					throw e;
				}
			}
		}
	}

	private int visit(int index, boolean[] visited, boolean[] onCurrentPath, int i) {
		// Reaching a node that is still on the current path means a back edge, so the graph has a
		// cycle. The names on the path are collected in index order, not path order.
		if (onCurrentPath[i]) {
			ProjectGraphContainsCycle e = new ProjectGraphContainsCycle();

			for (int s  = 0; s < onCurrentPath.length; s++) {
				if (onCurrentPath[s]) {
					e.appendCycleElement(projects.get(s).getStringAttribute("name"));
				}
			}

			throw e;
		}
		if (visited[i]) {
			return index;
		}

		onCurrentPath[i] = true;

		for (int j = 0; j < adjacencyMatrix.length; j++) {
			if (adjacencyMatrix[i][j]) {
				index = visit(index, visited, onCurrentPath, j);
			}
		}

		onCurrentPath[i] = false;
		visited[i] = true;
		// Written only after all children are placed, so with A containing B, sorted becomes [B,
		// A].
		sorted[index++] = i;


		return index;
	}

	@Override
	public Iterator<IFMEConfigurationItem> iterator() {
		return new Iterator<IFMEConfigurationItem>() {
			private int index;

			{
				index = 0;
			}

			@Override
			public boolean hasNext() {
				return index < sorted.length;
			}

			@Override
			public IFMEConfigurationItem next() {
				// Maps each sorted position back to its item, so items come out in the order the
				// search produced.
				return projects.get(sorted[index++]);
			}
		};
	}

	public boolean isEmpty() {
		return projects.isEmpty();
	}
}
