/*
 * Runnable that sends one usage-data report. It logs that the schedule is running, asks the
 * DataCollectionManager for the request body, and posts it to a fixed endpoint through the
 * configured proxy. The manager's collected data is cleaned up after every attempt, and failures
 * are logged rather than thrown, so run never propagates these checked errors to its caller.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class UsageDataWorker implements Runnable {

    /**
     * Passed as the timeout argument to FMEServerHttpUtils.post.
     */
    private static final int kSocketTimeout = 60;

    private final MessageLogger msgLogger_;
    private final IFMEProxyConfig proxyConfig_;
    private final DataCollectionManager dataCollectionManager_;

    public UsageDataWorker(MessageLogger msgLogger, IFMEProxyConfig proxyConfig, DataCollectionManager dataCollectionManager ) {
        msgLogger_ = msgLogger;
        proxyConfig_ = proxyConfig;
        dataCollectionManager_ = dataCollectionManager;
    }

    @Override
    public void run() {
        msgLogger_.inform(IFMEServerInternalConstants.kResUsageDataScheduleRunning);

        String url = "https://usage-statistics.example/prod/write-fme-flow-stats";

        FMEHttpResponse response;
        try {
            // Building the request and sending it share one try, so a failure while collecting
            // data is handled the same way as a failure while sending.
            response = FMEServerHttpUtils.post(url, dataCollectionManager_.generateCollectionRequest(), proxyConfig_, kSocketTimeout);
        } catch (FMEWebServiceException | FMEServerException e) {
            // A failed send is logged only at debug level, and the method returns without checking
            // a response.
            msgLogger_.debug(IFMEServerInternalConstants.kResErrorSendingUsageData);
            return;
        } finally {
            // The finally block runs before the catch's return takes effect, so cleanupData is
            // called whether the post succeeds or throws.
            dataCollectionManager_.cleanupData();
        }

        // A redirect is not treated as an error; only a response that is neither successful nor a
        // redirect logs its status code and body.
        if (!response.success() && !response.redirect()) {
            int statusCode = response.getHttpStatus();
            String message = response.getResponse();
            msgLogger_.error(IFMEServerInternalConstants.kResErrorSendingUsageDataWithResponse, statusCode, message);
        }
    }

}
