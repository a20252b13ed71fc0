/*
 * Routes active-period client requests by request type to two collaborators created in init: a
 * manager that reads stored periods, and a state manager that re-evaluates them and refreshes
 * engines. Each call decodes and encodes through objects built from the incoming request, and
 * every reply is returned as an encoded string. init must run before executeRequest or
 * getActivePeriodStateManager, since both rely on the fields it sets.
 */
package COM.elrolix.fmeserver.activeperiods;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ITransformationManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

/**
 * This is a dispatcher for ActivePeriod-related API calls.
 */
public class ActivePeriodRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants {

    private final MessageLogger msgLogger_;
    private IActivePeriodManager activePeriodManager_;
    private IActivePeriodStateManager activePeriodStateManager_;
    private IFMEAuthorizationProvider authorizationProvider_;

    public ActivePeriodRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider,
                                          IFMEResourceBundle resBundle,
                                          MessageLogger logger) {
        super(resBundle);
        msgLogger_ = logger;
        authorizationProvider_ = authorizationProvider;
    }

    /**
     * Initializes the dispatcher
     *
     * @param db
     * @param xFormMgr
     *
     * @return true
     */
    public boolean init(FMEServerDBConnectionPool db,
                        ITransformationManager xFormMgr) {
        // The state manager is built on this same manager instance, so refreshes read periods
        // through the same pool that ACTIVEPERIOD_GET uses.
        activePeriodManager_ = new ActivePeriodManager(db, msgLogger_, resBundle_);
        activePeriodStateManager_ = new ActivePeriodStateManager(xFormMgr, activePeriodManager_, msgLogger_);

        return true;
    }

    public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerMessageDecoderException {

        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        switch (clientRequest.getRequestType()) {

            case "ACTIVEPERIOD_REFRESH":
                // Only an internal super user may force a refresh; any other identity is passed
                // with its request credential to throwAuthorizationException.
                if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
                    throwAuthorizationException(decoder.getRequestCredential());
                }

                // Runs on the caller's thread, unlike the queued background check, so the reply is
                // encoded only after the refresh completes.
                activePeriodStateManager_.refreshActivePeriods();
                return encoder.encodeVoid();

            // No identity check is made here for reading the period list.
            case "ACTIVEPERIOD_GET":
                return encoder.encode(activePeriodManager_.getActivePeriods());

            // Any other request type is rejected, with the type name inserted into the message.
            default:
                throw new FMEServerException(
                        resBundle_.getMessage(kResAppManagerUnsupportedRequest, new Object[]{clientRequest.getRequestType()}));
        }
    }

    /**
     * Returns null until init has run.
     */
    public IActivePeriodStateManager getActivePeriodStateManager() {
        return activePeriodStateManager_;
    }
}
