/*
 * Builds one multipart submit request for a job and posts it to a remote engine's job-submit
 * endpoint, then records the outcome on the job. The method first assembles a JSON job description
 * and form fields, then four file parts: package files, file-parameter files, the workspace and
 * resource files. Part lists may be empty. Connection and web-service JSON come from a
 * NamedConnections built beforehand. The post is retried with a fresh token after each non-200
 * reply. After the loop the job is either put back on the queue for another try or archived, and
 * the boolean result only says whether a 200 reply arrived.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.utility.ds.MultipartFileRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds everything one submission needs. The token manager is shared state: a failed attempt
 * removes this engine's cached token from it.
 */
public class RemoteEngineJobSubmitter implements IFMEServerInternalConstants, IRemoteEngineConstants {

	private final RemoteEngineInfo remoteEngineInfo;
	private final RemoteEngineHttpClient httpClient;
	private final RemoteEngineClientLogger jobLogger;
	private final RemoteEngineTokenManager remoteEngineTokenMgr;
	private final IFMEProxyConfig proxyConfig;
	private final String nodeName;
	private final ITransformationManager xFormMgr;
	private final int maxNumJobRetries;

	public RemoteEngineJobSubmitter(RemoteEngineInfo remoteEngineInfo, RemoteEngineHttpClient httpClient, RemoteEngineClientLogger jobLogger,
									RemoteEngineTokenManager remoteEngineTokenMgr, IFMEProxyConfig proxyConfig,
									String nodeName, ITransformationManager xFormMgr, int maxNumJobRetries) {
		this.remoteEngineInfo = remoteEngineInfo;
		this.httpClient = httpClient;
		this.jobLogger = jobLogger;
		this.remoteEngineTokenMgr = remoteEngineTokenMgr;
		this.proxyConfig = proxyConfig;
		this.nodeName = nodeName;
		this.xFormMgr = xFormMgr;
		this.maxNumJobRetries = maxNumJobRetries;
	}

	/**
	 * The caller must already have resolved every file and connection to send. packageFiles,
	 * resourceFiles and fileParameters must be non-null lists, and connections must be non-null,
	 * because each is read without a check.
	 */
	public boolean submitJob(IJobQueue jobQueue, File workspaceFile, List<File> resourceFiles, List<File> packageFiles,
							 List<FileParameter> fileParameters, NamedConnections connections,
							 JobRequest job) throws FMEServerException {
		String repository = job.getRepositoryName();
		String workspace = job.getWorkspaceName();
		IFMETransformationRequest request = FMETransformationRequest.getTransformationRequestFromEngineRequest(job.getRequest());
		JSONObject jobRequest = new JSONObject();
		jobRequest.put("repository", repository);
		jobRequest.put("workspace", workspace);
		jobRequest.put("queue", job.getTag());
		// A job with a correlation id is read as part of a merge block, which changes whether a
		// successful job is archived at the end.
		boolean isMergeBlock = job.getCorrelationId().isPresent();

		if (job.submittedByAutomation()) {
			jobRequest.put("sourceType", job.getSourceType());
			jobRequest.put("sourceName", job.getAutomationId().get());
			// This writes into the job's own directives map before the map is serialized, so the
			// source job id both reaches the remote engine and stays on the local job.
			job.getNMDirectives().put("remoteengine.sourceJob", String.valueOf(job.getJobID()));
			jobRequest.put("directives", job.getNMDirectives());
		} else {
			jobRequest.put("sourceType", "FMESERVER");
			jobRequest.put("sourceName", nodeName);
		}
		jobRequest.put("description", job.getDescription());
		jobRequest.put("maxJobRuntime", job.getTTC());
		jobRequest.put("maxTimeInQueue", job.getTTL());
		jobRequest.put("publishedParameters", request.getPublishedParameters());
		jobRequest.put("deploymentParameters", request.getDeploymentParameters());

		Map<String, String> formData = new HashMap<>();
		formData.put("jobRequest", jobRequest.toString());
		MultipartFileRequest uploadPackageFiles = new MultipartFileRequest("packageFiles", packageFiles);
		for (File packageFile : packageFiles) {
			jobLogger.inform(kResRemoteEngineUploadingPackageFile, packageFile.getName(), packageFile.length());
		}
		List<File> fileParameterFilesToUpload = new ArrayList<>();
		JSONArray parameterFileRequestArray = new JSONArray();
		for (FileParameter fileParameter : fileParameters) {
			File fileParameterFile = fileParameter.getFile();
			fileParameterFilesToUpload.add(fileParameterFile);
			// Each JSON entry is added in the same loop as its file, so entry order matches upload
			// order and each entry's name matches the uploaded file's name.
			parameterFileRequestArray.put(getParameterFileRequest(fileParameter));
			jobLogger.inform(kResRemoteEngineUploadingFileParameterFile, fileParameterFile.getName(), fileParameterFile.length());
		}

		MultipartFileRequest uploadFileParameterFiles;
		// An empty part is still built when there are no files, so the four-part upload list keeps
		// a fixed shape. The descriptive field is sent only when files exist.
		if (!fileParameterFilesToUpload.isEmpty()) {
			uploadFileParameterFiles = new MultipartFileRequest("parameterFiles", fileParameterFilesToUpload);
			formData.put("parameterFilesRequest", parameterFileRequestArray.toString());
		} else {
			uploadFileParameterFiles = new MultipartFileRequest("parameterFiles", Collections.emptyList());
		}
		MultipartFileRequest uploadWorkspaceFiles;
		if (workspaceFile != null) {
			uploadWorkspaceFiles = new MultipartFileRequest("workspaceFile", List.of(workspaceFile));
			jobLogger.inform(kResRemoteEngineUploadingWorkspaceFile, workspaceFile.getName(), workspaceFile.length());
		} else {
			uploadWorkspaceFiles = new MultipartFileRequest("workspaceFile", Collections.emptyList());
		}
		MultipartFileRequest uploadResourceFiles = new MultipartFileRequest("resourceFiles", resourceFiles);
		for (File resourceFile : resourceFiles) {
			jobLogger.inform(kResRemoteEngineUploadingWorkspaceFile, resourceFile.getName(), resourceFile.length());
		}
		JSONArray webServicesRequestArray = connections.getWebServicesAsJSONArray();
		// Connection and web-service fields are left out of the form entirely when their arrays
		// are empty.
		if (webServicesRequestArray.length() > 0) {
			String webServiceRequestString = webServicesRequestArray.toString();
			formData.put("webServicesRequest", webServiceRequestString);
		}
		JSONArray connectionsRequestArray = connections.getNamedConnectionsAsJSONArray();
		if (connectionsRequestArray.length() > 0) {
			formData.put("connectionsRequest", connectionsRequestArray.toString());
		}
		FMEHttpResponse response;
		List<MultipartFileRequest> uploadFiles = List.of(uploadPackageFiles, uploadFileParameterFiles, uploadWorkspaceFiles, uploadResourceFiles);
		int numAttempts = 0;
		boolean doneRequest;
		boolean succeeded = false;
		// Up to three attempts; the cached token is dropped after each rejected attempt
		do {
			try {
				String url = remoteEngineInfo.getUrl() + "/fmeapiv4/remoteengines/jobs/submit";
				Map<String, String> header = new HashMap<>();
				header.put("Accept", "application/json");
				// The token is requested inside the loop, so an attempt that follows a remove()
				// does not send the token that was just dropped.
				header.put("Authorization", "fmetoken token=" +
											remoteEngineTokenMgr.getToken(remoteEngineInfo, jobLogger, proxyConfig));
				response = httpClient.post(url, header, formData, uploadFiles, proxyConfig);
			} catch (Exception e) {
				jobLogger.error(e.getLocalizedMessage());
				response = new FMEHttpResponse(e.getLocalizedMessage(), 500, e.getLocalizedMessage());
			}
			String responseString = response.getResponse();
			// This is set on every attempt, so the finish date is the time of the last reply.
			job.setDateFinished(new Date());
			if (response.getHttpStatus() == 200) {
				jobLogger.inform(kResRemoteEngineSubmittedJob, remoteEngineInfo.getName(), remoteEngineInfo.getUrl());
				try {
					JSONObject jsonResponse = new JSONObject(responseString);
					long jobID = jsonResponse.getLong("id");
					String jobResult = jobLogger.getMessage(kResRemoteEngineResultSubmittedJobSuccessful, new Object[]{jobID, remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
					job.setResult("0:" + jobResult);
					job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.SUCCESS);
					String remoteEngineJobLogUrl = remoteEngineInfo.getUrl() + "/fmeserver/#/job/" + jobID + "/summary";
					job.setRemoteEngineJobLogUrl(remoteEngineJobLogUrl);
					jobLogger.inform(kResRemoteEngineSubmittedJobSuccessful, jobID);
					jobLogger.inform(kResRemoteEngineJobSummary, jobID, remoteEngineJobLogUrl);
				} catch (JSONException e) {
					String failedParse = jobLogger.getMessage(kResRemoteEngineResultFailedParseResponse, new Object[0]);
					job.setResult("0:" + failedParse);
					job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.JOB_FAILURE);
					jobLogger.error(kResRemoteEngineFailedParseResponse, responseString);
					jobLogger.error(e.getLocalizedMessage());
				}
				succeeded = true;
				doneRequest = true;
			} else {
				remoteEngineTokenMgr.remove(remoteEngineInfo);
				doneRequest = false;
				// For example, with a limit of three, failures on attempts one and two raise
				// numAttempts to 1 and 2 and the loop runs again. A third failure raises it to 3,
				// writes the failure result and ends the loop.
				if (++numAttempts >= kMaxNumAttempts) {
					String failedRemoteJobSubmit = jobLogger.getMessage(kResRemoteEngineResultFailedRemoteJobSubmit, new Object[0]);
					job.setResult("0:" + failedRemoteJobSubmit);
					job.setJobStatus(IFMEServerAPIConstants.FMEServerJobStatus.JOB_FAILURE);
					int httpStatus = response.getHttpStatus();
					jobLogger.error(kResRemoteEngineFailedRemoteJobSubmit, httpStatus, responseString);
				}
			}
		} while (!doneRequest && numAttempts < kMaxNumAttempts);
		job.setNumLines(jobLogger.getNumLines());
		job.setNumWarnings(jobLogger.getNumWarnings());
		job.setNumErrors(jobLogger.getNumErrors());
		// This node only uploads the job, so its local record reports zero run time, CPU and
		// memory.
		job.setElapsedTime(0L);
		job.setCpuTime(0L);
		job.setPeakMemUsage(0L);
		int numRetries = job.getNumRetries();
		// For example, with maxNumJobRetries 2, a failed job at numRetries 0 becomes 1 and is
		// resubmitted. At 2 it is no longer resubmitted and falls through to archiving.
		if(!succeeded && maxNumJobRetries > 0 && numRetries < maxNumJobRetries) {
			job.setNumRetries(numRetries + 1);
			xFormMgr.getJobRouter().getJobQueue().resubmitJob(job);
			jobLogger.inform(kResRemoteEngineResubmittedJob, job.getJobID());

		} else if(!isMergeBlock || (isMergeBlock && !succeeded)) {
			RemoteEngineUtils.archiveJob(jobLogger, jobQueue, job);
		}
		return succeeded;
	}

	/**
	 * Gives the remote side the uploaded file's name together with the connection and path it
	 * belongs to.
	 */
	private Map<String, Object> getParameterFileRequest(FileParameter fileParameter) {
		Map<String, Object> parameterFileRequest = new HashMap<>();
		parameterFileRequest.put("name", fileParameter.getFile().getName());
		parameterFileRequest.put("connection", fileParameter.getConnection());
		parameterFileRequest.put("path", fileParameter.getPath());
		return parameterFileRequest;
	}

}
