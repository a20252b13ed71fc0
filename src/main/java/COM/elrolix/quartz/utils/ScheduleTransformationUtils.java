/*
 * Carries out a transformation job whose data map ScheduleJobUtils.buildTransformationJob filled.
 * It reads the stored request, skip flag, source name and user, opens a Core session through
 * InternalClient, and optionally checks for pending runs of the same schedule. It then parses and
 * submits the request. executeTransformation is the entry for Quartz jobs, and the helper serves
 * callers that handle DocumentException and FMEServerException themselves.
 */
package COM.elrolix.quartz.utils;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.utility.ILogger;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;
import org.xml.sax.InputSource;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Runs a scheduled transformation: submits the stored request to the Core.
 */
public final class ScheduleTransformationUtils {

    private ScheduleTransformationUtils() {
    }

    public static void executeTransformation(JobDataMap data, ILogger logger) throws JobExecutionException {
        try {
            executeTransformationHelper(data, logger);
        } catch (DocumentException | FMEServerException e) {
            // JobExecutionException is the checked exception that Quartz's Job.execute allows, so
            // both failure kinds are wrapped in it.
            throw new JobExecutionException(e);
        }
    }

    /**
     * Returns parse and server errors unwrapped; executeTransformation converts them for Quartz.
     * The submitted job id is saved back to the map under fme_submitted_jobid.
     */
    public static void executeTransformationHelper(JobDataMap data, ILogger logger)
            throws DocumentException, FMEServerException {
        String transformationRequestXml = data.getString("fme_transformationrequest_xml");
        boolean skipIfJobRunning = data.getBooleanValue("fme_skip_if_job_running");
        String sourceName = data.getString("fme_source_name");
        // fme_user_id must hold a UUID string; any other value throws an unchecked exception
        // before a session is opened.
        UUID userId = UUID.fromString(data.getString("fme_user_id"));

        // The session is closed on every path out of the block, including the skip return.
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
            IFMETransformationManager transformationMgr = session.getTransformationManager();

            // A run is skipped while another job of this schedule is still queued or running.
            if (skipIfJobRunning) {
                Map<String, String> filter = new HashMap<>();
                filter.put("JOB_STATUS", "QUEUED_OR_PULLED");
                // The source id is the task id that buildTransformationJob stored as
                // fme_source_name, so only runs of this schedule are counted.
                filter.put("JOB_SOURCE_ID", sourceName);
                filter.put("JOB_SOURCE_TYPE", "SCHEDULES");
                if (transformationMgr.getNumJobs(filter) > 0) {
                    logger.inform(IFMEServerInternalConstants.kResScheduledJobSkipped, new Object[0]);
                    // A skipped run leaves fme_submitted_jobid unset in the map.
                    return;
                }
            }

            // external entities are never resolved
            SAXReader reader = new SAXReader();
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document xmlDoc = reader.read(new StringReader(transformationRequestXml));
            IFMETransformationRequest transformationRequest = FMETransformationRequest
                    .getTransformationRequestFromNode(xmlDoc, true);

            long jobID = transformationMgr.submitJob(transformationRequest, userId);
            // The id is stored as text, so job 42 is saved as "42".
            data.put("fme_submitted_jobid", String.valueOf(jobID));
        }
    }
}
