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
	private String uuid_ = null;
    private List<Listener> listeners_ = new ArrayList<Listener>();

    private String path_ = null;
    private boolean expiredLicenseFound_ = false;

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
    	return path_ != null && uuid_ != null;
    }

    @Override
    synchronized public void addListener(Listener listener) {
    	listeners_.add(listener);
    }

    private static List<String> getFilePaths(String path) {
		File inputFile = new File(path);
		if (inputFile.isFile()) {
			return Collections.singletonList(path);
		}
		File[] files = inputFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(".fmelic");
    		}
    	});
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
    	crc_ = null;
    	expiredLicenseFound_ = false;
    	
    	List<String> filePaths = getFilePaths(path_);
    	if(filePaths.isEmpty()) {
            for(Listener listener : listeners_)
            	listener.onNoLicenseFilesProcessed();
    	} else {
	    	for(String filePath : filePaths) {
	    		String fileName = new File(filePath).getName();
                final int errorCode = loadLicenseFile(filePath);
	            for(Listener listener : listeners_)
	            	listener.onLicenseFileProcessed(fileName, errorCode);
	            if(errorCode == 0) {
	            	break;
	            }
	            if(errorCode == FMESecurityFactory.kSecurityExpired) {
	            	expiredLicenseFound_ = true;
	            }
	    	}
    	}
    	
        for(Listener listener : listeners_)
        	listener.onLicenseStatusReloaded();
    }
    
    private int loadLicenseFile(String path) {
        final FMECRCSecurity crc = new FMECRCSecurityBuilder()
                .fileName(path)
                .uuid(uuid_)
                .build();
        if(crc.loadLicenseFile()) {
        	crc_ = crc;
        	return 0;
        } else {
        	crc_ = null;
        	return crc.errorCode_;
        }
    }
    
    @Override
    synchronized public boolean isLicensed() {
    	return crc_ != null;
    }
    
    @Override
    synchronized public boolean hasUnlimitedEngines() {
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
		File file = new File(path);
		if(file.isDirectory()) {
			file = new File(path + File.separator + FMESecurityFactory.kDefaultCodeFileName);
		}
		
    	try {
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
}
