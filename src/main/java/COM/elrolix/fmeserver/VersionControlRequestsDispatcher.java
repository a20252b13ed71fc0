/*
 * Routes version-control client requests, chosen by their request type string, to a version
 * control manager and encodes each result for the reply. Each branch declares its expected
 * parameters on a decoder and tags the security check with the VersionControl category. It then
 * asks the authorization provider whether the request credential is permitted, and only after that
 * calls the manager. Commit queries scoped to a repository also need REP_GET_REPOSITORY on that
 * repository. The manager is stored only when its own initialization succeeds, so init must return
 * true before executeRequest is used.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMECommit;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEVersionControl;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Implementing the two constant interfaces lets message resource ids such as
 * kResVCManagerInitFailed be used unqualified.
 */
public class VersionControlRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerInternalConstants, IFMEServerMessageConstants {
  private final IFMEAuthorizationProvider authorizationProvider_;
  private final IFMEResourceBundle resBundle_;
  private final MessageLogger logger_;
  /**
   * Not final: it stays null until init succeeds, and every request branch dereferences it.
   */
  private IVersionControlManager versionControlManager_;

  // constructor
  public VersionControlRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle, MessageLogger messageLogger) {
    // The same resource bundle goes to the base class and is kept here for the messages this class
    // builds itself.
    super(resourceBundle);

    resBundle_ = resourceBundle;
    authorizationProvider_ = authorizationProvider;
    logger_ = messageLogger;
  }

  /**
   * Initialize the version control requests dispatcher.
   * @param db                    Database connection pool
   * @param configProperties      Config properties
   * @param resourcePath          The resource path
   * @param keyAccessor           The key accessor
   * @return true if the version control manager was initialized, false otherwise
   */
  public boolean init(FMEServerDBConnectionPool db, Properties configProperties, String resourcePath, IFMEEncryptionKeyAccessorDB keyAccessor) {
    // A fresh manager gets the pool, bundle, logger, authorization provider and key accessor. It
    // is assigned to the field only after its own init with the config properties and resource
    // path returns true, so a failed attempt does not replace a manager already stored.
    VersionControlManager versionControlManager = new VersionControlManager(db, resBundle_, logger_, authorizationProvider_, keyAccessor);

    if(versionControlManager.init(configProperties, resourcePath)) {
      versionControlManager_ = versionControlManager;
      return true;
    } else {
      // Failure is logged as fatal through a resource id and no exception is thrown, so the caller
      // has to check the returned flag.
      logger_.fatal(kResVCManagerInitFailed);
      return false;
    }
  }

  /**
   * Dispatches on the exact request type string, and an unknown type ends in an FMEServerException
   * naming that type. Permission failures are raised through throwAuthorizationException,
   * inherited from the base class.
   */
  public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerMessageDecoderException,
          FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
    FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
    FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
    String requestType = clientRequest.getRequestType();

    switch (requestType) {
      // Reading the configuration has no enabled check, so clients can see the settings while
      // version control is off.
      case "VERSIONCONTROL_GET" -> {
          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          IFMEVersionControl versionControl = versionControlManager_.getVersionControl();
          return encoder.encode(versionControl);
        }
      // The enabled check runs before the permission check, so a disabled state is reported even
      // to callers who would be refused.
      case "VERSIONCONTROL_REMOVE" -> {
          ensureVersionControlEnabled();

          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          versionControlManager_.resetVersionControl();
          return encoder.encodeVoid();
        }
      case "VERSIONCONTROL_UPDATE" -> {
          ensureVersionControlEnabled();

          // The parameter is declared on the decoder before the permission check, and the decoded
          // object is read only after the check passes.
          decoder.setParam("versionControlObject", ParamType.IFMEVERSIONCONTROL);
          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          IFMEVersionControl versionControl = (IFMEVersionControl) decoder.getParam("versionControlObject");
          versionControlManager_.updateVersionControl(versionControl);
          return encoder.encodeVoid();
        }
      // Has no enabled check, so this request can switch version control on while it is off.
      case "VERSIONCONTROL_ENABLE" -> {
          decoder.setParam("versionControlIsEnabled", ParamType.BOOLEAN);
          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          boolean enable = decoder.getBoolean("versionControlIsEnabled");
          versionControlManager_.enableVersionControl(enable);
          return encoder.encodeVoid();
        }
      case "VERSIONCONTROL_GETCOMMITS" -> {
          ensureVersionControlEnabled();

          decoder.setParam("commitLimit", ParamType.STRING);
          decoder.setParam("commitRepository", ParamType.STRING);
          decoder.setParam("commitRepositoryItem", ParamType.STRING);
          // These nullable values are read before the permission checks, because the repository
          // value is needed for the repository-level check below.
          String limitFilter = decoder.getStringNullable("commitLimit");
          String repository = decoder.getStringNullable("commitRepository");
          String item = decoder.getStringNullable("commitRepositoryItem");

          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          // Without a repository only the category permission applies; with one, the caller's
          // identity must also hold REP_GET_REPOSITORY on it.
          if (repository != null && !hasRepositoryPermissions(repository, decoder.getIdentity())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          List<IFMECommit> commits;
          // A null or empty commitLimit selects the unlimited queries. An item without a
          // repository is rejected by either helper.
          if (filterExist(limitFilter)) {
            commits = handleFilterGetCommits(limitFilter, repository, item, decoder.getIdentity());
          } else {
            commits = handleGetCommits(repository, item, decoder.getIdentity());
          }

          return encoder.encode(commits);
        }
      case "VERSIONCONTROL_GETNUMCOMMITS" -> {
          ensureVersionControlEnabled();

          decoder.setParam("commitRepository", ParamType.STRING);
          decoder.setParam("commitRepositoryItem", ParamType.STRING);
          String repository = decoder.getStringNullable("commitRepository");
          String item = decoder.getStringNullable("commitRepositoryItem");

          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          if (repository != null && !hasRepositoryPermissions(repository, decoder.getIdentity())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          // Unlike VERSIONCONTROL_GETCOMMITS, an item given without a repository is not rejected:
          // it is ignored and the count falls back to the total for the identity.
          if (repository != null && item != null) {
            return encoder.encodeLong(versionControlManager_.getNumCommitsForRepositoryItem(repository, item));
          } else if (repository != null) {
            return encoder.encodeLong(versionControlManager_.getNumCommitsForRepository(repository));
          } else {
            return encoder.encodeLong(versionControlManager_.getNumCommits(decoder.getIdentity()));
          }
        }
      // Push and fetch read the same refUpdateForced flag, pass it unchanged to the manager and
      // return no data; they differ only in the manager call.
      case "VERSIONCONTROL_PUSHCOMMITS" -> {
          ensureVersionControlEnabled();

          decoder.setParam("refUpdateForced", ParamType.BOOLEAN);
          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          boolean isForced = decoder.getBoolean("refUpdateForced");
          versionControlManager_.pushCommitsToRemote(isForced);

          return encoder.encodeVoid();
        }
      case "VERSIONCONTROL_FETCHCOMMITS" -> {
          ensureVersionControlEnabled();

          decoder.setParam("refUpdateForced", ParamType.BOOLEAN);
          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          boolean isForced = decoder.getBoolean("refUpdateForced");
          versionControlManager_.fetchCommitsFromRemote(isForced);

          return encoder.encodeVoid();
        }
      case "VERSIONCONTROL_GETITEM" -> {
          ensureVersionControlEnabled();

          decoder.setParam("commitSha", ParamType.STRING);
          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          // commitSha may be null and is passed as is, together with the client channel, to the
          // manager, whose string result is encoded directly.
          String commitSha = decoder.getStringNullable("commitSha");
          return encoder.encodeString(versionControlManager_.getItemFileFromCommit(commitSha, clientRequest.getChannel()));
        }
      case "VERSIONCONTROL_COMMITITEM" -> {
          ensureVersionControlEnabled();

          decoder.setParam("repositoryName", ParamType.STRING);
          decoder.setParam("itemName", ParamType.STRING);
          decoder.setParam("commitMessage", ParamType.STRING);
          decoder.setParam("commitUserID", ParamType.UUID);
          decoder.setSecurityParam("category", "VersionControl");
          if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
          }

          // Repository and item names are read as required strings, while the commit message may
          // be null. commitUserID was declared as a UUID parameter, so its decoded value is cast
          // to UUID.
          String repositoryName = decoder.getString("repositoryName");
          String itemName = decoder.getString("itemName");
          String commitMessage = decoder.getStringNullable("commitMessage");
          UUID commitUser = (UUID) decoder.getParam("commitUserID");
          versionControlManager_.commitItem(repositoryName, itemName, commitMessage, commitUser);

          return encoder.encodeVoid();
        }
      // The request type text is passed as an argument to the localized unsupported-request
      // message.
      default ->
              throw new FMEServerException(resBundle_.getMessage(kResVCManagerUnsupportedRequest,
                      clientRequest.getRequestType()));
    }
  }

  /**
   * The first two values parsed from the non-empty limit filter become the leading arguments of
   * the limited query that matches the scope. The scope is repository and item, repository only,
   * or, with neither given, all commits for the identity.
   */
  private List<IFMECommit> handleFilterGetCommits(String limitFilter, String repository, String item, IFMEIdentity identity) throws FMEServerException {
    long[] limitFilterParams = parseLimitFilterParams(limitFilter);
    if (repository != null && item != null) {
      return versionControlManager_.getCommitsForRepositoryItem(limitFilterParams[0], limitFilterParams[1], repository, item);
    } else if (repository != null) {
      return versionControlManager_.getCommitsForRepository(limitFilterParams[0], limitFilterParams[1], repository);
    } else if (item != null) {
      // An item without a repository is rejected as UNPROCESSABLE_REQUEST instead of being
      // queried.
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResVCMustSpecifyRepository));
    } else {
      return versionControlManager_.getCommits(limitFilterParams[0], limitFilterParams[1], identity);
    }
  }

  /**
   * Same scope selection as handleFilterGetCommits, but calling the unlimited queries, including
   * the same rejection of an item without a repository.
   */
  private List<IFMECommit> handleGetCommits(String repository, String item, IFMEIdentity identity) throws FMEServerException {
    if (repository != null && item != null) {
      return versionControlManager_.getAllCommitsForRepositoryItem(repository, item);
    } else if (repository != null) {
      return versionControlManager_.getAllCommitsForRepository(repository);
    } else if (item != null) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResVCMustSpecifyRepository));
    } else {
      return versionControlManager_.getAllCommits(identity);
    }
  }

  private boolean filterExist(String limitFilter) {
    // Null and empty both count as no filter.
    return limitFilter != null && !limitFilter.isEmpty();
  }

  private void ensureVersionControlEnabled() throws FMEServerException {
    // Reads the current configuration from the manager on every call instead of caching a flag
    // here.
    if (!versionControlManager_.getVersionControl().isEnabled()) { throw new FMEServerException(resBundle_.getMessage(kResVersionControlNotEnabled)); }
  }

  /**
   * Check if the user has appropriate get repository permissions for a repository.
   */
  private boolean hasRepositoryPermissions(String repository, IFMEIdentity identity) throws FMEServerAuthorizationException {
    // Checks the identity against the resource path made of repository and the given name, for the
    // single permission REP_GET_REPOSITORY; the name is used exactly as the client sent it.
    return authorizationProvider_.isPermitted(identity, Arrays.asList("repository", repository), Collections.singletonList("REP_GET_REPOSITORY"));
  }
}
