/*
 * Builds a map of shared resource definitions, keyed by name, from numbered configuration
 * properties. The constructor stores the logger and then scans indexes 1, 2, 3 and so on once; the
 * getter hands back the map built then. FILE and NETWORK entries become FileSharedResourceInfo,
 * and their directory is created if it does not exist. AWS_S3 entries become S3SharedResourceInfo
 * only when their bucket, access key ID and secret key are all present. A failure on one index is
 * logged, and the scan moves on to the next index.
 */
package COM.elrolix.fmeserver.sharedresource;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.IOError;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class SharedResourceConfigurationFile implements ISharedResourceConstants, IFMEServerInternalConstants {

    // default value delimiter
    private static final String kConfigSharedResourceDefValDelim = "|";

    /**
     * Joins a key to its index, so the first resource's type is read from SHAREDRESOURCE_TYPE_1.
     */
    private static final String kConfigSharedResourceIndexDelim = "_";
    
    private static final String kConfigSharedResourceType = "SHAREDRESOURCE_TYPE";
    private static final String kConfigSharedResourceName = "SHAREDRESOURCE_NAME";
    private static final String kConfigSharedResourceDisplayName = "SHAREDRESOURCE_DISPLAYNAME";
    private static final String kConfigSharedResourceDescription = "SHAREDRESOURCE_DESCRIPTION";
    private static final String kConfigSharedResourceIsMigratable = "SHAREDRESOURCE_ISMIGRATABLE";
    
    // Security Settings
    private static final String kConfigSharedResourceSecurityDefaultRoles = "SHAREDRESOURCE_SECURITY_DEFAULT_ROLES";
    private static final String kConfigSharedResourceSecurityDefaultOwner = "SHAREDRESOURCE_SECURITY_DEFAULT_OWNER";

    // File share specific settings    
    private static final String kConfigSharedResourceDir = "SHAREDRESOURCE_DIR";

    // S3 specific settings
    private static final String kConfigSharedResourceAWSBucket = "SHAREDRESOURCE_AWS_BUCKET";
    /**
     * Folder is read with a default of "", so only bucket, access key ID and secret key can be
     * absent, and any of those being absent drops the S3 entry.
     */
    private static final String kConfigSharedResourceAWSFolder = "SHAREDRESOURCE_AWS_FOLDER";
    private static final String kConfigSharedResourceAWSAccessKeyID = "SHAREDRESOURCE_AWS_ACCESS_KEY_ID";
    private static final String kConfigSharedResourceAWSSecretAccessKey = "SHAREDRESOURCE_AWS_SECRET_ACCESS_KEY";
    
    // hash map list of shared resource definitions
    private Map<String, SharedResourceInfo> srDefs_ = null;

    // message logger
    private MessageLogger messageLogger_ = null;

    /**
     * The logger must be assigned before loading, because loadConfigParams writes warnings and
     * errors through messageLogger_.
     */
    public SharedResourceConfigurationFile(Properties configProperties, MessageLogger messageLogger) throws FMEServerException {
        
        this.messageLogger_ = messageLogger;

        this.srDefs_ = loadConfigParams(configProperties);
    }

    /**
     * Returns the map built in the constructor, not a fresh copy, so later changes to the
     * Properties are not seen.
     */
    public Map<String, SharedResourceInfo> getSharedResourceInfos() throws FMEServerException
    {
        return this.srDefs_;
    }

    /**
     * @param index
     * @return the suffix appended to configuration keys for the given index
     */
    private String getIndexSuffix(int index) {
    	// For example, index 3 yields "_3".
    	return kConfigSharedResourceIndexDelim + String.valueOf(index);
    }

    /**
     * Reads the indexed shared resource definitions until no type is found for an index.
     */
    private Map<String, SharedResourceInfo> loadConfigParams(Properties configProperties) {

        // Hashtable rejects null keys, which the null-name check below keeps out; a name repeated
        // at a later index replaces the earlier entry.
        Map<String, SharedResourceInfo> srDefs = new Hashtable<String, SharedResourceInfo>();
        // sharedResName is reset on each pass, so the error log uses the name of the index that
        // failed, or "null" if that index has no name.
        String sharedResType = null, sharedResName = "";
        // Numbering starts at 1 and must have no gaps: if _2 has no type, _3 and later are never
        // read.
        int index = 1;
        // The body always runs at least once; an index with no type fails the completeness check,
        // adds nothing, and then ends the loop.
        do {
            try {
                // type
            	sharedResType = configProperties.getProperty(kConfigSharedResourceType + getIndexSuffix(index));
            	
            	// name
            	sharedResName = configProperties.getProperty(kConfigSharedResourceName + getIndexSuffix(index));
            	
            	// display name
            	String sharedResDisplayName = configProperties.getProperty(kConfigSharedResourceDisplayName + getIndexSuffix(index));

                // description
            	String sharedResDescription = configProperties.getProperty(kConfigSharedResourceDescription + getIndexSuffix(index));

                // is migratable
            	Boolean sharedResIsMigratable = Boolean.valueOf(configProperties.getProperty(kConfigSharedResourceIsMigratable + getIndexSuffix(index), "false"));
                
                // default owner and roles
                String securityDefaultOwner = configProperties.getProperty(kConfigSharedResourceSecurityDefaultOwner + getIndexSuffix(index), ""); 
                List<String> securityDefaultRolesToAssign = new ArrayList<>();
                // Roles are split on "|" with empty tokens dropped, so "a||b" gives [a, b] and a
                // missing key gives an empty list; tokens are not trimmed.
                for(StringTokenizer sharedResSecurityDefaultRolesTokenizer = new StringTokenizer(configProperties.getProperty(kConfigSharedResourceSecurityDefaultRoles + getIndexSuffix(index), ""), kConfigSharedResourceDefValDelim); sharedResSecurityDefaultRolesTokenizer.hasMoreElements();) {
                    String securityDefaultRole = sharedResSecurityDefaultRolesTokenizer.nextToken();
                    securityDefaultRolesToAssign.add(securityDefaultRole);
                }

                // skip corrupt parameters
                if(sharedResType != null && sharedResName != null && sharedResDisplayName != null && sharedResDescription != null && sharedResIsMigratable != null) {
                
                    // trim spaces
                    sharedResType = sharedResType.trim();
                    
                    // file type
                    if(sharedResType.equalsIgnoreCase("FILE") || sharedResType.equalsIgnoreCase("NETWORK")) {
                    	// shared resource directory
                    	String sharedResDir = configProperties.getProperty(kConfigSharedResourceDir + getIndexSuffix(index));

                        // A FILE or NETWORK entry with no DIR key throws NullPointerException
                        // here, which the catch below logs; the scan then goes on, because the
                        // type is non-null.
                        sharedResDir = sharedResDir.trim();
                		// Only the type is trimmed; name, display name and description are stored
                		// as read.
                		FileSharedResourceInfo srInfo = new FileSharedResourceInfo(sharedResType, sharedResName, sharedResDisplayName,sharedResDescription, sharedResIsMigratable,securityDefaultRolesToAssign, securityDefaultOwner, sharedResDir);
                		
                        // The entry is added before the directory is checked, so it stays
                        // registered even if the directory cannot be created.
                        srDefs.put(sharedResName, srInfo);

                		// A DIR string that Paths cannot parse throws here, after the entry has
                		// already been added, and is logged by the catch.
                		Path svrMpDir = Paths.get(sharedResDir);
                        if (!Files.exists(svrMpDir)) {
                            File sharedResourceFolder = new File(sharedResDir);
                            // mkdirs reports false when creation fails; that case is only warned
                            // about, and the entry is kept.
                            Boolean successful = sharedResourceFolder.mkdirs();
                            if(!successful)
                                messageLogger_.warn(kResMPPathNotVerified, new Object[] {sharedResDir, sharedResName});
                        }
                    // AWS S3 type
                    } else if(sharedResType.equalsIgnoreCase("AWS_S3")) {
                        // shared resource bucket name
                        String bucket = configProperties.getProperty(kConfigSharedResourceAWSBucket + getIndexSuffix(index));
                        
                        // shared resource folder name within AWS bucket
                		String folder = configProperties.getProperty(kConfigSharedResourceAWSFolder + getIndexSuffix(index), "");
                		
                		// AWS Access Key ID
                		String accessKeyID = configProperties.getProperty(kConfigSharedResourceAWSAccessKeyID + getIndexSuffix(index));
                		
                		// AWS Secret Access Key 
                		String secretAccessKey = configProperties.getProperty(kConfigSharedResourceAWSSecretAccessKey + getIndexSuffix(index));
                		
                		// no special migration logic for S3 shared resource
                		sharedResIsMigratable = false;
                		
                		// If any required S3 key is missing, the entry is skipped without any log
                		// message.
                		if(bucket != null && folder != null && accessKeyID != null && secretAccessKey != null) {
                		
                    		// create shared resource info struct
                    		S3SharedResourceInfo srInfo = new S3SharedResourceInfo(sharedResType, sharedResName, sharedResDisplayName, sharedResDescription, sharedResIsMigratable, securityDefaultRolesToAssign, securityDefaultOwner, bucket, folder, accessKeyID, secretAccessKey);
                    		
                    		// add struct to list
                            srDefs.put(sharedResName, srInfo);
                		}
                    }
                }
            }
            catch(Exception | IOError e)
            {
                // IOError is caught as well as Exception, so file system errors such as those from
                // Paths or Files also reach this log.
                messageLogger_.error(sharedResName + ": " + e.getLocalizedMessage());
            }
            // The index advances after a failed index too, so one bad entry does not stop the scan
            // while its type is present.
            index += 1;
        }
        while (sharedResType != null);

        return srDefs;
    }
    
}
