/*
 * Builds a TranslationRequest from chained setter calls, each of which records one value and
 * returns the builder. engineRequest() may first encrypt password-like published parameters, then
 * parses out the repository and workspace names and marks the text for rewriting. When build()
 * runs on marked text, it appends dataset path overrides, identity parameters and server
 * parameters before copying every field into a new TranslationRequest. Dataset details come from
 * the transformation manager, and user roles come from the security manager unless identity()
 * supplied them. Server host, port, web URL and the encryption switch are read from Configuration
 * once, in the constructor.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Builder object responsible for creating instances of <code>TranslationRequest</code>.
 */
public class TranslationRequestBuilder {
	/**
	 * Consulted only to list the file dataset details of the repository and workspace when dataset
	 * paths are rewritten.
	 */
	private final ITransformationManager xformMgr;
    private final MessageLogger msgLogger;
	private final ISecurityManager securityManager;

	/**
	 * Starts empty rather than null, so build() without any engine request yields an empty string
	 * instead of failing in the StringBuilder constructor.
	 */
	private String engineRequest = "";
	private String description = null;
	private String keyword = null;
	private String repositoryName =  null;
	private String workspaceName = null;
	private String requestTag = null;
	/**
	 * The numeric fields below use -1 to mean unset; their boxed setters ignore null, so that
	 * value survives unless a caller supplies one.
	 */
	private int priority = -1;
	private long ttl = -1;
	private long ttc = -1;
	private boolean rtc = false;
	private int requesterResultPort = -1;
	private String requesterHost = null;
	private Map<String, String> notificationMsg = null;
	private String userName = "";
	private UUID userID = null;
    private String runtimeUserName = "";
    private UUID runtimeUserID = null;
	/**
	 * Null means unknown: build() queries the security manager for roles, but only when the engine
	 * request is being rewritten.
	 */
	private List<String> userRoles = null;
	private IFMETransformationRequest.ResultMode resultMode = IFMETransformationRequest.ResultMode.DEFAULT;
	private String sourceType = null;
	private String sourceID = null;

	/**
	 * Empty defaults mean no dataset is rewritten unless ZIP mode pulls in every destination
	 * dataset.
	 */
	private JSONArray resultKeywords = new JSONArray();
	private JSONObject datasetPaths = new JSONObject();

	private int numRetries = 0;

	private final String serverHost_;
	private final int serverPort_;
	private final String serverWebURL_;
	/**
	 * Defaults to true when the configuration has no value for this key.
	 */
	private final boolean encryptionEnabled;

	private static final String kServerHostPubParam = "FME_SERVER_HOST";
	private static final String kServerPortPubParam = "FME_SERVER_PORT";
	private static final String kServerWebURLPubParam = "FME_SERVER_WEB_URL";

	/**
	 * Set only by engineRequest(); it decides whether build() appends parameters or passes the
	 * text through untouched.
	 */
	private boolean parseEngineRequest_ = false;

	public TranslationRequestBuilder(ITransformationManager xformMgr, MessageLogger messageLogger,
									 ISecurityManager securityManager) throws FMEServerException {

		this.xformMgr = xformMgr;
        this.msgLogger = messageLogger;
		this.securityManager = securityManager;

		Configuration configuration = Configuration.configuration();

		encryptionEnabled = configuration.getBooleanOrDefault(
                Configuration.PropertyKey.ENABLE_PUBLISHED_PARAMETER_ENCRYPTION, true);

		serverPort_ = configuration.getInt(Configuration.PropertyKey.REQUEST_PORT);
		serverHost_ = configuration.getString(Configuration.PropertyKey.FME_SERVER_HOST_NAME);
		serverWebURL_ = configuration.getString(Configuration.PropertyKey.FME_SERVER_WEB_URL);
	}

	public TranslationRequestBuilder engineRequest(String request) throws FMEServerException {
		// Encryption happens before parsing, so the repository and workspace names are taken from
		// the text that will actually be sent.
		if (encryptionEnabled) {
			request = encryptRequest(request);
		}
		parsedEngineRequest(request,
				Utils.parseRepositoryName(request),
				Utils.parseWorkspaceName(request));
		parseEngineRequest_ = true;
		return this;
	}

	/**
	 * Does not set the rewrite flag, so when it is used without engineRequest(), build() forwards
	 * the text exactly as given.
	 */
	public TranslationRequestBuilder parsedEngineRequest(String engineRequest, String repositoryName, String workspaceName) {
		this.engineRequest = engineRequest;
		this.repositoryName = repositoryName;
		this.workspaceName = workspaceName;
		return this;
	}

	public TranslationRequestBuilder description(String description) {
		this.description = description;
		return this;
	}

	public TranslationRequestBuilder keyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public TranslationRequestBuilder requestTag(String tag) {
		this.requestTag = tag;
		return this;
	}

	public TranslationRequestBuilder priority(Integer priority) {
		if (priority != null) {
			this.priority = priority;
		}
		return this;
	}

	public TranslationRequestBuilder requesterResultPort(Integer port) {
		if (port != null) {
			this.requesterResultPort = port;
		}
		return this;
	}

	public TranslationRequestBuilder requesterHost(String host) {
		this.requesterHost = host;
		return this;
	}

	public TranslationRequestBuilder ttl(Long ttl) {
		if (ttl != null) {
			this.ttl = ttl;
		}
		return this;
	}

	public TranslationRequestBuilder ttc(Long ttc) {
		if (ttc != null) {
			this.ttc = ttc;
		}
		return this;
	}

	public TranslationRequestBuilder rtc(Boolean rtc) {
		if (rtc != null) {
			this.rtc = rtc;
		}
		return this;
	}

	public TranslationRequestBuilder notificationMsg(Map<String, String> msg) {
		this.notificationMsg = msg;
		return this;
	}

	public TranslationRequestBuilder user(String name, UUID id) {
		this.userName = name;
		this.userID = id;
		return this;
	}

	public TranslationRequestBuilder identity(IFMEIdentity identity) {
		// Supplying roles here stops build() from querying the security manager; identity must not
		// be null.
		this.userRoles = identity.getRoles();
		return user(identity.getUserName(), identity.getId());
	}

	public TranslationRequestBuilder resultMode(String mode) {
		if (mode != null) {
			// Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name that
			// is not a ResultMode constant.
			this.resultMode = IFMETransformationRequest.ResultMode.valueOf(mode);
		}
		return this;
	}

	public TranslationRequestBuilder resultMode(IFMETransformationRequest.ResultMode mode) {
		if (mode != null) {
			this.resultMode = mode;
		}
		return this;
	}

	public TranslationRequestBuilder sourceType(String sourceType) {
		this.sourceType = sourceType;
		return this;
	}

	public TranslationRequestBuilder sourceID(String sourceID) {
		this.sourceID = sourceID;
		return this;
	}

    public TranslationRequestBuilder runtimeUserName(String runtimeUserName) {
        this.runtimeUserName = runtimeUserName;
        return this;
    }

    public TranslationRequestBuilder runtimeUserID(UUID runtimeUserID) {
        this.runtimeUserID = runtimeUserID;
        return this;
    }

	public TranslationRequestBuilder resultKeywords(String keywords) {
		if (keywords != null) {
			// Expects JSON array text; later code reads each element with getString, so every
			// element must be a string.
			this.resultKeywords = new JSONArray(keywords);
		}
		return this;
	}

	public TranslationRequestBuilder datasetPaths(String paths) {
		if (paths != null) {
			// Expects a JSON object that maps dataset keywords to replacement paths; malformed
			// text throws a JSONException.
			this.datasetPaths = new JSONObject(paths);
		}
		return this;
	}

	public TranslationRequestBuilder numRetries(int numRetries) {
		this.numRetries = numRetries;
		return this;
	}

	/**
	 * Get the dataset details whose keyword is retained, plus all destination
	 * datasets if requested.
	 */
	private List<ITransformationManager.DatasetDetails> getDatasetDetails(Set<String> retainKeywords,
                                                                          boolean includeAllDestinationDatasets, String repository, String workspace) throws FMEServerException {
		// Returning early avoids asking the transformation manager for dataset details that
		// nothing would use.
		if (retainKeywords.isEmpty() && !includeAllDestinationDatasets) {
			return Collections.emptyList();
		}

		List<ITransformationManager.DatasetDetails> datasetDetails = new ArrayList<>();
		for (ITransformationManager.DatasetDetails details : xformMgr.getFileDatasetDetails(repository, workspace)) {
			// A retained keyword wins over the type test, so a named source dataset is kept, while
			// the else branch can add only destinations.
			if (retainKeywords.contains(details.keyword)){
				datasetDetails.add(details);
			} else if (includeAllDestinationDatasets &&
				details.type == ITransformationManager.DatasetDetails.Type.Destination) {
				datasetDetails.add(details);
			}
		}

		return datasetDetails;
	}

	/**
	 * Collect the keywords named in the dataset paths and in the result keywords.
	 */
	private static Set<String> getRetainKeywords(JSONArray resultKeywords, JSONObject datasetPaths) {
		boolean hasDatasetPaths = datasetPaths.length() > 0;
		boolean hasResultKeywords = resultKeywords.length() > 0;
		if (!hasDatasetPaths && !hasResultKeywords) {
			return Collections.emptySet();
		}
		// For example, dataset paths {"A":"x.shp"} and result keywords ["B"] give the set {A, B};
		// a keyword present in both appears once.
		Set<String> keywords = new HashSet<>();
		if (hasDatasetPaths) {
			keywords.addAll(datasetPaths.keySet());
		}
		if (hasResultKeywords) {
			for (int i = 0; i < resultKeywords.length(); i++) {
				keywords.add(resultKeywords.getString(i));
			}
		}
		return keywords;
	}

	/**
	 * Destination datasets are placed under the auto directory; a path given for the
	 * keyword replaces the dataset's own path.
	 */
	private static String getDatasetPath(ITransformationManager.DatasetDetails details,
										 String autoDirName, JSONObject zipPaths) {
		// Example: a Destination dataset with auto directory "!FME_AUTO_DIR_NAME!.zip" and
		// zipPaths {"OUT":"a.shp"} yields "!FME_AUTO_DIR_NAME!.zip" + separator + "a.shp"; a
		// Source dataset with no entry keeps its own datasetPath with no prefix.
		String prefix = details.type == ITransformationManager.DatasetDetails.Type.Destination ?
			autoDirName + File.separator : "";
		if (zipPaths.has(details.keyword)) {
			return prefix + zipPaths.getString(details.keyword);
		} else {
			return prefix + details.datasetPath;
		}
	}

	/**
	 * Update paths for workspace source and destination datasets that are included in
	 * the result.
	 */
	private StringBuilder setDatasetPaths(StringBuilder engineRequestBuilder) throws FMEServerException {
		// In ZIP mode the auto directory name gets a .zip suffix, so destination outputs are
		// placed under that archive name.
		String autoDirName = resultMode == IFMETransformationRequest.ResultMode.ZIP ?
			"!FME_AUTO_DIR_NAME!.zip" : "!FME_AUTO_DIR_NAME!";
		Set<String> retainKeywords = getRetainKeywords(resultKeywords, datasetPaths);
		// ZIP mode with no explicit result keywords returns every destination dataset, in addition
		// to any datasets named in the dataset paths.
		boolean includeAllDestinationDatasets = resultMode == IFMETransformationRequest.ResultMode.ZIP &&
			resultKeywords.length() == 0;
		List<ITransformationManager.DatasetDetails> allDatasetDetails =
                getDatasetDetails(retainKeywords, includeAllDestinationDatasets, repositoryName, workspaceName);
		for (ITransformationManager.DatasetDetails details : allDatasetDetails) {
			String name = details.override;
			// The path is later wrapped in double quotes, so a quote inside it would end the value
			// early; such paths are rejected before anything is appended.
			if (datasetPaths.has(details.keyword) && datasetPaths.getString(details.keyword).indexOf('"') >= 0) {
				throw new FMEServerException("Invalid dataset path for keyword " + details.keyword);
			}
			String value = getDatasetPath(details, autoDirName, datasetPaths);
			// Appends the dataset's override name, unquoted, followed by the quoted path; the
			// pattern contains no single quotes, so MessageFormat inserts both arguments as given.
			engineRequestBuilder.append(MessageFormat.format(" {0} \"{1}\"", name, value));
		}
		return engineRequestBuilder;
	}

	/**
	 * If the passed in <code>engineRequest</code> contains "password", the published
	 * parameters whose names contain "password" are encrypted and the rebuilt request
	 * is returned; otherwise the request is returned unchanged.
	 */
	public static String encryptPublishedParameters(String engineRequest) throws FMEServerException {
		String out = engineRequest;
		// The case-insensitive scan of the whole text is a cheap filter; the request is parsed and
		// rebuilt only when the word appears somewhere in it.
		if (engineRequest.toUpperCase().contains("PASSWORD")) {
			IFMETransformationRequest req = FMETransformationRequest.
					getTransformationRequestFromEngineRequest(engineRequest);
			Map<String, String> parameters = req.getPublishedParameters();
			for (Map.Entry<String, String> param : parameters.entrySet()) {
				String name = param.getKey();
				if (name.toUpperCase().contains("PASSWORD")) {
					// Only parameters whose names contain the word, in any case, are replaced; all
					// other values are left as they are.
					req.setPublishedParameter(name, FMEEncryption.encryptPassword(param.getValue()));
				}
			}
			// Once parsed, the returned text is the request's toString() output rather than the
			// original string.
			out = req.toString();
		}
		return out;

	}

	private String encryptRequest(String engineRequest) {
		try {
			return encryptPublishedParameters(engineRequest);
		} catch (FMEServerException e) {
			// A failure is logged and the unencrypted request is returned, so engineRequest()
			// never fails because encryption failed.
			msgLogger.warn(IFMEServerInternalConstants.kResTxMgrUnableToEncrypt, new Object[]{e.getMessage()});
			return engineRequest;
		}
	}

	private static String toRolesParameter(List<String> roles) {
		JSONArray json = new JSONArray();
		for (String role : roles) {
			// Each role is encoded with FMEParsableTextEncode before it goes into the JSON array,
			// and the array text becomes a single parameter value.
			json.put(FMEParsableTextUtil.FMEParsableTextEncode(role));
		}
		return json.toString();
	}

	private static String formatPublishParam(String publishParam, String value) {
		// For example, ("FME_SERVER_PORT", "7071") gives ` --FME_SERVER_PORT "7071"`; the value is
		// quoted but not escaped.
		return " --" + publishParam + " \"" + value + "\"";
	}

	private StringBuilder setServerParams(StringBuilder engineRequestBuilder) {
		engineRequestBuilder
				.append(formatPublishParam(kServerHostPubParam, serverHost_))
				.append(formatPublishParam(kServerPortPubParam, Integer.toString(serverPort_)))
				.append(formatPublishParam(kServerWebURLPubParam, serverWebURL_));
		return engineRequestBuilder;
	}

	private StringBuilder setIdentityParams(StringBuilder engineRequestBuilder) throws FMEServerException {
		engineRequestBuilder.append(formatPublishParam("FME_SECURITY_USER", userName));
		// Roles are fetched for userID, and the result is stored in the field, so build() later
		// copies the fetched roles into the request.
		if (userRoles == null) {
			// invoke the security manager to discover the user roles based on the user ID
			userRoles = securityManager.getUserAccount(userID).getAssignedUserRoles();
		}
		engineRequestBuilder.append(formatPublishParam("FME_SECURITY_ROLES", toRolesParameter(userRoles)));

        // use the runtime info if it is set, otherwise the user info is used as runtime info
        UUID runtimeUserID = this.runtimeUserID != null ? this.runtimeUserID : userID;
        String runtimeUserName = !StringUtils.isEmpty(this.runtimeUserName) ? this.runtimeUserName : userName;
        engineRequestBuilder.append(formatPublishParam(
            "FME_SERVER_RUNTIME_USER", runtimeUserName));
        engineRequestBuilder.append(formatPublishParam(
            "FME_SERVER_RUNTIME_USER_ID", runtimeUserID == null ? "" : runtimeUserID.toString()));
		return engineRequestBuilder;
	}

	/**
	 * Appends dataset paths, then identity, then server parameters. Each call starts again from
	 * the stored engineRequest text, so calling build() twice does not duplicate the appended
	 * parameters.
	 */
	public TranslationRequest build() throws FMEServerException {
		TranslationRequest r = new TranslationRequest();
		if (parseEngineRequest_) {
			StringBuilder engineRequestBuilder = new StringBuilder(engineRequest);
			setDatasetPaths(engineRequestBuilder);
			setIdentityParams(engineRequestBuilder);
			setServerParams(engineRequestBuilder);
			r.engineRequest = engineRequestBuilder.toString();
		} else {
			r.engineRequest = engineRequest;
		}
		r.description = description;
		r.keyword = keyword;
		r.repositoryName = repositoryName;
		r.workspaceName = workspaceName;
		r.requestTag = requestTag;
		r.priority = priority;
		r.ttl = ttl;
		r.ttc = ttc;
		r.rtc = rtc;
		r.requesterResultPort = requesterResultPort;
		r.requesterHost = requesterHost;
		r.notificationMsg = notificationMsg;
		r.userName = userName;
		r.userID = userID;
		// Roles are looked up only while the engine request is built; a request passed on as it is
		// keeps an empty list for job routing.
		r.userRoles = userRoles != null ? userRoles : new ArrayList<>();
		r.mode = resultMode;
		r.sourceType = sourceType;
		r.sourceID = sourceID;
        r.numRetries = numRetries;
        // use runtime info if it exists, otherwise use user info
        r.runtimeUserID = runtimeUserID != null ? runtimeUserID : userID;
        r.runtimeUserName = !StringUtils.isEmpty(runtimeUserName) ? runtimeUserName : userName;
		return r;
	}

}
