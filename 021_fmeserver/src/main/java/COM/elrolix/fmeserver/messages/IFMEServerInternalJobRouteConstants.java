/*
 * String constants for rule-based routing of internal jobs: the script engine name used to
 * evaluate route rules, the rule key and its delimiter, keywords for job resource measures, and
 * keys for the repository, workspace, source type and name, the user name and role, and the
 * source-name sub-fields, plus two source-type values.
 */
package COM.elrolix.fmeserver.messages;

public interface IFMEServerInternalJobRouteConstants {

    /**
     * Specifies the dialect for the scripts used when evaluating route rules.
     */
    public static final String kScriptEngineName = "JavaScript";

    public static final String kRule = "rule";
    public static final String kRuleDelim = " ";

    public static final String kTrailingParenthesis = ")";
    /**
     * Keywords for CPU percentage, CPU time, elapsed time and peak memory usage, all in camel
     * case.
     */
    public static final String kCpuPctKeyword = "cpuPct";
    public static final String kCpuTimeKeyword = "cpuTime";
    public static final String kElapsedTimeKeyword = "elapsedTime";
    public static final String kPeakMemUsageKeyword = "peakMemUsage";

    public static final String kFMERepository = "fmeRepository";
    public static final String kFMEWorkspace = "fmeWorkspace";

    public static final String kFMESourceType = "fmeSourceType";
    public static final String kFMESourceName = "fmeSourceName";

    public static final String kFMEUserName = "fmeUserName";
    public static final String kFMEUserRole = "fmeUserRole";

    public static final String kFMESourceName_SourceType = "sourceType";
    public static final String kFMESourceName_SourceValue = "sourceValue";

    public static final String kFMESourceName_DisplayValue = "displayValue";
    public static final String kFMESourceName_Owner = "owner";
    public static final String kFMESourceName_Workspace = "workspace";

    public static final String kFMESourceTypeVal_Automations = "AUTOMATIONS";
    public static final String kFMESourceTypeVal_Streams = "STREAMS";


}
