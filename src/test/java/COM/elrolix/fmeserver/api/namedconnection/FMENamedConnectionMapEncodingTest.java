/*
 * Checks that FMENamedConnection's Base64 map encoding returns an equal map with keys in insertion
 * order, including an empty value. Malformed or null input decodes to an empty map.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FMENamedConnectionMapEncodingTest {

	@Test
	void mapSurvivesBase64RoundTripInOrderAndMalformedInputGivesEmptyMap() {
		// A LinkedHashMap fixes key order, so the key-list comparison below checks order and not
		// just equality.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("host", "db.example");
		map.put("port", "5432");
		map.put("empty", "");

		String encoded = FMENamedConnection.mapToBase64EncodedString(map);
		LinkedHashMap<String, String> decoded = FMENamedConnection.base64EncodedStringToMap(encoded);
		assertEquals(map, decoded);
		assertEquals(List.copyOf(map.keySet()), List.copyOf(decoded.keySet()));

		// A truncated message is not valid protobuf: the result is empty, never partial.
		String truncated = encoded.substring(0, encoded.length() / 2);
		assertTrue(FMENamedConnection.base64EncodedStringToMap(truncated).isEmpty());
		assertTrue(FMENamedConnection.base64EncodedStringToMap(null).isEmpty());
	}
}
