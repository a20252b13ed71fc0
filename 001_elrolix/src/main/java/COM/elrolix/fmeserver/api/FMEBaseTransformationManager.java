package COM.elrolix.fmeserver.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * FMEBaseTransformationManager submits transformation requests to the
 * transformation manager and validates them before sending.
 *
 */
public class FMEBaseTransformationManager implements IFMEServerAPIConstants, IFMEServerMessageConstants
{

    // Channel to facilitate communication with TMGR
    protected IFMEServerChannel channelHelper_;

    // Helper class to resource bundle
    protected FMEServerResourceHelper resourceHelper_;

   /* package */ FMEBaseTransformationManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
   {
      resourceHelper_ = resourceHelper;
      channelHelper_ = channelHelper;
   }

   /**
    * Sends a request to the transformation manager.
    *
    * This protocol is as follows:
    *
    *  Send SUBMITJOB to TMgrChannel
    *  Receive back a job ID from FMEServer
    *
    * @param request
    * @param sourceType  type of the source that initiates a job.
    * @param sourceID
    * @param runtimeUserName
    * @param runtimeUserID
    * @return long Job ID
    * @exception FMEServerException
    */
    public long submitJob(IFMETransformationRequest request, String sourceType,
                          String sourceID, String runtimeUserName,
                          UUID runtimeUserID) throws FMEServerException
   {
      // Add source and runtime user info to the request.
      IFMEServerRequestMessage requestMsg = buildJobRequest(request);
      addSourceInfo(request, sourceType, sourceID);
      addRuntimeUserInfo(requestMsg, runtimeUserName, runtimeUserID);

      IFMEServerResponseMessage response;

      // The server answers SUBMITJOB with the new job's ID.
      response = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB);

      return response.getJobID();
   }

   /**
    * Sends a request to the transformation manager.
    *
    * This protocol is as follows:
    *
    *  Send SUBMITJOB to TMgrChannel
    *  Receive back a job ID from FMEServer
    *
    * @param request
    * @param runtimeUserName
    * @param runtimeUserID
    * @param userID user's GUID
    * @return long Job ID
    * @exception FMEServerException
    */
   public long submitJob(IFMETransformationRequest request, String runtimeUserName, UUID runtimeUserID, UUID userID) throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = buildJobRequest(request);

      requestMsg.appendId("userID", userID);

      addRuntimeUserInfo( requestMsg, runtimeUserName, runtimeUserID );

      IFMEServerResponseMessage response;
      response = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB);

      return response.getJobID();
   }

   /**
    * Adds the source type and ID as TM directives when both are given.
    *
    * @param request
    * @param sourceType  type of the source that initiates a job.
    * @param sourceID
    */
   private void addSourceInfo( IFMETransformationRequest request, String sourceType, String sourceID)
   {
      // Both values must be non-empty, or neither directive is set. StringUtils.isNotEmpty treats
      // null and "" as empty; whitespace counts as non-empty.
      if( StringUtils.isNotEmpty(sourceType) &&
          StringUtils.isNotEmpty(sourceID) )
      {
         request.setTMDirective("sourceType", sourceType);
         request.setTMDirective("sourceID", sourceID);
      }
   }

   /**
    * @param requestMsg
    * @param runtimeUserName
    * @param runtimeUserID
    */
   private void addRuntimeUserInfo(IFMEServerRequestMessage requestMsg, String runtimeUserName, UUID runtimeUserID)
   {
      // Each value is added on its own. A blank name or a null ID is left out of the message.
      if (StringUtils.isNotEmpty(runtimeUserName))
         requestMsg.appendString("runtimeUserName", runtimeUserName);
      if (runtimeUserID != null)
         requestMsg.appendId("runtimeUserID", runtimeUserID);
   }

   /**
    * Validation runs before a message is created, so an invalid request throws before anything is
    * sent. Validation trims only its own copies; the untrimmed subsection and request strings go
    * into the message.
    */
   IFMEServerRequestMessage buildJobRequest(IFMETransformationRequest request) throws FMEServerException {
      String subsectionName = request.getSubsection();
      String requestString = request.toString();
      validateJobRequest(subsectionName, requestString);

      IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage(
            "JOB_REQUEST",
            request.getTMDirectives(),
            request.getNMDirectives());
      // The subsection name travels under the key "keyword".
      requestMsg.appendString("keyword", subsectionName);
      requestMsg.appendString("request", requestString);

      return requestMsg;
   }

   /**
    * Sends a request to the transformation manager.
    *
    * This protocol is as follows:
    *
    *  Send SUBMITJOB to TMgrChannel
    *  Receive back a job ID from FMEServer
    *
    * @param request
    * @return long Job ID
    * @exception FMEServerException
    */
  public long submitJob(IFMETransformationRequest request) throws FMEServerException {
    IFMEServerRequestMessage requestMsg = buildJobRequest(request);
    IFMEServerResponseMessage response;

    response = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB);

    return response.getJobID();
  }



   /**
    * Sends a request to the transformation manager.
    *
    * This protocol is as follows:
    *
    *  Send SUBMITJOB to TMgrChannel
    *  Receive back a job ID from FMEServer
    *
    * @param request
    * @param userID user's GUID
    * @return long Job ID
    * @exception FMEServerException
    */
   public long submitJob(IFMETransformationRequest request, UUID userID) throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = buildJobRequest(request);

      requestMsg.appendId("userID", userID);

      IFMEServerResponseMessage response;

      response = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB);

      return response.getJobID();
   }

   /** Submits a request to the transformation manager. This call supports
    * the remote engine workflow.
    * @param request
    * @param userID user's GUID
    * @param sourceType type of the source that initiates a job.
    * @param sourceID
    * @return long Job ID
    * @exception FMEServerException
    */
   public long submitRemoteEngineJob(IFMETransformationRequest request, UUID userID,
                                     String sourceType, String sourceID )
      throws FMEServerException
   {
      // Add user ID
      IFMEServerRequestMessage requestMsg = buildJobRequest(request);
      requestMsg.appendId("userID", userID);

      // Add info on who / what submitted the job.
      addSourceInfo( request, sourceType, sourceID );

      // Add remote engine context
      requestMsg.appendBool("remoteEngineContext", true);

      IFMEServerResponseMessage response;
      response = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB);

      return response.getJobID();
   }

   /**
    * Sends a list of requests to the transformation service.
    *
    * @param requests
    * @return list of job ID's or exceptions
    */
   public List<Object> submitJobs(List<IFMETransformationRequest> requests)
   {
      // The result starts as a copy of the input so slot i always matches request i. Null requests
      // stay null, and each slot ends up holding either a Long job ID or the FMEServerException
      // for that request.
      List<Object> objects = new ArrayList<Object>(requests);

      for (int i = 0; i < requests.size(); i++) {
         IFMETransformationRequest request = requests.get(i);
         if (request != null) {
            // Only FMEServerException is caught, so one failed submission does not stop the rest.
            // Any other exception ends the whole batch.
            try {
               long jobId = submitJob(request);
               objects.set(i, jobId);
            }
            catch (FMEServerException e) {
               objects.set(i, e);
            }
         }
      }
      return objects;
   }

   /**
    * Submits a list of requests to the transformation service and waits for
    * their results to be ready on the server.
    *
    * @param jobRequests a list of jobs to submit into FMEServer
    * @return list of objects (either job ID's or exceptions) representing the
    *         job IDs and exceptions thrown for jobRequests.
    */
   public List<Object> transactJobs(List<IFMETransformationRequest> jobRequests) throws FMEServerException
   {
      // The listener is created first because its host and result port must be in every request
      // before submission. Otherwise results would have nowhere to go.
      IFMEServerChannel.IResultListener   listener = null;

      try {
         listener = channelHelper_.createListener();

         // add the host and port information before submitting the jobs
         String host = listener.getHost();
         int port = listener.getResultPort();
         // Null entries are skipped here, just as submitJobs skips them.
         for (IFMETransformationRequest jobRequest : jobRequests) {
            if (jobRequest == null) {
               continue;
            }

            jobRequest.setTMDirective("requesterHost", host);
            // The port is stored as text, as is the host.
            jobRequest.setTMDirective("requesterResultPort", Integer.toString(port));
         }

         // submit all the jobs according to the protocol
         List<Object> objects = submitJobs(jobRequests);

         // waits til the results are done.
         listener.waitJobs(objects);

         return objects;
      } catch (IOException e) {
         // Only the message is carried over; the IOException itself is not attached.
         throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, e.getMessage());
      } finally {
         // The listener stays null when createListener throws, so there is nothing to close.
         if (listener != null) {
            listener.close();
         }
      }
   }

   /**
    * Sends a request to the transformation manager and returns the result.
    *
    * @param request
    * @param sourceType
    * @param sourceID
    * @param runtimeUserName
    * @param runtimeUserID
    * @return the transformation result
    * @exception FMEServerException
    */
    public IFMETransformationResult transactJob(IFMETransformationRequest request,
                                                String sourceType, String sourceID,
                                                String runtimeUserName, UUID runtimeUserID)
       throws FMEServerException
   {
      // Add source and runtime user info to the request.
      IFMEServerRequestMessage requestMsg = buildJobRequest(request);
      addSourceInfo( request, sourceType, sourceID );
      addRuntimeUserInfo( requestMsg, runtimeUserName, runtimeUserID );

      IFMEServerResponseMessage responseMessage;
      responseMessage = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.TRANSACTJOB);

      // TRANSACTJOB answers with the result as a string, which is parsed into the result object.
      IFMETransformationResult transformationResult = FMETransformationResult.fromResponseString(responseMessage.getString());
      return transformationResult;
   }

   /**
    * Sends a request to the transformation manager and returns the result.
    *
    * @param request
    * @return the transformation result
    * @exception FMEServerException
    */
   public IFMETransformationResult transactJob(IFMETransformationRequest request) throws FMEServerException {
     IFMEServerRequestMessage requestMsg = buildJobRequest(request);
     IFMEServerResponseMessage responseMessage;

     responseMessage = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.TRANSACTJOB);

     String responseString = responseMessage.getString();

     IFMETransformationResult transformationResult = FMETransformationResult.fromResponseString(responseString);
     return transformationResult;
   }

   // valid: non-empty strings, no nulls in strings, no C1 control characters in request string
   // invalid: empty strings, nulls in strings, *some* C1 control characters in request string
   void validateJobRequest(String subsectionName, String request) throws FMEServerException {
      // make sure we trim spaces before checking for empty strings.
      subsectionName = subsectionName.trim();
      request = request.trim();

      // if it's empty or the string contains a null, it's an invalid parameter
      if (subsectionName.length() == 0 || subsectionName.contains("\0"))
      {
         // The message carries the trimmed value, not the one the caller passed.
         String errorMessage =  resourceHelper_.getMessage("QSInvalidParameter", "subsectionName", subsectionName);
         FMEServerException e = new FMEServerException(errorMessage);
         throw e;
      }

      if (request.length() == 0 || request.contains("\0"))
      {
         String errorMessage =  resourceHelper_.getMessage("QSInvalidParameter", "request", request);
         FMEServerException e = new FMEServerException(errorMessage);
         throw e;
      }

      // invalid characters are unicode values 127 (DEL) through 159.
      ensureNoC1ControlCharacters( request );
   }

   /**
    * String.trim only strips characters up to U+0020, so DEL and C1 characters at either end of
    * the request survive the trim and are still caught here. Surrogate chars (U+D800 and above)
    * never fall in 127..159.
    */
   private void ensureNoC1ControlCharacters(String request) throws FMEServerException
   {
      for( int i = 0; i < request.length(); i++) {
         final char currentChar = request.charAt(i);
         final boolean isC1ControlChar = currentChar >= 127 && currentChar <= 159;
         if( isC1ControlChar ) {
            // This failure uses the UNPROCESSABLE_REQUEST type, while the empty and NUL checks
            // above throw the default exception type.
            throw new FMEServerException(
               FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
               resourceHelper_.getMessage("QSInvalidParameterCharacter")
            );
         }
      }
   }
}
