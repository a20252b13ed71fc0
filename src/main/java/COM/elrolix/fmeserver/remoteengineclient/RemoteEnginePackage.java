/*
 * Chooses which package files a workspace depends on must be uploaded to a remote engine. Packages
 * are listed through the client manager and each one is resolved under the local package
 * directory. A package is kept, paired with its file, only when the file exists and the manager
 * says this engine does not have it yet. The other cases are logged and skipped.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class RemoteEnginePackage implements IRemoteEngineConstants{

	private RemoteEngineClientManager remoteEngineClientManager;
	private RemoteEngineInfo remoteEngineInfo;
	private MessageLogger jobLogger;
	private String packageDirPath;

	public RemoteEnginePackage(RemoteEngineClientManager remoteEngineClientManager, RemoteEngineInfo remoteEngineInfo,
							   MessageLogger jobLogger, String packageDirPath) {
		this.remoteEngineClientManager = remoteEngineClientManager;
		this.remoteEngineInfo = remoteEngineInfo;
		this.jobLogger = jobLogger;
		// Trailing slashes are removed once here so joining with File.separator below does not
		// produce a doubled separator.
		this.packageDirPath = RemoteEngineUtils.stripTrailingForwardBackSlash(packageDirPath);
	}

	public List<Pair<IFMEPackage, File>> getPackageFiles(String repositoryName, String workspaceName) throws FMEServerException {
		List<IFMEPackage> packages;
		try {
			packages = remoteEngineClientManager.getPackages(repositoryName, workspaceName);
		} catch (FMEServerException e) {
			packages = new ArrayList<>();
			jobLogger.error(e.getLocalizedMessage());
		}
		List<Pair<IFMEPackage, File>> packageFiles = new ArrayList<>();
		for (IFMEPackage fmePackage : packages) {
			String sourceFilePath = packageDirPath + File.separator + fmePackage.getFilePath();
			File packageFile = new File(sourceFilePath);
			// isFile is false for both a missing path and a directory, and either case is skipped
			// with a warning rather than failing the job.
			if (packageFile.isFile()) {
				if (!remoteEngineClientManager.isPackageUploaded(remoteEngineInfo.getID(), fmePackage.getId())) {
					packageFiles.add(Pair.from(fmePackage, packageFile));
				} else {
					jobLogger.inform(IFMEServerInternalConstants.kResRemoteEnginePackageAlreadyUploaded, new Object[]{packageFile.getName()});
				}
			} else {
				jobLogger.warn(IFMEServerInternalConstants.kResRemoteEngineSkipFileUpload, new Object[]{packageFile.getName()});
			}
		}
		return packageFiles;
	}

}
