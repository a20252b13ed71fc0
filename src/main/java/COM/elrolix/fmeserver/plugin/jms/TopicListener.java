/*
 * Callback that receives one message as field names mapped to string values.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.util.Map;

public interface TopicListener {
  void onMessage(Map<String, String> msgFields) throws JMSClientException;
}
