/*
 * Holds the resource, path, name and size of one usage file and round-trips them through a
 * PAYG_USAGEFILE element, one attribute each. encodeTo appends the element under a root, and
 * decodeFrom rebuilds the object from the first such child.
 */
package COM.elrolix.fmeserver.api.licensing;

import java.util.Optional;

import org.dom4j.Element;

/**
 * Where a generated dynamic engine usage file was written, encoded as the PAYG_USAGEFILE element.
 */
public class FMEDynamicEngineUsageFileInfo implements IFMEDynamicEngineUsageFileInfo {
	private final String resource_;
	private final String path_;
	private final String name_;
	private final long size_;

	final private static String kXml_Element = "PAYG_USAGEFILE";

	public FMEDynamicEngineUsageFileInfo(String resource, String path, String name, long size) {
		resource_ = resource;
		path_ = path;
		name_ = name;
		size_ = size;
	}

	@Override
	public String getResource() {
		return resource_;
	}

	@Override
	public String getPath() {
		return path_;
	}

	@Override
	public String getName() {
		return name_;
	}

	@Override
	public long getSize() {
		return size_;
	}

	/**
	 * Returns null when root has no PAYG_USAGEFILE child.
	 */
	public static IFMEDynamicEngineUsageFileInfo decodeFrom(Element root) {
		// Only size is parsed, so a missing or non-numeric size throws NumberFormatException.
		// Missing string attributes come back as null.
		return Optional.ofNullable(root.element(kXml_Element))
			.map(node -> new FMEDynamicEngineUsageFileInfo(node.attributeValue("resource"), node.attributeValue("path"),
				node.attributeValue("name"), Long.parseLong(node.attributeValue("size"))))
			.orElse(null);
	}

	@Override
	public void encodeTo(Element root) {
		// The attribute names are literals repeated in decodeFrom, so renaming one means changing
		// both places.
		Element elem = root.addElement(kXml_Element);
		elem.addAttribute("resource", resource_);
		elem.addAttribute("path", path_);
		elem.addAttribute("name", name_);
		// Written as decimal text, so 1048576 becomes "1048576", which parseLong in decodeFrom
		// reads back.
		elem.addAttribute("size", String.valueOf(size_));
	}
}
