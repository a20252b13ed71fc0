package COM.elrolix.fmeserver.api.event;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMESystemEvent implements IFMESystemEvent, IFMEServerMessageConstants {

  private String name;
  private Map<String, String> header;
  private String body;

  /** XML constants */
  private static final String kXml_Element = "SYSEVENT";
  private static final String kXml_Name = "name";
  private static final String kXml_Body = "body";
  private static final String kXml_HeaderElement = "HEADER";
  private static final String kXml_HeaderEntryElement = "HEADERENTRY";
  private static final String kXml_HeaderEntryName = "name";
  private static final String kXml_HeaderEntryValue = "value";

  /**
   * Constructs a FMESystemEvent from the specified name, header and body.
   */
  FMESystemEvent(String name, Map<String, String> header, String body) {
    this.name = name;
    this.header = header;
    this.body = body;
  }

  /**
   * Constructs a FMESystemEvent from its XML element; header values are Base64 encoded.
   */
  private FMESystemEvent(Element node) {
    this.name = node.element(kXml_Name).getText();
    this.body = node.element(kXml_Body).getText();

    Element messagesNode = node.element(kXml_HeaderElement);
    this.header = messagesNode.elements(kXml_HeaderEntryElement).stream().collect(Collectors.toMap(
        msgNode -> msgNode.attributeValue(kXml_HeaderEntryName),
        msgNode -> new String(Base64.getDecoder().decode(msgNode.attributeValue(kXml_HeaderEntryValue)), StandardCharsets.UTF_8)));
  }

  /**
   * Returns the system event name
   * @return String The system event name
   */
  @Override
  public String getName() {
    return FMEServerUtils.prettyUpString(name);
  }

  /**
   * Returns the system event properties (or custom header)
   * @return Map<String, String> The system event properties (or custom header)
   */
  @Override
  public Map<String, String> getHeader() {
    return header;
  }

  /**
   * Returns the system event body
   * @return String The system event body
   */
  @Override
  public String getBody() {
    return FMEServerUtils.prettyUpString(body);
  }

  /**
   * Sets a system event property entry
   * @param key  The event property entry key
   * @param value  The system event property entry value
   */
  @Override
  public void setHeader(String key, String value) {
    header.put(key, value);
  }

  /**
   * Decode a FMESystemEvent object from the specified XML document object.
   */
  public static IFMESystemEvent decodeFrom(Element objectNode) {
    return Optional.ofNullable(objectNode.element(kXml_Element))
        .map(FMESystemEvent::new)
        .orElse(null);
  }

  /**
   * Add a XML element which represents the IFMESystemEvent
   * @param obj  The IFMESystemEvent instance to encode
   * @param root  The element to add the system event element to
   * @return  The added system event element
   */
  public static Element addElement(IFMESystemEvent obj, Element root) {
    Element systemEventElem = root.addElement(kXml_Element);
    Element nameElem = systemEventElem.addElement(kXml_Name);
    nameElem.addText(obj.getName());
    Element bodyElem = systemEventElem.addElement(kXml_Body);
    bodyElem.addText(removeIllegalCharacters(obj.getBody()));
    Element messagesElem = systemEventElem.addElement(kXml_HeaderElement);
    for (Map.Entry<String, String> entry : obj.getHeader().entrySet()) {
      Element messageElem = messagesElem.addElement(kXml_HeaderEntryElement);
      messageElem.addAttribute(kXml_HeaderEntryName, entry.getKey());
      String sRawValue = entry.getValue();
      String encoded = sRawValue == null ? "" : Base64.getEncoder().encodeToString(sRawValue.getBytes(StandardCharsets.UTF_8));
      messageElem.addAttribute(kXml_HeaderEntryValue, encoded);
    }
    return systemEventElem;
  }

  /**
   * Encode this FMESystemEvent into the specified XML document object.
   */
  @Override
  public void encodeTo(Element root) {
    addElement(this, root);
  }

  /**
   * Decode a list of FMESystemEvent objects from the specified XML document object.
   */
  public static List<IFMESystemEvent> decodeListFrom(Element objectNode) {
    return objectNode.elements(kXml_Element).stream().map(FMESystemEvent::new)
        .collect(Collectors.toList());
  }

  private static String removeIllegalCharacters(String body) {
    // strip NUL characters, which are not allowed in XML
    return body.replaceAll("\u0000", "");
  }

}
