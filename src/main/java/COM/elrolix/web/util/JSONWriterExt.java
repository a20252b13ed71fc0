package COM.elrolix.web.util;

import java.io.Flushable;
import java.io.IOException;

import org.json.JSONWriter;

/**
 * A JSON writer whose output can be flushed.
 */
public class JSONWriterExt extends JSONWriter
{
	public JSONWriterExt(Appendable out)
	{
		super(out);
	}

	public void flush() throws IOException
	{
		if (writer instanceof Flushable)
			((Flushable) writer).flush();
	}
}
