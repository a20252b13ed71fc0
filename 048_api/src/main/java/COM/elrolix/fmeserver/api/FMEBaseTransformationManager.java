package COM.elrolix.fmeserver.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Base class for containing common calls to and from the remote server.
 * 
 */
public class FMEBaseTransformationManager implements IFMEServerAPIConstants, IFMEServerMessageConstants {

  protected IFMEServerChannel channelHelper_ = null;

  protected FMEServerResourceHelper resourceHelper_ = null;

  FMEBaseTransformationManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper) throws FMEServerException {
    // Store the channel helper. It will be used
    // to send requests and receive responses from the server.
    resourceHelper_ = resourceHelper;
    channelHelper_ = channelHelper;
  }

  /**
	 * 
	 * Submits the job represented by <code>request</code> to the server and
	 * returns the job id. The job id can be used to keep track of the job's
	 * status.
	 * 
	 * @param request
	 *            a transformation request, see IFMETransformationRequest
	 * @return the job ID.
	 * @throws FMEServerException
	 */

  public long submitJob(IFMETransformationRequest request) throws FMEServerException {
    String subsectionName = request.getSubsection();
    String requestString = request.toString();

    validateJobRequest(subsectionName, requestString);

    IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage("JOB_REQUEST", request.getTMDirectives(), request.getNMDirectives());

    requestMsg.appendString("keyword", subsectionName);
    requestMsg.appendString("request", requestString);

    return channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.SUBMITJOB).getJobID();
  }

  public List<Object> submitJobs(List<IFMETransformationRequest> requests) throws FMEServerException {
    List<Object> objects = new ArrayList<Object>(requests);
    for (int i = 0; i < requests.size(); i++) {
      // Null requests are left as they are in the result list
      IFMETransformationRequest request = requests.get(i);
      if (request != null)
        try {
          long jobId = submitJob(requests.get(i));
          objects.set(i, jobId);
        }
        catch (FMEServerException e) {
          objects.set(i, e);
        }
    }
    return objects;
  }

  /**
	 * 
	 * Submits the job represented by <code>request</code> for transaction to
	 * the server.
	 * 
	 * @param subsectionName
	 *            The subsection using which the transaction has to be made
	 * @param request
	 *            The request.
	 * @param directives
	 *            The directives of the request.
	 * @return the string containing the entire output of the request.
	 * @throws FMEServerException
	 */
  public String transactJob(String subsectionName, String request, Map<String, Object> directives) throws FMEServerException {
    validateJobRequest(subsectionName, request);

    IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage("JOB_REQUEST", directives, new Hashtable());

    requestMsg.appendString("keyword", subsectionName);
    requestMsg.appendString("request", request);

    return channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.TRANSACTJOB).getString();
  }

  public List<Object> transactJobs(List<IFMETransformationRequest> jobRequests) throws FMEServerException {
    IFMEServerChannel.IResultListener listener = null;
    try {
      listener = channelHelper_.createListener();
      String host = listener.getHost();
      int port = listener.getResultPort();

      for (IFMETransformationRequest jobRequest : jobRequests) {
        if (jobRequest == null)
          continue;
        jobRequest.setTMDirective("requesterHost", host);
        jobRequest.setTMDirective("requesterResultPort", Integer.toString(port));
      }

      // submit all the jobs
      List<Object> objects = submitJobs(jobRequests);

      // Waiting for jobs
      listener.waitJobs(objects);

      // return the objects
      return objects;
    }
    catch (IOException e) {
      throw new FMEServerException(FMEServerException.FMEServerExceptionType.COMMUNICATION, e.getMessage());
    }
    finally {
      if (listener != null)
        listener.close();
    }
  }

  public IFMETransformationResult transactJob(IFMETransformationRequest request) throws FMEServerException {
    validateJobRequest(request.getSubsection(), request.toString());

    IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage("JOB_REQUEST", request.getTMDirectives(), request.getNMDirectives());

    requestMsg.appendString("keyword", request.getSubsection());
    requestMsg.appendString("request", request.toString());

    String responseString = channelHelper_.genericRequest(requestMsg, IFMEServerRequestMessage.RequestType.TRANSACTJOB).getString();

    return new FMETransformationResult(responseString);
  }

  /**
	 * 
	 * Verify that the subsection name and the request are not empty after
	 * trimming and contain no NUL characters.
	 * 
	 * @param subsectionName
	 *            The subsection keyword.
	 * @param request
	 *            The request.
	 * @throws FMEServerException
	 */
  void validateJobRequest(String subsectionName, String request) throws FMEServerException {
    subsectionName = subsectionName.trim();
    request = request.trim();

    if (subsectionName.length() == 0 || subsectionName.contains("\u0000"))
      throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "subsectionName", subsectionName));

    if (request.length() == 0 || request.contains("\u0000"))
      throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "request", request));
  }

}
