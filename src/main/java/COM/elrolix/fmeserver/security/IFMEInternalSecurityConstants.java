/*
 * Holds fixed names and ids for server security: configuration keys, the internal superuser
 * account and its role, the internal client ids, and the internal superuser password setting.
 */
package COM.elrolix.fmeserver.security;

import java.util.UUID;

/**
 * Provides internal constants for accounts etc related to FME Server Security.
 */
public interface IFMEInternalSecurityConstants {
    // Common Security configuration parameters
    public static final String kConfigSecurityAuthorizationModule   = "SECURITY_AUTHORIZATION_MODULE"; // string

    /**
     * Configuration key name, like the authorization module key above.
     */
    public static final String kConfigSecurityCluster               = "SECURITY_FME_SERVER_CLUSTER";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal security useraccounts
    public static final UUID kFMEInternalSuperUserAccountID = UUID.fromString("fc3d5931-4721-469c-9570-9269d08ffbca");
    /**
     * Account name that goes with kFMEInternalSuperUserAccountID.
     */
    public static final String kFMEInternalSuperUserID          = "internalsuperuser";

    // name of the superuser role
    public static final UUID kFMESuperUserRoleID   = UUID.fromString("726342dd-cd4d-4f77-b0a1-dca73cde19a7");
    public static final String kFMESuperUserRole   = "fmesuperuser";

    /**
     * Client ids used by internal server components and by the notification component.
     */
    public static final String kFMEInternalClientId                 = "internal_client"; 
    public static final String kFMEInternalNotificationClientId     = "internal_notificationclient";

    public static final String kFMEInternalSuperUserPassword        = "<INTERNAL_SUPERUSER_PASSWORD>";
}
