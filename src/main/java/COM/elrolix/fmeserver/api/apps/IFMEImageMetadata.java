package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Size and MIME type of an uploaded image (empty type when the format is not recognised).
 */
public interface IFMEImageMetadata extends IEncodable {
	int getWidth();
	int getHeight();
	String getType();
}
