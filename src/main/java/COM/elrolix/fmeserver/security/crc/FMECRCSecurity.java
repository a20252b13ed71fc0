package COM.elrolix.fmeserver.security.crc;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class FMECRCSecurity {
    enum LicenseType {None, MachineSpecific, Generic}

    protected static final char kLicenseFileSeparator = ',';

    protected String fileName_;
    // map of license settings
    protected HashMap<String, String> allSettings_;
    protected HashSet<String> allBaseCapbs_;
    private LicenseType licenseType_;
    //
    // Used to calculate the CRC
    //
    /** The CRC polynomial */
    protected long poly_;
    /** The CRC Init */
    protected long init_;
    /** Boolean indicating if an input byte is to be reflected before calculation */
    protected boolean reflectInputBytes_;
    /** Boolean that indicates if the CRC output is to be reflected */
    protected boolean reflectOutputBytes_;
    /** Xor to final CRC value */
    protected long xorToOutputBytes_;

    // misc variables
    /** error code of the last operation, 0 if none */
    protected int errorCode_;
    /** Machine key of the computer where this library is being run. */
    protected long machineCode_;
    protected int daysToExpiry_;

    protected long highestPermFlag_;
    protected long highestEvalFlag_;

    protected String highestPermProductName_;
    protected String highestEvalProductName_;

    private final String uuid_;

    /**
     * create the FMECRCSecurity object
     * @param fileName name of the security file
     * @param poly polynomial value
     * @param init init value
     * @param reflectInputBytes whether to reflect the bytes
     * @param reflectOutputBytes whether to reflect the output
     * @param xorToOutputBytes xor with the output
     * @param uuid machine uuid used to compute the machine key
     */
    protected FMECRCSecurity( 
        String fileName,
        long poly,
        long init,
        boolean reflectInputBytes,
        boolean reflectOutputBytes,
        long xorToOutputBytes,
        String uuid) {
            
        fileName_ = fileName;

        poly_ = poly;
        init_ = init;
        reflectInputBytes_ = reflectInputBytes;
        reflectOutputBytes_ = reflectOutputBytes;
        xorToOutputBytes_ = xorToOutputBytes;
        
        errorCode_ = 0;

        uuid_ = uuid;

        try {
            machineCode_ = MachineKeyV2.getMachineKey(uuid_);
        } catch(MachineKeyException e) {
            errorCode_ = -512;
        }
    }

    /**
     * Load all information from the license file. 
     * @return true if all the information is loaded successfully
     */
    protected boolean loadLicenseFile() {
        // clear previous licensing info before loadFile
        allSettings_ = new HashMap<String, String>();
        allBaseCapbs_ = new HashSet<String>();
        licenseType_ = LicenseType.None;

        // the machine specific code first, then the code used by generic licenses
        final long[] codes = new long[]{machineCode_, 2222222222L};
        for(long code : codes) {
            try(FMECRCSecurityFile crcFile = new FMECRCSecurityFile(fileName_, (poly_ ^ code),
                    init_, reflectInputBytes_, reflectOutputBytes_, xorToOutputBytes_)) {
                if (crcFile.errorCode() == FMESecurityFactory.kFMECRCSecurityFileNotFound) {
                    errorCode_ = crcFile.errorCode();
                    return false;
                } else if (!processFile(crcFile)) {
                    if (crcFile.errorCode() == FMESecurityFactory.kFMECRCSecurityBadCRCCode) {
                        // The license may have been created with the other machine code
                        continue;
                    }
                    
                    return false;
                }
                
                // Determine the type of the license file.
                String fileLicenseType = allSettings_.get("LICENSE TYPE         :");
                if(fileLicenseType == null) {
                    errorCode_ = FMESecurityFactory.kFMECRCSecurityNoLicenseType;
                    return false;
                } else if(fileLicenseType.equals("MACHINE SPECIFIC")) {
                    String systemMachineKey = null;
                    try {
                        systemMachineKey = MachineKeyV2.getMachineKeyAsString(uuid_);
                    } catch(MachineKeyException ex) {
                        // An invalid machine key is later detected when checking for a match
                    }
    
                    String fileMachineCode = allSettings_.get("MACHINE CODE         :");
    
                    if(fileMachineCode == null) {
                        errorCode_ = FMESecurityFactory.kFMECRCSecurityNoMachineCode;
                        return false;
                    } else if (!fileMachineCode.equals(systemMachineKey)) {
                        errorCode_ = FMESecurityFactory.kFMECRCSecurityBadCRCCode;
                        allSettings_.clear();
                        allBaseCapbs_.clear();
                        return false;
                    } else {
                        licenseType_ = LicenseType.MachineSpecific;
                    }
                } else if(fileLicenseType.equals("GENERIC")) {
                    String crcDate = allSettings_.get("EXPIRY DATE          :");
                    if (isPermanent(crcDate)) {
                        // If the generic license type has "PERMANENT" expiry date
                        // then it is not a valid licence.
                        errorCode_ = FMESecurityFactory.kSecurityNotLicensed;
    
                        allSettings_.clear();
                        allBaseCapbs_.clear();
                        return false;
                    }
                    
                    licenseType_ = LicenseType.Generic;
                }
    
    
                boolean hasNoBaseCapability = (allBaseCapbs_.isEmpty());
                // There should be at least one base capability in this file otherwise it is corrupted
                if (hasNoBaseCapability) {
                    errorCode_ = FMESecurityFactory.kFMECRCSecurityNoLicenseType;
                    return false;
                }
    
                return true;
            }
        }
        
        return false;
    }

    /**
     * process the crc file
     * @param crcFile the file to process
     * @return if successfully processed
     */
    protected boolean processFile(
        FMECRCSecurityFile crcFile) {

        errorCode_ = 0;

        String rowData;
        String[] result;
        String settingName, settingValue;
        int numberOfEntries  = 0;
        int entryNumberCheck = 0;
        int entryLineCheck = 0;

        while (!crcFile.eof()) {

            if (!crcFile.read()) {
                //Something is wrong with this file
                errorCode_ = crcFile.errorCode();
                allSettings_.clear();
                allBaseCapbs_.clear();
                return false;
            }

            rowData = crcFile.getData();
            result = rowData.split(":",2);
            settingName = result[0] + ":";
            settingValue = result[1];

            settingName = settingName.trim();
            settingValue = settingValue.trim();

            if (settingName.equals("BASE CAPABILITY      :")) {
                // base capabilities count as lines but not as entries
                allBaseCapbs_.add(settingValue);
                entryLineCheck++;
                continue;
            }

            if (settingName.equals("FILE SIZE            :")) {
                try {
                    numberOfEntries = Integer.valueOf(settingValue);
                } catch (NumberFormatException e) {
                    errorCode_ = FMESecurityFactory.kFMECRCSecurityIncompleteFile;
                    allSettings_.clear();
                    allBaseCapbs_.clear();
                    return false;
                }
                continue;
            }
            entryNumberCheck++;
            entryLineCheck++;

            allSettings_.put(settingName, settingValue);
        }

        if (!(entryNumberCheck == numberOfEntries && entryLineCheck == (allSettings_.size()+allBaseCapbs_.size()))) {
            allSettings_.clear();
            allBaseCapbs_.clear();
            if (errorCode_ == 0) {
                // probably it is a regular file not crc generated
                errorCode_ = FMESecurityFactory.kFMECRCSecurityIncompleteFile;
            }
            return false;
        }

        String crcDate = allSettings_.get("EXPIRY DATE          :");

        if (isExpired(crcDate))  {
            allSettings_.clear();
            allBaseCapbs_.clear();
            return false;
        }

        return true;
    }

    /**
     * write the file contents to a new file
     * @param outputFileName actual name of the file
     * @return 0 if successfully written, otherwise an error code
     */
    protected int writeToFile(String outputFileName) {
        PrintWriter writer;
        try {
            writer = new PrintWriter(outputFileName, "UTF-8");
        } catch (FileNotFoundException e) {
            return -100;
        } catch (UnsupportedEncodingException e) {
            return -110;
        }
        //Write BASE CAPABILITIES multiple times
        String base = "BASE CAPABILITY      :";
        base = base.replace(':', ' ');
        base = base.trim();
        for (String val : allBaseCapbs_) {
            writer.print(base + ",");
            writer.println(val);
        }

        //Write all other keys once
        for (String key : allSettings_.keySet()) {
            String nicekey = key.replace(':', ' ');
            nicekey = nicekey.trim();
            writer.print(nicekey + ",");
            writer.println(allSettings_.get(key));
        }
        writer.close();
        return 0;
    }

    private boolean isPermanent(String crcDate) {
        return crcDate.equals("PERMANENT");
    }

    /**
     * return if the license is expired
     * @param crcDate given expiry date
     * @return expired
     */
    private boolean isExpired(String crcDate) {
        if (crcDate == null) {
            errorCode_ = FMESecurityFactory.kFMECRCSecurityNoExpiryDate;
            return true;
        }

        if (isPermanent(crcDate)) {
            return false;
        }

        
        int exp_year  = 0;
        int exp_month = 0;
        int exp_day   = 0;
        try {
            exp_year = Integer.valueOf(crcDate.substring(0,4));
            exp_month = Integer.valueOf(crcDate.substring(4,6));
            exp_day = Integer.valueOf(crcDate.substring(6,8));
        } catch (NumberFormatException e) {
            errorCode_ = FMESecurityFactory.kFMECRCSecurityNoExpiryDate;
            return true;
        }

        Calendar currrentTime = Calendar.getInstance();
        Calendar expiryTime = Calendar.getInstance();

        expiryTime.clear();
        expiryTime.set(exp_year, exp_month-1, exp_day);

        int licRemains = expiryTime.compareTo(currrentTime);

        if (licRemains > 0) { 
            return false;
        }
        errorCode_ = FMESecurityFactory.kSecurityExpired;
        return true;
    }

    protected Map<String, String> getSettings() {
        return Collections.unmodifiableMap(allSettings_); 
    }

    protected Set<String> getBaseCapabilities() {
        return Collections.unmodifiableSet(allBaseCapbs_);
    }
    protected long getMachineKey() {
        return machineCode_;
    }
    
    LicenseType getLicenseType() {
        return licenseType_;
    }
}
