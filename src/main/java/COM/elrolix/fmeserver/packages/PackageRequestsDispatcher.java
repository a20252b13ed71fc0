/*
 * Turns client requests about packages into `PackageManager` calls and encodes the reply. `init`
 * must run first, since it creates and initialises the manager that `executeRequest` uses. The
 * only request handled is registering an uploaded package: the package is decoded, permission
 * under the Packages category is checked, and the result is a boolean, where false marks a
 * rejected downgrade. Any other request type raises an unsupported-request error.
 */
package COM.elrolix.fmeserver.packages;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

public class PackageRequestsDispatcher extends FMEServerRequestsDispatcherBase
{
    private final IFMEAuthorizationProvider authorizationProvider_;
    private final MessageLogger msgLogger_;
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;

    /**
     * Stays null until `init` succeeds.
     */
    private PackageManager packageManager_;

    public PackageRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resBundle,
                                     MessageLogger logger,
                                     IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        super(resBundle);
        authorizationProvider_ = authorizationProvider;
        msgLogger_ = logger;
        keyAccessor_ = keyAccessor;
    }


    public boolean init(FMEServerDBConnectionPool dbPool, Properties configProperties, String resourcePath)
    {
        packageManager_ = new PackageManager(dbPool, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);

        // When manager setup reports failure, the dispatcher logs a fatal message and returns
        // false.
        if (!packageManager_.init(configProperties, resourcePath))
        {
            msgLogger_.fatal(kResPackageManagerInitFailed, new Object[0]);
            return false;
        }

        return true;
    }

    @Override
    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException, FMEServerAuthorizationException
    {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // This comparison is null-safe: a null request type falls to the unsupported branch.
        if ("PACKAGE_REGISTER_UPLOADED".equals(clientRequest.getRequestType()))
        {
            // The parameter must be declared with its type before `getParam` can decode it as an
            // `IFMEPackage`.
            decoder.setParam("packageObject", ParamType.IFMEPACKAGE);
            IFMEPackage fpkg = (IFMEPackage) decoder.getParam("packageObject");

            // The category is attached to the decoder before the credential is read for the
            // permission check.
            decoder.setSecurityParam("category", "Packages");
            // Authorization happens after decoding, so a malformed package fails with a decoder
            // exception even for an unauthorised caller.
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
            {
                throwAuthorizationException(decoder.getRequestCredential());
            }

            try
            {
                packageManager_.registerPackage(fpkg);
            }
            catch (PackageDowngradeException e)
            {
                msgLogger_.warn(e.getLocalizedMessage());
                return encoder.encodeBoolean(false);
            }

            return encoder.encodeBoolean(true);
        }
        else
        {
            // The rejected request type is included in the message.
            throw new FMEServerException(resBundle_.getMessage(kResPackageManagerUnsupportedRequest,
                    new Object[] { clientRequest.getRequestType() }));
        }
    }
}
