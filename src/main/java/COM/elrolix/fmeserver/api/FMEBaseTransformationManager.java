package COM.elrolix.fmeserver.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Common logic for building, validating and submitting transformation requests.
 */
public class FMEBaseTransformationManager implements
        IFMEServerAPIConstants,
        IFMEServerMessageConstants
{

    protected IFMEServerChannel channelHelper_;
    protected FMEServerResourceHelper resourceHelper_;


    /**
     * Package-private constructor. The channel carries every request, and the resource helper is
     * used only to word validation errors.
     */
    FMEBaseTransformationManager(
            FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper)
    {
        resourceHelper_ = resourceHelper;
        channelHelper_ = channelHelper;
    }


    /**
     * Source info is applied only when both sourceType and sourceID are non-empty. Runtime user
     * fields are applied only when supplied.
     */
    public long submitJob(IFMETransformationRequest request,
                            String sourceType,
                            String sourceID,
                            String runtimeUserName,
                            UUID runtimeUserID)
            throws FMEServerException
    {
        // Validation happens inside buildJobRequest. An empty or NUL-containing subsection or
        // request throws here, and nothing is sent to the server.
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        addSourceInfo(request, sourceType, sourceID);
        addRuntimeUserInfo(requestMsg, runtimeUserName, runtimeUserID);
        return channelHelper_.genericRequest(
                requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB).getJobID();
    }


    /**
     * Submit a transformation request
     *
     * @param request the TRANSFORMATION_REQUEST object
     * @param userID the userID to runas
     * @param runtimeUserName the runtime Username for the job
     * @param runtimeUserID the runtime User ID
     * @return the id of the newly added job
     *
     * @throws FMEServerException
     */
    public long submitJob(IFMETransformationRequest request,
                            UUID userID,
                            String runtimeUserName, UUID runtimeUserID)
            throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        requestMsg.appendId("userID", userID);
        addRuntimeUserInfo(requestMsg, runtimeUserName, runtimeUserID);
        return channelHelper_.genericRequest(
                requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB).getJobID();
    }


    /**
     * Requests are identified to the server via different source tags
     * (SOURCE_TYPE_DATA_STREAMING, SOURCE_TYPE_JOB_SUBMITTER, etc).
     * <p/>
     * This method allows the developer to supply thier own source tag in the form of a String,
     * as well as a source-specific ID. Both are only set when neither is empty.
     *
     * @param request the FMETransformationReqeust object
     * @param sourceType the source type
     * @param sourceID the source id
     */
    protected void addSourceInfo(IFMETransformationRequest request,
                                        String sourceType, String sourceID)
    {
        if (StringUtils.isNotEmpty(sourceType) && StringUtils.isNotEmpty(sourceID)) {
            request.setTMDirective("sourceType", sourceType);
            request.setTMDirective("sourceID", sourceID);
        }
    }

    /**
     * A null or empty user name and a null user ID are each left out on their own, so either one
     * can be sent without the other.
     */
    private void addRuntimeUserInfo(IFMEServerRequestMessage request,
                                String runtimeUserName, UUID runtimeUserID) {
        if (StringUtils.isNotEmpty(runtimeUserName)) {
            request.appendString("runtimeUserName", runtimeUserName);
        }
        if (runtimeUserID != null) {
            request.appendId("runtimeUserID", runtimeUserID);
        }
    }


    /**
     * Validation runs on trimmed copies, but the message carries the untrimmed subsection and
     * request text.
     */
    IFMEServerRequestMessage buildJobRequest(IFMETransformationRequest request)
            throws FMEServerException
    {

        String subsectionName = request.getSubsection();
        String requestString = request.toString();

        // Validating before createRequestMessage means an invalid request never produces a
        // message.
        validateJobRequest(subsectionName, requestString);

        IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage(
                "JOB_REQUEST", request.getTMDirectives(), request.getNMDirectives());

        // "keyword" holds the subsection name, and "request" holds the full text from the
        // request's toString().
        requestMsg.appendString("keyword", subsectionName);
        requestMsg.appendString("request", requestString);

        return requestMsg;
    }


    /**
     * Submits a TRANSFORMATION_REQUEST to FME Server, which can either be a transformation/
     * integration or an extract, query or list service call.
     *
     * @param request the TRANSFORMATION_REQUEST object
     * @return the id of the newly added job
     * @throws FMEServerException if the request is invalid or a new job could not be
     *                            successfully created.
     */
    public long submitJob(IFMETransformationRequest request)
            throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        return channelHelper_.genericRequest(
                requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB).getJobID();
    }


    /**
     * Submit a transformation request.
     *
     * @param request the TRANSFORMATION_REQUEST object
     * @param userID  the userID to runas.
     * @return the id of the newly added job
     * @throws FMEServerException
     */
    public long submitJob(IFMETransformationRequest request, UUID userID)
            throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        requestMsg.appendId("userID", userID);
        return channelHelper_.genericRequest(
                requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB).getJobID();
    }


    /**
     * REST clients can use this method to specify a user and a source type / source id tuple.
     */
    public long submitJob(IFMETransformationRequest request,
            UUID userID, String sourceType, String sourceId)
            throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        requestMsg.appendId("userID", userID);
        addSourceInfo(request, sourceType, sourceId);
        return channelHelper_.genericRequest(
                requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB).getJobID();
    }


    /**
     * Directs the query or transformation to a remote engine instead of an FME Server Repository.
     *
     * @param request    the TRANSFORMATION_REQUEST object.
     * @param userID     Specifies the identity of the user initiating the job.
     * @param sourceType Specifies the type of the job.
     * @param sourceId   Specifies the source-specific id of the job.
     *
     * @return the id of the newly added job
     * @throws FMEServerException
     */
    public long submitRemoteEngineJob(IFMETransformationRequest request,
                                      UUID userID,
                                      String sourceType,
                                      String sourceId) throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        requestMsg.appendId("userID", userID);
        addSourceInfo(request, sourceType, sourceId);
        // Only this path flags the message for a remote engine. Otherwise it matches the
        // four-argument submitJob with userID and source info.
        requestMsg.appendBool("remoteEngineContext", true);
        return channelHelper_.genericRequest(
                requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB).getJobID();
    }


    /**
     * Submits multiple transformation requests to FME Server.  If some requests fail, the rest
     * of the requests will still be submitted to FME Server.
     * <p/>
     * nulls in requests will cause nulls to appear in the returned list's corresponding index.
     *
     * @param requests A list of TRANSFORMATION_REQUESTS to submit to the server
     * @return A list of objects, where successful submissions will be Long objects and unsuccessful
     *         submissions will be FMEServerExceptions. Null in requests produce nulls at the
     *         corresponding index.
     */
    public List<Object> submitJobs(
            List<IFMETransformationRequest> requests)
    {

        // Copying the input gives a list of the same size with nulls already at their indices, so
        // skipped entries need no set call. Each non-null entry is then replaced by a Long job ID
        // or by the exception.
        List<Object> objects = new ArrayList<Object>(requests);
        for (int i = 0; i < requests.size(); i++) {
            IFMETransformationRequest request = requests.get(i);
            if (request == null) {
                continue;
            }

            try {
                long jobId = submitJob(request);
                objects.set(i, jobId);
            }
            catch (FMEServerException e) {
                objects.set(i, e);
            }
        }
        return objects;
    }


    /**
     * Submits jobs and blocks (spins up a listener) until result is returned.  The listener's
     * host and result port are set on each request so FME Server can call back with the results.
     *
     * @param requests jobs to run
     * @return an index-based list with the result for each request.
     *
     * @throws FMEServerException if there is a problem with the connection
     */
    public List<Object> transactJobs(List<IFMETransformationRequest> requests)
            throws FMEServerException
    {
        // Declared outside the try so the finally block can close whatever listener was created.
        IFMEServerChannel.IResultListener listener = null;
        try {

            listener = channelHelper_.createListener();
            String host = listener.getHost();
            int port = listener.getResultPort();

            // The host and port are set on the caller's request objects and remain on them after
            // this call. They are added before submitJobs because buildJobRequest reads the
            // directives when it builds each message.
            for (IFMETransformationRequest request : requests) {

                // Skip nulls.
                if (request == null) {
                    continue;
                }

                request.setTMDirective("requesterHost", host);
                request.setTMDirective("requesterResultPort",
                        Integer.toString(port));
            }

            List<Object> objects = submitJobs(requests);
            // waitJobs receives the same list that is returned, holding job IDs, exceptions and
            // nulls by index.
            listener.waitJobs(objects);

            return objects;
        }
        catch (IOException e) {
            // An IOException from creating or using the listener becomes a COMMUNICATION exception
            // carrying only its message text.
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.COMMUNICATION, e.getMessage());
        }
        finally {
            // The listener is closed on every exit, including when submission or waiting throws.
            if (listener != null) {
                listener.close();
            }
        }
    }


    /**
     * Requests are identified to the server via different source tags
     * (SOURCE_TYPE_DATA_STREAMING, SOURCE_TYPE_JOB_SUBMITTER, etc).
     * <p/>
     * This method allows the developer to supply thier own source tag in the form of a String,
     * as well as a source-specific ID.
     *
     * @param request the FMETransformationReqeust object
     * @param sourceType the source type
     * @param sourceID the source id
     * @return the IFMETransformationResult object.
     */
    public IFMETransformationResult transactJob(
            IFMETransformationRequest request,
            String sourceType,
            String sourceID,
            String runtimeUserName,
            UUID runtimeUserID)
            throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        addSourceInfo(request, sourceType, sourceID);
        addRuntimeUserInfo(requestMsg, runtimeUserName, runtimeUserID);
        return new FMETransformationResult(channelHelper_.
                genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.TRANSACTJOB).
                getString());
    }


    /**
     * Transforms data or performs an extract, query or list operation and returns the result.
     *
     * @param request the request to submit.
     * @return the result of the service call
     * @throws FMEServerException when there is an error communicating with FME Server.
     */
    public IFMETransformationResult transactJob(
            IFMETransformationRequest request) throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = buildJobRequest(request);
        String responseString = channelHelper_.
                genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.TRANSACTJOB).
                getString();
        return new FMETransformationResult(responseString);
    }

    /**
     * Both arguments must be non-null, because trim() on null throws NullPointerException.
     * Trimming makes whitespace-only values count as empty, and the trimmed copies stay local.
     */
    void validateJobRequest(String subsectionName, String request)
            throws FMEServerException
    {

        subsectionName = subsectionName.trim();
        request = request.trim();

        // NUL is rejected in both values, but only the request text is scanned for C1 characters.
        if (subsectionName.length() == 0 || subsectionName.contains("\0")) {
            throw new FMEServerException(resourceHelper_.getMessage(
                    "QSInvalidParameter", "subsectionName", subsectionName));
        }

        if (request.length() == 0 || request.contains("\0")) {
            throw new FMEServerException(
                    resourceHelper_.getMessage("QSInvalidParameter", "request", request));
        }

        // This runs only after the length and NUL checks pass.
        ensureNoC1ControlCharacters(request);
    }

    /**
     * Sends the raw request text under the subsection and returns the whole output of the job.
     */
    public String transactJob(String subsectionName, String request, Map<String, Object> directives) throws FMEServerException
    {
        validateJobRequest(subsectionName, request);

        IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage("JOB_REQUEST", directives, new Hashtable<String, String>());

        requestMsg.appendString("keyword", subsectionName);
        requestMsg.appendString("request", request);

        return channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.TRANSACTJOB).getString();
    }

    private void ensureNoC1ControlCharacters(String request)
            throws FMEServerException
    {
        for (int i = 0; i < request.length(); i++) {
            char currentChar = request.charAt(i);
            // Comparison is per UTF-16 unit. Surrogate halves start at 0xD800, so characters
            // outside the BMP never match.
            boolean isC1ControlChar = currentChar >= '\177' && currentChar <= '\237';
            if (isC1ControlChar) {
                throw new FMEServerException(
                        FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resourceHelper_.getMessage("QSInvalidParameterCharacter"));
            }
        }
    }

}
