package COM.elrolix.utility.packages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.yaml.snakeyaml.Yaml;

/**
 * The identity of a package file (.fpkg): a zip archive whose package.yml names the package
 * with the keys uid, publisher_uid, name and version.
 */
public final class ParsedPackage {

	private static final String kMetadataFile = "package.yml";

	private final String uid_;
	private final String publisherUid_;
	private final String name_;
	private final String version_;

	private ParsedPackage(String uid, String publisherUid, String name, String version) {
		uid_ = uid;
		publisherUid_ = publisherUid;
		name_ = name;
		version_ = version;
	}

	/**
	 * Empty when the file is no readable zip, has no package.yml, or lacks the uid, publisher_uid
	 * or version.
	 */
	public static Optional<ParsedPackage> fromFpkg(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(kMetadataFile);
			if (entry == null)
				return Optional.empty();
			Object yaml;
			try (InputStream in = zip.getInputStream(entry)) {
				yaml = new Yaml().load(in);
			}
			if (!(yaml instanceof Map))
				return Optional.empty();
			Map<?, ?> metadata = (Map<?, ?>) yaml;
			String uid = value(metadata, "uid");
			String publisherUid = value(metadata, "publisher_uid");
			String version = value(metadata, "version");
			if (uid == null || publisherUid == null || version == null)
				return Optional.empty();
			String name = value(metadata, "name");
			return Optional.of(new ParsedPackage(uid, publisherUid, name == null ? uid : name, version));
		} catch (IOException | RuntimeException e) {
			return Optional.empty();
		}
	}

	private static String value(Map<?, ?> metadata, String key) {
		Object value = metadata.get(key);
		return value == null || value.toString().isBlank() ? null : value.toString().trim();
	}

	public String getUid() {
		return uid_;
	}

	public String getPublisherUid() {
		return publisherUid_;
	}

	public String getName() {
		return name_;
	}

	public String getVersion() {
		return version_;
	}

	/** The file name the server stores the package under, "publisherUid.uid-version.fpkg". */
	public String getCanonicalFilename() {
		return PackageIdPair.format(publisherUid_, uid_) + "-" + version_ + ".fpkg";
	}
}
