package COM.elrolix.fmeserver.api;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * FMETransformationRequest is a data object
 *
 */
public class FMETransformationRequest implements IFMETransformationRequest, IFMEServerMessageConstants
{
    /**
     * Set when the request changes; cleared by toString once the request
     * string has been rebuilt. While unset, toString returns the cached string.
     */
    private boolean hasChanged_ = true;

    /**
     * Cached request string built by toString.
     */
    private String rawString_ = "";

    /**
     * Part of the engine request that follows the closing
     * TRANSFORMATION_REQUEST tag.
     */
    private String engineRequestNonXmlEnding_ = "";

    /**
     * The path of the workspace to run.
     */
    private String workspacePath_;

    /**
     * The subsection name to use to run the transformation request.
     */
    private String subsectionName_;

    /**
     * Published parameter name-value pairs.
     */
    private final Map<String, String> publishedParameters_ = new HashMap<String, String>();

    /**
     * Deployment parameter name-value pairs.
     */
    private final Map<String, String> deploymentParameters_ = new HashMap<String, String>();

    /**
     * Engine directive name-value pairs.
     */
    private final Map<String, String> fmeEngineDirectives_ = new HashMap<String, String>();

    /**
     * The transformation manager request - they are key value pairs,
     * (String key, Object value).
     */
    private final Map<String, Object> transformationManagerDirectives_ = new HashMap<String, Object>();

    /**
     * The notification manager request - they are key value pairs, both of type
     * (String, String)
     */
    private final Map<String, String> notificationManagerDirectives_ = new HashMap<String, String>();

    /**
     * TM directive keys filled in by fromEngineRequest.
     */
    private static final String kReqKeyJobID = "jobID";
    private static final String kReqKeyDescription = "description";
    private static final String kReqKeyPriority = "priority";
    private static final String kReqKeyRequesterHost = "requesterHost";
    private static final String kReqKeyRequesterResultPort = "requesterResultPort";
    private static final String kReqKeyTag = "tag";
    private static final String kReqKeyTTL = "ttl";
    private static final String kReqKeyTTC = "ttc";
    private static final String kReqKeyRTC = "rtc";

    /**
     * Used by fromEngineRequest; the fields are filled in there.
     */
    private FMETransformationRequest(String request,
                                     String requestKeyword,
                                     long jobID,
                                     String description,
                                     int priority,
                                     String requesterHost,
                                     int requesterResultPort,
                                     String tag,
                                     boolean rtc,
                                     long ttl,
                                     long ttc,
                                     Map<String, String> notificationDirectives,
                                     boolean excludePubParams)
       throws FMEServerException
    {

    }

    /**
     * Creates a TransformationRequest object from the given arguments.
     *
     * @param request - the full request string.
     * @param requestKeyword - the engine request keyword
     * @param jobID
     * @param description - job description
     * @param priority
     * @param requesterHost
     * @param requesterResultPort
     * @param tag
     * @param rtc
     * @param ttl
     * @param ttc
     * @param notificationDirectives
     * @param excludePubParams - whether to exclude parsing published parameters of the workspace.
     *
     * @throws FMEServerException
     */
    public static FMETransformationRequest fromEngineRequest(String request,
                                                             String requestKeyword,
                                                             long jobID,
                                                             String description,
                                                             int priority,
                                                             String requesterHost,
                                                             int requesterResultPort,
                                                             String tag,
                                                             boolean rtc,
                                                             long ttl,
                                                             long ttc,
                                                             Map<String, String> notificationDirectives,
                                                             boolean excludePubParams)
       throws FMEServerException
    {
       FMETransformationRequest req = new FMETransformationRequest(request, requestKeyword, jobID, description, priority, requesterHost, requesterResultPort, tag, rtc, ttl, ttc, notificationDirectives, excludePubParams);
       // The same excludePubParams flag is passed on. When it is true, no published parameters are
       // parsed, so a rebuilt toString leaves them out.
       req.initializeFromEngineRequest(request, excludePubParams);

       // The engine request string carries no subsection, so it comes from the keyword.
       req.subsectionName_ = requestKeyword;

       // Primitive arguments are boxed, so jobID, priority, rtc, ttl and ttc are stored as Long,
       // Integer and Boolean values.
       req.setTMDirective(kReqKeyJobID, jobID);
       req.setTMDirective(kReqKeyDescription, description);
       req.setTMDirective(kReqKeyPriority, priority);
       req.setTMDirective(kReqKeyRequesterHost, requesterHost);
       req.setTMDirective(kReqKeyRequesterResultPort, requesterResultPort);
       req.setTMDirective(kReqKeyTag, tag);
       req.setTMDirective(kReqKeyRTC, rtc);
       req.setTMDirective(kReqKeyTTL, ttl);
       req.setTMDirective(kReqKeyTTC, ttc);

       // HashMap.putAll throws NullPointerException when notificationDirectives is null.
       req.setNMDirectives(notificationDirectives);

       return req;
    }

    /**
     * Creates a transformation request. Point the request to an FME
     * workspacePath on the local file system.
     *
     * @param subsectionName the subsection to use for this request
     * @param workspacePath must specify the full path of the FME
     * workspace.
     */
    public FMETransformationRequest(String subsectionName,
                                    String workspacePath)
    {
        this.subsectionName_ = subsectionName;
        this.workspacePath_ = workspacePath;
    }

    /**
     * Creates a transformation request
     *
     * @param subsectionName the subsection to use for this request
     * @param repositoryName
     * @param workspaceName
     */
    public FMETransformationRequest(
          String subsectionName,
          String repositoryName,
          String workspaceName)
    {
        subsectionName_ = subsectionName;
        // Example: repository "Samples" and workspace "austin.fmw" give
        // "Samples/austin/austin.fmw". A name without a dot makes lastIndexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException.
        workspacePath_ = repositoryName + "/" + workspaceName.substring(0, workspaceName.lastIndexOf(".")) + "/" + workspaceName;
    }

    /**
     * @param subsectionName
     * @param repositoryName
     * @param workspace
     */
    public FMETransformationRequest(
          String subsectionName,
          String repositoryName,
          IFMEWorkspace workspace)
    {
        subsectionName_ = subsectionName;

        String workspaceName = workspace.getName();
        workspacePath_ = repositoryName + "/"  + workspaceName.substring(0, workspaceName.lastIndexOf(".")) + "/" + workspaceName;

        Iterator<IFMEParameter> itParams = workspace.getParameters().iterator();
        while (itParams.hasNext()) {
           IFMEParameter param = itParams.next();
           // Each parameter's default value becomes its initial published value; a later parameter
           // with the same name replaces an earlier one.
           publishedParameters_.put(param.getName(), param.getDefaultValue());
        }
    }

    /**
     * Create a transformation request object when merely the xml node is given
     * that represents the transformation request. The essential keys such as
     * the workspace path and the subsection will be extracted from the node.
     *
     * @param node the <TRANSFORMATION_REQUEST> node.
     */
    public FMETransformationRequest(Element node)
    {
        // Only the two attributes are read here; fromXMLNode fills in the parameters and
        // directives.
        this.subsectionName_ = node.attributeValue("subsection");
        this.workspacePath_ = node.attributeValue("workspacepath");
    }

   /**
    * Create a transformation request object when merely the xml node is given
    * that represents the transformation request. The essential keys such as
    * the workspace path and the subsection will be extracted from the node.
    *
    * @param node the <TRANSFORMATION_REQUEST> node.
    */
   public static FMETransformationRequest fromXMLNode(Element node)
   {
      FMETransformationRequest request = new FMETransformationRequest(node);
      request.setPublishedParameters(extractParams(node, "PUBLISHED_PARAMETER"));
      request.setDeploymentParameters(extractParams(node, "DEPLOYMENT_PARAMETER"));
      request.setFMEDirectives(extractParams(node, "FME_DIRECTIVE"));
      request.setNMDirectives(extractParams(node, "NM_DIRECTIVE"));
      // Values read from XML attributes are Strings. After an addElement/fromXMLNode round trip, a
      // jobID stored as a Long comes back as a String.
      request.setTMDirectives(
            node.elements("TM_DIRECTIVE")
                .stream()
                .collect(FMEServerUtils.toHashMap(tmDirectiveNode -> tmDirectiveNode.attributeValue("name"),
                                                  tmDirectiveNode -> tmDirectiveNode.attributeValue("value"))));
      return request;
   }

   private static Map<String, String> extractParams(Element node, String key) {
      return node.elements(key)
                 .stream()
                 .collect(FMEServerUtils.toHashMap(paramNode -> paramNode.attributeValue("name"), paramNode -> paramNode.attributeValue("value")));
   }

    public static IFMETransformationRequest getTransformationRequestFromEngineRequest(String engineRequest)
       throws FMEServerException
    {
       // The path is filled in by initializeFromEngineRequest; the subsection stays null.
       FMETransformationRequest request = new FMETransformationRequest(null, null);
       request.initializeFromEngineRequest(engineRequest, false);
       return request;
    }

    public static IFMETransformationRequest getTransformationRequestFromNode(
          Element xFormRequestNode)
    {
       return FMETransformationRequest.fromXMLNode(xFormRequestNode);
    }

    public String getWorkspacePath()
    {
        return FMEServerUtils.prettyUpString(workspacePath_);
    }

    public void setSubsection(String subsectionName)
    {
        hasChanged_ = true;
        this.subsectionName_ = subsectionName;
    }

    public String getSubsection()
    {
        return FMEServerUtils.prettyUpString(subsectionName_);
    }

    public void setPublishedParameter(String parmName, String parmValue)
    {
       hasChanged_ = true;
       publishedParameters_.put(parmName, parmValue);
    }

    public void setPublishedParameters(Map<String, String> parameters) {
      hasChanged_ = true;
      publishedParameters_.putAll(parameters);
    }

    public String getPublishedParameter(String parmName)
    {
        return FMEServerUtils.prettyUpString(publishedParameters_.get(parmName));
    }

    /**
     * The map itself is returned, not a copy.
     */
    public Map<String, String> getPublishedParameters() {
      return publishedParameters_;
    }

    public void setDeploymentParameter(String name, String value)
    {
       hasChanged_ = true;
       deploymentParameters_.put(name, value);
    }

    public void setDeploymentParameters(Map<String, String> parameters) {
      hasChanged_ = true;
      deploymentParameters_.putAll(parameters);
    }

    public Map<String, String> getDeploymentParameters()
    {
       return deploymentParameters_;
    }

    public void setFMEDirective(String directiveName, String directiveValue)
    {
       hasChanged_ = true;
       fmeEngineDirectives_.put(directiveName, directiveValue);
    }

    public void setFMEDirectives(Map<String, String> directives) {
      hasChanged_ = true;
      fmeEngineDirectives_.putAll(directives);
    }

    public String getFMEDirective(String directiveName) {
       return FMEServerUtils.prettyUpString(fmeEngineDirectives_.get(directiveName));
    }

    public Map<String, String> getFMEDirectives() {
      return fmeEngineDirectives_;
    }

    public void setTMDirective(String directiveName, Object directiveValue)
    {
      transformationManagerDirectives_.put(directiveName, directiveValue);
    }

    public void setTMDirectives(Map<String, Object> directives) {
      transformationManagerDirectives_.putAll(directives);
    }

    public Object getTMDirective(String directiveName) {
      return transformationManagerDirectives_.get(directiveName);
    }

    public Map<String, Object> getTMDirectives() {
      return transformationManagerDirectives_;
    }

    /**
    * @see java.lang.Object#toString()
    */
    public String toString()
    {
       // Only published parameters, deployment parameters and FME directives go into the string.
       // TM and NM directive setters therefore leave hasChanged_ alone. Example layout: "C:/a.fmw"
       // -XML_PARAMETER <TRANSFORMATION_REQUEST>...</TRANSFORMATION_REQUEST> followed by the saved
       // non-XML ending.
       if (hasChanged_){
          final StringBuilder buf = new StringBuilder();
          buf.append(quotifyString(workspacePath_));
          buf.append(" ");
          buf.append("-XML_PARAMETER");
          buf.append(" ");

          final Document doc = DocumentHelper.createDocument();
          final Element root = doc.addElement("TRANSFORMATION_REQUEST");
          appendNamedElements(root, publishedParameters_, "PUBLISHED_PARAMETER");
          appendNamedElements(root, deploymentParameters_, "DEPLOYMENT_PARAMETER");
          appendNamedElements(root, fmeEngineDirectives_, "FME_DIRECTIVE");

          buf.append(FMEServerTCPIPRequestMessage.asXML1Dot1(doc));
          buf.append(engineRequestNonXmlEnding_);

          rawString_ = buf.toString();
          hasChanged_ = false;
       }

       return FMEServerUtils.prettyUpString(rawString_);
    }

   private void appendNamedElements(final Element parent, final Map<String, String> elements, final String elementTag) {
      for (Entry<String, String> element : elements.entrySet()) {
         final Element paramElement = parent.addElement(elementTag);
         paramElement.addAttribute("name", element.getKey());
         // In the engine string the value is element text, whereas addElement writes it as a value
         // attribute. initializeFromEngineRequest reads the text form and fromXMLNode reads the
         // attribute form.
         paramElement.addText(element.getValue());
      }
   }

   public void setNMDirective(String directiveName, String directiveValue)
   {
      notificationManagerDirectives_.put(directiveName, directiveValue);
   }

   public void setNMDirectives(Map<String, String> directives) {
      notificationManagerDirectives_.putAll(directives);
   }

   public String getNMDirective(String directiveName) {
      return FMEServerUtils.prettyUpString(notificationManagerDirectives_.get(directiveName));
   }

   public Map<String, String> getNMDirectives() {
     return notificationManagerDirectives_;
   }

    private String quotifyString(String str)
    {
       if (str == null)
          return null;

       final String kDoubleQuote = "\"";
       // A value already wrapped in double quotes is kept as is. Example: C:/x.fmw becomes
       // "C:/x.fmw".
       if (str.startsWith(kDoubleQuote) && str.endsWith(kDoubleQuote))
          return str;
       else
          return kDoubleQuote + str + kDoubleQuote;
    }

    public static Element addElement(
       IFMETransformationRequest transformationRequest,
       Element root)
    {
       Element elem = root.addElement("TRANSFORMATION_REQUEST");
       elem.addAttribute("subsection", transformationRequest.getSubsection());
       elem.addAttribute("workspacepath", transformationRequest.getWorkspacePath());

       for (Entry<String, String> param : transformationRequest.getPublishedParameters().entrySet()) {
         Element elemPubParm = elem.addElement("PUBLISHED_PARAMETER");
         elemPubParm.addAttribute("name", param.getKey());
         elemPubParm.addAttribute("value", param.getValue());
       }

       for (Entry<String, String> param : transformationRequest.getDeploymentParameters().entrySet()) {
         Element elemPubParm = elem.addElement("DEPLOYMENT_PARAMETER");
         elemPubParm.addAttribute("name", param.getKey());
         elemPubParm.addAttribute("value", param.getValue());
       }

       for (Entry<String, String> directive : transformationRequest.getFMEDirectives().entrySet()) {
         Element elemFMEDirective = elem.addElement("FME_DIRECTIVE");
         elemFMEDirective.addAttribute("name", directive.getKey());
         elemFMEDirective.addAttribute("value", directive.getValue());
       }

       for (Entry<String, Object> directive : transformationRequest.getTMDirectives().entrySet()) {
          Element elemTMDirective = elem.addElement("TM_DIRECTIVE");
          elemTMDirective.addAttribute("name", directive.getKey());
         // String.valueOf turns a null directive value into the text "null".
         elemTMDirective.addAttribute("value", String.valueOf(directive.getValue()));
       }

       for (Entry<String, String> directive : transformationRequest.getNMDirectives().entrySet()) {
          Element elemNMDirective = elem.addElement("NM_DIRECTIVE");
          elemNMDirective.addAttribute("name", directive.getKey());
          elemNMDirective.addAttribute("value", String.valueOf(directive.getValue()));
       }

       return elem;
    }

   public void setResultMode(ResultMode mode) {
      this.setTMDirective("resultMode", mode.toString());
   }

   public ResultMode getResultMode() {
      Object value = getTMDirective("resultMode");
      // The stored value must be a String naming a ResultMode constant. valueOf throws
      // IllegalArgumentException for any other name, and a non-String value throws
      // ClassCastException.
      return value == null ? ResultMode.DEFAULT : ResultMode.valueOf((String) value);
   }

   public void setResultDatasets(final String jsonKeywords) {
      this.setTMDirective("resultDatasetKeywords", jsonKeywords);
   }

   public void setDatasetPaths(final String jsonZipPaths) {
      this.setTMDirective("datasetPaths", jsonZipPaths);
   }


   /**
    * FOLDER maps to 1, ZIP to 2, and every other mode to 0.
    */
   public static int resultModeToInt(ResultMode mode)
   {
      switch (mode) {
         case FOLDER: return 1;
         case ZIP: return 2;
         default: return 0;
      }
   }

   public static ResultMode intToResultMode(int i)
   {
      switch (i) {
         case 1: return ResultMode.FOLDER;
         case 2: return ResultMode.ZIP;
         // Unknown integers map to DEFAULT, so only FOLDER and ZIP survive a round trip with their
         // own values.
         default: return ResultMode.DEFAULT;
      }
   }

   /**
    * Initializes the configurations of the transformation request object from
    * the engine's request node representation.
    *
    * @param excludePubParams - whether to exclude parsing published parameters of the workspace.
    */
   private void initializeFromEngineRequest(String value,
                                             boolean excludePubParams)
     throws FMEServerException
  {
        int idxXmlParam = value.indexOf("-XML_PARAMETER");
        if (idxXmlParam == -1)
          throw new FMEServerException("Could not be created from request node.");

        // The workspace path precedes the -XML_PARAMETER flag and its separating space.
        this.workspacePath_ = value.substring(0, idxXmlParam - 1);

        // Find where the TRANSFORMATION_REQUEST element ends, whichever form it is closed in.
        int endIndex = 0;
        // The full closing tag is tried first, then the self-closing forms without and with a
        // space. When none is found, the whole remainder is treated as XML and the saved ending is
        // empty.
        if ((endIndex = value.indexOf("</TRANSFORMATION_REQUEST>")) != -1) {
          endIndex += "</TRANSFORMATION_REQUEST>".length();
        }
        else if ((endIndex = value.indexOf("<TRANSFORMATION_REQUEST/>")) != -1) {
              endIndex += "<TRANSFORMATION_REQUEST/>".length();
        }
        else if ((endIndex = value.indexOf("<TRANSFORMATION_REQUEST />")) != -1) {
              endIndex += "<TRANSFORMATION_REQUEST />".length();
        }
        else
        {
              // No closing tag found; take the rest of the request.
              endIndex = value.length();
        }

        String xmlParamValue = value.substring(
              idxXmlParam + "-XML_PARAMETER".length() + 1,
              endIndex);

        // Kept so toString can append the same trailing text after rebuilding the XML.
        engineRequestNonXmlEnding_ = value.substring(endIndex);

        Document xmlDoc;
        try {
           // Parse without resolving external entities.
           SAXReader reader = new SAXReader();
           // External general and parameter entities are not loaded. If the reader does not
           // support a feature, setFeature throws SAXException, which is reported as the same
           // failure below.
           reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
           reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           xmlDoc = reader.read(new StringReader(xmlParamValue));

           Element requestNode = xmlDoc.getRootElement();
           if (requestNode != null) {
              if (excludePubParams == false) {
                 // Get the published parameters out of the request.
                 List<Element> pubParamNodes = requestNode.elements("PUBLISHED_PARAMETER");
                 for (Element pubParamNode : pubParamNodes) {
                    String pubParamName = pubParamNode.attributeValue("name");
                    // Names lose one leading "--", so "--DestDataset" becomes "DestDataset". A
                    // PUBLISHED_PARAMETER without a name attribute throws NullPointerException
                    // here.
                    if (pubParamName.startsWith("--"))
                       pubParamName = pubParamName.substring("--".length());

                    String pubParamValue = pubParamNode.getStringValue();

                    // The setters merge into existing entries and set hasChanged_; the original
                    // string is cached once parsing is done.
                    setPublishedParameter(pubParamName, pubParamValue);
                 }
              }

              // Get the deployment parameters out of the request.
              List<Element> deployParamNodes = requestNode.elements("DEPLOYMENT_PARAMETER");
              for (Element deployParamNode : deployParamNodes) {
                 setDeploymentParameter(deployParamNode.attributeValue("name"),
                       deployParamNode.getStringValue());
              }

              // Get the engine directives out of the request.
              List<Element> fmeEngineDirectiveNodes = requestNode.elements("FME_DIRECTIVE");
              for (Element fmeDirectiveNode : fmeEngineDirectiveNodes) {
                 String fmeDirectiveName = fmeDirectiveNode.attributeValue("name");
                 // Only one leading dash is removed: "-LOG_FILE" becomes "LOG_FILE".
                 if (fmeDirectiveName.startsWith("-"))
                    fmeDirectiveName = fmeDirectiveName.substring("-".length());

                 String fmeDirectiveValue = fmeDirectiveNode.getStringValue();

                 setFMEDirective(fmeDirectiveName, fmeDirectiveValue);
              }
           }
        } catch (DocumentException | SAXException e) {
           // XML errors and unsupported features are reported with the same message, and the cause
           // is not attached.
           throw new FMEServerException("Could not be created from request node.");
        }

        // With published parameters excluded, the rebuilt string is meant to leave them out.
        if (!excludePubParams) {
           rawString_ = value;
           hasChanged_ = false;
        }

  }
}
