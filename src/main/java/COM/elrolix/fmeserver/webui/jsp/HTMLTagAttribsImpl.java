package COM.elrolix.fmeserver.webui.jsp;

import COM.elrolix.web.util.MetaChars;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Attribute map for one element. Names are stored in lower case by put, and the exclusion test
 * ignores case.
 */
class HTMLTagAttribsImpl {
  /** Contains attribute definitions */
  private final Map<String,String> attributes = new Hashtable<String,String>();
  /**
   * The comparator ignores case, so excluding "items" also blocks "Items".
   */
  private final Set<String> exclude = new TreeSet<String>(new Comparator<String>() {
    public int compare(String o1, String o2) {
      return o1.compareToIgnoreCase(o2);
    }});

  public HTMLTagAttribsImpl(String... vsExclude) {
    this.exclude.addAll(Arrays.asList(vsExclude));
  }

  public HTMLTagAttribsImpl(HTMLTagAttribsImpl copy) {
    this.attributes.putAll(copy.attributes);
    this.exclude.addAll(copy.exclude);
  }

  public void exclude(String... vsExclude) {
    this.exclude.addAll(Arrays.asList(vsExclude));
  }

  public void append(Appendable out) throws IOException {
    append(out, true);
  }

  public void append(Appendable out, boolean bIncludeEmpties) throws IOException {
    // A Hashtable has no set iteration order, so attributes may come out in any order.
    for (Map.Entry<String,String> ent : this.attributes.entrySet()) {
      String value = ent.getValue();

      if (!value.isEmpty() || bIncludeEmpties) {
        // The value is HTML-escaped; the name is written as it is.
        out.append(' ').append(ent.getKey()).append("=\"").append(MetaChars.escapeHTMLEnt(value)).append('"');
      }
    }
  }

  /**
   * Put an attribute name/value pair into the collection
   *
   * @param sName attribute name
   * @param sValue string-obj value
   * @return true if the value was stored, false if the name is excluded or the value is null
   */
  public boolean put(String sName, String sValue) {
    if (this.exclude.contains(sName)) {
      return false;
    } else if (sValue != null) {
      // set new value
      this.attributes.put(sName.toLowerCase(), sValue);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Copy and add items to this set of attributes
   *
   * @param items map of key/values
   */
  public void putAll(Map items) {
    // Keys from the raw map are turned into strings, and null values are skipped.
    for (Map.Entry ent : (Set<Map.Entry>)items.entrySet()) {
      String sKey = ent.getKey().toString();

      // "excluded" keys
      if (this.exclude.contains(sKey)) continue;
      // don't process NULL values
      Object value = ent.getValue();
      if (value == null) continue;

      put(sKey, value.toString());
    }
  }

  public boolean has(String sName) {
    return this.attributes.containsKey(sName.toLowerCase());
  }

  public String pop(String sName) {
    return this.attributes.remove(sName.toLowerCase());
  }

  public boolean addClass(String sClass) {
    return addClass(sClass, true);
  }

  public boolean addClass(String sClass, boolean bAppend) {
    final String sAttr = "class";
    // element cant handle a class attribute
    if (this.exclude.contains(sAttr)) return false;

    // If the class is "a", then addClass("b") gives "a b", and addClass("b", false) gives "b a".
    if (this.attributes.containsKey(sAttr)) {
      this.attributes.put(sAttr, bAppend ?
        this.attributes.get(sAttr) + ' ' + sClass : sClass + ' ' + this.attributes.get(sAttr));
    } else {
      this.attributes.put(sAttr, sClass);
    }

    return true;
  }

  public boolean addStyle(String sStyle) {
    return addStyle(sStyle, true);
  }

  public boolean addStyle(String sStyle, boolean bAppend) {
    final String sAttr = "style";
    // element cant handle a style attribute
    if (this.exclude.contains(sAttr)) return false;

    if (this.attributes.containsKey(sAttr)) {
      // Styles are joined with ';', e.g. "color:red" then "margin:0" gives "color:red;margin:0".
      this.attributes.put(sAttr, bAppend ?
        this.attributes.get(sAttr) + ';' + sStyle : sStyle + ';' + this.attributes.get(sAttr));
    } else {
      this.attributes.put(sAttr, sStyle);
    }

    return true;
  }

  @Override
  public String toString() {
    return this.attributes.toString();
  }
}
