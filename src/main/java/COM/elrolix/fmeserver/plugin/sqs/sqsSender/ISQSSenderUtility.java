/*
 * Callbacks through which a send operation reports success or failure for a queue URL and any
 * attribute name or delay it adjusted.
 */
package COM.elrolix.fmeserver.plugin.sqs.sqsSender;

import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;

public interface ISQSSenderUtility {
    public void onSuccess(String queueURL);
    
    public void onFailure(FMESQSException fse, String queueURL);
    
    public void onMessageNameChange(String originalName, String newName);
    
    public void onMessageDelayChange(int originalDelay, int newDelay);
}
