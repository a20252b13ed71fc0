/*
 * Holds only constants, shared by any class that implements or refers to this interface, with no
 * methods and no state that changes. The groups are: padded label keys for license fields; the
 * plain words those fields may hold; edition and application names; CRC and scrambling parameters;
 * file names and extensions; property names; and integer return codes, where negative values
 * report failures and small positive values report success. Every field is implicitly public,
 * static and final because it is declared in an interface.
 */
package COM.elrolix.fmeserver.security.crc;

/**
 * Private constants for the FME License enforcement
 */
public interface SecPriv {
    /**
     * Each label in this block is padded with spaces so that its colon falls in the same column.
     * For example, "BASE CAPABILITY" is 15 characters, six spaces bring it to 21, and the colon
     * makes 22, which is the value of kKeyStringLength. Changing the padding of one label changes
     * its length and breaks that alignment.
     */
    final static String kSecurityBaseCapability = "BASE CAPABILITY      :";
    final static String kSecurityLicenseType = "LICENSE TYPE         :";
    final static String kSecurityMachineCode = "MACHINE CODE         :";
    final static String kSecurityProductName = "PRODUCT NAME         :";
    final static String kSecurityMajorVersion = "MAJOR VERSION        :";
    final static String kSecurityMinorVersion = "MINOR VERSION        :";
    final static String kSecurityExpiryDate = "EXPIRY DATE          :";
    final static String kSecuritySerialNumber = "SERIAL NUMBER        :";
    final static String kSecurityLicenseFileVersion = "LICENSE FILE VERSION :";
    final static String kSecurityFMEVersion = "FME VERSION          :";
    final static String kSecurityNagDuration = "NAG DURATION         :";
    final static String kSecurityReproject = "REPROJECT            :";
    final static String kSecurityFileSize = "FILE SIZE            :";
    final static String kSecurityAircomEnterprise = "AIRCOM ENTERPRISE    :";
    final static String kSecurityVPFWriting = "VPF WRITING          :";
    final static String kSecuritySpatialBiz = "SPATIALBIZ           :";
    final static String kSecuritySchemaMapper = "SCHEMA MAPPER        :";
    final static String kSecuritySEFWriting = "SEF WRITING          :";
    final static String kSecurityCapability = "CAPABILITY           :";
    final static String kSecurityLicenseDependency = "LICENSE DEPENDENCY   :";
    /**
     * The underscore-joined capability labels keep the same 22-character width as the spaced ones
     * above. For example, "BASE_CAPABILITY_FNCS" is 20 characters, and one space plus the colon
     * bring it to 22.
     */
    final static String kSecurityBaseCapReaders = "BASE_CAPABILITY_RD   :";
    final static String kSecurityBaseCapWriters = "BASE_CAPABILITY_WR   :";
    final static String kSecurityBaseCapFunctions = "BASE_CAPABILITY_FNCS :";
    final static String kSecurityBaseCapFactories = "BASE_CAPABILITY_FACS :";
    final static String kSecurityBaseCapApplications = "BASE_CAPABILITY_APPS :";
	/**
	 * This label's text is the capability word held by kSecurityBasicRasterCapability plus padding
	 * and a colon. The two constants therefore never compare equal, and a check must use the one
	 * that matches the text being examined.
	 */
	final static String kSecurityBasicRaster = "BASIC_RASTER         :";
	final static String kSecurityAdvancedRaster = "ADVANCED_RASTER      :";
    final static String kSecurityGDFReading = "GDF READING          :";
    final static String kSecurityGDFWriting = "GDF WRITING          :";
    final static String kSecurityGENAMAPReading = "GENAMAP READING      :";
    final static String kSecuritySPATIALWAREReading = "SPATIALWARE READING  :";
    final static String kSecuritySPATIALWAREWriting = "SPATIALWARE WRITING  :";
    final static String kSecurityLicenseParty = "LICENSE PARTY        :";
    final static String kSecurityNTXSoundings = "NTX SOUNDINGS        :";
    final static String kSecurityPLANETReading = "PLANET READING       :";
    final static String kSecurityPLANETWriting = "PLANET WRITING       :";
    final static String kSecurityS57Writing = "S57 WRITING          :";
    final static String kSecurityCCOGIFWriting = "CCOGIF WRITING       :";
    final static String kSecurityFeatureLimit = "FEATURE_LIMIT        :";
    final static String kSecurity3rdPartyPlugin = "THIRD_PARTY_PLUGIN   :";
    final static String kSecuritySEGYReading = "SEGY READING         :";
    final static String kSecuritySEGYWriting = "SEGY WRITING         :";
    final static String kSecurityFDSFormats = "FDS_FORMATS          :";
    final static String kSecurityAMIID = "AMI_ID               :";
    final static String kSecurityLicenseCategory = "LICENSE CATEGORY     :";
    final static String kSecurityEvaluationCode = "EVALUATION CODE      :";

    /**
     * The labels with PAYG in their names keep the 22-character layout, but their text drops that
     * prefix. So "MODE" and "LICENSE DATE" are what the label text actually holds.
     */
    final static String kSecurityPAYGMode = "MODE                 :";
    final static String kSecurityPAYGTimePrecision = "TIME PRECISION       :";
    final static String kSecurityPAYGMaxNumEngines = "MAX NUM ENGINES      :";
    final static String kSecurityPAYGMaxCredit = "MAX CREDIT           :";
    final static String kSecurityPAYGLicenseDate = "LICENSE DATE         :";
    final static String kSecurityPAYGAllowNegative = "ALLOW NEGATIVE       :";
    final static String kSecurityPAYGUsageDate = "USAGE DATE           :";
    /**
     * Each tracked quantity has a TOTAL label and a DELTA label, here for credits and below for
     * engine time and elapsed time. A field written under one of the pair is never matched by the
     * other.
     */
    final static String kSecurityPAYGTotalCreditsUsed = "TOTAL CREDITS        :";
    final static String kSecurityPAYGDeltaCreditsUsed = "DELTA CREDITS        :";
    final static String kSecurityPAYGNumEngines = "NUM ENGINES          :";
    final static String kSecurityPAYGTotalEngineUptime = "TOTAL ENGINE TIME    :";
    final static String kSecurityPAYGDeltaEngineUptime = "DELTA ENGINE TIME    :";
    final static String kSecurityPAYGTotalElapsedTime = "TOTAL ELAPSED TIME   :";
    final static String kSecurityPAYGDeltaElapsedTime= "DELTA ELAPSED TIME   :";

    /**
     * These are plain values, with no padding or colon, for fields marked by the labels above. The
     * numeric ones are strings, so they must be compared with equals on the text, since ==
     * compares string references, and they must be parsed before any arithmetic.
     */
    final static String kSecurityOfflineMode = "OFFLINE";
    final static String kSecurityUnlimited         = "UNLIMITED";
    /**
     * This is the text "-1", not the int -1, so it can never equal kSecurityNotLicensed, even
     * though both read as minus one.
     */
    final static String kSecurityUnlimitedNumber = "-1";
    final static String kSecurityDefaultTimePrecision = "100";
    final static String kSecurityNoEngines = "0";
    final static String kSecurityNoCredits = "0";
    
    /**
     * These labels keep the 22-character width. The Burst labels use mixed case:
     * "BurstLicenseEnabled" is 19 characters, plus two spaces and the colon. Under String.equals,
     * a match against them is case-sensitive.
     */
    final static String kSecurityMaximumEngines = "MAXIMUM ENGINES      :";
    final static String kSecurityBurstLicenseEnabled = "BurstLicenseEnabled  :";
    final static String kSecurityBurstLicenseID = "BurstLicenseID       :";
    final static String kSecurityBurstLicenseTime = "BurstLicenseTime     :";
    
    /**
     * These are the four category words for the field marked by kSecurityLicenseCategory.
     * kSecurityCategoryPermanent and kSecurityCRCPermDate both hold "PERMANENT", one as a category
     * and one as an expiry value, so the same text can appear under two different labels.
     */
    final static String kSecurityCategoryEval       = "EVALUATION";
    final static String kSecurityCategoryPermanent  = "PERMANENT";
    final static String kSecurityCategoryEducation  = "EDUCATION";
    final static String kSecurityCategoryFailover   = "FAILOVER";

    final static String kSecurityDatalongerop = "DATA interoperability";
    final static String kSecurityArcGIS = "ArcGIS";
    final static String kSecuirtyArcIMSDDE = "ArcIMS DDE";
    final static String kSecurityMapInfoPro = "MapInfo Pro";

    /**
     * The two server values share the same trailing text and differ only by a leading negative
     * word. A contains or endsWith test on the shorter one matches both, so only whole-string
     * equality tells them apart.
     */
    final static String kSecurityNoArcGISServer = "No ArcGIS Server";
    final static String kSecurityArcGISServer = "ArcGIS Server";
    
    final static String kSecurityLocale = "Locale";
    final static String kSecurityEnv = "ENV";
    final static String kSecurityDependency = "DEPENDENCY";
    
    final static String kSecuritySuperMap = "SM";
	final static String kSecuritySMVectorPack = "SM_VECTOR_PACK";
	final static String kSecuritySMEsriPack = "SM_ESRI_PACK";
	final static String kSecuritySMRasterPack = "SM_RASTER_PACK";
	final static String kSecuritySMOtherPack = "SM_OTHER_PACK";

    /**
     * The nouns (READER, WRITER, FUNCTION, FACTORY) and the -ING forms for reading and writing are
     * separate constants. Code matching one form does not match the other.
     */
    final static String kLicenseReaderValue = "READER";
    final static String kLicenseWriterValue = "WRITER";
    final static String kLicenseFunctionValue = "FUNCTION";
    final static String kLicenseFactoryValue = "FACTORY";
    final static String kLicenseReadingValue = "READING";
    final static String kLicenseWritingValue = "WRITING";

    /**
     * Most application identifiers use underscores, but a few, such as the two-word ones in this
     * block, contain spaces. They match only when compared character for character as written.
     */
    final static String kSecurityFMEViewer = "FME_UNIVERSAL_VIEWER";
    final static String kSecurityFMEWorkbench = "FME_WORKBENCH";
	final static String kSecurityFMETranslator = "FME_TRANSLATOR";
    final static String kSecurityFMECommandLine = "FME_COMMAND_LINE";
    final static String kSecurityMapGuide = "FME FOR MAPGUIDE";
	final static String kSecurityGeoMediaWebMap = "GEOMEDIA WEBMAP";
	final static String kSecurityGeoMediaDataSrv = "GEOMEDIA_DATA_SERVER";
	final static String kSecurityGeoMediaSDEEdit = "GEOMEDIA_ARCSDE_EDIT";
    final static String kSecurityInformaticaExt = "INFORMATICA_EXTENSION";
    final static String kSecuritySSISExt = "SSIS_EXTENSION";
    final static String kSecurityArcGISExt = "ARCGIS_EXTENSION";
    final static String kSecurityArcCadastreExt = "ARCCADASTRE_EXTENSION";
    final static String kSecurityArcViewTheme = "ARCVIEW_THEME";
    final static String kSecurityMapPolongExt = "MAPPOlong_EXTENSION";
    final static String kSecurityMap3DExt = "MAP3D_EXTENSION";
	final static String kSecurityFMEServer = "FME_SERVER";
    final static String kSecurityFDOExt = "FDO_EXTENSION";

    
    /* Keys for distributed license */
    final static String kSecurityAllowedSRS = "ALLOWED_SRS";
    /**
     * Four keys name the edges of an allowed bounding box by minimum and maximum X and Y. Like the
     * other distributed-license keys, they carry no padding or colon.
     */
    final static String kSecurityAllowedBBMinX = "ALLOWED_BB_MINX";
    final static String kSecurityAllowedBBMinY = "ALLOWED_BB_MINY";
    final static String kSecurityAllowedBBMaxX = "ALLOWED_BB_MAXX";
    final static String kSecurityAllowedBBMaxY = "ALLOWED_BB_MAXY";
    final static String kSecurityMaxFactories = "MAX_FACTORIES";
    final static String kSecurityMaxMasterFMEs = "MAX_MASTER_FMES";
    final static String kSecurityFMEMasterExecName = "FME_MASTER_EXEC_NAME";
    final static String kSecurityFMEWorkerExecName = "FME_WORKER_EXEC_NAME";
    final static String kSecurityEnforceMaxFMEs = "ENFORCE_MAX_FMES";

    final static String kESRIlongeropLicensed = "ESRI longerop Ext     :";

    final static int kSecurityNagDurationDefault = 2;
    final static int kKeyStringLength = 22;
    final static String kSecurityLicenseDirectory = "licenses";
    /**
     * The two license file version values differ in shape: the first has two space-separated
     * tokens, and the second is a single eight-digit token. Exact string comparison separates
     * them, but no single fixed-length pattern fits both.
     */
    final static String kSecurityLicenseFileVersion1 = "1.0 20030114";
    final static String kSecurityLicenseFileVersion2 = "20030506";

    /**
     * "NOT LICENSED" ends with the text of kSecurityAffirmative. endsWith or contains would accept
     * both values as affirmative, so only whole-string equality distinguishes them.
     */
    final static String kSecurityAffirmative = "LICENSED";
    final static String kSecurityNegative = "NOT LICENSED";
    final static String kSecurityOEMRestricted = "RESTRICTED";
    /**
     * Capability words are upper-case tokens without padding. Several share their names with the
     * bit flags further down, but nothing here links a word to its flag value.
     */
    final static String kSecurityReprojectCapability = "REPROJECT";
    final static String kSecurityProfessionalCapability = "PROFESSIONAL";
    final static String kSecurityDesktopCapability = "DESKTOP";
    final static String kSecurityNativeMapinfoCapability = "NATIVE_MAPINFO";
    final static String kSecurityNationalCapability = "NATIONAL";
    final static String kSecuritySmallworldCapability = "SMALLWORLD";
    final static String kSecurityServerCapability = "SERVER";
    final static String kSecurityEnterpriseGISCapability = "ENTERPRISE_GIS";
    final static String kSecurityEnterpriseDBCapability = "ENTERPRISE_DB";
    final static String kSecurityBasicRasterCapability = "BASIC_RASTER";
    final static String kSecurityAdvancedRasterCapability = "ADVANCED_RASTER";
    final static String kSecurityExtraCostCapability = "EXTRA_COST";

    /**
     * These are human-readable edition names, kept apart from the capability tokens above.
     * Comparisons against them need the full text, including spaces and mixed case.
     */
    final static String kDesktopProduct = "FME Desktop Base Edition";
    final static String kProfessionalProduct = "FME Desktop Professional Edition";
    final static String kSmallworldProduct = "FME Desktop Smallworld Edition";
    final static String kServerProduct = "FME Server Edition";
    final static String kESRIProduct = "FME Desktop ESRI Edition";
    final static String klongergraphProduct = "FME Desktop longergraph Edition";
    final static String kOracleProduct = "FME Desktop Oracle Edition";
    final static String kDB2Product = "FME Desktop IBM DB2 Edition";
    final static String kFMESDPProduct = "FME Spatial Data Provider Server";
	final static String kFMESuiteArcGISProduct = "FME Desktop Data interoperability Edition";
	final static String kFMEMapGuideProduct = "FME Provider for MapGuide";
    final static String kFMEWebMapProduct = "FME Data Server for GeoMedia WebMap";
    final static String kinternalSBCProduct = "FME SBC Edition (for internal SBC use only)";
    final static String kSQLServerProduct = "FME Desktop Microsoft SQL Server Edition";
    final static String kEngineProduct = "FME Engine";
    final static String kArcGISServerProduct = "FME ESRI ArcGIS Server Edition";
    final static String kInformaticaProduct = "FME Informatica Edition";
    final static String kDataStageProduct = "FME IBM WebSphere DataStage Edition";
    final static String kUnixProduct = "FME UNIX Edition";
    final static String kTeradataProduct = "FME Teradata Edition";
	final static String kNetezzaProduct = "FME Netezza Edition";

    /**
     * These are the four license kinds, as plain upper-case words without padding. MACHINE
     * SPECIFIC is the only one with a space.
     */
    final static String kSecurityMachineLicense = "MACHINE SPECIFIC";
    final static String kSecurityOEMLicense = "OEM";
	final static String kSecurityGenericLicense = "GENERIC";
	final static String kSecurityFloatingLicense = "FLOATING";

    /* CRC parameters */
    final static long kSecurityCRCPoly = 0x5C238C7L;
    /* extended polynomial */
    final static long kSecurityCRCPolyExt = 0x2FD35E06L;
    /**
     * The CRC values come in two sets, main and format-check, each with a polynomial, an initial
     * value, two reflect flags and a final XOR. The main set reflects input but not output; the
     * format-check set does the reverse. All of these values fit below 2^32 and are typed long, so
     * none is negative.
     */
    final static long kSecurityCRCInit = 0x19640328L;
    final static boolean kSecurityCRCReflectInput = true;
    final static boolean kSecurityCRCReflectOutput = false;
    final static long kSecurityCRCXorToOutput = 0x19660716L;
    /**
     * This polynomial differs from kSecurityCRCPoly only in bit 4: 0x5C238C7 XOR 0x5C238D7 is
     * 0x10. The two are easy to confuse when editing.
     */
    final static long kSecurityCRCFormatCheckPoly = 0x5C238D7L;
    final static long kSecurityCRCFormatCheckInit = 0x19931213L;
    final static boolean kSecurityCRCFormatCheckReflectInput = false;
    final static boolean kSecurityCRCFormatCheckReflectOutput = true;
    final static long kSecurityCRCFormatCheckXorToOutput = 0x20000801L;

    /* size of the volumne name */
    final static int kSecurityVolumeNameSize = 255;
    /* size of the file name */
    final static int kSecurityFileNameSize = 255;
    /* multiplier for security code */
    final static int kSecurityMultiplier = 17;
    /* primary exclusive or */
    final static int kSecurityExclusiveOr1 = 9216;
    /* secondary exclusive or */
    final static int kSecurityExclusiveOr2 = 19960716;
    /* adder for security code */
    final static int kSecurityAdder = 19640328;
    /* divisor for security code */
    final static int kSecurityDivisor = 2;
    /* number of times to shift by */
    final static int kSecurityShift = 15;
    /* the current version */
    final static int kSecurityVersion = 3;
    /* the sbc sentinel registry key */
    final static String kSecurityRegistrySBCKey = "SOFTWARE\\Safe Software Inc.\\Feature Manipulation Engine\\License";
    /* sbc sentinel registry value name */
    final static String kSecurityRegistrySBCValueName = "SBC";
    /* the sentinel signature failure registry key */
    final static String kSecurityRegSigFailurePath = "SOFTWARE\\Safe Software Inc.\\Feature Manipulation Engine\\License";
    /* sentinel signature failure registry value */
    final static String kSecurityRegSigFailureKey = "ProductFeature";
    /* the maximum allowed shift such that shifts minus 1 are positive */
    final static int kSecurityMaxShift = 30;
    /* the default name of the CRC license file */
    final static String kSecurityCRCFileName = "fme_license.fmelic";
    /* the permanent date */
    final static String kSecurityCRCPermDate = "PERMANENT";
    /* file filter for CRC license file */
    final static String kSecurityCRCFileFilter = "*.fmelic";
    /* the file extesion for the CRC licene */
    final static String kSecurityCRCFileExtesion = ".fmelic";
	/* the file extension for the CRC license sent to an third party */
	final static String kSecurityCRCOEMFileExtesion = ".oemlic";
    /* the 3rd party license extesion */
    final static String kSecurity3rdCRCFileExtension = ".3rdlic";
    /* the file extension for the CRC license for parallel processing */
    final static String kSecurityCRCParFileExtesion = ".parlic";
    /* use the CRC license only */
    final static String kSecurityUseCRCLicenseOnly = "USE_CRC_LICENSE_ONLY";
    /* FME Server mode setting */
    final static String kSecurityFMEServerMode = "FME_SERVER_MODE";
    /* save worker capability in the back end worker licenses */
    final static String kSecurityWorkerCapability = "WORKER_CAPABILITY";
    /* save machine id in the back end worker licenses */
    final static String kSecurityWorkerKey = "WORKER_KEY";
    /* license folder that enable parallel processing capability */
    final static String kSecurityParlicLicenseFolder = "parlic";
    /* CRC generic machine key */
    final static long kSecurityCRCGenericMachineKey = 2222222222L;
    /**
     * The generic machine code is the digits of kSecurityCRCGenericMachineKey, 2222222222, grouped
     * 1-3-3-3 with hyphens. The key is a long because 2222222222 exceeds Integer.MAX_VALUE,
     * 2147483647.
     */
    final static String kSecurityCRCGenericMachineCode = "2-222-222-222";
    /* for public use */
    final static String kSecurityIsReaderLicensed = "SECURITY_ISREADERLICENSED";
    /**
     * All of these names carry the SECURITY_ prefix, so none coincides with the bare capability,
     * license or application words above.
     */
    final static String kSecurityIsWriterLicensed = "SECURITY_ISWRITERLICENSED";
    final static String kSecurityIsFunctionLicensed = "SECURITY_ISFUNCTIONLICENSED";
    final static String kSecurityIsFactoryLicensed = "SECURITY_ISFACTORYLICENSED";
    final static String kSecurityHasBaseCapability = "SECURITY_HASBASECAPABILITY";
    final static String kSecurityIsAppLicensed = "SECURITY_ISAPPLICATIONLICENSED";

  // Return Codes for encryption
    final static int kSecurityNotLicensed = -1;
    /**
     * The encryption codes run from -1 down to -12 in steps of one. All are negative, which keeps
     * them apart from the positive success codes further down, and the next free value in this run
     * is -13.
     */
    final static int kSecurityExpired = -2;
    final static int kSecurityWritePermissionRequired = -3;
    final static int kSecurityEncryptFailed = -4;
    final static int kSecurityInvalidCodeLength = -5;
    final static int kSecurityOpenWriteFailed = -6;
    final static int kSecurityWriteFailed = -7;
    final static int kSecurityNoSystemInfo = -8;
    final static int kSecurityOpenReadFailed = -9;
    final static int kSecurityReadFailed = -10;
    final static int kSecurityBadClock = -11;
    final static int kSecurityVersionTooHigh = -12;

    /* Return code for CRC license */
    final static int kFMECRCSecurityBadCRCCode = -500;
    /**
     * The CRC license codes run from -500 to -511, well away from the -1 to -12 block. A caller
     * can therefore tell from the number alone which block a failure came from.
     */
    final static int kFMECRCSecurityNoLicenseType = -501;
    final static int kFMECRCSecurityNoMachineCode = -502;
    final static int kFMECRCSecurityNoExpiryDate = -503;
    final static int kFMECRCSecurityFileNotFound = -504;
    final static int kFMECRCSecurityFileDuplicate = -505;
    final static int kFMECRCSecurityIncompleteFile = -506;
    final static int kFMECRCSecurityFileSkipped = -507;
    final static int kFMECRCSecurityExceedMaxFMERuntimes = -508;
    final static int kFMECRCSecurityUnsupportedFMEVersion = -509;
    final static int kFMECRCSecurityInvalidAMIID = -510;
  	final static int kFMECRCSecurityOEMLicMissFMEVersion = -511;


    // Return Codes for decryption
    final static int kSecurityEvaluation = 1;
    /**
     * The success codes run from 1 to 8 with no gaps or repeats. Since none overlaps a negative
     * failure code, one int result can carry either kind and be split by its sign.
     */
    final static int kSecurityRegistered = 2;
    final static int kSecurityDecryptPassed = 3;
    final static int kSecurityEncryptPassed = 4;
    final static int kSecurityKeyDetermined = 5;
    final static int kSecurityFlexlmSuccess = 6;
    final static int kSecurityESRISuccess = 7;
	final static int kSecurityOEMSuccess = 8;


    /* Flags for each capability */
    final static int SECURITY_REPROJECT_FLAG = 0x1;
    /**
     * Each flag is a distinct single bit, from 0x1 up to 0x100, bits 0 to 8. Flags can therefore
     * be ORed into one int and tested with &. For example, reproject ORed with server gives 0x21,
     * and 0x21 & SECURITY_SERVER_FLAG gives 0x20, which is non-zero.
     */
    final static int SECURITY_PROFESSIONAL_FLAG = 0x2;
    final static int SECURITY_NATIVE_MAPINFO_FLAG = 0x4;
    final static int SECURITY_NATIONAL_FLAG = 0x8;
    final static int SECURITY_SMALLWORLD_FLAG = 0x10;
    final static int SECURITY_SERVER_FLAG = 0x20;
    final static int SECURITY_ESRI_FLAG = 0x40;
    final static int SECURITY_ORACLE_FLAG = 0x80;
    final static int SECURITY_SBC_FLAG = 0x100;
    final static int kSecurityStartYear = 1996;
    final static int kSecurityStartMonth = 9;
    final static int kSecurityStartDay = 20;
    final static String kSecurityBase="0123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghmnpqt";
    final static int kSecurityLength = 6;
    final static int []kSecurityCRCPrimes = {23, 37, 43, 59};
    /**
     * The value -512 continues the CRC license codes, which otherwise stop at -511, even though it
     * is declared away from that block.
     */
    final static int kSecurityCRCMachineKeyNotDetermined = -512;
    /**
     * This value is typed int, unlike kSecurityCRCXorToOutput, which is a long. 0x19850430 is
     * below 0x7FFFFFFF, so bit 31 is clear and widening it to long by sign extension leaves it
     * unchanged.
     */
    final static int kSecurityCRCXorToOutputV2 = 0x19850430;
    /**
     * A 32-digit hex string split into groups of 8 gives 4 groups. 32 hex digits hold 128 bits,
     * the size of a UUID written without hyphens.
     */
    final static int kSecurityCRCuuidHexGroupSize = 8;
    final static int kSecurityCRCuuidLength = 32;
}
