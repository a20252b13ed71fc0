/*
 * Resolves a workspace file and its resource files to paths of the form
 * repositoryHome/repository/workspace-name-without-extension/file, and accepts only existing
 * regular files that lie strictly inside the repository home. getWorkspaceFile throws NOT_FOUND
 * when the check fails, while getResourceFiles silently skips failing names taken from the client
 * manager.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Provides access to a workspace resources in the repository.
 */
public class RemoteEngineWorkspace {
	
	private final RemoteEngineClientManager remoteEngineClientManager;
	private final MessageLogger logger;
	private final String repositoryHome;

	public RemoteEngineWorkspace(RemoteEngineClientManager remoteEngineClientManager, MessageLogger messageLogger, String repositoryHome) {
		this.repositoryHome = repositoryHome;
		this.logger = messageLogger;
		this.remoteEngineClientManager = remoteEngineClientManager;
	}
	
	/**
	 * @return Returns the workspace file
	 */
	public File getWorkspaceFile(String repository, String workspace) throws FMEServerException {
			
		String workspaceDir = getRootWorkspacePath(repository, workspace);
		// Example: workspace "a.fmw" in repository "R" gives repositoryHome/R/a/a.fmw.
		workspaceDir += File.separator + workspace;
		
		File workspaceFile = new File(workspaceDir);
		// Containment is checked first, so a name using ".." to leave the home is reported as not
		// found.
		if(isUnderRepositoryHome(workspaceFile) && workspaceFile.exists() && workspaceFile.isFile()) {
			return workspaceFile;
		}
		else {
			throw new FMEServerException(
					FMEServerException.FMEServerExceptionType.NOT_FOUND,
					logger.getMessage(IFMEServerInternalConstants.kResRepWorkspaceDoesNotExist, new Object[] {repository, workspace}));
		}
	}
	
	/**
	 * @return Returns list of workspace resource files
	 */
	public List<File> getResourceFiles(String repository, String workspace) throws FMEServerException {
		
		List<File> resourceFiles = new ArrayList<>();
		List<String> resourceFileNames = remoteEngineClientManager.getWorkspaceResourceFileNames(repository, workspace);
		
		
		// Names that fail the checks are dropped, so the list can be shorter than the names list,
		// or empty.
		for(String resourceFileName : resourceFileNames) {
			
			String workspaceResourcesDir = getRootWorkspacePath(repository, workspace);
			workspaceResourcesDir += File.separator  + resourceFileName;
 			
			File resourceFile = new File(workspaceResourcesDir);
			if(isUnderRepositoryHome(resourceFile) && resourceFile.exists() && resourceFile.isFile()) {
				resourceFiles.add(resourceFile);
			}
			
		}

		return resourceFiles;
	}
	
	private String getItemNameWithoutExt(String itemName) {
		// Only the last extension is removed: "x.tar.gz" gives "x.tar", and a name with no dot is
		// returned unchanged.
		int lastIndex = itemName.lastIndexOf('.');
        
		if(lastIndex == -1) {
			return itemName;
		}
		else {
			return itemName.substring(0, lastIndex);
		}
	}
	
	private boolean isUnderRepositoryHome(File file) {
		try {
			Path base = new File(repositoryHome).toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			// Both paths are normalized first, so "R/../.." collapses before comparing; startsWith
			// matches whole path elements, so "/home2" is not under "/home", and the home itself
			// is rejected.
			return target.startsWith(base) && !target.equals(base);
		}
		catch (InvalidPathException e) {
			// A malformed path counts as outside the home.
			return false;
		}
	}
	
	private String getRootWorkspacePath(String repository, String workspace) {
		return repositoryHome + File.separator
				+ repository + File.separator + getItemNameWithoutExt(workspace);
	}

}
