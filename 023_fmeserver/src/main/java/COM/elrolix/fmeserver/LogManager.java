package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMELogFileInfo;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMELogFileInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * Server Class to manage the job log file
 */
public class LogManager implements IFMEServerMessageConstants, IFMEServerInternalConstants, IUtilityConstants,
        IRepositoryConstants, IFMESecurityConstants {

    /*
     * Local member data
     */
    private String logHome_ = null; // home for the jobs log file
    private RepositoryFileSystem repFileSys_ = null; // filesystem object used by repository

    /*
     * Server data
     */
    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;
    private final MessageLogger msgLogger_;

    private LogWorker logWorker_ = null;

    private final ITransformationManager transformations_;

    /**
     * Constructor.
     */
    public LogManager(IFMEAuthorizationProvider authorizationProvider,
                      IFMEResourceBundle resourceBundle,
                      MessageLogger msgLogger,
                      ITransformationManager transformations) {
        // init
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resourceBundle;
        msgLogger_ = msgLogger;
        transformations_ = transformations;
    }

    /*
     * Initialize the log file manager.
     * 
     * @param configProperties the data properties
     * 
     * @param resourcePath the path for the resource localization files
     * 
     * @return boolean indicating operation success
     */
    public boolean init(Properties configProperties, String resourcePath) {
        try {
            // get logHome
            logHome_ = Configuration.configuration().getString(Configuration.PropertyKey.LOGS_HOME);

            // create repository filesystem file channel helper
            FMEServerTCPIPChannel channelHelper =
                    new FMEServerTCPIPChannel(new FMEServerResourceHelper(resBundle_.getLocale(), resourcePath));
            channelHelper.init(null, null);

            // initialize repository filesystem
            repFileSys_ = new RepositoryFileSystem(resBundle_, msgLogger_, channelHelper, logHome_, configProperties);
            repFileSys_.init(null);
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Method to execute the command in the client request.
     * 
     * @param clientRequest the client request
     * @return the encoded response
     * @throws FMEServerMessageDecoderException if missed or invalid parameters
     * @throws FMEServerAuthorizationException if the requester is not authorized
     * @throws FMEServerException if the request type is unknown or the request fails
     */
    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerAuthorizationException, FMEServerException {
        // get the parameters ..
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // log file exists request
        if (clientRequest.matchRequestType("LOG_FILEEXISTS")) {
            // get the parameters ..
            decoder.setParam("jobID", ParamType.LONG);

            // is user authorized
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }
            Long jobID = (Long) decoder.getParamNullable("jobID");
            if (jobID == null) {
                throw new FMEServerException(resBundle_.getMessage(401893,
                        new Object[0]));
            }
            return encoder.encodeBoolean(logFileExists(jobID));
        }
        // get the file info request
        else if (clientRequest.matchRequestType("LOG_GET_FILEINFO")) {
            // decode request
            decoder.setParam("jobID", ParamType.LONG);
            decoder.setSecurityParam("category", "Jobs");

            // get parms from request
            Long jobID = (Long) decoder.getParam("jobID");

            // is user authorized
            FMEServerDBAccess.JobDetails job = transformations_.getJobDetails(jobID);

            if (checkJobAuthorization(job, decoder)
            && !authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            return encoder.encode(getLogFileInfo(jobID.longValue()));
        }
        // get the file request
        else if (clientRequest.matchRequestType("LOG_GET_FILE")) {
            // get the parameters ..
            decoder.setParam("jobID", ParamType.LONG);
            decoder.setParam("logFileCRCCheckingEnabled", ParamType.STRING);
            decoder.setSecurityParam("category", "Jobs");

            // get parms from request
            Long jobID = (Long) decoder.getParam("jobID");

            // is user authorized
            FMEServerDBAccess.JobDetails job = transformations_.getJobDetails(jobID);

            if (checkJobAuthorization(job, decoder)
                    && !authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            String fileCRCCheckingEnabled = decoder.getString("logFileCRCCheckingEnabled");
            return encoder.encodeBoolean(getLogFile(jobID,
                                                    clientRequest.getChannel(),
                                                    fileCRCCheckingEnabled.equals("true") ? true : false));
        }
        // check if a delete files request
        else if (clientRequest.matchRequestType("LOG_DELETE_FILES")) {
            // get the parameters ..
            decoder.setParam("fileMaxAgeSeconds", ParamType.LONG);
            decoder.setSecurityParam("category", "Jobs");


            // is user authorized
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            // delete the files
            Long maxAgeSeconds = (Long) decoder.getParamNullable("fileMaxAgeSeconds");
            if (maxAgeSeconds != null)
                deleteDirectoryFiles(new File(logHome_), new Date(), maxAgeSeconds);
            else
                deleteDirectoryFiles(new File(logHome_), new Date(), 0L);
            return encoder.encodeBoolean(true);
        } else {
            // throw an exception
            throw new FMEServerException(resBundle_.getMessage(403402, new Object[0]));
        }
    }

    /*
     * Fetch a file exists status.
     */
    private boolean logFileExists(long jobID) {
        boolean exists = false;

        // check if file exists for the ID
        Optional<String> logFilePath = FMEServerUtils.getLogFilePathFromJobID(logHome_, jobID);
        if (logFilePath.isPresent()) {
            // check the file
            File f = new File(logFilePath.get());
            exists = f.isFile();
        }

        return exists;
    }

    /*
     * Fetch the file info given a job ID.
     */
    private IFMELogFileInfo getLogFileInfo(long jobID) {
        Optional<String> logFilePath = FMEServerUtils.getLogFilePathFromJobID(logHome_, jobID);
        if (logFilePath.isPresent()) {
            // check the file
            File f = new File(logFilePath.get());
            long fileSizeBytes = f.length();
            return new FMELogFileInfo(fileSizeBytes);
        }

        return null;
    }

    /*
     * Fetch a file with the file path.
     */
    private boolean getLogFile(long jobID, SocketChannel channel, boolean fileCRCCheckingEnabled) throws FMEServerException {
        boolean exists = false;

        // check if file exists for the ID
        Optional<String> logFilePath = FMEServerUtils.getLogFilePathFromJobID(logHome_, jobID);
        if (logFilePath.isPresent()) {
            // send file
            repFileSys_.sendFile(channel, logFilePath.get(), fileCRCCheckingEnabled);
            exists = true;
        }

        return exists;
    }

    /*
     * Throws an authorization exception.
     */
    private void throwAuthorizationException(FMEServerRequestCredential credential)
            throws FMEServerAuthorizationException {
        // we've come this far; we've failed out
        if (credential == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                    new Object[] {"null credential"}));
        } else if (credential.getIdentity() == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                    new Object[] {"null credential identity"}));
        } else if (credential.getIdentity().getUserName() == null) {
            throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                    new Object[] {"null credential identity id"}));
        }
        throw new FMEServerAuthorizationException(resBundle_.getMessage(401932,
                new Object[] {credential.getIdentity().getUserName()}));
    }

    /*
     * Queue deletion of the directory files older than the given age.
     */
    private void deleteDirectoryFiles(File path, Date currentDateTime, long maxAgeSeconds) {
        if (logWorker_ == null) {
            // create a log worker
            logWorker_ = new LogWorker();

            // initial offer
            logWorker_.offerLogJob(new LogWorkerConfig(path, currentDateTime, maxAgeSeconds));

            // create the thread
            Thread logWorkerThread = new Thread(logWorker_);
            logWorkerThread.setName("Server-Thread-Logworker");
            logWorkerThread.start();

            // wake the worker so the offered job is handled
            logWorker_.abortWait();
        } else {
            // offer a request
            logWorker_.offerLogJob(new LogWorkerConfig(path, currentDateTime, maxAgeSeconds));

            // wake the worker so the offered job is handled
            logWorker_.abortWait();
        }
    }

    /**
     * Check whether the general permission check is still needed to access the job's log file.
     *
     * No further check is needed if the job was submitted by the requester, or if the job
     * was submitted by a source type listed in {@link JobSourcePermissionMap} and the
     * requester has that source's read permission on the source resource.
     *
     * @return true if the general permission check must still be made
     */
    private boolean checkJobAuthorization(FMEServerDBAccess.JobDetails job, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {

        // check if job was submitted by the same user
        if (isJobRunByRequester(job, decoder)) {
            return false;
        }

        // check job source access
        if (hasJobSourceAccess(job, decoder)) {
            return false;
        }

        return true;
    }

    /**
     * Check if the request was made by the user that submitted the job.
     */
    private boolean isJobRunByRequester(FMEServerDBAccess.JobDetails job, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException {
        UUID sessionUserID = decoder.getRequestCredential().getIdentity().getId();
        return (job != null && sessionUserID.equals(job.userID));
    }

    /**
     * Check if the request has permission to access the job's source resource.
     */
    private boolean hasJobSourceAccess(FMEServerDBAccess.JobDetails job, FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        // validate the source type and ID exist
        if (job != null && job.sourceId != null && JobSourcePermissionMap.useJobSourceForReadPermission(job.sourceType)) {
            return authorizationProvider_.isPermitted(
                    decoder.getIdentity(),
                    Arrays.asList(JobSourcePermissionMap.getResourceType(job.sourceType), job.sourceId),
                    Collections.singletonList(JobSourcePermissionMap.getReadPermission(job.sourceType)));
        }
        return false;
    }
}
