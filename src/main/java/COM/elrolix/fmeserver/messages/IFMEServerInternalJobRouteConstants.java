package COM.elrolix.fmeserver.messages;

/**
 * Defines constant strings used for job route rules.
 */
public interface IFMEServerInternalJobRouteConstants {

    /**
     * Rules are JavaScript, so this must name an engine that evaluates JavaScript.
     */
    String kScriptEngineName = "graal.js";
    String kRule = "rule";
    String kRuleDelim = " ";
    /**
     * Appended after rule tokens to close a call.
     */
    String kTrailingParenthesis = ")";

    // Can be integrated into a javascript rule as a variable
    String kCpuPctKeyword = "cpuPct";
    String kCpuTimeKeyword = "cpuTime";
    String kElapsedTimeKeyword = "elapsedTime";
    String kPeakMemUsageKeyword = "peakMemUsage";
    /**
     * These values appear verbatim as variable names inside stored rules. Changing one breaks
     * every rule that uses the old name.
     */
    String kFMERepository = "fmeRepository";
    String kFMEWorkspace = "fmeWorkspace";
    String kFMESourceType = "fmeSourceType";
    String kFMESourceName = "fmeSourceName";
    String kFMEUserName = "fmeUserName";
    String kFMEUserRole = "fmeUserRole";

    // fmeSourceName contains a JsonObject - these are the fields the JsonObject contains
    String kFMESourceName_SourceType = "sourceType";
    String kFMESourceName_SourceValue = "sourceValue";
    String kFMESourceName_DisplayValue = "displayValue";
    String kFMESourceName_Owner = "owner";
    String kFMESourceName_Workspace = "workspace";

    // Possible values for fmeSourceType
    String kFMESourceTypeVal_Automations = "AUTOMATIONS";
    String kFMESourceTypeVal_AutomationApps = "AUTOMATION_APPS";
    String kFMESourceTypeVal_Streams = "STREAMS";
    String kFMESourceTypeVal_Schedules = "SCHEDULES";

}
