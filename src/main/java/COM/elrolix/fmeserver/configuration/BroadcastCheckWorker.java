/*
 * Fetches one broadcast notice over HTTPS and stores it in the database as a system message. run
 * builds the request URL from the platform and build values given to the constructor. It sends the
 * request through the supplied proxy settings, parses the JSON body and passes the fields to
 * updateSafeSystemMessage. Encoding failures, request failures, bad status codes and parse or
 * store errors are each logged and end the run early.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class BroadcastCheckWorker extends ManagerBase implements Runnable, IFMEServerInternalConstants {

    private MessageLogger msgLogger;
    private String platform;
    private String buildString;
    private String buildNumber;
    private IFMEProxyConfig proxyConfig;
    /**
     * Set at the start of each run from configuration; the built-in default applies when the
     * property is absent.
     */
    private String broadcastDomain;

    public BroadcastCheckWorker(FMEServerDBConnectionPool db, MessageLogger msgLogger,
            IFMEResourceBundle resourceBundle, String platform, String buildString, String buildNumber,
            IFMEProxyConfig proxyConfig) {
        super(db, msgLogger, resourceBundle);

        this.msgLogger = msgLogger;
        this.platform = platform;
        this.buildString = buildString;
        this.buildNumber = buildNumber;
        this.proxyConfig = proxyConfig;
        // broadcastDomain is loaded in run, not in the constructor
    }

    /**
     * Numeric codes stored with the system message: INFO is 0, WARN is 1 and CRITICAL is 2, read
     * through asInteger.
     */
    private enum BroadcastSeverity {
        INFO(0),
        WARN(1),
        CRITICAL(2);

        private final int i;

        BroadcastSeverity(int i) {
            this.i = i;
        }

        public int asInteger() {
            return i;
        }
    }

    @Override
    public void run() {
        msgLogger.inform(kResBroadcastChecking);

        Configuration configuration = Configuration.configuration();
        broadcastDomain = configuration.getStringOrDefault(Configuration.PropertyKey.CONFIGURATION_BROADCAST_DOMAIN,
                "api.example/v1/flow-notices");

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://" + broadcastDomain + "/?product=server");

        try {
            // Each value is encoded before it is appended, so a space or "&" in, for example, a
            // build string cannot break the query.
            urlBuilder.append("&platform=");
            urlBuilder.append(urlEncode(platform));
            urlBuilder.append("&build_string=");
            urlBuilder.append(urlEncode(buildString));
            urlBuilder.append("&build=");
            urlBuilder.append(urlEncode(buildNumber));
        } catch (UnsupportedEncodingException ex) {
            msgLogger.error(ex.getLocalizedMessage());
            return;
        }

        FMEHttpResponse response;
        try {
            String url = urlBuilder.toString();
            response = FMEServerHttpUtils.get(url, proxyConfig);
        } catch (FMEWebServiceException wse) {
            msgLogger.inform(kResBroadcastRequestFailure);
            return;
        }

        // Only responses that are neither successful nor redirects are logged with status and
        // body; both other kinds go on to JSON parsing.
        if (!response.success() && !response.redirect()) {
            String errorPhrase = response.getResponse();
            int errorCode = response.getHttpStatus();
            msgLogger.error(kResBroadcastResponseError, errorCode, errorPhrase);
            return;
        }

        // parse the retrieved broadcast response and add the systemMessage
        try {
            // optString returns "" for a missing key and optBoolean defaults enabled to true, so a
            // body with only id and msg still yields an enabled message.
            JSONObject json_response = new JSONObject(response.getResponse());
            String id = json_response.optString("id");
            String msg = json_response.optString("msg");
            String severity = json_response.optString("severity");
            String title = json_response.optString("title");
            boolean enabled = json_response.optBoolean("enabled", true);

            // Without both id and msg nothing is stored, but completion is still logged below.
            if (!id.isEmpty() && !msg.isEmpty()) {
                BroadcastSeverity safeSeverity;
                // Matching ignores case, and any other value, including a missing one, falls to
                // INFO; for example, "Critical" gives 2 and "error" gives 0.
                if (severity.equalsIgnoreCase("critical")) {
                    safeSeverity = BroadcastSeverity.CRITICAL;
                } else if (severity.equalsIgnoreCase("warn")) {
                    safeSeverity = BroadcastSeverity.WARN;
                } else {
                    safeSeverity = BroadcastSeverity.INFO;
                }
                // A blank title becomes "System Message " plus the id, so id "17" gives "System
                // Message 17"; the last-update user is passed as null.
                updateSafeSystemMessage(enabled, id, title.isEmpty() ? "System Message " + id : title,
                        safeSeverity.asInteger(), msg, null);
            }

            msgLogger.inform(kResBroadcastCheckComplete);
        } catch (Exception ex) {
            msgLogger.error(ex.getLocalizedMessage());
            msgLogger.logStackTrace(ex);
            return;
        }
    }

    private String urlEncode(String str) throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, where a space becomes "+", and swapping "+" for "%20"
        // gives percent-encoding. A literal plus in the input is already "%2B", so only spaces
        // change: "Windows 64" becomes "Windows+64" and then "Windows%2064".
        return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
    }

    private void updateSafeSystemMessage(boolean enabled, String safeID, String safeTitle, int safeSeverity,
            String safeMessage, UUID lastUpdateUser) throws FMEServerException {
        // Runs the single database write through the inherited execute as a
        // TransactionWithoutReturn; an FMEServerException from it reaches the catch in run.
        execute((TransactionWithoutReturn) () -> {
            db_.updateSafeSystemMessage(enabled, safeID, safeTitle, safeSeverity, safeMessage, lastUpdateUser);
        });
    }
}
