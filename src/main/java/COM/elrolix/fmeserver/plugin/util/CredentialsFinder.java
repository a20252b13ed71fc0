package COM.elrolix.fmeserver.plugin.util;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;

/**
 * Utility class to help find credentials for AWS clients to enable interaction
 * with AWS. Falls back to anonymous credentials if none are found.
 */
public class CredentialsFinder {
    /**
     * Uses the default provider chain first. An AmazonClientException from the chain is caught
     * here and turned into anonymous credentials, so the caller never sees that exception from
     * this call.
     */
    public static AWSCredentials get() throws AmazonClientException {
    	AWSCredentials credentials = null;
        try {
            credentials = new DefaultAWSCredentialsProviderChain().getCredentials();
        } catch (AmazonClientException e) {
        	credentials = new AnonymousAWSCredentials();
        }
        return credentials;
    }
}
