package COM.elrolix.fmeserver.webui.dataupload;

import COM.elrolix.utility.ds.PathObj;

import java.util.Comparator;

/**
 * Compares paths and translates glob paths to their containing folder.
 */
class GlobAwareComparator implements Comparator<PathObj>
{
	/**
	 * Whether the leaf is a glob pattern or not.
	 *
	 * @param path The path to the file or folder.
	 * @return Whether it's a glob or not.
	 */
	public static boolean isGlob(PathObj path) {
		// Only '*' or '?' in the last component marks a glob. A null path or a null leaf is never
		// a glob.
		return path != null && path.leaf()!=null ? (path.leaf().indexOf('*')!=-1 || path.leaf().indexOf('?')!=-1) : false;
	}

	/**
	 * A glob is replaced by its containing folder. Non-glob paths, including null, come back
	 * unchanged.
	 */
	public static PathObj toAtomic(PathObj path) {
		if (isGlob(path)) {
			final PathObj parent = path.parent();
			if (parent==null)
				return PathObj.of("");
			else
				return parent;
		} else {
			return path;
		}
	}



	/**
	 * Orders paths by their atomic form, so a glob compares as
	 * its containing folder.
	 *
	 * @param path1 Some path.
	 * @param path2 Some path.
	 *
	 * @return The position of order of the two paths,
	 */
	@Override
    public int compare(PathObj path1, PathObj path2) {

		path1 = toAtomic(path1);
		path2 = toAtomic(path2);


		if (path1 == null ) {

			// Nulls sort before every non-null path.
			return path2 == null ? 0 : -1;
		} else if (path2 == null) {

			return 1;
		} else {

			// Two globs in the same folder compare equal here, so a TreeSet using this comparator
			// keeps only one of them.
			return path1.toString().compareTo(path2.toString());
		}
	}
}
