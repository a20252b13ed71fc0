/*
 * Adapts the base socket request handler to the scheduler: it names the port property the base
 * should listen on and passes every incoming request to the FMEServerScheduler given to the
 * constructor, which builds the response.
 */
package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;

public class FMEServerSchedulerRequestHandler extends RequestHandlerBase
{
        private FMEServerScheduler fmeServer_=null;

        public FMEServerSchedulerRequestHandler(FMEServerScheduler fmeServer)
        {
                fmeServer_=fmeServer;
        }

        protected Configuration.PropertyKey getClientRequestPortPropertyKey()
        {
                return Configuration.PropertyKey.SCHEDULER_REQUEST_PORT;
        }

        protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
        {
                return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
        }

}
