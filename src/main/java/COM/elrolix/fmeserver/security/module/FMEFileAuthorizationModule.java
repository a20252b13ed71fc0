package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/*
 * Determines whether the Identity is Authorized to use the resource being requested. This implementation is file 
 * based. The file fmefileauthorizationmodule.txt resides in the security home directory.
 */
public class FMEFileAuthorizationModule implements IFMEAuthorizationModule {

	/**
	 * This file is read from the directory given by the "SECURITY_HOME" directive.
	 */
	private final static String kAuthorizationConfigFile = "fmefileauthorizationmodule.txt";

	// The values in the config properties are separated by commas
	private final static String kPropValueConfigSep_ = ",";
	private final static String kAllowedActionsSuffix_ = "_allowed_actions";
	private final static String kAllowedClientsSuffix_ = "_allowed_clients";
	private final static String kAllowedServicesSuffix_ = "_allowed_services";
	private final static String kAllowedRepositoriesSuffix_ = "_allowed_repositories";
	
	/**
	 * Each map is keyed by role name. A role with no entry in a map is unrestricted for that kind
	 * of resource.
	 */
	private Map<String, Set<String>> allowedActions_ = new Hashtable<String, Set<String>>();
	private Map<String, Set<String>> allowedClients_ = new Hashtable<String, Set<String>>();
	private Map<String, Set<String>> allowedServices_ = new Hashtable<String, Set<String>>();
	private Map<String, Set<String>> allowedRepositories_ = new Hashtable<String, Set<String>>();
	
	// This class represents the server resources.
	private class FMEServerResources {
		// Cumulative list
		private List<String> clientResources_ = null;
		
		private String serviceResource_ = null;
		private String repositoryResource_ = null;
		
		public FMEServerResources(List<String> clientResources, String serviceResource, String repositoryResource) {
			this.clientResources_ = clientResources;
			this.serviceResource_ = serviceResource;
			this.repositoryResource_ = repositoryResource;
		}

		public List<String> getClientResources() {
			return clientResources_;
		}
		
		public String getServiceResource() {
			return serviceResource_;
		}

		public String getRepositoryResource() {
			return repositoryResource_;
		}
	}
	
	/*
	 * Returns this authorization module's fully qualified name.
	 */
	public String getID() {
		return FMEFileAuthorizationModule.class.getName();
	}

	/*
	 * Accepts a map containing arguments required to initialize the authorization module instance.
	 */
	public void init(Map<String, Object> directives) throws FMEServerAuthorizationException {

		String securityHome = (String)directives.get("SECURITY_HOME");
		String authzModuleConfigFilePath = securityHome + File.separator + kAuthorizationConfigFile;

		BufferedInputStream authzModuleInputStream = null;
		
		try {
			// Open the authorization config file
			authzModuleInputStream = new BufferedInputStream(new FileInputStream(authzModuleConfigFilePath));
			Properties authzModuleConfigProperties = new Properties();
			authzModuleConfigProperties.load(authzModuleInputStream);
			authzModuleConfigProperties.keys();

			// Keys that do not end in one of the four suffixes are ignored.
			Enumeration<Object> e = authzModuleConfigProperties.keys();
			while (e.hasMoreElements()) {
				String propKey = (String)e.nextElement();
				parsePropConfig(propKey, authzModuleConfigProperties.getProperty(propKey));
			}
		} catch (FileNotFoundException e) {
			throw new FMEServerAuthorizationException(e);
		} catch (IOException e) {
			throw new FMEServerAuthorizationException(e);
		} finally {
			// Close the input stream
			IOUtils.closeQuietly(authzModuleInputStream);
		}

	}

	/*
	 * @see IFMEAuthorizationModule#isPermitted(IFMEIdentity, List, List)
	 */
	public boolean isPermitted(IFMEIdentity identity, List<String> resource, List<String> action)
			throws FMEServerAuthorizationException {
		// Get the user's roles from the identity
		if (identity == null) {
			return false;
		}
		String[] roles = identity.getRoles().toArray(new String[0]);

		// Parse the incoming action list and resource/resource list
		List<String> actionsToAuthorize = action;
		
		// Parse the resource list for the resources we need to authorize.
		// Get client, service, and repository resources.
		FMEServerResources resourcesToAuthorize = getResourcesToAuthorize(resource);

		// Check actions
		for (int i = 0; i < actionsToAuthorize.size(); i++) {
			// Every requested action must be allowed. An empty action list passes this step.
			if (!isActionAuthorized(roles, actionsToAuthorize.get(i))) {
				return false;
			}
		}

		// Check clients
		List<String> clientResourcesToAuthorize = resourcesToAuthorize.getClientResources();
		// With no client entry, the empty string is checked as the client ID, and the service and
		// repository checks still run.
		if (clientResourcesToAuthorize == null || clientResourcesToAuthorize.size() == 0) {
			clientResourcesToAuthorize = Collections.singletonList("");
		}
		for (int i = 0; i < clientResourcesToAuthorize.size(); i++) {
			if (!isClientResourceAuthorized(roles, clientResourcesToAuthorize.get(i))) {
				return false;
			}
		}

		// Check service
		if (!isServiceResourceAuthorized(roles, resourcesToAuthorize.getServiceResource())) {
			return false;
		}

		// Check repo
		if (!isRepositoryResourceAuthorized(roles, resourcesToAuthorize.getRepositoryResource())) {
			return false;
		}

		return true;
	}

	private FMEServerResources getResourcesToAuthorize(List<String> resource) {
		List<String> clientResources = null;
		String serviceResource = null;
		String repositoryResource = null;
		
		// The list is read as key/value pairs, and a trailing unpaired element is ignored. If a
		// key repeats, the last value wins, so a later "client" entry replaces the earlier list.
		for (int i = 0; i + 1 < resource.size(); i += 2) {
			String resourceName = resource.get(i);
			if (resourceName.equals("client")) {
				clientResources = parseClientResources(resource.get(i+ 1));
			} else if (resourceName.equals("service")) {
				serviceResource = resource.get(i+ 1);
			} else if (resourceName.equals("repository")) {
				repositoryResource = resource.get(i+ 1);
			}
		}
		return new FMEServerResources(clientResources, serviceResource, repositoryResource);
	}
	

	// Check whether the user is allowed the given action
	private boolean isActionAuthorized(String[] roles, String action) throws FMEServerAuthorizationException {
		// Roles are tried in order, and the first unrestricted or matching role allows access. An
		// empty role array denies.
		for (int i = 0; i < roles.length; i++) {
			Set<String> allowedActionSet = allowedActions_.get(roles[i]);
			if (allowedActionSet == null) {
				// Unrestricted
				return true;
			}
			if (allowedActionSet.contains(action)) {
				return true;
			}
		}
		return false;
	}

	// Check whether the user is allowed the given client resource
	private boolean isClientResourceAuthorized(String[] roles, String clientResource) throws FMEServerAuthorizationException {
		for (int i = 0; i < roles.length; i++) {
			Set<String> allowedSet = allowedClients_.get(roles[i]);
			if (allowedSet == null) {
				// There is no restriction on this role
				return true;
			}
			if (allowedSet.contains(clientResource)) {
				return true;
			}
		}
		return false;
	}
	
	// Check whether the user is allowed the given service resource
	private boolean isServiceResourceAuthorized(String[] roles, String serviceResource) throws FMEServerAuthorizationException {
		// Allow null service resources
		if (serviceResource == null) {
			return true;
		}
		
		for (int i = 0; i < roles.length; i++) {
			Set<String> allowedSet = allowedServices_.get(roles[i]);
			if (allowedSet == null) {
				// There is no restriction on this role
				return true;
			}
			if (allowedSet.contains(serviceResource)) {
				return true;
			}
		}
		return false;
	}

	// Check whether the user is allowed the given repository resource
	private boolean isRepositoryResourceAuthorized(String[] roles, String repositoryResource) throws FMEServerAuthorizationException {		
		// Allow null repository resources
		if (repositoryResource == null) {
			return true;
		}

		for (int i = 0; i < roles.length; i++) {
			Set<String> allowedSet = allowedRepositories_.get(roles[i]);
			if (allowedSet == null) {
				// There is no restriction on this role
				return true;
			}
			if (allowedSet.contains(repositoryResource)) {
				return true;
			}
		}
		return false;
	}
	
	// Parse the client list
	private List<String> parseClientResources(String clientResource) {
		// For example, "a/b" gives ["a", "b"]. An empty string gives a single empty ID, and
		// trailing empty segments are dropped.
		String[] clientResources = clientResource.split("/");
		List<String> clientResourceList = new ArrayList<>();
		for (int i = 0; i < clientResources.length; i++) {
			clientResourceList.add(clientResources[i]);
		}
		return clientResourceList;
	}

	// Parse the value in a property of the config file
	private Set<String> parsePropValueConfigList(String propValue) {
		Set<String> propSet = new HashSet<String>();
		// Values are not trimmed: "read, write" yields "read" and " write", and " write" will not
		// match "write".
		String[] propValues = propValue.split(kPropValueConfigSep_);
		for (int i = 0; i < propValues.length; i++) {
			propSet.add(propValues[i]);
		}
		return propSet;
	}

	// Parse the properties
	private void parsePropConfig(String propKey, String propValue) {
		if (propKey == null) {
			return;
		}
		
		if (propKey.endsWith(kAllowedActionsSuffix_)) {
			// The role name is the key minus its suffix, so "admin_allowed_actions" configures
			// role "admin". No suffix ends with another, so the branch order does not matter.
			String roleName = propKey.substring(0, propKey.lastIndexOf(kAllowedActionsSuffix_));
			if (propValue != null) {
				allowedActions_.put(roleName, parsePropValueConfigList(propValue));
			}
		} else if (propKey.endsWith(kAllowedRepositoriesSuffix_)) {
			String roleName = propKey.substring(0, propKey.lastIndexOf(kAllowedRepositoriesSuffix_));
			if (propValue != null) {
				allowedRepositories_.put(roleName, parsePropValueConfigList(propValue));
			}
		} else if (propKey.endsWith(kAllowedClientsSuffix_)) {
			String roleName = propKey.substring(0, propKey.lastIndexOf(kAllowedClientsSuffix_));
			if (propValue != null) {
				allowedClients_.put(roleName, parsePropValueConfigList(propValue));
			}
		} else if (propKey.endsWith(kAllowedServicesSuffix_)) {
			String roleName = propKey.substring(0, propKey.lastIndexOf(kAllowedServicesSuffix_));
			if (propValue != null) {
				allowedServices_.put(roleName, parsePropValueConfigList(propValue));
			}
		} 
	}
}
