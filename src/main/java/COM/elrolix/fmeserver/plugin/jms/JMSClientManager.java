/*
 * Hands out one JMSClient for each distinct connection description, matched by JMSConnectionInfo
 * value equality; a client is created unconnected on first request, and close shuts down every
 * client and forgets them.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.util.HashMap;
import java.util.Map;

public class JMSClientManager
{
    /**
     * Keys hash on their fields, so a JMSConnectionInfo must not be changed after it is used here
     * or the lookup misses it.
     */
    private Map<JMSConnectionInfo, JMSClient> clients_ = new HashMap<JMSConnectionInfo, JMSClient>();

    public JMSClient get(JMSConnectionInfo connection)
    {
        JMSClient client = clients_.get( connection );
        if (client != null)
        {
            return client;
        }

        client = new JMSClient();
        clients_.put( connection, client );
        return client;
    }

    public void close() throws JMSClientException
    {
        for (JMSClient client : clients_.values())
        {
            client.close();
        }
        clients_.clear();
    }
}
