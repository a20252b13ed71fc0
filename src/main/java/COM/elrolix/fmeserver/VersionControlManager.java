/*
 * Keeps repository items under version control in a local Git repository, managed through JGit, at
 * the configured repository home. A database table mirrors each commit so commits can be listed
 * and counted without walking Git. init must run first, because it sets the repository paths and
 * the file-system helpers that later calls use. commitItem stages one item file, commits it and
 * records the row; getItemFileFromCommit streams the file a commit touched back to a socket. Push
 * and fetch read the remote URL and the encrypted token from the database and install JVM-wide
 * proxy defaults for the call, restoring them afterwards; fetch then rebuilds the commit table
 * from HEAD.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMECommit;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEVersionControl;
import COM.elrolix.fmeserver.api.IFMECommit;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEVersionControl;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.errors.NoRemoteRepositoryException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Push and fetch are synchronized on this instance because both replace the process-wide
 * ProxySelector and Authenticator for their duration, and concurrent calls would overwrite each
 * other's saved defaults.
 */
public class VersionControlManager extends ManagerBase implements IFMEServerInternalConstants, IVersionControlManager {

	/**
	 * Used only by sendDiffToClient to stage a blob before it is sent; stays null until init
	 * succeeds.
	 */
	private SystemTempFileSystem fileSystem_;
	private final IFMEAuthorizationProvider authorizationProvider_;
	/**
	 * Working-tree root read from configuration in init; localGitRepository_ is this path plus the
	 * .git directory, e.g. "/data/repos" gives "/data/repos/.git".
	 */
	private String repoHome_ = null;
	private String localGitRepository_ = null;
	/**
	 * Maps a repository name, item type and item name to an absolute file path for commitItem.
	 */
	private RepositoryFileSystem repFileSys_ = null;
	private final IFMEEncryptionKeyAccessorDB keyAccessor_;

	public VersionControlManager(FMEServerDBConnectionPool db, IFMEResourceBundle resourceBundle, MessageLogger messageLogger,
			IFMEAuthorizationProvider authorizationProvider, IFMEEncryptionKeyAccessorDB keyAccessor) {
		super(db, messageLogger, resourceBundle);
		authorizationProvider_ = authorizationProvider;
		keyAccessor_ = keyAccessor;
	}

	/**
	 * Returns false rather than throwing; when the repository manager fails, it logs a fatal
	 * message and returns before any field is assigned, so every Git and file-system field stays
	 * null.
	 */
	public boolean init(Properties configProperties, String resourcePath) {
		try {
			RepositoryManager repositoryManager = new RepositoryManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
			if (!repositoryManager.init(configProperties, resourcePath)) {
				msgLogger_.fatal(kResRepMgrInitFailed);
				return false;
			}

			// One channel helper, initialized with no arguments, is shared by both the temporary
			// and the repository file systems built below.
			FMEServerTCPIPChannel channelHelper = new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
			channelHelper.init(null, null);

			SharedResourceManager sharedResourceManager = new SharedResourceManager(dbPool_, msgLogger_, resBundle_, configProperties, authorizationProvider_, keyAccessor_);
			fileSystem_ = new SystemTempFileSystem(resBundle_, msgLogger_, channelHelper, sharedResourceManager, configProperties);
			repoHome_ = configuration_.getString(Configuration.PropertyKey.REPOSITORY_HOME);
			localGitRepository_ = repoHome_ + File.separator + ".git";
			File repoHome = new File(repoHome_);
			// Only an existing directory is initialized as a Git repository; if the configured
			// home is missing, no repository is created here and later Git.open calls on it will
			// fail.
			if (repoHome.exists() && repoHome.isDirectory()) {
				Git.init().setDirectory(repoHome).call();
			}
			repFileSys_ = new RepositoryFileSystem(resBundle_, msgLogger_, channelHelper, repoHome_, configProperties);
			repFileSys_.init(null);
			return true;
		} catch (GitAPIException | FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public IFMEVersionControl getVersionControl() throws FMEServerException {
		return (IFMEVersionControl) execute(() -> {
			String remoteUrl = null;
			String remoteToken = null;
			boolean isEnabled = false;
			try (ResultSet rs = db_.getVersionControl()) {
				if (rs.next()) {
					remoteUrl = rs.getString(1);
					remoteToken = rs.getString(2);
					isEnabled = rs.getBoolean(3);
				}
				return new FMEVersionControl(remoteUrl, remoteToken, isEnabled);
			}
		});
	}

	@Override
	public void updateVersionControl(final IFMEVersionControl versionControl) throws FMEServerException {
		execute(() -> {
			// The cast requires the concrete FMEVersionControl type; any other IFMEVersionControl
			// implementation fails here with a ClassCastException.
			FMEVersionControl downCast = (FMEVersionControl) versionControl;
			FMEEncryptionKeys encryptionKeys = db_.getEncryptionKeys(keyAccessor_);
			// Acts as a single-row upsert: an existing row is updated, otherwise one is inserted,
			// and in both cases the token is AES-encrypted with the keys from the database first.
			try (ResultSet rs = db_.getVersionControl()) {
				if (rs.next()) {
					// There is a remote -> Update it
					db_.updateVersionControl(downCast.getRemoteUrl(), encryptionKeys.aesEncrypt(downCast.getRemoteToken()), downCast.isEnabled());
				} else {
					// There is no existing remote -> Create one
					db_.insertVersionControl(downCast.getRemoteUrl(), encryptionKeys.aesEncrypt(downCast.getRemoteToken()), downCast.isEnabled());
				}
			}
		});
	}

	@Override
	public void enableVersionControl(boolean enable) throws FMEServerException {
		FMEVersionControl stored = (FMEVersionControl) getVersionControl();
		String remoteToken = stored.getRemoteToken() == null ? null
				: execute(() -> db_.getEncryptionKeys(keyAccessor_).aesDecrypt(stored.getRemoteToken()));
		FMEVersionControl versionControl = new FMEVersionControl(stored.getRemoteUrl(), remoteToken, enable);
		updateVersionControl(versionControl);
	}

	@Override
	public String getItemFileFromCommit(String commitSha, SocketChannel socketChannel) throws FMEServerException {
		ObjectId objectId = null;
		String itemName = commitSha;

		try (Git git = Git.open(new File(localGitRepository_))) {
			Repository gitRepository = git.getRepository();

			// A malformed SHA makes ObjectId.fromString throw InvalidObjectIdException, which is
			// reported as NOT_FOUND below.
			try (RevWalk revWalk = new RevWalk(gitRepository)) {
				// Parse the commit
				RevCommit revCommit = revWalk.parseCommit(ObjectId.fromString(commitSha));

				// If this is the first commit use treewalk
				if (revCommit.getParentCount() == 0) {
					// A root commit has no parent to diff against, so the recursive tree walk
					// takes the first file entry in the tree; recursion makes that a file rather
					// than a directory.
					try (TreeWalk treeWalk = new TreeWalk(gitRepository)) {
						RevTree tree = revCommit.getTree();
						treeWalk.addTree(tree);
						treeWalk.setRecursive(true);
						if (treeWalk.next()) {
							objectId = treeWalk.getObjectId(0);
							itemName = getItemNameFromPath(treeWalk.getPathString());
						}
					}
				} else {
					try (ObjectReader reader = gitRepository.newObjectReader()) {
						// "^{tree}" peels the commit to its tree and "^^{tree}" does the same for
						// its first parent, so the diff below shows only what this commit changed.
						ObjectId commit = gitRepository.resolve(commitSha + "^{tree}");
						ObjectId commitParent = gitRepository.resolve(commitSha + "^^{tree}");

						CanonicalTreeParser commitTree = new CanonicalTreeParser();
						commitTree.reset(reader, commit);
						CanonicalTreeParser parentTree = new CanonicalTreeParser();
						parentTree.reset(reader, commitParent);

						List<DiffEntry> diffs = git.diff().setNewTree(commitTree).setOldTree(parentTree).call();

						// Get the new/created object id
						for (DiffEntry diff : diffs) {
							// Each entry overwrites the previous one, so when a commit touched
							// several files the last diff entry is the one returned.
							objectId = diff.getNewId().toObjectId();
							itemName = getItemNameFromPath(diff.getNewPath());
						}
					}
				}

				// Stays null when the root tree is empty or the commit changed nothing relative to
				// its parent.
				if (objectId == null) {
					throw new FMEServerException(
							resBundle_.getMessage(kResVCCouldNotRetrieveItem, commitSha, "Not found"));
				} else {
					// Get ObjectLoader to read the file contents
					ObjectLoader loader = gitRepository.open(objectId);
					// The blob stream is closed by this try block after sendDiffToClient has
					// copied it to a temporary file.
					try (InputStream stream = loader.openStream()) {
						sendDiffToClient(socketChannel, stream);
					}
				}
			}
			return itemName;
		} catch (InvalidObjectIdException e) {
			// Only a malformed SHA is classed NOT_FOUND; a well-formed SHA missing from the
			// repository ends up in the generic retrieval error below.
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResVCInvalidCommitSha, commitSha));
		} catch (IOException | GitAPIException | JGitInternalException e) {
			msgLogger_.logStackTrace(e);
			throw new FMEServerException(resBundle_.getMessage(kResVCCouldNotRetrieveItem, commitSha, e.getMessage()));
		}
	}

	@Override
	public void resetVersionControl() throws FMEServerException {
		// Only the stored remote settings are removed; the local Git repository and the commit
		// table are left as they are.
		execute(db_::removeVersionControl);
	}

	@Override
	public List<IFMECommit> getAllCommits(final IFMEIdentity identity) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rsCommits = db_.getAllCommits(identity.getUserName())) {
						return getCommitsFromResultSet(rsCommits);
					}
				});
	}

	@Override
	public List<IFMECommit> getCommits(final long startIndex, final long numResults, final IFMEIdentity identity) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rsCommits = db_.getCommits(identity.getUserName(), startIndex, numResults)) {
						return getCommitsFromResultSet(rsCommits);
					}
				});
	}

	@Override
	public List<IFMECommit> getAllCommitsForRepository(final String repository) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rsCommits = db_.getAllCommitsByRepository(repository)) {
						return getCommitsFromResultSet(rsCommits);
					}
				});
	}

	@Override
	public List<IFMECommit> getCommitsForRepository(final long startIndex, final long numResults, final String repository) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rsCommits = db_.getCommitsByRepository(repository, startIndex, numResults)) {
						return getCommitsFromResultSet(rsCommits);
					}
				});
	}

	@Override
	public List<IFMECommit> getAllCommitsForRepositoryItem(final String repository, final String item) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rsCommits = db_.getAllCommitsByItem(repository, item)) {
						return getCommitsFromResultSet(rsCommits);
					}
				});
	}

	@Override
	public List<IFMECommit> getCommitsForRepositoryItem(final long startIndex, final long numResults, final String repository, final String item)
			throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rsCommits = db_.getCommitsByItem(repository, item, startIndex, numResults)) {
						return getCommitsFromResultSet(rsCommits);
					}
				});
	}

	@Override
	public long getNumCommits(final IFMEIdentity identity) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rs = db_.getNumCommits(identity.getUserName())) {
						// A missing count row is an error (kResVCUnableToGetNumCommits), not zero.
						if (!rs.next()) {
							throw new FMEServerException(resBundle_.getMessage(kResVCUnableToGetNumCommits));
						}
						// The count is read from the first column of the single expected row.
						return rs.getLong(1);
					}
				});
	}

	@Override
	public long getNumCommitsForRepository(final String repository) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rs = db_.getNumCommitsByRepository(repository)) {
						if (!rs.next()) {
							throw new FMEServerException(resBundle_.getMessage(kResVCUnableToGetNumCommits));
						}
						return rs.getLong(1);
					}
				});
	}

	@Override
	public long getNumCommitsForRepositoryItem(final String repository, final String item) throws FMEServerException {
		return execute(
				() -> {
					try (ResultSet rs = db_.getNumCommitsByItem(repository, item)) {
						if (!rs.next()) {
							throw new FMEServerException(resBundle_.getMessage(kResVCUnableToGetNumCommits));
						}
						return rs.getLong(1);
					}
				});
	}

	@Override
	public synchronized void pushCommitsToRemote(boolean isForce) throws FMEServerException {
		IFMEVersionControl versionControl = getVersionControl();
		FMEVersionControl downCast = (FMEVersionControl) versionControl;
		String remoteUrl = downCast.getRemoteUrl();
		String remoteToken = execute(() -> db_.getEncryptionKeys(keyAccessor_).aesDecrypt(downCast.getRemoteToken()));
		ProxySelector defaultSelector = ProxySelector.getDefault();
		try (Git git = Git.open(new File(localGitRepository_))) {
			if (git.getRepository().resolve("HEAD") == null) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResVCHeadNotResolved));
			}

			// Set proxy
			setupProxy();

			// Authenticate with the token as the user name
			CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(remoteToken, "");

			// Push changes to remote
			Iterable<PushResult> results = git.push().setCredentialsProvider(credentialsProvider)
					.setRemote(remoteUrl)
					.setForce(isForce)
					.call();
			// A push to one remote URL yields one result, so only the first is read.
			PushResult result = results.iterator().next();

			// Only the master branch update is checked; other refs pushed in the same call are not
			// examined.
			RemoteRefUpdate refUpdate = result.getRemoteUpdate("refs/heads/master");
			RemoteRefUpdate.Status remoteStatus = refUpdate.getStatus();

			// Status.UP_TO_DATE if local and remote commits were equal
			if (!remoteStatus.equals(RemoteRefUpdate.Status.OK) && !remoteStatus.equals(RemoteRefUpdate.Status.UP_TO_DATE)) {
				// A non-fast-forward rejection is classed CONFLICT so callers can tell it apart
				// and retry with isForce set.
				if (remoteStatus.equals(RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD)) {
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResVCPushRejected_NonFastForward));
				}
				throw new FMEServerException(resBundle_.getMessage(kResVCPushRejected, refUpdate.getMessage()));
			}
		} catch (TransportException e) {
			// A remote that does not exist is reported as NOT_FOUND naming the URL; other
			// transport failures are logged and reported as rejected pushes.
			if (e.getCause() instanceof NoRemoteRepositoryException) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResVCRemoteNotExist, remoteUrl));
			}
			msgLogger_.logStackTrace(e);
			throw new FMEServerException(resBundle_.getMessage(kResVCPushRejected, e.getMessage()));
		} catch (IOException | GitAPIException | JGitInternalException e) {
			msgLogger_.logStackTrace(e);
			throw new FMEServerException(resBundle_.getMessage(kResVCPushRejected, e.getMessage()));
		} finally {
			// Reset proxy to whatever setting was used originally, presumably system default
			resetProxySettings(defaultSelector);
		}
	}

	@Override
	public synchronized void fetchCommitsFromRemote(boolean isForce) throws FMEServerException {
		IFMEVersionControl versionControl = getVersionControl();
		FMEVersionControl downCast = (FMEVersionControl) versionControl;
		String remoteUrl = downCast.getRemoteUrl();
		String remoteToken = execute(() -> db_.getEncryptionKeys(keyAccessor_).aesDecrypt(downCast.getRemoteToken()));
		ProxySelector defaultSelector = ProxySelector.getDefault();
		try (Git git = Git.open(new File(localGitRepository_))) {
			// Set proxy
			setupProxy();

			// Authenticate with the token as the user name
			CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(remoteToken, "");
			FetchCommand fetch = git.fetch().setRemote(remoteUrl)
					.setRefSpecs(new RefSpec("refs/heads/master:refs/heads/master").setForceUpdate(isForce))
							.setCheckFetchedObjects(true)
							.setCredentialsProvider(credentialsProvider);

			FetchResult result = fetch.call();

			// Nothing was fetched
			if (result.getTrackingRefUpdates().isEmpty()) {
				return;
			}

			// Reset the index to the fetched HEAD
			git.reset().setMode(ResetCommand.ResetType.MIXED).call();
			// The table is rebuilt from HEAD before the status is checked, so it reflects the new
			// history even when the update is then reported as rejected. FORCED counts as success
			// only when isForce was requested; otherwise it falls through to the generic failure.
			TrackingRefUpdate update = result.getTrackingRefUpdate("refs/heads/master");
			RefUpdate.Result status = update.getResult();

			// Delete all previous commits entries and repopulate table from Git
			repopulateCommits();

			// If successfully merged
			if (status.equals(RefUpdate.Result.NEW) || status.equals(RefUpdate.Result.FAST_FORWARD) || (isForce && status.equals(RefUpdate.Result.FORCED))) {
				return;
			} else if (status.equals(RefUpdate.Result.REJECTED)) {
				// A rejected update of master is classed CONFLICT, matching the non-fast-forward
				// case in pushCommitsToRemote.
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResVCFetchRejected_NonFastForward));
			} else {
				throw new FMEServerException(resBundle_.getMessage(kResVCFetchRejected, update.asReceiveCommand().getMessage()));
			}
		} catch (InvalidRemoteException e) {
			// A missing remote is NOT_FOUND with its URL; any other invalid-remote cause is logged
			// and reported as a rejected fetch.
			if (e.getCause() instanceof NoRemoteRepositoryException) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResVCRemoteNotExist, remoteUrl));
			}
			msgLogger_.logStackTrace(e);
			throw new FMEServerException(resBundle_.getMessage(kResVCFetchRejected, e.getMessage()));
		} catch (IOException | GitAPIException | JGitInternalException e) {
			msgLogger_.logStackTrace(e);
			throw new FMEServerException(resBundle_.getMessage(kResVCFetchRejected, e.getMessage()));
		} finally {
			// Reset proxy to whatever setting was used originally, presumably system default
			resetProxySettings(defaultSelector);
		}
	}

	/**
	 * With no proxy configuration, or with the proxy disabled, JVM defaults are left untouched.
	 * Otherwise a selector is always installed, but an authenticator only for the BASIC, DIGEST
	 * and NTLM methods. Both are process-wide, so other threads' connections see them until
	 * resetProxySettings runs.
	 */
	private void setupProxy() throws FMEServerException {
		final IFMEProxyConfig proxyConfig = execute(() -> db_.getProxyConfig(keyAccessor_));
		if ((proxyConfig == null) || !proxyConfig.getIsProxyEnabled()) {
			//no need to set up a proxy here. The commands will use the default setting which is probably system unless api calls changed it
			return;
		}
		if ((proxyConfig.getRequiresAuthentication())) {
			final IFMEProxyCredentials.AuthenticationMethod authenticationMethod = proxyConfig.getAuthenticationCredentials()
					.getAuthenticationMethod();
			// All supported auth methods use the same authenticator
			if (authenticationMethod == IFMEProxyCredentials.AuthenticationMethod.BASIC
					|| authenticationMethod == IFMEProxyCredentials.AuthenticationMethod.DIGEST
					|| authenticationMethod == IFMEProxyCredentials.AuthenticationMethod.NTLM) {
				// Credentials are returned only for proxy challenges from the configured proxy
				// host; any other challenge gets null, so the proxy password is not offered to the
				// Git remote.
				Authenticator.setDefault(new Authenticator() {
					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						// Apply only for proxy
						if ((super.getRequestingHost().equals(proxyConfig.getHost())) && (super.getRequestorType() == RequestorType.PROXY)) {
							String username = proxyConfig.getAuthenticationCredentials().getUserName();
							String password = proxyConfig.getAuthenticationCredentials().getPassword();

							return new PasswordAuthentication(username, password.toCharArray());
						} else {
							return null;
						}
					}
				});
			}
		}
		// Hosts on the configuration's bypass list connect directly; every other URI goes through
		// an HTTP proxy at the configured host and port.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (proxyConfig.bypassProxy(uri.getHost())) {
					return Collections.singletonList(Proxy.NO_PROXY);
				} else {
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort())));
				}
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				// Only validates its arguments; a failed proxy connection is not retried or
				// recorded.
				if (uri == null || sa == null || ioe == null) {
					throw new IllegalArgumentException("Arguments can't be null.");
				}
			}
		});
	}

	/**
	 * Restores the selector captured before setupProxy, but always clears the authenticator to
	 * null, whatever authenticator was set before.
	 */
	private void resetProxySettings(ProxySelector defaultSelector) {
		ProxySelector.setDefault(defaultSelector);
		Authenticator.setDefault(null);
	}

	/**
	 * Helper to generate standard commit message and commit changes to repos in .git directory
	 */
	@Override
	public void commitItem(String repository, String item, String commitMessage, UUID userID) throws FMEServerException {
		execute(() -> {
			// A missing repository fails inside getRepositoryIDHelper with NOT_FOUND; a missing
			// item in an existing repository fails here with UNPROCESSABLE_REQUEST.
			if (!itemExistsHelper(repository, item)) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepItemNotExist, item));
			}
			try (Git git = Git.open(new File(repoHome_ + File.separator + ".git"))) {
				// The relative form is computed by URI relativize, e.g. home "/data/repos" and
				// file "/data/repos/Samples/roads.fmw" give "Samples/roads.fmw", which later
				// becomes repository "Samples" and item "roads.fmw" in getReposNameFromPath.
				String absoluteFilePath = guessItemFilePath(repository, item);
				// Git add only takes in paths relative to the .git directory
				String repositoryRelativePath = new File(repoHome_).toURI().relativize(new File(absoluteFilePath).toURI()).getPath();

				git.add().addFilepattern(repositoryRelativePath).call();

				// Check changes
				Status gitStatus = git.status().call();
				// Empty added and changed sets mean the staged content already matches HEAD, which
				// is reported as CONFLICT rather than creating an empty commit.
				Set<String> added = gitStatus.getAdded();
				Set<String> changed = gitStatus.getChanged();
				if (added.isEmpty() && changed.isEmpty()) {
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResVCCommitUpToDate, item, repository));
				}

				// Create commit object
				CommitCommand commitCommand = git.commit();
				String autoGeneratedCommitMessage = null;
				if (commitMessage == null) {
					// Generate user readable commit message
					String itemStatus = added.contains(repositoryRelativePath) ? "Added" : "Changed";
					autoGeneratedCommitMessage = itemStatus + " " + item + " in " + repository;
				}
				// Look up the committer's e-mail address
				IFMEUserAccount userAccount = db_.getUserAccount(userID).orElseThrow(
						() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
								resBundle_.getMessage(kResSecUserAccountNotExist))
				);
				String userEmail = userAccount.getEmail();

				commitCommand.setMessage(commitMessage == null ? autoGeneratedCommitMessage : commitMessage);
				// The committer name is the user's UUID string, which parseCommitter reads back
				// when the commit table is rebuilt after a fetch.
				commitCommand.setCommitter(userID.toString(), userEmail);

				RevCommit commit = commitCommand.call();
				// Git commit time is in seconds; the cast to long before multiplying by 1000
				// avoids int overflow, since e.g. 1,700,000,000 s times 1000 exceeds the int
				// range.
				Date time = new Date(((long) commit.getCommitTime() * 1000));
				// The commit row uses the full hex SHA and the same message that was given to Git,
				// so the table and the repository agree.
				db_.insertCommit(commit.getId().getName(), repository, item, userID, time, commitMessage == null ? autoGeneratedCommitMessage : commitMessage);
			} catch (IOException | SQLException | GitAPIException | JGitInternalException e) {
				msgLogger_.logStackTrace(e);
				throw new FMEServerException(resBundle_.getMessage(kResVCCouldNotCommitItem, item, repository, e.getMessage()));
			}
		});
	}


	/**
	 * Expects columns in the order the commit queries return them, with column 4 read as a UUID
	 * through db_.getUuid; an empty result set gives an empty list.
	 */
	private List<IFMECommit> getCommitsFromResultSet(ResultSet rs) throws SQLException {
		List<IFMECommit> commits = new ArrayList<>();
		while (rs.next()) {
			commits.add(new FMECommit(rs.getString(1), rs.getString(2), rs.getTimestamp(3), db_.getUuid(rs, 4), rs.getString(5), rs.getString(6)));
		}
		return commits;
	}

	/**
	 * Files.copy without options fails if the target exists, so the fixed name "commitItem" only
	 * works in a folder holding no earlier copy; the folder is deleted in finally whether or not
	 * sending succeeded.
	 */
	private void sendDiffToClient(SocketChannel channel, InputStream stream) throws FMEServerException {
		String tmpFolder = fileSystem_.getTempFolder();
		try {
			File file = new File(tmpFolder, "commitItem");
			Files.copy(stream, Paths.get(file.getPath()));

			fileSystem_.sendFile(channel, file.getPath(), true);
		} catch (IOException e) {
			throw new FMEServerException(e);
		} finally {
			fileSystem_.deleteTempFolder(tmpFolder);
		}
	}

	/**
	 * Picks the item type from the file extension, e.g. "roads.fmw" maps to WORKSPACE. The match
	 * is case-sensitive, so "ROADS.FMW" and names with no extension fall to the default and fail
	 * with UNPROCESSABLE_REQUEST.
	 */
	private String guessItemFilePath(String repository, String item) throws FMEServerException {
		String fileType = FilenameUtils.getExtension(item);
		switch (fileType) {
		case "fmw":
			// Workspace
			return repFileSys_.getItemFileName(repository, IRepositoryConstants.RepositoryItemType.WORKSPACE, item);
		case "fds":
			// Custom format definition
			return repFileSys_.getItemFileName(repository, IRepositoryConstants.RepositoryItemType.CUSTOMFORMAT, item);
		case "fmwt":
			// Template
			return repFileSys_.getItemFileName(repository, IRepositoryConstants.RepositoryItemType.TEMPLATE, item);
		case "fmx":
			// Custom transformer
			return repFileSys_.getItemFileName(repository, IRepositoryConstants.RepositoryItemType.CUSTOMTRANSFORM, item);
		default:
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepFileSysUnknownItemType, fileType));
		}
	}

	private boolean itemExistsHelper(String repositoryName, String itemName) throws SQLException, FMEServerException {
		long repositoryID = getRepositoryIDHelper(repositoryName);
		return db_.getItemExists(repositoryID, itemName);
	}

	/**
	 * Helper to return the repositoryID for a given repository name.
	 *
	 * @throws FMEServerException if repository is not found.
	 */
	private long getRepositoryIDHelper(String repositoryName) throws SQLException, FMEServerException {
		// The database signals an unknown repository name with -1, which becomes NOT_FOUND here.
		long id = db_.getRepositoryId(repositoryName);
		if (id == -1) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResRepNotExist, repositoryName));
		}
		return id;
	}

	/**
	 * Deletes all commits from DB and inserts all commits reachable from HEAD in the local Git repository
	 */
	private void repopulateCommits() throws FMEServerException {
		// Every commit row is deleted before the walk, and rows are then re-inserted from HEAD, so
		// commits not reachable from HEAD disappear from the table. Failures are reported with the
		// fetch-rejected message because fetch is the caller.
		execute(() -> {
			db_.deleteAllCommits();
			try (Git git = Git.open(new File(localGitRepository_))) {
				Repository repos = git.getRepository();
				try (RevWalk walk = new RevWalk(repos)) {
					// Get all commits in ascending order
					walk.sort(RevSort.REVERSE);

					// Begin walking from first commit
					walk.markStart(walk.parseCommit(repos.resolve("HEAD")));
					populateCommitsFromGitLog(walk, git);
				}
			} catch (IOException | GitAPIException | JGitInternalException e) {
				msgLogger_.logStackTrace(e);
				throw new FMEServerException(resBundle_.getMessage(kResVCFetchRejected, e.getMessage()));
			}
		});
	}

	/**
	 * Inserts all commits from a RevCommit Iterator to DB
	 */
	private void populateCommitsFromGitLog(Iterable<RevCommit> gitCommits, Git git) throws IOException, GitAPIException, SQLException {
		// Works out each commit's file path the same way as getItemFileFromCommit, using the tree
		// walk for a root commit and the first-parent diff otherwise. Commits where no path is
		// found are skipped without a row.
		String path = null;
		Repository gitRepository = git.getRepository();
		Map<String, UUID> cache =  new HashMap<>();
		for (RevCommit revCommit : gitCommits) {
			path = null;
			String commitSha = revCommit.getId().getName();
			// If this is the first commit use treewalk
			if (revCommit.getParentCount() == 0) {
				try (TreeWalk treeWalk = new TreeWalk(gitRepository)) {
					RevTree tree = revCommit.getTree();
					treeWalk.addTree(tree);
					treeWalk.setRecursive(true);
					if (treeWalk.next()) {
						path = treeWalk.getPathString();
					}
				}
			} else {
				try (ObjectReader reader = gitRepository.newObjectReader()) {
					ObjectId commit = gitRepository.resolve(commitSha + "^{tree}");
					ObjectId commitParent = gitRepository.resolve(commitSha + "^^{tree}");

					CanonicalTreeParser commitTree = new CanonicalTreeParser();
					commitTree.reset(reader, commit);
					CanonicalTreeParser parentTree = new CanonicalTreeParser();
					parentTree.reset(reader, commitParent);

					List<DiffEntry> diffs = git.diff().setNewTree(commitTree).setOldTree(parentTree).call();
					for (DiffEntry diff : diffs) {
						path = diff.getNewPath();
					}
				}
			}
			if (path == null) {
				continue;
			}
			// computeIfAbsent records no mapping when parseCommitter returns null, so an
			// unresolvable committer name is looked up again for each of its commits.
			UUID userID = cache.computeIfAbsent(revCommit.getCommitterIdent().getName(), this::parseCommitter);
			String itemName = getItemNameFromPath(path);
			// The first path element is taken as the repository and the last as the item, e.g.
			// "Samples/roads.fmw" gives repository "Samples" and item "roads.fmw"; the short
			// message is the first line of the commit message.
			String reposName = getReposNameFromPath(path);
			db_.insertCommit(revCommit.getId().getName(), reposName, itemName, userID, new Date((long) revCommit.getCommitTime() * 1000), revCommit.getShortMessage());
		}
	}

	private static String getItemNameFromPath(String path) {
		return Paths.get(path).getFileName().toString();
	}

	private static String getReposNameFromPath(String path) {
		return Paths.get(path).getName(0).toString();
	}

	/**
	 * Commits made by commitItem carry a UUID committer name and parse directly; any other name is
	 * looked up as a user name. Returns null when neither works or the lookup fails with an SQL
	 * error, which is only logged.
	 */
	private UUID parseCommitter(String committer) {
		try {
			// Could be FME Server userID (UUID)
			return UUID.fromString(committer);
		} catch (Exception e) {
			try {
				// Could be username
				return db_.getUserAccountID(committer).orElse(null);
			} catch (SQLException sqlException) {
				msgLogger_.error(sqlException.getLocalizedMessage());
				return null;
			}
		}
	}
}
