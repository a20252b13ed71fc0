/*
 * Round-trips messages in process between the client's request and reply classes and the server's
 * decoder, encoder and response. A decoder takes the raw text and then learns each parameter's
 * type through setParam. After that, its getters return the converted value or throw
 * FMEServerMessageDecoderException, so setParam must come before the matching read. clientSide
 * splits an error reply the way the client does to recover the exception type and message.
 */
package COM.elrolix.fmeserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPRequestMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A request is "APIVERSION=n\0TYPE\0name=value\0...", values of object types being XML; an error
 * reply is "ERROR\0exceptionType\0message".
 */
class FMEServerMessageCodecTest
{
	@Test
	void clientRequestIsDecodedByTheServer() throws Exception
	{
		// The third argument is the client ID, which the decoder later returns and uses in the
		// credential resource.
		FMEServerTCPIPRequestMessage request = new FMEServerTCPIPRequestMessage("REP_GET_ITEM", null, "client1");
		request.appendString("where", "a=b");
		request.appendBool("recursive", true);
		request.appendStringList("names", Arrays.asList("x", "y"));
		// Sent as a string; once declared LONG it must decode as a Long.
		request.appendString("count", "42");

		// The API version prefix is added by hand in front of the serialized request.
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder("APIVERSION=3\0" + request.getSerializedRequest());
		decoder.setParam("where", ParamType.STRING);
		decoder.setParam("recursive", ParamType.BOOLEAN);
		decoder.setParam("names", ParamType.STRINGLIST);
		decoder.setParam("count", ParamType.LONG);

		assertEquals("a=b", decoder.getString("where"));
		assertEquals(true, decoder.getBoolean("recursive"));
		assertEquals(Arrays.asList("x", "y"), decoder.getParam("names"));
		assertEquals(Long.valueOf(42), decoder.getParam("count"));
		assertEquals("client1", decoder.getClientID());
		// The credential's resource is the pair "client" and the client ID.
		assertEquals(Arrays.asList("client", "client1"), decoder.getRequestCredential().getResource());
	}

	@Test
	void encoderOutputDecodesToTheSameValues() throws Exception
	{
		Map<String, String> map = new LinkedHashMap<>();
		map.put("k1", "v1");
		// The empty value checks that it comes back as an empty string, not as a missing key.
		map.put("k2", "");
		List<String> list = Arrays.asList("a", "b c");
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder("NM_GET_TOPICS");

		// The message frame is built by hand, with the encoder producing only the values.
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder("T\0map=" + encoder.encodeStringMap(map)
				+ "\0list=" + encoder.encodeStringList(list));
		decoder.setParam("map", ParamType.STRINGMAP);
		decoder.setParam("list", ParamType.STRINGLIST);

		assertEquals(map, decoder.getParam("map"));
		assertEquals(list, decoder.getParam("list"));
	}

	@Test
	void malformedOrMissingParametersAreRefused() throws Exception
	{
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder("port=abc", new ArrayList<>(), new ArrayList<>());
		decoder.setParam("port", ParamType.INT);

		FMEServerMessageDecoderException e = assertThrows(FMEServerMessageDecoderException.class, () -> decoder.getParam("port"));
		// The tokens hold the parameter name, the declared type and the raw value, in that order.
		assertArrayEquals(new Object[] {"port", "INT", "abc"}, e.getTokens());

		FMEServerMessageDecoder xml = new FMEServerMessageDecoder("tags=<unclosed>", new ArrayList<>(), new ArrayList<>());
		xml.setParam("tags", ParamType.STRINGLIST);
		// A list value whose XML does not parse is refused.
		assertThrows(FMEServerMessageDecoderException.class, () -> xml.getParam("tags"));

		FMEServerMessageDecoder empty = new FMEServerMessageDecoder("other=1", new ArrayList<>(), new ArrayList<>());
		empty.setParam("name", ParamType.STRING);
		// A required read of an absent parameter throws, while the optional read returns the given
		// fallback.
		assertThrows(FMEServerMessageDecoderException.class, () -> empty.getString("name"));
		assertEquals("fallback", empty.getStringOptional("name", "fallback"));
	}

	@Test
	void errorResponseCarriesTheExceptionTypeToTheClient()
	{
		FMEServerResourceHelper helper = new FMEServerResourceHelper(null, null);
		assertEquals(FMEServerExceptionType.AUTHORIZATION, clientSide(FMEServerResponse.createFromException(
				new FMEServerException(FMEServerExceptionType.AUTHORIZATION, "denied")), helper).getExceptionType());
		// An exception that is not an FMEServerException arrives as GENERAL, with its message
		// kept.
		FMEServerException other = clientSide(FMEServerResponse.createFromException(new IllegalStateException("boom")), helper);
		assertEquals(FMEServerExceptionType.GENERAL, other.getExceptionType());
		assertTrue(other.getMessage().contains("boom"), other.getMessage());
	}

	/** Reads a reply as the client does: status, then the exception from the rest. */
	private static FMEServerException clientSide(FMEServerResponse response, FMEServerResourceHelper helper)
	{
		// Splits at the first NUL only, so any NULs later in the reply stay in the exception text.
		String[] parts = response.getResponseBuffer().toString().split("\0", 2);
		// An exception reply must start with the ERROR status.
		assertEquals("ERROR", parts[0]);
		return FMEServerException.getExceptionFromMessage(parts[1], helper);
	}
}
