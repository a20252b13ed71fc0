package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The values of one job submission, filled in by TranslationRequestBuilder and read by the
 * transformation manager when it queues the job.
 */
public class TranslationRequest
{
    public String engineRequest;
    public String description;
    public String keyword;
    public String repositoryName;
    public String workspaceName;
    public String requestTag;
    public int priority;
    public long ttl;
    public long ttc;
    public boolean rtc;
    public int requesterResultPort;
    public String requesterHost;
    public Map<String, String> notificationMsg;
    public String userName;
    public UUID userID;
    public List<String> userRoles;
    public String runtimeUserName;
    public UUID runtimeUserID;
    public IFMETransformationRequest.ResultMode mode;
    public String sourceType;
    public String sourceID;
    public int numRetries;
}
