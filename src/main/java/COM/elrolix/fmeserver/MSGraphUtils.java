/*
 * Lists the users that belong to a directory group in a given tenant, directly or through nested
 * groups, and turns each Graph user into a local Azure user account joined with any linked account
 * stored in the database. A Graph client is built once and rebuilt only when the stored proxy
 * settings change. On every call its switchable auth provider is pointed at a fresh client-secret
 * credential for the requested tenant, using the primary tenant's app id and decrypted secret.
 * Each page's accounts go to the caller's consumer, and SDK failures become runtime exceptions
 * with localized messages.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.management.security.FMEAzureUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureUserAccount;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import com.azure.core.http.HttpClient;
import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.aad.msal4j.MsalServiceException;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;

import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Class acts as a shim between our repositories and the Graph SDK.
 * 
 * Translates MS Graph users into FME Azure user accounts. Derives the
 * appropriate credential to use for the SDK based on proxy configuration.
 */
class MSGraphUtils {

    private final IFMEResourceBundle resBundle_;
    private final FMEServerDBAccess db_;
    private final IFMEEncryptionKeyAccessorDB keyAccessor_;
    /**
     * Daemon threads cannot keep the JVM from exiting; this single-thread pool is passed to every
     * credential builder.
     */
    private final ExecutorService executor_ = Executors
            .newSingleThreadExecutor(DaemonThreadFactory.createWithPrefix("azure-get-client-"));

    /**
     * Cached client state; proxyConfig_ holds the settings the cached client was built with and is
     * compared against the database value on each getClient call.
     */
    private GraphServiceClient<Request> client_ = null;
    private IFMEProxyConfig proxyConfig_ = null;
    private HttpClient http_ = null;
    private ClientDetails clientDetails_ = null;

    /**
     * Lets one built Graph client keep a fixed auth provider reference while the credential behind
     * it is swapped per tenant on each getClient call.
     */
    private static class SwitchableAuthProvider implements IAuthenticationProvider {

        private IAuthenticationProvider provider_;

        void setCurrent(IAuthenticationProvider provider) {
            provider_ = provider;
        }

        @Override
        public CompletableFuture<String> getAuthorizationTokenAsync(URL url) {
            // Fails fast if a request is made before setCurrent has been called.
            Objects.requireNonNull(provider_, "IAuthenticationProvider must be non-null");
            return provider_.getAuthorizationTokenAsync(url);
        }

    }

    /**
     * Pairs a client with the switchable provider it was built with, so both are replaced together
     * when the proxy settings change.
     */
    private static final class ClientDetails {
        SwitchableAuthProvider authProvider;
        GraphServiceClient<Request> client;

        ClientDetails(SwitchableAuthProvider provider, GraphServiceClient<Request> client) {
            this.authProvider = provider;
            this.client = client;
        }
    }

    MSGraphUtils(FMEServerDBAccess db, IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessorDB keyAccessor) {
        db_ = db;
        resBundle_ = resourceBundle;
        keyAccessor_ = keyAccessor;
    }

    /**
     * Pages through the group's transitive members that are users. All accounts of a page are
     * built before any is handed to the consumer, so a failed database lookup stops before that
     * page is delivered. Graph client errors are rethrown via translateException, while an
     * SQLException from the link lookup propagates unchanged.
     */
    void forEachRoleMember(final UUID tenantId, final UUID groupId, final Consumer<IFMEAzureUserAccount> consumer)
            throws SQLException, FMEServerException {
        try {
            // Graph's count query on directory objects needs the ConsistencyLevel: eventual
            // header, and the same options are reused on every following page request.
            List<Option> options = Collections.singletonList(new HeaderOption("ConsistencyLevel", "eventual"));
            UserCollectionPage page = getClient(tenantId).groups(groupId.toString()).transitiveMembersAsUser()
                    .buildRequest(options).count().get();

            for (;;) {
                List<IFMEAzureUserAccount> userAccounts = new ArrayList<>();
                for (User user : page.getCurrentPage()) {
                    userAccounts.add(fromMsGraph(user, tenantId));
                }

                userAccounts.forEach(consumer);

                // A next-page request builder exists only while the response carried a
                // continuation link; null means the last page has been processed.
                if (page.getNextPage() != null) {
                    page = page.getNextPage().buildRequest(options).get();
                } else {
                    return;
                }
            }
        } catch (ClientException e) {
            throw translateException(tenantId, groupId, e);
        }
    }

    /**
     * The proxy settings are reread from the database on every call. The client is rebuilt when
     * none exists or when the settings differ (for example, the port changed from 8080 to 3128);
     * otherwise it is reused. The credential is always replaced, since the tenant may differ from
     * the previous call.
     */
    private GraphServiceClient<Request> getClient(final UUID tenantId) throws FMEServerException, SQLException {
        IFMEProxyConfig newConfig = db_.getProxyConfig(keyAccessor_);

        if ((client_ == null) || !newConfig.equals(proxyConfig_)) {
            clientDetails_ = createClientDetails(newConfig);
            // Must run before the credential below is built, because http_ is passed to it when
            // the proxy is enabled.
            setNewHttpClient(newConfig);
            proxyConfig_ = newConfig;
        }

        clientDetails_.authProvider.setCurrent(new TokenCredentialAuthProvider(getClientSecretCredential(tenantId,
                proxyConfig_, http_)));
        client_ = clientDetails_.client;
        return client_;
    }

    /**
     * The app identity (client id and secret) always comes from the primary tenant, while the
     * token is requested for the given tenantId. With the proxy disabled, the builder uses its own
     * default HTTP client.
     */
    private ClientSecretCredential getClientSecretCredential(final UUID tenantId, IFMEProxyConfig proxyConfig,
            HttpClient http) throws SQLException {
        final IFMEAzureTenant primaryTenant = getPrimaryTenant();
        ClientSecretCredentialBuilder clientSecretCredentialBuilder = new ClientSecretCredentialBuilder()
                .clientId(primaryTenant.getClientId().toString())
                .clientSecret(decryptAzureADSecrets(primaryTenant.getClientSecret())).tenantId(tenantId.toString())
                .executorService(executor_);

        if (proxyConfig.getIsProxyEnabled()) {
            return clientSecretCredentialBuilder.httpClient(http).build();
        } else {
            return clientSecretCredentialBuilder.build();
        }
    }

    /**
     * Builds the HTTP client used for token requests; with the proxy disabled the field is left as
     * it was.
     */
    private void setNewHttpClient(IFMEProxyConfig proxyConfig) {
        if (proxyConfig.getIsProxyEnabled()) {
            ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, new InetSocketAddress(
                    proxyConfig.getHost(), proxyConfig.getPort()));
            if (proxyConfig.getRequiresAuthentication()) {
                proxyOptions.setCredentials(proxyConfig.getAuthenticationCredentials().getUserName(), proxyConfig
                        .getAuthenticationCredentials().getPassword());
            }
            http_ = HttpClient.createDefault(new HttpClientOptions().setProxyOptions(proxyOptions));
        }
    }

    /**
     * Builds a Graph client whose auth provider starts empty; getClient sets its credential before
     * any request is made.
     */
    private ClientDetails createClientDetails(IFMEProxyConfig proxyConfig) {
        SwitchableAuthProvider authProvider = new SwitchableAuthProvider();
        // Discards every SDK log message, so SDK errors reach callers only through exceptions.
        ILogger msLogger = new ILogger() {
            @Override
            public void setLoggingLevel(@Nonnull LoggerLevel loggerLevel) {
            }

            @Nonnull
            @Override
            public LoggerLevel getLoggingLevel() {
                return LoggerLevel.ERROR;
            }

            @Override
            public void logDebug(@Nonnull String message) {
            }

            @Override
            public void logError(@Nonnull String message, @Nullable Throwable throwable) {
            }
        };
        GraphServiceClient<Request> client;

        if (proxyConfig.getIsProxyEnabled()) {
            OkHttpClient proxyClient = getProxyClient(proxyConfig, authProvider);
            client = GraphServiceClient.builder().authenticationProvider(authProvider).httpClient(proxyClient)
                    .logger(msLogger).buildClient();
        } else {
            client = GraphServiceClient.builder().authenticationProvider(authProvider).logger(msLogger).buildClient();
        }
        return new ClientDetails(authProvider, client);
    }

    /**
     * Starts from the Graph SDK's default OkHttp client, whose auth handling is bound to the
     * switchable provider, and adds an HTTP proxy on top.
     */
    private OkHttpClient getProxyClient(IFMEProxyConfig proxyConfig, SwitchableAuthProvider authProvider) {
        OkHttpClient.Builder httpClientBuilder = HttpClients.createDefault(authProvider).newBuilder();
        String proxyHost = proxyConfig.getHost();
        int proxyPort = proxyConfig.getPort();
        httpClientBuilder.proxy(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                proxyPort)));

        if (proxyConfig.getRequiresAuthentication()) {
            Authenticator proxyAuthenticator = (route, response) -> {
                // OkHttp calls the authenticator on each 407 reply. If the request already carried
                // proxy credentials, they were rejected, so returning null stops an endless retry
                // loop.
                if (response.request().header("Proxy-Authorization") != null) {
                    return null;
                }
                // Credentials come from the config captured when the client was built and are sent
                // as Basic auth.
                IFMEProxyCredentials proxyCredentials = proxyConfig.getAuthenticationCredentials();
                String credential = Credentials.basic(proxyCredentials.getUserName(), proxyCredentials.getPassword());

                return response.request().newBuilder().header("Proxy-Authorization", credential).build();
            };
            httpClientBuilder.proxyAuthenticator(proxyAuthenticator);
        }
        return httpClientBuilder.build();
    }

    /**
     * Any failure to fetch keys or decrypt surfaces as an unprocessable-request runtime exception
     * with a generic access-token message, and the underlying cause is dropped. SQLException is
     * passed through.
     */
    private String decryptAzureADSecrets(String clientSecret) throws SQLException {
        try {
            final FMEEncryptionKeys encryptionKeys = db_.getEncryptionKeys(keyAccessor_);
            return encryptionKeys.aesDecrypt(clientSecret);
        } catch (final FMEServerException error) {
            throw new FMEServerRuntimeException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(IFMEServerInternalConstants.kResAzureAccessTokenError, new Object[0]));
        }
    }

    /**
     * The Graph user id must parse as a UUID, otherwise UUID.fromString throws
     * IllegalArgumentException. With no stored link row, the linked account id and name stay null;
     * if several rows exist, only the first is read.
     */
    private FMEAzureUserAccount fromMsGraph(final User user, final UUID tenantId) throws SQLException {
        UUID objectId = UUID.fromString(user.id);
        try (ResultSet results = db_.getAzureADUserLinkById(objectId)) {
            UUID linkedAccountId = null;
            String linkedAccountName = null;
            if (results.next()) {
                linkedAccountId = db_.getUuid(results, 1);
                linkedAccountName = results.getString(2);
            }

            return new FMEAzureUserAccount(objectId, tenantId, linkedAccountId, linkedAccountName, user.displayName,
                    user.mail, user.userPrincipalName);
        }
    }

    /**
     * Throws a not-found runtime exception when no primary tenant is stored; both credential
     * creation and the consent URL depend on this lookup.
     */
    private IFMEAzureTenant getPrimaryTenant() throws SQLException {
        return db_.getAzurePrimaryTenant().orElseThrow(
                () -> new FMEServerRuntimeException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_
                        .getMessage(IFMEServerInternalConstants.kResDirectoryPrimaryTenantDoesNotExist, new Object[0])));

    }

    /**
     * Walks the cause chain and stops at the first Graph or MSAL service exception, using its HTTP
     * status. The set of visited causes ends the loop if a chain refers back to itself. If neither
     * is found, status -1 falls into the generic branch with the message of the direct cause, or
     * of ce itself when it has none.
     */
    private FMEServerRuntimeException translateException(final UUID tenantId, final UUID objectId, final ClientException ce)
            throws SQLException {
        Set<Throwable> causes = new HashSet<>();
        Throwable e = ce;
        while ((e != null) && !causes.contains(e)) {
            causes.add(e);
            if (e instanceof GraphServiceException) {
                var gse = (GraphServiceException) e;
                return translateException(tenantId, objectId, gse.getResponseCode(), gse.getMessage());
            }
            if (e instanceof MsalServiceException) {
                var mse = (MsalServiceException) e;
                return translateException(tenantId, objectId,
                        mse.statusCode(), mse.errorCode());
            }
            e = e.getCause();
        }
        return translateException(tenantId, objectId, -1,
                (ce.getCause() != null ? ce.getCause() : ce).getLocalizedMessage());
    }

    private FMEServerRuntimeException translateException(final UUID tenantId, final UUID objectId,
            int statusCode, String message) throws SQLException {
        // A 401 or 403 produces a missing-permissions message that includes the admin consent URL
        // for the tenant. A 404 reports the objectId (the group, when called from
        // forEachRoleMember) as not found. Anything else, including -1, wraps the raw message.
        switch (statusCode) {
        case 401:
        case 403:
            String adminConsentUrl = getAdminConsentUrl(tenantId);
            return new FMEServerRuntimeException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(IFMEServerInternalConstants.kResDirectoryTenantMissingPermissions, new Object[] { adminConsentUrl }));
        case 404:
            return new FMEServerRuntimeException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_
                    .getMessage(IFMEServerInternalConstants.kResDirectoryObjectNotFound, new Object[] { objectId }));
        default:
            return new FMEServerRuntimeException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(IFMEServerInternalConstants.kResDirectoryGraphError, new Object[] { message }));
        }
    }

    /**
     * Combines the target tenant with the primary tenant's app id, so consent is asked for the
     * same app whose credentials are used. It can itself throw not-found when no primary tenant
     * exists.
     */
    private String getAdminConsentUrl(final UUID tenantId) throws SQLException {
        return "https://login.microsoftonline.com/" + tenantId + "/adminconsent?client_id="
                + this.getPrimaryTenant().getClientId();
    }
}
