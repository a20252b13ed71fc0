/*
 * Round-trips a transformation request through its engine command text: toString renders the
 * quoted workspace path followed by an XML_PARAMETER block, and
 * getTransformationRequestFromEngineRequest parses that text back, rejecting text without a
 * complete block.
 */
package COM.elrolix.fmeserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FMETransformationRequestTest
{
	@Test
	void requestStringParsesBackToTheSameRequest() throws Exception
	{
		FMETransformationRequest request = new FMETransformationRequest("fmejobsubmitter", "Samples", "austria.fmw");
		// The value holds &, < and >, so an exact round trip shows these survive the XML encoding.
		request.setPublishedParameter("DestDataset", "C:/out & <more>");
		request.setFMEDirective("LOG_FILE", "job.log");

		String text = request.toString();
		// The path is the repository, then the workspace name without its extension, then the
		// workspace file.
		assertTrue(text.startsWith("\"Samples/austria/austria.fmw\" -XML_PARAMETER "), text);

		IFMETransformationRequest parsed = FMETransformationRequest.getTransformationRequestFromEngineRequest(text);
		assertEquals("C:/out & <more>", parsed.getPublishedParameter("DestDataset"));
		assertEquals("job.log", parsed.getFMEDirective("LOG_FILE"));
		assertEquals(text, parsed.toString());
	}

	@Test
	void requestWithoutXmlParameterIsRejected()
	{
		assertThrows(FMEServerException.class,
				() -> FMETransformationRequest.getTransformationRequestFromEngineRequest("\"a/b.fmw\" --X 1"));
		// An opening tag with no closing tag is refused as well.
		assertThrows(FMEServerException.class,
				() -> FMETransformationRequest.getTransformationRequestFromEngineRequest("\"a/b.fmw\" -XML_PARAMETER <TRANSFORMATION_REQUEST>"));
	}
}
