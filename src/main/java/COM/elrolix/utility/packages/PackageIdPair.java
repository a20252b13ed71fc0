package COM.elrolix.utility.packages;

import java.util.Optional;

/**
 * The two parts of a package's full id "publisherUid.uid", split at the first ".".
 */
public final class PackageIdPair {

	public final String publisherUid;
	public final String uid;

	private PackageIdPair(String publisherUid, String uid) {
		this.publisherUid = publisherUid;
		this.uid = uid;
	}

	/** Empty when the id lacks a "." or either part is empty. */
	public static Optional<PackageIdPair> fromFullId(String fullId) {
		int dot = fullId == null ? -1 : fullId.indexOf('.');
		if (dot <= 0 || dot == fullId.length() - 1)
			return Optional.empty();
		return Optional.of(new PackageIdPair(fullId.substring(0, dot), fullId.substring(dot + 1)));
	}

	/** The full id, as FMEPackage.getFormattedIdPair gives it. */
	public static String format(String publisherUid, String uid) {
		return publisherUid + "." + uid;
	}
}
