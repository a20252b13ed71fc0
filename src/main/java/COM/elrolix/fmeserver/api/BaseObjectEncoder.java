/*
 * Writes string maps and string lists as child elements of a dom4j element and reads them back.
 * Every key and value passes through wwjdEncode on the way out and wwjdDecode on the way in. Each
 * writer adds one STRINGMAP or STRINGLIST element whose entry children carry the values as
 * attributes. The matching reader looks for that element under the node it is given, so it must
 * get the same element that was passed to the writer as root. Long lists are read as string lists
 * and parsed entry by entry.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

public class BaseObjectEncoder implements IFMEServerMessageConstants{

  public static void addStringMapElement(Element root,Map<String,String> value)
  {
  	
    Element map = root.addElement("STRINGMAP");
    Set<Entry<String, String>> set = value.entrySet();
    Iterator<Entry<String, String>> iterator = set.iterator();
    while(iterator.hasNext())
    {
      Map.Entry mapEntry = (Map.Entry) iterator.next();
      Element entryElement=map.addElement("STRINGMAP_ENTRY");
      entryElement.addAttribute("key", WWJDParser.wwjdEncode((String)mapEntry.getKey()));
      entryElement.addAttribute("value", WWJDParser.wwjdEncode((String)mapEntry.getValue()));
    }

  	
  }
  
  
  public static Map<String,String> getStringMapFromNode(Node root)
  {
    Map<String,String> map=new HashMap<String,String>();
    // A root with no STRINGMAP child leaves node null, so the next line throws
    // NullPointerException; when there are several, only the first is read.
    Node node = root.selectSingleNode("STRINGMAP");
    List nodes = node.selectNodes("STRINGMAP_ENTRY");
    for (Iterator iter = nodes.iterator(); iter.hasNext();) {
    	Node entryNode = (Node) iter.next();
      String key=WWJDParser.wwjdDecode(entryNode.valueOf("@key"));
      String val=WWJDParser.wwjdDecode(entryNode.valueOf("@value"));
      // A key that appears in more than one entry keeps the value of its last entry.
      map.put(key, val);
    }
    return map; 
  }
  
  public static void addStringListElement(Element root,List<String> values)
  {
    Element map = root.addElement("STRINGLIST");
    for(String value : values){
      Element entryElement = map.addElement("STRINGLIST_ENTRY");
      entryElement.addAttribute("value", WWJDParser.wwjdEncode(value));
    }    
  }
  
  
  public static List<String> getStringListFromNode(Node root)
  {
    List<String> values = new ArrayList<String>();
    // A missing STRINGLIST child fails the same way as the map reader does: node is null and
    // selectNodes throws NullPointerException.
    Node node = root.selectSingleNode("STRINGLIST");
    List nodes = node.selectNodes("STRINGLIST_ENTRY");
    for (Iterator iter = nodes.iterator(); iter.hasNext();) {
      Node entryNode = (Node) iter.next();
      String val=WWJDParser.wwjdDecode(entryNode.valueOf("@value"));
      values.add(val);
    }
    return values; 
  }

  /**
   * Reads the list that appendLongList sends as a string list.
   */
  public static List<Long> getLongListFromNode(Node root)
  {
    List<Long> values = new ArrayList<Long>();
    for (String value : getStringListFromNode(root)) {
      // A value that is not a decimal long, for example "12a", makes Long.valueOf throw
      // NumberFormatException, and nothing is returned.
      values.add(Long.valueOf(value));
    }
    return values;
  }
}
