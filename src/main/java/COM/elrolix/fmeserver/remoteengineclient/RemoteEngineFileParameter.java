package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ParameterValueDecodeUtils;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Collects the local files that job parameters point to through a known file shared resource. It
 * covers the job's own published parameters and any workspace defaults the job does not override.
 */
public class RemoteEngineFileParameter {
  
  // Remote engine client manager.
  private final RemoteEngineClientManager remoteEngineClientManager;

  // The job logger.
  private final MessageLogger jobLogger;

  // The temporary directory path e.g., /path/to/jobRunID/jobID/.
  private final String temporaryDirectory;
  
  // The file shared resource paths keyed by connection name.
  private final Map<String, String> fileSharedResourceInfos;


  /**
   * Initialize a new instance of the {@link RemoteEngineFileParameter} class.
   *
   * @param remoteEngineClientManager The Remote Engine Client Manager.
   * @param jobLogger                 The job logger.
   * @param temporaryDirectory        The temporary folder location.
   * @param fileSharedResourceInfos   The File Shared Resource info.
   */
  public RemoteEngineFileParameter(RemoteEngineClientManager remoteEngineClientManager, MessageLogger jobLogger, String temporaryDirectory, Map<String, String> fileSharedResourceInfos) {
    this.remoteEngineClientManager = remoteEngineClientManager;
    this.jobLogger                 = jobLogger;
    this.temporaryDirectory        = temporaryDirectory;
    this.fileSharedResourceInfos   = fileSharedResourceInfos;
  }

  /**
   * Gets the file parameters.
   *
   * @param jobRequest
   *          The job request.
   * @return The file parameters.
   * @throws FMEServerException
   */
  public List<FileParameter> getFileParameters(JobRequest jobRequest) throws FMEServerException {
    Map<String, String> publishedParameters = jobRequest.getPublishedParametersFromRequest();
    List<FileParameter> fileParameters = new ArrayList<FileParameter>();

    // iterate through the PP list
    for (final String pubParamKey : publishedParameters.keySet()) {
      final String pubParamVal = publishedParameters.get(pubParamKey);

      String parsableTextNameDecoded = FMEParsableTextUtil.FMEParsableTextDecode(pubParamVal);
      
      // The check runs on the decoded text, but the raw value is passed on, because
      // addToFileParameters does its own decoding.
      if (parsableTextNameDecoded != null && isPossibleFileParameter(parsableTextNameDecoded)) {
        addToFileParameters(pubParamVal, fileParameters);
      }
    }
    
    Map<String, String> defaultParameters = remoteEngineClientManager.getWorkspaceDefaultParameters(jobRequest.getRepositoryName(), jobRequest.getWorkspaceName());
    for (Map.Entry<String, String> defaultParameter : defaultParameters.entrySet()) {
      String parameterName = defaultParameter.getKey();
      
      // parameter passed in job so not use default value
      if(publishedParameters.containsKey(parameterName)) {
        continue;
      }
      
      final String defaultParameterValue = defaultParameter.getValue();
      String parsableTextNameDecoded = FMEParsableTextUtil.FMEParsableTextDecode(defaultParameterValue);
      
      if (parsableTextNameDecoded != null && isPossibleFileParameter(parsableTextNameDecoded)) {
        addToFileParameters(defaultParameterValue, fileParameters);
      }
    }

    return fileParameters;
  }
  
  /**
   * Adds file parameters
   * @param pubParamVal The path to the file.
   * @param fileParameters the list of file paramaters.
   */
  private void addToFileParameters(final String pubParamVal, List<FileParameter> fileParameters) {
    // One parameter value may hold several file paths, and each one is resolved separately.
    for (final CharSequence fileParamCharSeq : ParameterValueDecodeUtils.decodeMultipleFiles(pubParamVal)) {
      String fileParam = fileParamCharSeq.toString();

      final String kFMEDataRepo = "$(FME_DATA_REPOSITORY)";
      if(fileParam.contains(kFMEDataRepo)) {
        // Every occurrence of the macro is replaced, not only a leading one.
        fileParam = fileParam.replace(kFMEDataRepo, this.temporaryDirectory);
      }

      // Paths under FME_MF_DIR are skipped and never become file parameters.
      if (fileParam.startsWith("$(FME_MF_DIR)")) {
        continue;
      }
      
      String [] sharedResourceParms = FMESharedResourceClient.getSharedResourcePartsFromUnresolvedPath(fileParam);

      // Only paths that split into exactly a connection name and a subpath go further.
      if(sharedResourceParms == null || sharedResourceParms.length != 2) {
        continue;
      }
      
      String sharedResourceConnectionName = sharedResourceParms[0];
      String sharedResourceSubPath = sharedResourceParms[1];
      // A connection with no configured path is skipped silently.
      String sharedResourcePath = fileSharedResourceInfos.get(sharedResourceConnectionName);
      if(sharedResourcePath == null) {
        continue;
      }
      
      // One trailing separator is removed from the base and one leading "/" is ensured on the
      // subpath. For example, "/data/" and "in/a.shp" become "/data" and "/in/a.shp", giving
      // "/data/in/a.shp".
      sharedResourcePath = (sharedResourcePath.endsWith("\\") || sharedResourcePath.endsWith("/")) ? sharedResourcePath.substring(0, sharedResourcePath.length() - 1) : sharedResourcePath;
      sharedResourceSubPath = (sharedResourceSubPath.startsWith("\\") || sharedResourceSubPath.startsWith("/")) ? sharedResourceSubPath : "/" + sharedResourceSubPath;
      
      String sourceFilePath = sharedResourcePath + sharedResourceSubPath;
      
      // Rejects subpaths that leave the resource. For example, "/data/../etc/x" normalises to
      // "/etc/x", which is not under "/data".
      if (!isWithinDirectory(sharedResourcePath + "/", sourceFilePath)) {
        continue;
      }
      
      List<File> sourceFiles = new ArrayList<File>();
      sourceFiles.add(new File(sourceFilePath));
      
      // Destination folder relative to the resource. For example, "/in/a.shp" gives "/in" and
      // "/a.shp" gives "".
      String destPathWithoutFile = sharedResourceSubPath.replace("\\", "/");
      destPathWithoutFile = destPathWithoutFile.substring(0, destPathWithoutFile.lastIndexOf("/"));
      
      // add to the file parameters
      for (File file : sourceFiles) {
        // Only regular files are added. Directories log 411670, and missing paths log 411616.
        if (file.isFile()) {
          fileParameters.add(new FileParameter(file, sharedResourceConnectionName, destPathWithoutFile));
        } else if (file.isDirectory()) {
          jobLogger.inform(IFMEServerInternalConstants.kResRemoteEngineSkipDirUpload, new Object[] { file.getName() });
        } else {
          jobLogger.inform(IFMEServerInternalConstants.kResRemoteEngineSkipFileUpload, new Object[] { file.getName() });
        }
      }
    }
  }

  /**
   * Determines whether the file path lies inside the given base directory.
   *
   * @param basePath The base directory.
   * @param filePath The file path.
   * @return True if the file path is inside the base directory, false otherwise.
   */
  private static boolean isWithinDirectory(String basePath, String filePath) {
    // Relative paths are resolved against the working directory before comparing. Path.startsWith
    // compares whole components, so "/database" is not inside "/data".
    try {
      Path base = Paths.get(basePath).toAbsolutePath().normalize();
      Path target = Paths.get(filePath).toAbsolutePath().normalize();
      return target.startsWith(base);
    } catch (InvalidPathException e) {
      // A path the platform cannot parse is treated as outside the directory.
      return false;
    }
  }

  /**
   * Determine if the value is a possible file parameter. If the value starts with '$(' or '""$(' and contains ')',
   * then it's a possible file parameter.
   *
   * @param val
   *          The parameter value.
   * @return True if the value is a possible file parameter, false otherwise.
   */
  private boolean isPossibleFileParameter(String val) {
    final String kDoubleQuotes = "\"\"";
    final String kMacroStart = "$(";
    final String kMacroEnd = ")";
    // For example, "$(FME_SHAREDRESOURCE_DATA)/a.shp" and "\"\"$(X)/b\"\"" pass, while "C:/a.shp"
    // and "$(X" do not.
    return (val.startsWith(kMacroStart) || val.startsWith(kDoubleQuotes+kMacroStart)) && val.contains(kMacroEnd);
  }

}
