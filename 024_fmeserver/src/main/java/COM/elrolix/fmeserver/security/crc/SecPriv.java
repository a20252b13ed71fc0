/*
 * Holds the constants used by license checking: the padded labels that mark fields in a decrypted
 * license string, the values those fields may hold, product and license-type names, license file
 * names and extensions, CRC and scrambling parameters, and the numeric error and status codes. The
 * class has no state and no methods, so no call order applies. Every member except the prime array
 * is a compile-time constant, which Java copies into each class that reads it, so a changed value
 * reaches those classes only when they are recompiled as well. Most members are package-private
 * and only a few error codes are public, but since the class itself is package-private, even those
 * can be named only from inside this package.
 */
package COM.elrolix.fmeserver.security.crc;

//--------------------------------------------------------------
// Private Security Constants
//--------------------------------------------------------------

final class SecPriv
{
    // Keywords for parsing the decrypted number string
    
    static final String kSecurityBaseCapability         = "BASE CAPABILITY      :";
    /**
     * Each label in this group pads its words with spaces before the colon, so a lookup must match
     * the spaces exactly as well as the words; a label found with trimmed or collapsed spacing
     * will not match.
     */
    static final String kSecurityLicenseType            = "LICENSE TYPE         :";
    static final String kSecurityMachineCode            = "MACHINE CODE         :";
    static final String kSecurityProductName            = "PRODUCT NAME         :";
    static final String kSecurityMajorVersion           = "MAJOR VERSION        :";
    static final String kSecurityMinorVersion           = "MINOR VERSION        :";
    static final String kSecurityExpiryDate             = "EXPIRY DATE          :";
    static final String kSecuritySerialNumber           = "SERIAL NUMBER        :";
    static final String kSecurityLicenseFileVersion     = "LICENSE FILE VERSION :";
    static final String kSecurityFMEVersion             = "FME VERSION          :";
    static final String kSecurityNagDuration            = "NAG DURATION         :";
    static final String kSecurityReproject              = "REPROJECT            :";
    static final String kSecurityFileSize               = "FILE SIZE            :";
    static final String kSecurityAircomEnterprise       = "AIRCOM ENTERPRISE    :";
    static final String kSecurityVPFWriting             = "VPF WRITING          :";
    static final String kSecuritySpatialBiz             = "SPATIALBIZ           :";
    static final String kSecuritySchemaMapper           = "SCHEMA MAPPER        :";
    static final String kSecuritySEFWriting             = "SEF WRITING          :";
    /**
     * The run of spaces keeps this label from matching inside the BASE CAPABILITY label: this one
     * has eleven spaces before the colon and that one has six, so a substring search for either
     * text never finds the other.
     */
    static final String kSecurityCapability             = "CAPABILITY           :";
    static final String kSecurityLicenseDependency      = "LICENSE DEPENDENCY   :";
    /**
     * These labels join their words with underscores, while the BASE CAPABILITY label uses a
     * space, so none of the five can be mistaken for that label by text alone.
     */
    static final String kSecurityBaseCapReaders         = "BASE_CAPABILITY_RD   :";
    static final String kSecurityBaseCapWriters         = "BASE_CAPABILITY_WR   :";
    static final String kSecurityBaseCapFunctions       = "BASE_CAPABILITY_FNCS :";
    static final String kSecurityBaseCapFactories       = "BASE_CAPABILITY_FACS :";
    static final String kSecurityBaseCapApplications    = "BASE_CAPABILITY_APPS :";
    /**
     * The words before the padding here are the same text as kSecurityBasicRasterCapability, and
     * the next label matches kSecurityAdvancedRasterCapability the same way, so searching for the
     * bare capability word would also hit these labels.
     */
    static final String kSecurityBasicRaster            = "BASIC_RASTER         :";
    static final String kSecurityAdvancedRaster         = "ADVANCED_RASTER      :";
    static final String kSecurityGDFReading             = "GDF READING          :";
    static final String kSecurityGDFWriting             = "GDF WRITING          :";
    static final String kSecurityGENAMAPReading             = "GENAMAP READING      :";
    static final String kSecuritySPATIALWAREReading             = "SPATIALWARE READING  :";
    static final String kSecuritySPATIALWAREWriting             = "SPATIALWARE WRITING  :";
    static final String kSecurityLicenseParty             = "LICENSE PARTY        :";
    static final String kSecurityNTXSoundings             = "NTX SOUNDINGS        :";
    static final String kSecurityPLANETReading          = "PLANET READING       :";
    static final String kSecurityPLANETWriting          = "PLANET WRITING       :";
    static final String kSecurityS57Writing             = "S57 WRITING          :";
    static final String kSecurityCCOGIFWriting          = "CCOGIF WRITING       :";
    static final String kSecurityFeatureLimit           = "FEATURE_LIMIT        :";
    static final String kSecurity3rdPartyPlugin         = "THIRD_PARTY_PLUGIN   :";
    static final String kSecuritySEGYReading                = "SEGY READING         :";
    static final String kSecuritySEGYWriting                = "SEGY WRITING         :";
    static final String kSecurityFDSFormats             = "FDS_FORMATS          :";
    static final String kSecurityAMIID                  = "AMI_ID               :";
	static final String kSecurityLicenseCategory		= "LICENSE CATEGORY     :";
	static final String kSecurityEvaluationCode		= "EVALUATION CODE      :";
	static final String kSecurityMaximumEngines		= "MAXIMUM ENGINES      :";


    // License categories
	static final String kSecurityCategoryEval = "EVALUATION";
	/**
	 * All category values are upper-case, so a case-sensitive comparison needs upper-case input.
	 * PERMANENT is also the exact text of kSecurityCRCPermDate, so an equality test cannot tell
	 * which of the two constants a value came from.
	 */
	static final String kSecurityCategoryPermanent = "PERMANENT";
	static final String kSecurityCategoryEducation = "EDUCATION";
	static final String kSecurityCategoryFailover = "FAILOVER";

    // For ESRI extension
    static final String kSecurityDatalongerop                = "DATA interoperability";
    static final String kSecurityArcGIS                     = "ArcGIS";
    static final String kSecuirtyArcIMSDDE                  = "ArcIMS DDE";
    static final String kSecurityMapInfoPro                 = "MapInfo Pro";
    /**
     * Containment tests cannot separate these values: kSecurityArcGIS is a prefix of
     * kSecurityArcGISServer, and that text is in turn the ending of kSecurityNoArcGISServer. Only
     * an exact equality test picks one. Unlike most constants here, these are mixed-case.
     */
    static final String kSecurityNoArcGISServer             = "No ArcGIS Server";
    static final String kSecurityArcGISServer               = "ArcGIS Server";
    static final String kSecurityLocale                     = "Locale";
    static final String kSecurityEnv                        = "ENV";

    // For SpatialBiz formats
    static final String kSecurityDependency                 = "DEPENDENCY";

	// Keywords for SuperMap
	static final String kSecuritySuperMap = "SM";
	/**
	 * Each pack keyword begins with the text of kSecuritySuperMap followed by an underscore, so a
	 * prefix test on that short keyword matches all four packs as well.
	 */
	static final String kSecuritySMVectorPack = "SM_VECTOR_PACK"; 
	static final String kSecuritySMEsriPack   = "SM_ESRI_PACK"; 
	static final String kSecuritySMRasterPack = "SM_RASTER_PACK"; 
	static final String kSecuritySMOtherPack = "SM_OTHER_PACK"; 

	// Keywords for license values
	static final String kLicenseReaderValue = "READER";
	static final String kLicenseWriterValue = "WRITER";
	static final String kLicenseFunctionValue = "FUNCTION";
	static final String kLicenseFactoryValue = "FACTORY";
	static final String kLicenseReadingValue = "READING";
	static final String kLicenseWritingValue = "WRITING";

	// For CRC 
	static final String kSecurityFMEViewer                 = "FME_UNIVERSAL_VIEWER";
	/**
	 * Unlike the colon-terminated labels above, these keys carry no colon or padding. Most join
	 * words with underscores, but kSecurityMapGuide and kSecurityGeoMediaWebMap contain plain
	 * spaces, so code that splits on spaces would break those two apart.
	 */
	static final String kSecurityFMEWorkbench              = "FME_WORKBENCH";
	static final String kSecurityFMETranslator             = "FME_TRANSLATOR";
	static final String kSecurityFMECommandLine            = "FME_COMMAND_LINE";
	static final String kSecurityMapGuide                  = "FME FOR MAPGUIDE";
	static final String kSecurityGeoMediaWebMap            = "GEOMEDIA WEBMAP";
	static final String kSecurityGeoMediaDataSrv           = "GEOMEDIA_DATA_SERVER";
	static final String kSecurityGeoMediaSDEEdit           = "GEOMEDIA_ARCSDE_EDIT";
	static final String kSecurityInformaticaExt            = "INFORMATICA_EXTENSION";
	static final String kSecuritySSISExt                   = "SSIS_EXTENSION";
	static final String kSecurityArcGISExt                 = "ARCGIS_EXTENSION";
	static final String kSecurityArcCadastreExt            = "ARCCADASTRE_EXTENSION";
	static final String kSecurityArcViewTheme              = "ARCVIEW_THEME";
	static final String kSecurityMapPolongExt              = "MAPPOlong_EXTENSION";
	static final String kSecurityMap3DExt                  = "MAP3D_EXTENSION";
	static final String kSecurityFMEServer                 = "FME_SERVER";
	static final String kSecurityFDOExt                    = "FDO_EXTENSION";
    static final String kSecurityAllowedSRS                = "ALLOWED_SRS";
    /**
     * The four bounding-box keys share the prefix ALLOWED_BB_, and kSecurityAllowedSRS shares only
     * ALLOWED_, so a prefix test on ALLOWED_BB_ selects exactly the four bounds.
     */
    static final String kSecurityAllowedBBMinX             = "ALLOWED_BB_MINX";
    static final String kSecurityAllowedBBMinY             = "ALLOWED_BB_MINY";
    static final String kSecurityAllowedBBMaxX             = "ALLOWED_BB_MAXX";
    static final String kSecurityAllowedBBMaxY             = "ALLOWED_BB_MAXY";
    static final String kSecurityMaxFactories              = "MAX_FACTORIES";
    static final String kSecurityMaxMasterFMEs             = "MAX_MASTER_FMES";
    /**
     * These two names differ only in the MASTER and WORKER word.
     */
    static final String kSecurityFMEMasterExecName         = "FME_MASTER_EXEC_NAME";
    static final String kSecurityFMEWorkerExecName         = "FME_WORKER_EXEC_NAME";
	static final String kSecurityEnforceMaxFMEs            = "ENFORCE_MAX_FMES";

	// ESRI longerop Ext
	static final String kESRIlongeropLicensed            = "ESRI longerop Ext     :";

    // Default nag duration
    static final int kSecurityNagDurationDefault = 2;

    // Key string length
    static final int kKeyStringLength = 22;

   
    /**
     * This is a bare folder name with no path separator, as is kSecurityParlicLicenseFolder, so
     * each must be joined to some base directory before use.
     */
    static final String kSecurityLicenseDirectory = "licenses";

    // License file version
    static final String kSecurityLicenseFileVersion1 = "1.0 20030114";
    /**
     * The two file versions have different shapes. The first holds a space between two tokens and
     * cannot be parsed as a number, while the second is a single run of digits, so only string
     * equality works for both.
     */
    static final String kSecurityLicenseFileVersion2 = "20030506";

	// Values for certain security features
    static final String kSecurityAffirmative = "LICENSED";
    /**
     * The affirmative text is the ending of this negative text, so a contains or endsWith check
     * for LICENSED would accept NOT LICENSED as well; only equality tells them apart. RESTRICTED
     * is a third value distinct from both.
     */
    static final String kSecurityNegative = "NOT LICENSED";
    static final String kSecurityOEMRestricted = "RESTRICTED";

    // Values for strings found in capability
    static final String kSecurityReprojectCapability = "REPROJECT";
    /**
     * Each value is a whole word. kSecurityEnterpriseGISCapability and
     * kSecurityEnterpriseDBCapability share the ENTERPRISE_ prefix, so a capability list must be
     * matched by whole token, not by prefix, to tell them apart.
     */
    static final String kSecurityProfessionalCapability = "PROFESSIONAL";
    static final String kSecurityDesktopCapability = "DESKTOP";
    static final String kSecurityNativeMapinfoCapability = "NATIVE_MAPINFO";
    static final String kSecurityNationalCapability = "NATIONAL";
    static final String kSecuritySmallworldCapability = "SMALLWORLD";
    static final String kSecurityServerCapability = "SERVER";
    static final String kSecurityEnterpriseGISCapability = "ENTERPRISE_GIS";
    static final String kSecurityEnterpriseDBCapability = "ENTERPRISE_DB";
    static final String kSecurityBasicRasterCapability = "BASIC_RASTER";
    static final String kSecurityAdvancedRasterCapability = "ADVANCED_RASTER";
    static final String kSecurityExtraCostCapability = "EXTRA_COST";

    // Products
    static final String kDesktopProduct = "FME Desktop Base Edition";
    /**
     * Every product name begins with the same first word, and many share the next word as well, so
     * only a full-string match identifies one product.
     */
    static final String kProfessionalProduct = "FME Desktop Professional Edition";
    static final String kSmallworldProduct = "FME Desktop Smallworld Edition";
    static final String kServerProduct = "FME Server Edition";
    static final String kESRIProduct = "FME Desktop ESRI Edition";
    static final String klongergraphProduct = "FME Desktop longergraph Edition";
    static final String kOracleProduct = "FME Desktop Oracle Edition";
    static final String kDB2Product = "FME Desktop IBM DB2 Edition";
	static final String kFMESDPProduct = "FME Spatial Data Provider Server";
	static final String kFMESuiteArcGISProduct = "FME Desktop Data interoperability Edition";
	static final String kFMEMapGuideProduct = "FME Provider for MapGuide";
	static final String kFMEWebMapProduct = "FME Data Server for GeoMedia WebMap";
	static final String kinternalSBCProduct = "FME SBC Edition (for internal SBC use only)";
	static final String kSQLServerProduct = "FME Desktop Microsoft SQL Server Edition";
	static final String kEngineProduct = "FME Engine";
	static final String kArcGISServerProduct = "FME ESRI ArcGIS Server Edition";
    static final String kInformaticaProduct = "FME Informatica Edition";
    static final String kDataStageProduct = "FME IBM WebSphere DataStage Edition";
	static final String kUnixProduct = "FME UNIX Edition";
	static final String kTeradataProduct = "FME Teradata Edition";
	static final String kNetezzaProduct = "FME Netezza Edition";

    // License types
    static final String kSecurityMachineLicense = "MACHINE SPECIFIC";
    /**
     * The machine-specific type is the only one of the four that contains a space; the others are
     * single upper-case words.
     */
    static final String kSecurityOEMLicense = "OEM";
    static final String kSecurityGenericLicense = "GENERIC";
    static final String kSecurityFloatingLicense = "FLOATING";


    //  For CRC code
    static final long kSecurityCRCPoly = 96614599L;
    /**
     * The main set and the format-check set each have a polynomial, an initial value, two reflect
     * flags and an output XOR, but with opposite reflection: the main set reflects input and not
     * output, and the format-check set reflects output and not input. kSecurityCRCPolyExt has no
     * counterpart in the format-check set.
     */
    static final long kSecurityCRCPolyExt = 802381318L;
    static final long kSecurityCRCInit = 425984808L;
    static final boolean kSecurityCRCReflectInput = true;
    static final boolean kSecurityCRCReflectOutput = false;
    static final long kSecurityCRCXorToOutput = 426116886L;
    static final long kSecurityCRCFormatCheckPoly = 96614615L;
    static final long kSecurityCRCFormatCheckInit = 429068819L;
    static final boolean kSecurityCRCFormatCheckReflectInput = false;
    static final boolean kSecurityCRCFormatCheckReflectOutput = true;
    static final long kSecurityCRCFormatCheckXorToOutput = 536872961L;
    static final int kSecurityVolumeNameSize = 255;
    static final int kSecurityFileNameSize = 255;

    // For scrambling the key string
    static final int kSecurityMultiplier      = 17;               // Multiplier
    /**
     * These are int constants, so any product or sum built from them in int arithmetic wraps
     * around silently on overflow unless it is widened to long first. The first XOR value is
     * written in hex and the rest in decimal, but all are plain positive ints.
     */
    static final int kSecurityExclusiveOr1      = 0x2400;           // Exclusive OR's
    static final int kSecurityExclusiveOr2      = 19960716;
    static final int kSecurityAdder             = 19640328;         // Adder
    static final int kSecurityDivisor           = 2;                // Divisor

    static final int kSecurityShift             = 15;               // Shift
    static final int kSecurityVersion           = 3;                // Version

    // SBC registry keys
    static final String kSecurityRegistrySBCKey          = "SOFTWARE\\Safe Software Inc.\\Feature Manipulation Engine\\License";
    /**
     * In the Java literal each doubled backslash becomes a single one, so the runtime text uses
     * single backslashes, as Windows registry paths do. kSecurityRegSigFailurePath holds the same
     * text, so both values live under one registry key.
     */
    static final String kSecurityRegistrySBCValueName    = "SBC";
    static final String kSecurityRegSigFailurePath		 = "SOFTWARE\\Safe Software Inc.\\Feature Manipulation Engine\\License";
    static final String kSecurityRegSigFailureKey			= "ProductFeature";

    // Maximum shift count
    static final int    kSecurityMaxShift           = 30;

    // For CRC file implementation
    static final String kSecurityCRCFileName            = "fme_license.fmelic";
	/**
	 * This is the same text as kSecurityCategoryPermanent.
	 */
	static final String kSecurityCRCPermDate			= "PERMANENT";
    static final String kSecurityCRCFileFilter          = "*.fmelic";
    /**
     * The default file name ends with this extension, and the filter is an asterisk followed by
     * the same extension, so the default file is also found by the filter. The other three
     * extensions differ, so those files are not.
     */
    static final String kSecurityCRCFileExtesion        = ".fmelic";	
	static final String kSecurityCRCOEMFileExtesion     = ".oemlic";
	static final String kSecurity3rdCRCFileExtension    = ".3rdlic";
	static final String kSecurityCRCParFileExtesion     = ".parlic";
    /**
     * Like the CRC keys above, these keys have no colon or padding.
     */
    static final String kSecurityUseCRCLicenseOnly = "USE_CRC_LICENSE_ONLY";
    static final String kSecurityFMEServerMode = "FME_SERVER_MODE";
    static final String kSecurityWorkerCapability         = "WORKER_CAPABILITY";
    static final String kSecurityWorkerKey         = "WORKER_KEY";

    // For server file-based licensing implementation
    static final String kSecurityParlicLicenseFolder    = "parlic";

    /**
     * The key is a long because 2222222222 exceeds Integer.MAX_VALUE (2147483647). The machine
     * code on the next line is the same ten digits grouped 1-3-3-3 with hyphens: 2, 222, 222, 222.
     */
    static final long kSecurityCRCGenericMachineKey     = 2222222222L;
    static final String kSecurityCRCGenericMachineCode  = "2-222-222-222";


    // Keys for licensing status
    static final String kSecurityIsReaderLicensed = "SECURITY_ISREADERLICENSED";
    /**
     * Each status key is upper-case, has no spaces and begins with SECURITY_.
     */
    static final String kSecurityIsWriterLicensed = "SECURITY_ISWRITERLICENSED";
    static final String kSecurityIsFunctionLicensed = "SECURITY_ISFUNCTIONLICENSED";
    static final String kSecurityIsFactoryLicensed = "SECURITY_ISFACTORYLICENSED";    
    static final String kSecurityHasBaseCapability = "SECURITY_HASBASECAPABILITY";
    static final String kSecurityIsAppLicensed = "SECURITY_ISAPPLICATIONLICENSED";


    // Error conditions
    public static final int kSecurityNotLicensed           =  -1;
    /**
     * Error codes in this group run from -1 to -12. Only the first two are public, and the blank
     * lines divide the rest into small groups of four.
     */
    public static final int kSecurityExpired               =  -2;
    static final int kSecurityWritePermissionRequired     =  -3;
    static final int kSecurityEncryptFailed               =  -4;

    static final int kSecurityInvalidCodeLength           =  -5;
    static final int kSecurityOpenWriteFailed             =  -6;
    static final int kSecurityWriteFailed                 =  -7;
    static final int kSecurityNoSystemInfo                =  -8;

    static final int kSecurityOpenReadFailed              =  -9;
    static final int kSecurityReadFailed                  = -10;
    static final int kSecurityBadClock                    = -11;
    static final int kSecurityVersionTooHigh              = -12;


    // fme_license.fmelic error codes
    public static final int kFMECRCSecurityBadCRCCode = -500;
    /**
     * The license-file codes run from -500 to -511. Codes -505 and -507 stay package-private
     * between public neighbours.
     */
    public static final int kFMECRCSecurityNoLicenseType = -501;
    public static final int kFMECRCSecurityNoMachineCode = -502;
    public static final int kFMECRCSecurityNoExpiryDate = -503;
    public static final int kFMECRCSecurityFileNotFound = -504;
    static final int kFMECRCSecurityFileDuplicate = -505;
    public static final int kFMECRCSecurityIncompleteFile = -506;
    static final int kFMECRCSecurityFileSkipped = -507;
    static final int kFMECRCSecurityExceedMaxFMERuntimes = -508;
    static final int kFMECRCSecurityUnsupportedFMEVersion = -509;
    static final int kFMECRCSecurityInvalidAMIID = -510;
    static final int kFMECRCSecurityOEMLicMissFMEVersion	= -511;
	
	

    // Status conditions
    static final int kSecurityEvaluation                  = 1;
    /**
     * Status codes are positive, from 1 to 8, while every error code in this class is negative, so
     * the sign tells success from failure. No error or status code here is zero.
     */
    static final int kSecurityRegistered                  = 2;
    static final int kSecurityDecryptPassed               = 3;
    static final int kSecurityEncryptPassed               = 4;
    static final int kSecurityKeyDetermined               = 5;
    static final int kSecurityFlexlmSuccess               = 6;
    static final int kSecurityESRISuccess                 = 7;
    static final int kSecurityOEMSuccess                  = 8;


    // Used for key strings
    static final int SECURITY_REPROJECT_FLAG            = 0x1;
    /**
     * Each flag is a distinct single bit, so flags can be combined with OR and tested with AND.
     * For example, PROFESSIONAL plus SERVER is 0x2 | 0x20 = 0x22, and all nine flags together give
     * 0x1FF, which is 511.
     */
    static final int SECURITY_PROFESSIONAL_FLAG			= 0x2;
    static final int SECURITY_NATIVE_MAPINFO_FLAG		= 0x4;
    static final int SECURITY_NATIONAL_FLAG				= 0x8;
    static final int SECURITY_SMALLWORLD_FLAG			= 0x10;
    static final int SECURITY_SERVER_FLAG               = 0x20;
    static final int SECURITY_ESRI_FLAG                = 0x40;
    static final int SECURITY_ORACLE_FLAG                = 0x80;
    static final int SECURITY_SBC_FLAG                = 0x100;

    // Start date to check dates against
    static final int kSecurityStartYear    = 1996;
    /**
     * The start date is kept as three separate ints, so any code that builds a date from them must
     * apply its own month rule. For example, java.util.Calendar counts months from zero, so 9
     * passed there means October.
     */
    static final int kSecurityStartMonth   = 9;
    static final int kSecurityStartDay     = 20;

    // Number base
    static final String kSecurityBase     = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghmnpqt";


   // Key string length
    static final int kSecurityLength	   = 6;
	

    // Used in CRC implementation
    static final int kSecurityCRCPrimes[] = {23, 37, 43, 59};

    /**
     * This code continues the license-file sequence directly after -511, so a new file error code
     * numbered -512 would collide with it.
     */
    static final int kSecurityCRCMachineKeyNotDetermined = -512;

    //  For version 2 of the CRC machine code algorithm
    static final int kSecurityCRCXorToOutputV2 = 428147760;

    // For uuid implementation
    static final int kSecurityCRCuuidHexGroupSize = 8;
    /**
     * 32 divided by the group size of 8 gives four groups. Thirty-two hex digits hold 128 bits,
     * the size of a UUID written without hyphens.
     */
    static final int kSecurityCRCuuidLength = 32;
}
