/*
 * Works out, from a set of paths, the deepest shared leading folder and how many levels lie below
 * it. DataUploadHelper uses these two values to narrow a listing request to that subtree and
 * depth.
 */
package COM.elrolix.fmeserver.webui.dataupload;

import COM.elrolix.utility.ds.PathObj;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Holds the "range" of the path tree.
 */
class PathTreeRange
{
	private final PathObj pLeading_;
	private final int nRelativeDepth_;

	public PathTreeRange(Collection<PathObj> pathset) {
		final TreeSet<PathObj> sorted = new TreeSet<PathObj>();
		int maxDepth = 0;

		for (PathObj path : pathset) {
			if (path.count>maxDepth)
				maxDepth = path.count;
			
			sorted.add(path);
		}

		int commonDepth = 0;
		PathObj pLeading = null;
		// An empty set leaves the leading path null, and both the maximum depth and the common
		// depth stay 0.
		if (!pathset.isEmpty()) {
			// Counts the leading components that the first and last sorted paths share, stopping
			// at the shorter path's length.
			for (commonDepth = 0; commonDepth<sorted.first().count && commonDepth<sorted.last().count; commonDepth++)
			{
				if (!sorted.first().component[commonDepth].equals(sorted.last().component[commonDepth]))
					break;
			}
			pLeading = sorted.first().until(commonDepth);

			// If the common prefix is itself one of the paths, the code steps up one level so that
			// path stays inside the range. For example, {a/b, a/b/c} gives prefix a/b, which is in
			// the set, so the leading path becomes a and the relative depth is 3 - 1 = 2.
			if (sorted.contains(pLeading)) {
				pLeading = pLeading.parent();
				commonDepth--;
			}
		}
		pLeading_ = pLeading;

		nRelativeDepth_ = maxDepth  - commonDepth;
	}

	public String getLeadingPath() {
		return pLeading_==null ? "" : pLeading_.toString();
	}

	public int getRelativeDepth() {
		return nRelativeDepth_;
	}

	public int getAbsoluteDepth() {
		// Adds back the leading path's component count to give the depth from the root, which is 2
		// + 1 = 3 for {a/b, a/b/c}.
		return nRelativeDepth_ + (pLeading_==null ? 0 : pLeading_.count);
	}
}
