package COM.elrolix.web.validator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The rules of a form-validation document:
 * <pre>
 * &lt;SafeXMLValidator version="1.1"&gt;
 *   &lt;rule for="VAR" required="true|false" type="integer|number|boolean|email|url"
 *         minlength="N" maxlength="N" min="X" max="X" pattern="REGEX" options="a%b"
 *         equals="OTHERVAR" message="TEXT"/&gt;
 *   &lt;element name="VAR" .../&gt;
 * &lt;/SafeXMLValidator&gt;
 * </pre>
 * Every attribute of a rule but <code>for</code> is optional. The <code>element</code> elements
 * describe the form for the browser and take no part in validation. The doctype is not loaded.
 * Each check is a procedure named by its attribute; a disabled procedure is not run. Procedures
 * this validator does not know, such as <code>unique</code> (which needs the server's data), are
 * left to the browser.
 */
public class XMLValidator
{
	private final List<Element> rules_ = new ArrayList<Element>();
	private final Set<String> disabled_ = new HashSet<String>();

	public XMLValidator(URL url) throws DocumentException
	{
		if (url == null)
			throw new DocumentException("No validation document");
		final SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		final Document doc = reader.read(url);
		for (Element rule : doc.getRootElement().elements("rule"))
			rules_.add(rule);
	}

	public void setProcEnabled(String sProc, boolean bEnabled)
	{
		if (bEnabled)
			disabled_.remove(sProc);
		else
			disabled_.add(sProc);
	}

	boolean isProcEnabled(String sProc)
	{
		return !disabled_.contains(sProc);
	}

	List<Element> getRules()
	{
		return Collections.unmodifiableList(rules_);
	}
}
