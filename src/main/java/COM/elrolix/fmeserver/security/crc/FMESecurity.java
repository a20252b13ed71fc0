/*
 * Tracks three kinds of licence found under one path: the main licence (.fmelic files), PAYG
 * (.dynlic) and remote engine (.rlic). reload fills one FMECRCSecurity field per kind, or null
 * when no file of that kind is valid, plus a flag per kind recording whether an expired file was
 * met. reload reads path_ and passes uuid_ to each licence it builds, so setPath and
 * setMachineUuidPath must come first. Every public method is synchronized on the instance, so a
 * query never sees fields half replaced by a reload. Getters give "", 0, false or an empty map
 * when the licence they read is absent.
 */
package COM.elrolix.fmeserver.security.crc;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

class FMESecurity implements IFMESecurity {
	private FMECRCSecurity crc_ = null;
	private FMECRCSecurity paygCrc_ = null;
	private FMECRCSecurity remoteEngineCrc_ = null;
	private String uuid_ = null;
    private List<Listener> listeners_ = new ArrayList<Listener>();

    private String path_ = null;
    private boolean expiredLicenseFound_ = false;
    private boolean expiredPAYGLicenseFound_ = false;
    private boolean expiredRemoteEngineLicenseFound_ = false;

    /**
     * The first scheduled run comes one hour after construction, so nothing is licensed until
     * reload is called directly.
     */
    public FMESecurity() {
    	// Check for new licence files once per hour.
    	final Runnable runnable = new Runnable() {
    	    @Override
    	    public void run() {
    	    	reload();
    	    }
    	};
    	
    	ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    	executor.scheduleAtFixedRate(runnable, 1, 1, TimeUnit.HOURS);
    }
	
    @Override
    synchronized public void setPath(String path) {
    	path_ = path;
    }

    @Override
    synchronized public boolean isInitialized() {
    	// Both are needed before reload: the path to find files, and the uuid from which each
    	// licence derives the machine key it checks.
    	return path_ != null && uuid_ != null;
    }

    @Override
    synchronized public void addListener(Listener listener) {
    	listeners_.add(listener);
    }

    /**
     * A plain file is returned alone when it ends with extension, or for ".fmelic" whatever its
     * name. For example, "/lic/a.dynlic" gives ["/lic/a.dynlic"] for ".fmelic" but [] for ".rlic".
     * A directory gives the absolute paths of its regular files ending with extension, in
     * listFiles order.
     */
    private static List<String> getFilePaths(String path, final String extension) {
		File inputFile = new File(path);
		if (inputFile.isFile()) {
			return path.endsWith(extension) || extension.equals(".fmelic") ? Collections.singletonList(path) : Collections.<String>emptyList();
		}
		File[] files = inputFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(extension);
    		}
    	});
    	// listFiles returns null when the path is neither a file nor a readable directory, which
    	// is treated as no files.
    	if (files == null) {
    		return Collections.emptyList();
    	} else {
    		List<String> filePaths = new ArrayList<String>();
    		for(File file : files) {
    			filePaths.add(file.getAbsolutePath());
    		}
    		return filePaths;
    	}
    }
    
    @Override
    synchronized public void reload() {
    	// A one-element array lets loadLicenseFiles report an expired file alongside the licence
    	// it returns. It is reset before each kind so one kind's expiry is not counted for the
    	// next.
    	boolean[] expired = new boolean[1];
    	List<String> filePaths = getFilePaths(path_, ".fmelic");
    	// Only the main licence kind reports an empty search. The loading below still runs and
    	// sets crc_ to null.
    	if(filePaths.isEmpty()) {
            for(Listener listener : listeners_)
            	listener.onNoLicenseFilesProcessed();
    	}
    	// Each field is replaced on every reload, so a licence whose file was removed or now fails
    	// becomes null.
    	crc_ = loadLicenseFiles(filePaths, expired);
    	expiredLicenseFound_ = expired[0];

    	expired[0] = false;
    	paygCrc_ = loadLicenseFiles(getFilePaths(path_, ".dynlic"), expired);
    	expiredPAYGLicenseFound_ = expired[0];

    	expired[0] = false;
    	remoteEngineCrc_ = loadLicenseFiles(getFilePaths(path_, ".rlic"), expired);
    	expiredRemoteEngineLicenseFound_ = expired[0];
    	
        // Sent after all three kinds are reloaded, so a listener can query any of them.
        for(Listener listener : listeners_)
        	listener.onLicenseStatusReloaded();
    }
    
    /**
     * Loads the first of filePaths that holds a valid licence; expired[0] is set when an expired one is met.
     * @return the licence, or null if none is valid
     */
    private FMECRCSecurity loadLicenseFiles(List<String> filePaths, boolean[] expired) {
    	// Files are tried in list order and the first valid one wins; later files are not read. An
    	// expired file therefore counts only if it comes before any valid one. Each file gets a
    	// fresh FMECRCSecurity built with the current uuid.
    	for(String filePath : filePaths) {
    		String fileName = new File(filePath).getName();
            final FMECRCSecurity crc = new FMECRCSecurityBuilder()
                    .fileName(filePath)
                    .uuid(uuid_)
                    .build();
            // errorCode_ is read only on failure, so a success is always reported as 0.
            final int errorCode = crc.loadLicenseFile() ? 0 : crc.errorCode_;
            for(Listener listener : listeners_)
            	listener.onLicenseFileProcessed(fileName, errorCode);
            if(errorCode == 0) {
            	return crc;
            }
            if(errorCode == FMESecurityFactory.kSecurityExpired) {
            	expired[0] = true;
            }
    	}
    	return null;
    }
    
    @Override
    synchronized public boolean isLicensed() {
    	return crc_ != null;
    }
    
    @Override
    synchronized public boolean hasUnlimitedEngines() {
    	// A machine-specific licence with no engine setting gets -1 from getMaximumEngines but
    	// false here.
    	return isLicensed() &&                                             // Check that we actually have a license.
               crc_.getLicenseType() == FMECRCSecurity.LicenseType.Generic && // Generic license has no machine restrictions.
               crc_.getSettings().get("MAXIMUM ENGINES      :") == null;    // No max engine settings means an unlimited number of engines.
    }
    
    @Override
    synchronized public int getMaximumEngines() {
    	if(!isLicensed()) {
    		return 0;
    	}

        final String value = crc_.getSettings().get("MAXIMUM ENGINES      :");
        // -1 means no limit. A value that is not an integer gives 0, the same as being unlicensed.
        if(value == null) {
        	// No limit.
        	return -1;
        }
        try {
        	return Integer.parseInt(value);
        } catch(NumberFormatException e) {
        	return 0;
        }
    }

    @Override
    synchronized public String getHighestBaseCapability() {
    	if(!isLicensed()) {
    		return "";
    	}

    	// Ordered from highest to lowest, and the first one the licence holds is returned. For
    	// example, a licence with DESKTOP and PROFESSIONAL yields PROFESSIONAL.
    	final String[] baseCapabilities = {
    			"SERVER",
    			"SMALLWORLD",
    			"ENTERPRISE_DB",
    			"ENTERPRISE_GIS",
    			"PROFESSIONAL",
    			"DESKTOP"
    	};
    	for(String baseCapability : baseCapabilities) {
    		if(crc_.getBaseCapabilities().contains(baseCapability)) {
    			return baseCapability;
    		}
    	}
    	
    	return "";
    }
    
    @Override
    synchronized public Map<String, String> getCapabilities() {
    	Map<String, String> capabilities = new HashMap<String, String>();
    	if(!isLicensed()) {
    		return capabilities;
    	}
    	
    	// The copy is then stripped of descriptive settings, leaving the rest as capabilities.
    	// Keys carry the padded colon form used in the licence file, so any key added here must
    	// match that padding exactly.
    	capabilities.putAll(crc_.getSettings());
		capabilities.remove("LICENSE TYPE         :");
    	capabilities.remove("MACHINE CODE         :");
    	capabilities.remove("PRODUCT NAME         :");
    	capabilities.remove("MAJOR VERSION        :");
    	capabilities.remove("MINOR VERSION        :");
    	capabilities.remove("EXPIRY DATE          :");
    	capabilities.remove("SERIAL NUMBER        :");
    	capabilities.remove("LICENSE FILE VERSION :");
    	capabilities.remove("NAG DURATION         :");
    	capabilities.remove("LICENSE DEPENDENCY   :");
    	capabilities.remove("FDS_FORMATS          :");
    	capabilities.remove("AMI_ID               :");
    	capabilities.remove("MAXIMUM ENGINES      :");
    	return capabilities;
    }

    @Override
    synchronized public long getMachineKey() {
		try {
			// Recomputed from the uuid on each call rather than taken from a loaded licence.
			// Failure gives 0 here and "" in getMachineKeyString.
			return MachineKeyV2.getMachineKey(uuid_);
		} catch(MachineKeyException e) {
			return 0L;
		}
    }

	@Override
    synchronized public String getMachineKeyString() {
		try {
			return MachineKeyV2.getMachineKeyAsString(uuid_);
		} catch(MachineKeyException e) {
			return "";
		}
    }

    @Override
    synchronized public String getMachineUuid() {
    	return uuid_;
    }
    
    @Override
    synchronized public void setMachineUuidPath(String path) {
		// A directory gets the default code file name appended.
		File file = new File(path);
		if(file.isDirectory()) {
			file = new File(path + File.separator + FMESecurityFactory.kDefaultCodeFileName);
		}
		
    	try {
			// An existing file under 100 bytes is read and trimmed as the uuid. Otherwise a new
			// random uuid is written over it, so a larger file is replaced.
			if(file.exists() && file.length() < 100) {
				uuid_ = FileUtils.readFileToString(file).trim();
			} else {
				uuid_ = UUID.randomUUID().toString();
				FileUtils.writeStringToFile(file, uuid_);
			}
		} catch(IOException e) {
			// The UUID only needs to be generated if written to the path.
	        // It won't matter in the case where the in-memory UUID is used as no license files will be found.
		}
    }
    
    @Override
    synchronized public String getExpiryDate() {
    	if(!isLicensed()) {
    		return "";
    	}
		return crc_.getSettings().get("EXPIRY DATE          :");
    }
    
    @Override
    synchronized public boolean isLicenseExpired() {
    	// True only when no valid main licence was loaded and an expired file was met before any
    	// valid one.
    	return !isLicensed() && expiredLicenseFound_;
    }
    
    @Override
    synchronized public String getSerialNumber() {
    	if(!isLicensed()) {
    		return "";
    	}
    	
		final String value = crc_.getSettings().get("SERIAL NUMBER        :");
		if(value == null) {
			return "";
		}
		
		return value;
    }

    /** The value of a setting of the given licence, "" if it is not licensed or lacks the setting. */
    private static String getSetting(FMECRCSecurity crc, String name) {
    	if(crc == null) {
    		return "";
    	}
    	final String value = crc.getSettings().get(name);
    	return value == null ? "" : value;
    }

    @Override
    synchronized public String getProductName() {
    	return getSetting(crc_, SecPriv.kSecurityProductName);
    }

    @Override
    synchronized public int getMaximumAuthors() {
    	try {
    		// A missing setting gives "", which fails to parse, so 0 covers both a missing and a
    		// malformed value.
    		return Integer.parseInt(getSetting(crc_, "MAXIMUM AUTHORS      :"));
    	} catch(NumberFormatException e) {
    		return 0;
    	}
    }

    @Override
    synchronized public boolean isPAYGLicensed() {
    	return paygCrc_ != null;
    }

    @Override
    synchronized public boolean isPAYGLicenseExpired() {
    	return !isPAYGLicensed() && expiredPAYGLicenseFound_;
    }

    @Override
    synchronized public String getPAYGExpiryDate() {
    	return getSetting(paygCrc_, SecPriv.kSecurityExpiryDate);
    }

    @Override
    synchronized public String getPAYGTimePrecision() {
    	return getSetting(paygCrc_, "TIME PRECISION       :");
    }

    @Override
    synchronized public String getPAYGMaxNumEngines() {
    	return getSetting(paygCrc_, SecPriv.kSecurityMaximumEngines);
    }

    @Override
    synchronized public String getPAYGMaxCredit() {
    	return getSetting(paygCrc_, "MAXIMUM CREDIT       :");
    }

    @Override
    synchronized public boolean getPAYGAllowNegativeCredit() {
    	// Boolean.parseBoolean is true only for "true" in any letter case, so a missing setting
    	// gives false.
    	return Boolean.parseBoolean(getSetting(paygCrc_, "ALLOW NEGATIVE CREDIT:"));
    }

    @Override
    synchronized public boolean getPAYGOffline() {
    	return Boolean.parseBoolean(getSetting(paygCrc_, "OFFLINE              :"));
    }

    @Override
    synchronized public boolean isRemoteEngineLicensed() {
    	return remoteEngineCrc_ != null;
    }

    @Override
    synchronized public boolean isRemoteEngineLicenseExpired() {
    	return !isRemoteEngineLicensed() && expiredRemoteEngineLicenseFound_;
    }

    @Override
    synchronized public String getRemoteEngineExpiryDate() {
    	return getSetting(remoteEngineCrc_, SecPriv.kSecurityExpiryDate);
    }

    @Override
    synchronized public String getRemoteEngineSerialNumber() {
    	return getSetting(remoteEngineCrc_, SecPriv.kSecuritySerialNumber);
    }

    @Override
    synchronized public String getRemoteEngineProductName() {
    	return getSetting(remoteEngineCrc_, SecPriv.kSecurityProductName);
    }

    @Override
    synchronized public int getRemoteEngineMaximumEngines() {
    	try {
    		// A missing or non-integer value gives 0, whereas getMaximumEngines gives -1 for a
    		// missing value.
    		return remoteEngineCrc_ == null ? 0 : Integer.parseInt(getSetting(remoteEngineCrc_, SecPriv.kSecurityMaximumEngines));
    	} catch(NumberFormatException e) {
    		return 0;
    	}
    }
}
