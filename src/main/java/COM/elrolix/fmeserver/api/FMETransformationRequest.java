/*
 * Models one transformation request: a workspace path, a subsection name and five name/value maps
 * (published parameters, deployment parameters, FME directives, TM directives and NM directives).
 * The request converts between three text forms. The first is the engine string, made of a quoted
 * path, the keyword -XML_PARAMETER, a TRANSFORMATION_REQUEST XML block and any trailing text;
 * initializeFromEngineRequest parses it and toString builds it. The second is an attribute-based
 * TRANSFORMATION_REQUEST element, written by the static addElement(IFMETransformationRequest,
 * Element) and read by the (Node, boolean) constructor. The third is a PROPERTY-based element,
 * written by buildTransformationRequestXml and read by the (Node) constructor. toString caches its
 * output in rawString_ until a setter marks it stale through hasChanged_.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.string.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FMETransformationRequest implements IFMETransformationRequest, IFMEServerMessageConstants
{
  /**
   * Dirty flag for the cached engine string. It starts true so the first toString call builds
   * rawString_. Only the published-parameter, deployment-parameter, FME-directive and subsection
   * setters set it back to true.
   */
  private boolean hasChanged_                 = true;
                                              
  /**
   * Last string built by toString, returned again while hasChanged_ stays false.
   */
  private String rawString_                   = "";
                                              
  private IFMEWorkspace workspaceObject_      = null;
                                              
  /**
   * Text that followed the TRANSFORMATION_REQUEST XML in a parsed engine request. It is kept so
   * toString can append it back unchanged; it is empty for requests not built from an engine
   * string.
   */
  private String engineRequestNonXmlEnding_   = "";
                                              
  private String workspacePath_;
                                              
  private String subsectionName_;
                                              
  /**
   * All five maps are Hashtables, which throw NullPointerException on a null key or value. Every
   * put and putAll below, including those in the constructors, therefore needs non-null names and
   * values.
   */
  private Map<String, String> publishedParameters_        = new Hashtable<String, String>();

  private Map<String, String> deploymentParameters_       = new Hashtable<String, String>();
                                                          
  private Map<String, String> fmeEngineDirectives_        = new Hashtable<String, String>();
                                                          
  /**
   * Values are Objects because the main constructor stores boxed Long, Integer and Boolean values,
   * while both Node constructors store the String text read from XML. The same key can therefore
   * hold different types depending on how the request was built.
   */
  private Map<String, Object> transformationManagerDirectives_ = new Hashtable<String, Object>();
                                        
  private Map<String, String> notificationManagerDirectives_   = new Hashtable<String, String>();

  /**
   * These keys are the PROPERTY names written by buildTransformationRequestXml and matched
   * case-insensitively by the (Node) constructor. keyword, request and notificationMsg get special
   * handling there; every other key becomes a TM directive.
   */
  public static final String kReqKeyKeyword               = "keyword";

  public static final String kReqKeyRequest               = "request";

  public static final String kReqKeyJobID                 = "jobID";

  public static final String kReqKeyDescription           = "description";

  public static final String kReqKeyPriority              = "priority";

  public static final String kReqKeyRequesterHost         = "requesterHost";

  public static final String kReqKeyRequesterResultPort   = "requesterResultPort";

  public static final String kReqKeyNotificationMsg       = "notificationMsg";

  public static final String kReqKeyTag                   = "tag";

  public static final String kReqKeyTTL                   = "ttl";

  public static final String kReqKeyTTC                   = "ttc";

  public static final String kReqKeyRTC                   = "rtc";

  /**
   * Parses the engine request first, which sets the path, parameters, FME directives and trailing
   * text, and only then stores the subsection and TM directives. A parse failure throws before any
   * directive is set. Primitive arguments are autoboxed. A null description, host, tag or
   * directive map makes the Hashtable throw NullPointerException.
   */
  public FMETransformationRequest(String request, String requestKeyword, long jobID, String description, int priority,
                                  String requesterHost, int requesterResultPort, String tag, boolean rtc, long ttl,
                                  long ttc, Map<String, String> notificationDirectives, boolean excludePubParams) throws FMEServerException
  {
    initializeFromEngineRequest(request, excludePubParams);

    subsectionName_ = requestKeyword;

    setTMDirective(kReqKeyJobID, jobID);
    setTMDirective(kReqKeyDescription, description);
    setTMDirective(kReqKeyPriority, priority);
    setTMDirective(kReqKeyRequesterHost, requesterHost);
    setTMDirective(kReqKeyRequesterResultPort, requesterResultPort);
    setTMDirective(kReqKeyTag, tag);
    setTMDirective(kReqKeyRTC, rtc);
    setTMDirective(kReqKeyTTL, ttl);
    setTMDirective(kReqKeyTTC, ttc);
    setNMDirectives(notificationDirectives);
  }

  public FMETransformationRequest(String subsectionName, String workspacePath)
  {
    subsectionName_ = subsectionName;
    workspacePath_ = workspacePath;
  }

  /**
   * Builds the path as repository/base-name/file-name. For example, "Samples" and "austin.fmw"
   * give "Samples/austin/austin.fmw".
   */
  public FMETransformationRequest(String subsectionName, String repositoryName, String workspaceName)
  {
    subsectionName_ = subsectionName;
    // A workspace name without a dot makes lastIndexOf return -1, so substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    workspacePath_ = repositoryName + "/" + workspaceName.substring(0, workspaceName.lastIndexOf(".")) + "/"
        + workspaceName;
  }

  /**
   * Same path rule as the previous constructor, plus each workspace parameter seeded with its
   * default value. Later setPublishedParameter calls overwrite these defaults by name.
   */
  public FMETransformationRequest(String subsectionName, String repositoryName, IFMEWorkspace workspace)
  {
    subsectionName_ = subsectionName;
    workspaceObject_ = workspace;
    String workspaceName = workspaceObject_.getName();
    workspacePath_ = repositoryName + "/" + workspaceName.substring(0, workspaceName.lastIndexOf(".")) + "/"
        + workspaceName;

    for (IFMEParameter param : workspaceObject_.getParameters())
    {
      publishedParameters_.put(param.getName(), param.getDefaultValue());
    }
  }

  /**
   * Reads the PROPERTY children written by buildTransformationRequestXml. Properties are applied
   * in document order, and a repeated name overwrites the earlier value.
   */
  public FMETransformationRequest(Node xFormRequestNode) throws FMEServerException
  {
    List<?> nodes = xFormRequestNode.selectNodes("./PROPERTY");
    for (Iterator<?> iter = nodes.iterator(); iter.hasNext();)
    {
      Node node = (Node)iter.next();
      String name = node.valueOf("@name");
      String value = node.valueOf("@value");
      if ((name != null) && (value != null))
      {
        // Names are compared ignoring case, so "Keyword" or "KEYWORD" also set the subsection. The
        // request property runs the full engine-string parse and throws FMEServerException if that
        // parse fails.
        if (name.equalsIgnoreCase(kReqKeyKeyword))
          subsectionName_ = value;
        else if (name.equalsIgnoreCase(kReqKeyRequest))
          initializeFromEngineRequest(value, false);
        else if (name.equalsIgnoreCase(kReqKeyNotificationMsg))
        {
          // The notificationMsg PROPERTY's own value is ignored; its directives come from the
          // nested NM_DIRECTIVE children.
          List<?> nmDirectiveNodes = node.selectNodes("./NM_DIRECTIVE");

          for (Iterator<?> nmIter = nmDirectiveNodes.iterator(); nmIter.hasNext();)
          {
            Node nmDirectiveNode = (Node)nmIter.next();
            String directiveName = nmDirectiveNode.valueOf("@name");
            String directiveValue = nmDirectiveNode.valueOf("@value");
            setNMDirective(directiveName, directiveValue);
          }
        }
        else
        {
          // Any other name, including jobID, priority and rtc, is stored as its String text. For
          // example, priority "5" stays the String "5", not an Integer.
          setTMDirective(name, value);
        }
      }
    }
  }

  public FMETransformationRequest(Node node, boolean transformationRequestOnly)
  {
    subsectionName_ = node.valueOf("@subsection");
    workspacePath_ = node.valueOf("@workspacepath");

    List<?> pubParamNodes = node.selectNodes("./PUBLISHED_PARAMETER");
    for (Iterator<?> iter = pubParamNodes.iterator(); iter.hasNext();)
    {
      Node pubParamNode = (Node)iter.next();
      String pubParamName = pubParamNode.valueOf("@name");
      String pubParamValue = pubParamNode.valueOf("@value");
      setPublishedParameter(pubParamName, pubParamValue);
    }

    for (Node deployParamNode : node.selectNodes("./DEPLOYMENT_PARAMETER"))
    {
      setDeploymentParameter(deployParamNode.valueOf("@name"), deployParamNode.valueOf("@value"));
    }

    List<?> fmeDirectiveNodes = node.selectNodes("./FME_DIRECTIVE");
    for (Iterator<?> fmeDirectiveIter = fmeDirectiveNodes.iterator(); fmeDirectiveIter.hasNext();)
    {
      Node fmeDirectiveNode = (Node)fmeDirectiveIter.next();
      String directiveName = fmeDirectiveNode.valueOf("@name");
      String directiveValue = fmeDirectiveNode.valueOf("@value");
      setFMEDirective(directiveName, directiveValue);
    }

    // TM directive values come back as Strings even if the written request held numbers or
    // booleans; 42L written as "42" is read back as "42".
    List<?> tmDirectiveNodes = node.selectNodes("./TM_DIRECTIVE");
    for (Iterator<?> tmDirectiveIter = tmDirectiveNodes.iterator(); tmDirectiveIter.hasNext();)
    {
      Node tmDirectiveNode = (Node)tmDirectiveIter.next();
      String directiveName = tmDirectiveNode.valueOf("@name");
      String directiveValue = tmDirectiveNode.valueOf("@value");
      setTMDirective(directiveName, directiveValue);
    }

    List<?> nmDirectiveNodes = node.selectNodes("./NM_DIRECTIVE");
    for (Iterator<?> nmDirectiveIter = nmDirectiveNodes.iterator(); nmDirectiveIter.hasNext();)
    {
      Node nmDirectiveNode = (Node)nmDirectiveIter.next();
      String directiveName = nmDirectiveNode.valueOf("@name");
      String directiveValue = nmDirectiveNode.valueOf("@value");
      setNMDirective(directiveName, directiveValue);
    }
  }

  /**
   * The subsection stays null because engine strings carry none. The workspace path, parameters
   * and FME directives come from the parsed string, and a string without -XML_PARAMETER or with
   * unparsable XML throws FMEServerException.
   */
  public static IFMETransformationRequest getTransformationRequestFromEngineRequest(String engineRequest)
      throws FMEServerException
  {
    FMETransformationRequest request = new FMETransformationRequest(null, null);
    request.initializeFromEngineRequest(engineRequest, false);
    return request;
  }

  /**
   * Returns null both when there is no TRANSFORMATION_REQUEST child and when parsing it throws
   * FMEServerException, so callers cannot tell the two cases apart.
   */
  public static IFMETransformationRequest getTransformationRequestFromNode(Node xFormRequestNode)
  {
    FMETransformationRequest xFormRequest = null;
    Node node = xFormRequestNode.selectSingleNode("./TRANSFORMATION_REQUEST");
    if (node != null)
    {
      try
      {
        xFormRequest = new FMETransformationRequest(node);
      }
      catch (FMEServerException e)
      {
        return null;
      }
    }
    return xFormRequest;
  }

  public static IFMETransformationRequest getTransformationRequestFromNode(Node xFormRequestNode,
                                                                           boolean transformationRequestOnly)
  {
    FMETransformationRequest xFormRequest = null;
    // Returns null only when there is no TRANSFORMATION_REQUEST child, since this constructor
    // declares no checked exception.
    Node node = xFormRequestNode.selectSingleNode("./TRANSFORMATION_REQUEST");
    if (node != null)
    {
      xFormRequest = new FMETransformationRequest(node, transformationRequestOnly);
    }
    return xFormRequest;
  }

  /**
   * Writes one PROPERTY name/value pair under root and returns it, so
   * buildTransformationRequestXml can nest NM_DIRECTIVE children under the notificationMsg
   * property.
   */
  static Element addElement(String name, String value, Element root)
  {
    Element elem = root.addElement("PROPERTY");
    elem.addAttribute("name", name);
    elem.addAttribute("value", value);
    return elem;
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getWorkspacePath()
   */
  @Override
  public String getWorkspacePath()
  {
    return FMEServerUtils.prettyUpString(workspacePath_);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setSubsection(java.lang.String)
   */
  @Override
  public void setSubsection(String subsectionName)
  {
    hasChanged_ = true;
    subsectionName_ = subsectionName;
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getSubsection()
   */
  @Override
  public String getSubsection()
  {
    return FMEServerUtils.prettyUpString(subsectionName_);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setPublishedParameter(java.lang.String, java.lang.String)
   */
  @Override
  public void setPublishedParameter(String parmName, String parmValue)
  {
    hasChanged_ = true;
    publishedParameters_.put(parmName, parmValue);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setPublishedParameters(java.util.Map)
   */
  @Override
  public void setPublishedParameters(Map<String, String> parameters)
  {
    hasChanged_ = true;
    publishedParameters_.putAll(parameters);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getPublishedParameter(java.lang.String)
   */
  @Override
  public String getPublishedParameter(String parmName)
  {
    return FMEServerUtils.prettyUpString(publishedParameters_.get(parmName));
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getPublishedParameters()
   */
  @Override
  public Map<String, String> getPublishedParameters()
  {
    // Returns the backing map itself, not a copy. Entries put through it are stored, but only the
    // setters set hasChanged_, so toString rebuilds its cache only after a setter call.
    return publishedParameters_;
  }

  public void setDeploymentParameter(String name, String value)
  {
    hasChanged_ = true;
    deploymentParameters_.put(name, value);
  }

  @Override
  public void setDeploymentParameters(Map<String, String> parameters)
  {
    hasChanged_ = true;
    deploymentParameters_.putAll(parameters);
  }

  @Override
  public Map<String, String> getDeploymentParameters()
  {
    return deploymentParameters_;
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setFMEDirective(java.lang.String, java.lang.String)
   */
  @Override
  public void setFMEDirective(String directiveName, String directiveValue)
  {
    hasChanged_ = true;
    fmeEngineDirectives_.put(directiveName, directiveValue);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setFMEDirectives(java.util.Map)
   */
  @Override
  public void setFMEDirectives(Map<String, String> directives)
  {
    hasChanged_ = true;
    fmeEngineDirectives_.putAll(directives);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getFMEDirective(java.lang.String)
   */
  @Override
  public String getFMEDirective(String directiveName)
  {
    return FMEServerUtils.prettyUpString(fmeEngineDirectives_.get(directiveName));
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getFMEDirectives()
   */
  @Override
  public Map<String, String> getFMEDirectives()
  {
    return fmeEngineDirectives_;
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setTMDirective(java.lang.String, java.lang.Object)
   */
  @Override
  public void setTMDirective(String directiveName, Object directiveValue)
  {
    // Does not touch hasChanged_, because TM directives are not part of the string toString
    // builds.
    transformationManagerDirectives_.put(directiveName, directiveValue);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setTMDirectives(java.util.Map)
   */
  @Override
  public void setTMDirectives(Map<String, Object> directives)
  {
    transformationManagerDirectives_.putAll(directives);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getTMDirective(java.lang.String)
   */
  @Override
  public Object getTMDirective(String directiveName)
  {
    return transformationManagerDirectives_.get(directiveName);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getTMDirectives()
   */
  @Override
  public Map<String, Object> getTMDirectives()
  {
    return transformationManagerDirectives_;
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#toString()
   */
  @Override
  public String toString()
  {
    // Rebuilds the engine string only when a setter has marked it stale. The output has this
    // shape: quoted path, a space, -XML_PARAMETER, a space, the serialized XML, then the stored
    // trailing text. This is the same layout that initializeFromEngineRequest splits apart. The
    // subsection, TM directives and NM directives are not written.
    if (hasChanged_)
    {
      StringBuilder buf = new StringBuilder();
      // A path already wrapped in double quotes is kept as is. A null path makes quotifyString
      // return null, which StringBuilder appends as the text "null".
      buf.append(quotifyString(workspacePath_));
      buf.append(" ");
      // The single spaces around the keyword matter: the parser takes the path up to one character
      // before the keyword and starts the XML one character after it.
      buf.append("-XML_PARAMETER");
      buf.append(" ");

      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement("TRANSFORMATION_REQUEST");
      for (Map.Entry<String, String> param : publishedParameters_.entrySet())
      {
        Element paramElement = root.addElement("PUBLISHED_PARAMETER");
        paramElement.addAttribute("name", param.getKey());
        // Values are written as element text, the form initializeFromEngineRequest reads with
        // getStringValue. Names are written as stored, so a "--" prefix stripped during parsing is
        // not added back.
        paramElement.addText(param.getValue());
      }
      for (Map.Entry<String, String> param : deploymentParameters_.entrySet())
      {
        root.addElement("DEPLOYMENT_PARAMETER").addAttribute("name", param.getKey()).addText(param.getValue());
      }
      for (Map.Entry<String, String> directive : fmeEngineDirectives_.entrySet())
      {
        Element paramElement = root.addElement("FME_DIRECTIVE");
        paramElement.addAttribute("name", directive.getKey());
        paramElement.addText(directive.getValue());
      }

      // The XML text comes from FMEServerTCPIPRequestMessage.asXML1Dot1 applied to the whole
      // document.
      buf.append(FMEServerTCPIPRequestMessage.asXML1Dot1(doc));
      // Re-attaches whatever followed the XML in the original engine string, so a parsed request
      // round-trips its tail.
      buf.append(engineRequestNonXmlEnding_);
      rawString_ = buf.toString();

      hasChanged_ = false;
    }
    return FMEServerUtils.prettyUpString(rawString_);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setNMDirective(java.lang.String, java.lang.String)
   */
  @Override
  public void setNMDirective(String directiveName, String directiveValue)
  {
    // Does not touch hasChanged_, because NM directives are not part of the toString output.
    notificationManagerDirectives_.put(directiveName, directiveValue);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#setNMDirectives(java.util.Map)
   */
  @Override
  public void setNMDirectives(Map<String, String> directives)
  {
    notificationManagerDirectives_.putAll(directives);
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getNMDirective(java.lang.String)
   */
  @Override
  public String getNMDirective(String directiveName)
  {
    return FMEServerUtils.prettyUpString(notificationManagerDirectives_.get(directiveName));
  }

  /*
   * (non-Javadoc)
   * @see COM.elrolix.fmeserver.api.IFMETransformationRequest#getNMDirectives()
   */
  @Override
  public Map<String, String> getNMDirectives()
  {
    return notificationManagerDirectives_;
  }

  /**
   * Wraps str in double quotes unless it already starts and ends with one. For example, a b.fmw
   * becomes "a b.fmw", while "a b.fmw" is returned unchanged. A null input returns null.
   */
  private String quotifyString(String str)
  {
    if (str == null)
    {
      return str;
    }

    String kDoubleQuote = "\"";

    if (str.startsWith(kDoubleQuote) && str.endsWith(kDoubleQuote))
    {
      return str;
    }

    return kDoubleQuote + str + kDoubleQuote;
  }

  /**
   * Writes the attribute form read by the (Node, boolean) constructor. The subsection and path
   * come through the getters, so prettyUpString is applied to them. TM values go through
   * String.valueOf, which turns a Long 42 into "42".
   */
  public static Element addElement(IFMETransformationRequest transformationRequest, Element root)
  {
    Element elem = root.addElement("TRANSFORMATION_REQUEST");
    elem.addAttribute("subsection", transformationRequest.getSubsection());
    elem.addAttribute("workspacepath", transformationRequest.getWorkspacePath());

    for (Map.Entry<String, String> param : transformationRequest.getPublishedParameters().entrySet())
    {
      Element elemPubParm = elem.addElement("PUBLISHED_PARAMETER");
      elemPubParm.addAttribute("name", param.getKey());
      elemPubParm.addAttribute("value", param.getValue());
    }
    for (Map.Entry<String, String> param : transformationRequest.getDeploymentParameters().entrySet())
    {
      Element elemDeployParm = elem.addElement("DEPLOYMENT_PARAMETER");
      elemDeployParm.addAttribute("name", param.getKey());
      elemDeployParm.addAttribute("value", param.getValue());
    }
    for (Map.Entry<String, String> directive : transformationRequest.getFMEDirectives().entrySet())
    {
      Element elemFMEDirective = elem.addElement("FME_DIRECTIVE");
      elemFMEDirective.addAttribute("name", directive.getKey());
      elemFMEDirective.addAttribute("value", directive.getValue());
    }
    for (Map.Entry<String, Object> directive : transformationRequest.getTMDirectives().entrySet())
    {
      Element elemTMDirective = elem.addElement("TM_DIRECTIVE");
      elemTMDirective.addAttribute("name", directive.getKey());
      elemTMDirective.addAttribute("value", String.valueOf(directive.getValue()));
    }
    for (Map.Entry<String, String> directive : transformationRequest.getNMDirectives().entrySet())
    {
      Element elemNMDirective = elem.addElement("NM_DIRECTIVE");
      elemNMDirective.addAttribute("name", directive.getKey());
      elemNMDirective.addAttribute("value", String.valueOf(directive.getValue()));
    }
    return elem;
  }

  /**
   * Writes the PROPERTY form read by the (Node) constructor, one PROPERTY per argument, with
   * numbers and booleans converted by String.valueOf. notificationDirectives must be non-null, or
   * the loop over its entry set throws NullPointerException.
   */
  public static Element buildTransformationRequestXml(Element root, String request, String requestKeyword, long jobID,
                                                      String description, int priority, String requesterHost,
                                                      int requesterResultPort, String tag, boolean rtc, long ttl,
                                                      long ttc, Map<String, String> notificationDirectives)
  {
    Element elem = root.addElement("TRANSFORMATION_REQUEST");

    addElement(kReqKeyRequest, request, elem);
    addElement(kReqKeyKeyword, requestKeyword, elem);
    addElement(kReqKeyJobID, String.valueOf(jobID), elem);
    addElement(kReqKeyDescription, description, elem);
    addElement(kReqKeyPriority, String.valueOf(priority), elem);
    addElement(kReqKeyRequesterHost, requesterHost, elem);
    addElement(kReqKeyRequesterResultPort, String.valueOf(requesterResultPort), elem);
    addElement(kReqKeyTag, tag, elem);
    addElement(kReqKeyRTC, String.valueOf(rtc), elem);
    addElement(kReqKeyTTL, String.valueOf(ttl), elem);
    addElement(kReqKeyTTC, String.valueOf(ttc), elem);

    // The notificationMsg property carries an empty value; its directives are nested beneath it,
    // where the (Node) constructor looks for them.
    Element elemNotifMsg = addElement(kReqKeyNotificationMsg, "", elem);

    for (Map.Entry<String, String> directive : notificationDirectives.entrySet())
    {
      Element elemNMDirective = elemNotifMsg.addElement("NM_DIRECTIVE");
      elemNMDirective.addAttribute("name", directive.getKey());
      elemNMDirective.addAttribute("value", String.valueOf(directive.getValue()));
    }
    return elem;
  }

  @Override
  public void setResultMode(ResultMode mode)
  {
    // Stores the enum constant's name as a String TM directive, the type getResultMode expects to
    // cast.
    setTMDirective("resultMode", mode.toString());
  }

  @Override
  public ResultMode getResultMode()
  {
    Object value = getTMDirective("resultMode");
    // A missing directive means DEFAULT. A non-String value throws ClassCastException, and a
    // string that matches no constant name exactly throws IllegalArgumentException from valueOf.
    return (value == null) ? ResultMode.DEFAULT : ResultMode.valueOf((String)value);
  }

  @Override
  public void setResultDatasets(List<IFMEDataset> datasets)
  {
    List<String> keywords = new ArrayList<String>();
    for (IFMEDataset dataset : datasets)
    {
      keywords.add(dataset.getName());
    }
    // Passes ":" as the separator to StringUtil.join, with the dataset names in list order. An
    // empty list still stores a value.
    setTMDirective("resultDatasetKeywords", StringUtil.join(":", keywords));
  }

  /**
   * Maps FOLDER to 1 and ZIP to 2; DEFAULT and any other constant map to 0.
   */
  public static int resultModeToInt(ResultMode mode)
  {
    switch (mode)
    {
      case FOLDER:
        return 1;
      case ZIP:
        return 2;
      default:
        return 0;
    }
  }

  /**
   * Inverse of resultModeToInt for 0, 1 and 2. Any other number, such as 7, maps to DEFAULT.
   */
  public static ResultMode intToResultMode(int i)
  {
    switch (i)
    {
      case 1:
        return ResultMode.FOLDER;
      case 2:
        return ResultMode.ZIP;
      default:
        return ResultMode.DEFAULT;
    }
  }

  /**
   * Turns off external general entities, external parameter entities and external DTD loading
   * before parsing. The XML text is then read without fetching or expanding anything outside the
   * string.
   */
  private static Document parseXmlText(String text) throws DocumentException
  {
    SAXReader reader = new SAXReader();
    try
    {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (SAXException e)
    {
      // setFeature throws SAXException when the underlying parser does not recognise a feature. It
      // is rethrown as DocumentException so callers handle one exception type.
      throw new DocumentException(e.getMessage(), e);
    }
    return reader.read(new StringReader(text));
  }

  /**
   * Splits an engine string into path, XML and tail, then loads the XML's parameters and
   * directives into the maps. Existing entries with the same names are overwritten, and others are
   * kept.
   */
  private void initializeFromEngineRequest(String value, boolean excludePubParams) throws FMEServerException
  {
    int idxXmlParam = value.indexOf("-XML_PARAMETER");

    // Without the keyword there is nothing to split on, so the request is rejected.
    if (idxXmlParam == -1)
    {
      throw new FMEServerException("Could not be created from request node.");
    }

    // Takes everything up to the space before the keyword, keeping any quotes. For example,
    // "a.fmw" -XML_PARAMETER <TRANSFORMATION_REQUEST/> X gives the path "a.fmw" with its quotes. A
    // keyword at index 0 makes substring(0, -1) throw StringIndexOutOfBoundsException instead of
    // FMEServerException.
    workspacePath_ = value.substring(0, (idxXmlParam - 1));
    // extract the xml param and deal with it separately

    int endIndex;
    // The XML ends after the first closing tag, or after either spelling of the self-closing tag.
    // The three searches run in that order, so a closing tag is preferred when both forms appear.
    if ((endIndex = value.indexOf("</TRANSFORMATION_REQUEST>")) != -1)
    {
      endIndex = endIndex + "</TRANSFORMATION_REQUEST>".length();
    }
    else if ((endIndex = value.indexOf("<TRANSFORMATION_REQUEST/>")) != -1)
    {
      endIndex = endIndex + "<TRANSFORMATION_REQUEST/>".length();
    }
    else if ((endIndex = value.indexOf("<TRANSFORMATION_REQUEST />")) != -1)
    {
      endIndex = endIndex + "<TRANSFORMATION_REQUEST />".length();
    }
    else
    {
      // With no recognised end tag, the whole rest of the string is treated as XML and the
      // trailing text becomes empty.
      endIndex = value.length();
    }

    // Skips the keyword plus one separator character. The text between that point and endIndex is
    // parsed as XML, and everything from endIndex on becomes engineRequestNonXmlEnding_.
    String xmlParamValue = value.substring(idxXmlParam + "-XML_PARAMETER".length() + 1, endIndex);
    // extract the final portion
    engineRequestNonXmlEnding_ = value.substring(endIndex, value.length());

    Document xmlDoc;
    try
    {
      xmlDoc = parseXmlText(xmlParamValue);
      // Finds the root element only if it is named TRANSFORMATION_REQUEST. With any other root,
      // nothing is loaded beyond the path and trailing text already set.
      Node requestNode = xmlDoc.selectSingleNode("./TRANSFORMATION_REQUEST");
      if (requestNode != null)
      {
        // When excludePubParams is true, published parameters in the XML are skipped, leaving any
        // already in the map unchanged.
        if (!excludePubParams)
        {
          List<?> pubParamNodes = requestNode.selectNodes("./PUBLISHED_PARAMETER");
          if (pubParamNodes != null)
          {
            for (Iterator<?> iterPubParam = pubParamNodes.iterator(); iterPubParam.hasNext();)
            {
              Node pubParamNode = (Node)iterPubParam.next();
              String pubParamName = pubParamNode.valueOf("@name");

              // Strips one leading "--" from the name, so "--COORDSYS" is stored as "COORDSYS".
              if (pubParamName.startsWith("--"))
              {
                pubParamName = pubParamName.substring("--".length());
              }

              // The value is the element's text content, matching how toString writes it.
              String pubParamValue = pubParamNode.getStringValue();

              setPublishedParameter(pubParamName, pubParamValue);
            }
          }
        }

        // Deployment parameter names are stored without any prefix stripping.
        for (Node deployParamNode : requestNode.selectNodes("./DEPLOYMENT_PARAMETER"))
        {
          setDeploymentParameter(deployParamNode.valueOf("@name"), deployParamNode.getStringValue());
        }

        List<?> fmeEngineDirectiveNodes = requestNode.selectNodes("./FME_DIRECTIVE");
        if (fmeEngineDirectiveNodes != null)
        {
          for (Iterator<?> iterFMEDirective = fmeEngineDirectiveNodes.iterator(); iterFMEDirective.hasNext();)
          {
            Node fmeDirectiveNode = (Node)iterFMEDirective.next();
            String fmeDirectiveName = fmeDirectiveNode.valueOf("@name");

            // Strips exactly one leading dash, so "-LOG_FILE" becomes "LOG_FILE" and "--X" becomes
            // "-X".
            if (fmeDirectiveName.startsWith("-"))
            {
              fmeDirectiveName = fmeDirectiveName.substring("-".length());
            }

            String fmeDirectiveValue = fmeDirectiveNode.getStringValue();

            setFMEDirective(fmeDirectiveName, fmeDirectiveValue);
          }
        }
      }
    }
    catch (DocumentException e)
    {
      // A parse failure gets the same message as a missing keyword, and the DocumentException is
      // not attached as the cause.
      throw new FMEServerException("Could not be created from request node.");
    }
  }
}
