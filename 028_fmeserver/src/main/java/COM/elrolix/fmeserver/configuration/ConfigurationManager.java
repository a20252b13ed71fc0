/*
 * Reads and writes server-wide configuration kept in the database: single named properties, the
 * system email subscription, and proxy settings, each accessed inside a ManagerBase.execute
 * transaction. It also rewrites the public hostname in two places: the fmeServerConfig.txt file
 * under ROOT_PATH, and the URL pattern of each service returned by the repository manager. init
 * must run first so that rootPath_ is set. The key accessor is passed along when the system email
 * and the proxy configuration are read or written, and it encrypts the proxy password. After a
 * proxy update, other server processes are asked through internal sessions to reload their
 * settings.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.EmailSubscriptionUtils;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.IFMEServerInternalSession;
import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.configuration.FMESystemEmail;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyCredentials;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Properties;

public class ConfigurationManager extends ManagerBase implements IFMEServerMessageConstants,
                                                               IFMEServerInternalConstants,
                                                               IUtilityConstants,
                                                               IFMEServerConfigurationConstants,
                                                               IConfigurationManager,
                                                               IConfigurationConstants
{
	private final IFMEResourceBundle resBundle_;
	private final MessageLogger logger_;
	/**
	 * Null until init reads ROOT_PATH; updatePublicHostname builds its file path from it.
	 */
	private String rootPath_;
    private final Properties configProperties_;
    private final IRepositoryManager repositoryMgr_;
    /**
     * Passed to the email and proxy database helpers and used to encrypt the proxy password before
     * it is stored.
     */
    private IFMEEncryptionKeyAccessor keyAccessor_;

    public ConfigurationManager(FMEServerDBAccess db, IFMEResourceBundle resourceBundle, MessageLogger msgLogger, IRepositoryManager repositoryManager, IFMEEncryptionKeyAccessor keyAccessor, Properties configProperties)
	{
		super(db, msgLogger, resourceBundle);
		resBundle_ = resourceBundle;
        logger_ = msgLogger;
        repositoryMgr_ = repositoryManager;
        keyAccessor_ = keyAccessor;
        configProperties_ = configProperties;
	}
	
    /**
     * Fails with a logged error when ROOT_PATH is missing from the properties; no database access
     * happens here.
     */
    public boolean init()
    {
        rootPath_ = configProperties_.getProperty("ROOT_PATH");
        if(rootPath_==null){
            logger_.error(401805, new Object[]{"ROOT_PATH"});
            return false;
        }
        return true;
    }
    
	/////////////////////////////////////////////////////////////////////////
	///////                     Public Methods                          ////
	/////////////////////////////////////////////////////////////////////////
	
	public void updatePublicHostname(URL hostname) throws FMEServerException
	{
	    String path = rootPath_ + "/Server/fmeServerConfig.txt";
	    // The config file is updated before the services, so if the file step throws, no service
	    // URL is changed.
	    updateFmeServerConfigHostname(hostname, new File(path));
	    updateServicesHostname(hostname);
	}
	
	public String getConfigProperty(final String propName)
			throws FMEServerException
	{
		return (String)
				execute(new ManagerBase.Transaction()
                        {
                            @Override
                            public Object doWork() throws Throwable
                            {
                                // Column 2 of the returned row holds the property value.
                                ResultSet r= db_.getConfigProp(propName);
                                try {
                                    // a missing row for this property name is an error
                                    if(!r.next()){
                                        throw new FMEServerException(resBundle_.getMessage(408441, new Object[]{propName}));
                                    }
                                    return r.getString(2);
                                }finally{
                                    // The finally block closes the ResultSet whether the value was
                                    // returned or an exception was thrown.
                                    if(null!=r){
                                        r.close();
                                    }
                                }
                            }
                        });
	}
	
	public void updateConfigProperty(final String propName, final String propValue) 
		throws FMEServerException
	{
		
				execute(new ManagerBase.Transaction()
                        {
                            @Override
                            public Object doWork() throws Throwable
                            {
                                // The database result is returned from the transaction but
                                // discarded by this method.
                                return db_.updateConfigProp(propName, propValue);
                            }
                        });
	}
	
	public IFMESystemEmail getSystemEmail() throws FMEServerException
	{
		return (IFMESystemEmail)
				execute(new ManagerBase.Transaction()
                        {
                            @Override
                            public Object doWork() throws Throwable
                            {
                                // The helper returns null when no system email subscription is
                                // stored, which is turned into an error.
                                IFMEPropertyAccessor properties = EmailSubscriptionUtils.
                                        getEmailSubscriptionPropertiesHelper(db_, "systemSubscription.SystemEmail");
                                if(null == properties){
                                    throw new FMEServerException( resBundle_.getMessage(408445, new Object[0]) );
                                }
                                return new FMESystemEmail(properties);
                            }
                        });
	}

	public void updateSystemEmail(final IFMESystemEmail systemEmail) throws FMEServerException
	{
		execute(new ManagerBase.TransactionWithoutReturn()
                            {
                                @Override
                                public void doWork() throws Throwable
                                {
                                    // A false result from the helper is reported with the same
                                    // message as a missing subscription in getSystemEmail.
                                    boolean success = EmailSubscriptionUtils
                                            .updateEmailSubscriptionPropertiesHelper( db_, keyAccessor_, "systemSubscription.SystemEmail", systemEmail.getProperties() );
                                    if(!success){
                                        throw new FMEServerException( resBundle_
                                                .getMessage( 408445, new Object[0] ) );
                                    }
                                }
                            });
	}

	public boolean isSystemEmailDefined() throws FMEServerException
	{
		// getSystemEmail throws when no subscription exists, so this method reports that case as
		// an exception, not as false.
		IFMEPropertyAccessor props = getSystemEmail().getProperties();
	
		return EmailSubscriptionUtils.isEmailSubscriptionDefined(props);
	}
	
	
    public boolean isProxyEnabled() throws FMEServerException
    {
        return (Boolean)
                execute(new ManagerBase.Transaction()
                    {
                        @Override
                        public Object doWork() throws Throwable
                        {
                            ResultSet results = db_.getConfigProp("PROXY_IS_ENABLED");
                            try {
                                // A missing PROXY_IS_ENABLED row means the proxy is disabled
                                // rather than an error.
                                if (results.next() == false) {
                                    return false;
                                }
                                
                                // Boolean.valueOf is true only for "true" in any case; any other
                                // value, or null, gives false.
                                return Boolean.valueOf(results.getString(2));
                            }
                            finally {
                                if (results != null) {
                                    results.close();
                                }
                            }
                        }
                    });
    }
    
	public IFMEProxyConfig getProxyConfig() throws FMEServerException
	{
		return (IFMEProxyConfig)execute(new ManagerBase.Transaction()
                    {
                        @Override
                        public Object doWork() throws Throwable
                        {
                            // Decrypting any stored credentials is left to the database layer,
                            // which receives the key accessor.
                            return db_.getProxyConfig(keyAccessor_);
                        }
                    } );
	}
	
	public void updateIsProxyEnabled(final boolean isProxyEnabled) throws FMEServerException
	{
        execute(new ManagerBase.TransactionWithoutReturn()
            {
                @Override
		public void doWork() throws Throwable
		{
                    db_.updateConfigProp("PROXY_IS_ENABLED", String.valueOf(isProxyEnabled));
		}
            });
	}
	
	public void updateProxyConfig(final IFMEProxyConfig proxyConfig) throws FMEServerException
	{
        execute(new ManagerBase.TransactionWithoutReturn()
            {
                @Override
                    public void doWork() throws Throwable
                    {
                        // All proxy properties are written within one transaction.
                        db_.updateConfigProp("PROXY_IS_ENABLED", String.valueOf(proxyConfig.getIsProxyEnabled()));
                        db_.updateConfigProp("PROXY_HOST", proxyConfig.getHost());
                        db_.updateConfigProp("PROXY_PORT", String.valueOf(proxyConfig.getPort()));
                        db_.updateConfigProp("PROXY_SCHEME", proxyConfig.getScheme());
                        db_.updateConfigProp("PROXY_REQUIRES_AUTHENTICATION", String.valueOf(proxyConfig.getRequiresAuthentication()));
                        // When there are no credentials, the username, password and method are
                        // stored as empty strings.
                        IFMEProxyCredentials pc = proxyConfig.getAuthenticationCredentials();
                        db_.updateConfigProp("PROXY_AUTHENTICATION_USERNAME", pc == null ? "" : pc.getUserName()); 
                        // The password is stored AES-encrypted with the current key, never in
                        // plain text.
                        db_.updateConfigProp("PROXY_AUTHENTICATION_PASSWORD", pc == null ? "" : FMEEncryptionUtils.AESencryptData(pc.getPassword(), keyAccessor_));
                        db_.updateConfigProp("PROXY_AUTHENTICATION_METHOD", pc == null ? "" : pc.getAuthenticationMethod().toString());
                    }
            });
        //notify other services that a new proxy is configured.
        // Make sure all processes get the new proxy setting.
        try (IFMEServerInternalSession coreSession = FMEServerInternalSessionManager.getCoreSession(configProperties_)) {
            coreSession.refreshRuntime();
        }
        
        try (IFMEServerInternalSession connectionSession = FMEServerInternalSessionManager.getConnectionSession(configProperties_)) {
            connectionSession.refreshRuntime();
        }
        
        try (IFMEServerInternalSession relayerSession = FMEServerInternalSessionManager.getRelayerSession(configProperties_)) {
            relayerSession.refreshEncryptionKeyAndProxy();
        }
        
        try (IFMEServerInternalSession notifierSession = FMEServerInternalSessionManager.getNotifierSession(configProperties_)) {
            notifierSession.refreshEncryptionKeyAndProxy();
        }
        
         try (IFMEServerInternalSession sharedResourceSession = FMEServerInternalSessionManager.getSharedResourceSession(configProperties_)) {
            sharedResourceSession.refreshEncryptionKeyAndProxy();
        }
        
    }
	
	public void updateFmeServerConfigHostname(URL hostname, File configFile) throws FMEServerException
	{
	    // A missing file is reported with its path; the file is never created here.
	    if (!configFile.exists()) {
	        throw new FMEServerException( resBundle_
	                .getMessage( 408414,
	                        new Object[]{configFile.getPath()}  ));
	    }
	    
	    try {
	        Charset charset = StandardCharsets.UTF_8;
            // The whole file is read as UTF-8 and written back in the same charset.
            String content = new String(Files.readAllBytes(configFile.toPath()), charset);
            // replace the old web URL with the new hostname
            content = content.replaceAll("FME_SERVER_WEB_URL=.*", "FME_SERVER_WEB_URL=" + hostname.toString()); 

            // Overwrites the entire file with the edited content.
            Files.write(configFile.toPath(), content.getBytes(charset));
	    }
	    catch (IOException ex) {
            throw new FMEServerException( resBundle_
                    .getMessage( 408415,
                            new Object[]{configFile.getPath(), ex.getLocalizedMessage()}  ));
        }
	}
	
	private void updateServicesHostname(URL hostname) throws FMEServerException
	{
	    // Each service is rewritten and saved separately, so an exception partway through leaves
	    // earlier services already updated.
	    for (IFMEService service : repositoryMgr_.getServices(null, "All")) {
	        String serviceURL = service.getURLPattern();
	        serviceURL = updatedServiceURL(hostname, serviceURL);
	        service.setURLPattern(serviceURL);
	        repositoryMgr_.updateService(service);  
	    }
	}
	
	public String updatedServiceURL(URL hostname, String url) throws FMEServerException
	{
	    try {
            URL serviceURL = new URL(url);
            return new URL(hostname.getProtocol(),
                    hostname.getHost(), 
                    hostname.getPort(),
                    serviceURL.getPath()).toString();
        } catch (MalformedURLException e) {
            throw new FMEServerException( resBundle_.getMessage( 
                408416, 
                new Object[]{url} ));
        }
	}
}
