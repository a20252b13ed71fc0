/*
 * Renders an arbitrary HTML element from a JSP tag. The tag name is restricted to word characters.
 * Attributes come from an "items" map and from dynamic attributes, collected in an attribute set
 * that refuses the "items" and "tagname" keys and merges repeated class values. doTag writes the
 * opening tag with its attributes, then the tag body, then the closing tag; a disabled tag gains
 * disabled="true".
 */
package COM.elrolix.fmeserver.webui.jsp;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

@SuppressWarnings("unchecked")
public class HTMLElementTag extends SimpleTagSupport implements DynamicAttributes {

  final private static String HTMLAttr_Class = "class";
  final private static String HTMLAttr_Disabled = "disabled";

  final private static Pattern PTN_ValidTagName = Pattern.compile("^\\w+$");

  /** attribute collection */
  final protected HTMLTagAttribsImpl attributes = new HTMLTagAttribsImpl("items", "tagname");

  private String tagname;
  /**
   * While true, attributes with empty values are still written out.
   */
  private boolean emptyattrs = true;
  private boolean enabled = true;

  public HTMLElementTag() {
    super();
  }

  /**
   * The body writes straight into the same JspWriter, between the opening and closing tags.
   */
  public void doTag() throws JspException, IOException {
    JspWriter out = getJspContext().getOut();

    // disable element in attribute list
    if (!this.enabled)
      this.attributes.put(HTMLAttr_Disabled, Boolean.toString(true));

    out.append('<').append(this.tagname);
    this.attributes.append(out, this.emptyattrs);
    out.append('>');

    // invoke body
    JspFragment body = getJspBody();
    if (body != null) body.invoke(null);

    // close element
    out.append("</").append(this.tagname).append('>');
  }

  public static String addCSS(String sClass1, String sClass2) {
    return addCSS(new String[] {sClass1, sClass2});
  }

  /**
   * Joins the non-null, non-empty class names with single spaces, for example ("a", null, "", "b")
   * gives "a b". The final trim also strips whitespace at the outer edges of the first and last
   * names.
   */
  public static String addCSS(String... sClasses) {
    StringBuffer sbCSS = new StringBuffer();

    for (String sCSSClass : sClasses) {
      if (sCSSClass != null && !sCSSClass.isEmpty())
        sbCSS.append(sCSSClass).append(' ');
    }

    if (sbCSS.length() > 0)
      sbCSS.deleteCharAt(sbCSS.length() - 1);

    return sbCSS.toString().trim();
  }

  public void setEnabled(boolean b) {
    this.enabled = b;
  }

  /**
   * "div" is accepted, while "my-tag" or "div onclick" throws IllegalArgumentException.
   */
  public void setTagname(String tagname) {
    if (PTN_ValidTagName.matcher(tagname).matches())
      this.tagname = tagname;
    else
      throw new IllegalArgumentException(tagname);
  }

  /**
   * Removes the "class" and "disabled" keys from the caller's map itself before copying the rest.
   * The mere presence of "disabled" turns the element off, whatever its value.
   */
  public void setItems(Map items) {
    // handle, assign and clean 'class'
    String sClass = (String) items.remove(HTMLAttr_Class);
    if (sClass != null)
      this.attributes.addClass(sClass);

    // check for 'disabling' behaviour attr
    if (items.containsKey(HTMLAttr_Disabled)) {
      this.enabled = false;
      items.remove(HTMLAttr_Disabled);
    }

    this.attributes.putAll(items);
  }

  public void setEmptyAttrs(boolean b) {
    this.emptyattrs = b;
  }

  @Override
  public void setDynamicAttribute(String ns, String name, Object val) throws JspException {
    String sVal = val.toString();

    // clean & append class
    if (name.equalsIgnoreCase(HTMLAttr_Class))
      this.attributes.addClass(sVal);
    else
      this.attributes.put(name, sVal);
  }
}
