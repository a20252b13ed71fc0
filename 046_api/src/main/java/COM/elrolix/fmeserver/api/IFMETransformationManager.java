/*
 * Declares the job-control operations of a server client. transactJob runs a transformation
 * request and hands back its result in one call. submitJob queues the request and returns a long,
 * the same type taken by the jobID parameters of waitForJob, getJobResult, getJob, abortJob and
 * resubmitJob. Other methods query, count, abort or delete jobs and engines, each filtered by a
 * string-to-string parameter map. The overloads add a priority, an engine UUID, a source dataset
 * with a web connection name, or stream readers and writers to the same request, and every method
 * declares FMEServerException.
 */
package COM.elrolix.fmeserver.api;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMETransformationManager
{
   IFMETransformationResult transactJob(IFMETransformationRequest request) throws FMEServerException;

   IFMETransformationResult transactJob(IFMETransformationRequest request, String sourceDataset, String webConnectionName) throws FMEServerException;

   /**
    * The batch form returns a List of Object rather than a typed result list, so callers must
    * check or cast each entry themselves; submitJobs below does the same.
    */
   List<Object>             transactJobs(List<IFMETransformationRequest> requests) throws FMEServerException;

   IFMETransformationResult transactJob(IFMETransformationRequest request, int jobPriority) throws FMEServerException;

   IFMETransformationResult transactJob(IFMETransformationRequest request, int jobPriority, UUID fmeEngineID) throws FMEServerException;

   /**
    * The timeout is a plain int whose unit the signature does not state, so check the
    * implementation before picking a value.
    */
   IFMETransformationResult waitForJob(long jobID, int timeout) throws FMEServerException;

   void                     abortJob(long jobID) throws FMEServerException;

   void                     abortJob(long jobID, String webConnectionName) throws FMEServerException;

   long                     submitJob(IFMETransformationRequest request) throws FMEServerException;

   long                     submitJob(IFMETransformationRequest request, UUID fmeEngineID) throws FMEServerException;

   long                     submitJob(IFMETransformationRequest request, String sourceDataset, String webConnectionName) throws FMEServerException;

   List<Object>             submitJobs(List<IFMETransformationRequest> requests) throws FMEServerException;

   /**
    * Takes a caller-supplied result object besides the job ID and reports its outcome only through
    * the boolean.
    */
   boolean                  getJobResult(long jobID, IFMETransformationResult result) throws FMEServerException;

   /**
    * Unlike the other query methods, this one takes a second string map, messages, next to the
    * filter parameters.
    */
   List<IFMEJob>            getJobs(Map<String, String> parameters, Map<String, String> messages) throws FMEServerException;

   long                     getNumJobs(Map<String, String> parameters) throws FMEServerException;

   List<IFMEJob>            getRunningJobs(Map<String, String> parameters) throws FMEServerException;

   List<IFMEJob>            getQueuedJobs(Map<String, String> parameters) throws FMEServerException;

   List<IFMEJob>            getCompletedJobs(Map<String, String> parameters) throws FMEServerException;

   void                     abortJobs(Map<String, String> parameters) throws FMEServerException;

   void                     deleteCompletedJobs(Map<String, String> parameters) throws FMEServerException;

   List<IFMEEngine>         getFMEEngines(Map<String, String> parameters) throws FMEServerException;

   long                     getNumFMEEngines(Map<String, String> parameters) throws FMEServerException;

   IFMEJob                  getJob(long jobID) throws FMEServerException;

   boolean                  logFileExists(long jobID) throws FMEServerException;

   IFMELogFileInfo          getLogFileInfo(long jobID) throws FMEServerException;

   boolean                  getLogFile(long jobID, String path) throws FMEServerException;

   long                     submitJob(IFMETransformationRequest request, List<IFMEStreamReader> streamReaders, List<IFMEStreamWriter> streamWriters) throws FMEServerException;

   /**
    * pause takes the wanted state as a flag, and isPaused reads that state back.
    */
   void                     pause(boolean paused) throws FMEServerException;

   boolean                  isPaused() throws FMEServerException;

   void                     restartFMEEngines(Map<String, String> parameters) throws FMEServerException;

   void                     refreshFMEEngines(Map<String, String> parameters) throws FMEServerException;

   IFMEJobMetrics           getJobMetrics() throws FMEServerException;

   void                     resubmitJob(long jobID) throws FMEServerException;

   /**
    * The Duration overload resubmits the job given by jobID with a delay.
    */
   void                     resubmitJob(long jobID, Duration delay) throws FMEServerException;
   
}
