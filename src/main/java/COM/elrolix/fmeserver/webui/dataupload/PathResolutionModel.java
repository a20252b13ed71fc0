package COM.elrolix.fmeserver.webui.dataupload;

import COM.elrolix.utility.ds.PathObj;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

public class PathResolutionModel {
    /**
     * Hashtable rejects null keys and values, so a null key or null path set throws
     * NullPointerException in addVirtualPathSet.
     */
    private final Map<String, Set<PathObj>> virtpathsetmap_ =
    	new Hashtable<String,Set<PathObj>>();
    
    private final Map<PathObj, String> resolvedfiles_ =
    	new Hashtable<PathObj,String>();
    
    private final Map<PathObj, String> resolvedfolders_ =
    	new Hashtable<PathObj,String>();
    
    private final Set<PathObj> flatpathset_ = new HashSet<PathObj>();

	/**
	 * Adds a virtual path set.
	 * After these are added, the "getPhysicalPathSet" can be called.
	 *
	 * @param sKey The key of the set.
	 * @param paths The virtual paths.
	 */
	public void addVirtualPathSet(String sKey, Set<PathObj> paths) {
		// Replacing a key does not remove the old set's paths from flatpathset_, so they still
		// count toward the range and resolution.
		virtpathsetmap_.put(sKey, paths);

		flatpathset_.addAll(paths);
	}

	/**
	 * Get the range as far as depth is concerned.
	 * @return The range of all added paths.
	 */
	public PathTreeRange getRange() {
		// The range covers every path from every added set combined.
		return new PathTreeRange(flatpathset_);
	}

	/**
	 * resolve all paths to physical ones.
	 */
	public void resolve(FileUploadResponse fures) {
		// Results from any earlier resolve are discarded first.
		resolvedfiles_.clear();
		resolvedfolders_.clear();

		fures.queryPaths(getGlobAwarePathSet(), resolvedfiles_, resolvedfolders_);
	}

	private Set<PathObj> getGlobAwarePathSet() {
		// Globs are queried as their folders, and globs sharing a folder collapse into one entry.
		final Set<PathObj> pathset = new TreeSet<PathObj>(new GlobAwareComparator());
		pathset.addAll(flatpathset_);
		return pathset;
	}

	/**
	 * List of keys.
	 */
	public Set<String> keySet() {
		return virtpathsetmap_.keySet();
	}

	/**
	 * This is how everyone gets the physical paths.
	 * @param sKey				- they key of the set to return.
	 * @param originalValue
	 * @return The physical paths of the set.
	 * @throws NoSuchElementException
	 */
	public Set<String> getPhysicalPathSet(String sKey, String originalValue) throws NoSuchElementException {
		// An unknown key throws NoSuchElementException, with the key as its message.
		if (!virtpathsetmap_.containsKey(sKey)) {
			throw new NoSuchElementException(sKey);
		}

		final Set<String> pathset = new HashSet<String>();

		for (PathObj path : virtpathsetmap_.get(sKey)) {
			final PathObj atomic = GlobAwareComparator.toAtomic(path);

			if (resolvedfiles_.containsKey(atomic) || resolvedfolders_.containsKey(atomic)) {
				if (GlobAwareComparator.isGlob(path)) {
					// Nominally, we have a transformed glob. This may be wrong.
					//
					if (resolvedfolders_.containsKey(atomic)) {

						pathset.add(resolvedfolders_.get(atomic) + '/' + path.leaf());
					} else {

						//
						// this appears to be a glob that held a single file...
						pathset.add(path.toString());
					}
				} else {
					// When both maps hold the path, the file mapping wins.
					if (resolvedfiles_.containsKey(atomic)) {
						pathset.add(resolvedfiles_.get(atomic));
					} else {
						pathset.add(resolvedfolders_.get(atomic));
					}
				}
			} else {

				// no transformation
				// or unresolved.
				if ((originalValue.toLowerCase().indexOf("http:/") == 0) ||
					(originalValue.toLowerCase().indexOf("https:/") == 0) ||
					(originalValue.toLowerCase().indexOf("\"http:/") == 0) ||
					(originalValue.toLowerCase().indexOf("\"https:/") == 0))
				{
					pathset.add(originalValue);
				} else {
					pathset.add(path.toString());
				}
			}
		}

		return pathset;
	}
}
