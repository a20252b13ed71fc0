/*
 * Picks job queues by evaluating rules read from the database. getJobRoutingRuleQueue loads one
 * workspace's average run metrics, then walks the enabled routing rules and returns the queue of
 * the first rule that passes. getQueuesFromEngineAssignRules gathers queue names and priorities
 * from passing engine-assignment rules, stopping after a passing STREAM rule. Each rule is a JSON
 * object with a "rule" array: metric and property rules become JavaScript run in a new script
 * engine, and the other rule types are membership tests. Parse or script failures are logged with
 * numeric message codes and count as no match.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMERuleEvaluator implements IFMEServerInternalConstants
{
    private final MessageLogger logger;
        
    /**
     * These four names become script variables, and isMetricExpression accepts them as the only
     * identifiers besides true and false.
     */
    private final String kCpuPctKeyword = "cpuPct";
    private final String kCpuTimeKeyword = "cpuTime";
    private final String kElapsedTimeKeyword = "elapsedTime";
    private final String kPeakMemUsageKeyword = "peakMemUsage";
    private final String kScriptEngineName = "JavaScript";
    /**
     * Token alternatives: whitespace, decimal numbers with an optional exponent (12, 1.5, .5e3),
     * identifiers, comparison runs such as <= or !==, &&, ||, parentheses and arithmetic
     * operators. Quotes, commas and dots after a name match none of them.
     */
    private static final Pattern kMetricTokenPattern = Pattern.compile(
        "\\s+|\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?|\\.\\d+(?:[eE][+-]?\\d+)?|[A-Za-z_$][A-Za-z0-9_$]*|[<>=!]=*|&&|\\|\\||[()+\\-*/%]");
    
    public FMERuleEvaluator(MessageLogger logger) {
        this.logger = logger;
    }
    
    // Return true to allow the job route, otherwise return false.
    private boolean evalJobRouteRule(FMEJobRoutingMetric metric, String repositoryName, FMEJobRoutingRuleType type, String ruleExpression) {
        // A metrics rule is a single boolean expression over the averaged metrics of the
        // workspace.
        if (type == FMEJobRoutingRuleType.METRICS) {
            if (StringUtils.isEmpty(ruleExpression)) {
                return false;
            }
            
            try {
                JSONObject jsonExpression = new JSONObject(ruleExpression);
                JSONArray jsonRule = jsonExpression.getJSONArray("rule");

                // An empty array or one with several entries counts as no match, without logging.
                if (jsonRule.length() != 1) {
                    return false;
                }
                
                // The textual words are mapped to script operators before the check, so "cpuPct >
                // 50 AND elapsedTime < 10" becomes "cpuPct > 50 && elapsedTime < 10".
                String expression = jsonRule.getString(0).replace("AND", "&&").replace("OR", "||");
                
                // The token check runs before the engine sees the text, so function calls, strings
                // and other names are refused here and logged with the same code as a script
                // error.
                if (!isMetricExpression(expression)) {
                    logger.error(409221, new Object[]{type.toString(), ruleExpression, expression});
                    return false;
                }
                
                // A new engine per evaluation keeps variable bindings from carrying over between
                // rules.
                ScriptEngineManager manager = new ScriptEngineManager();
                ScriptEngine engine = manager.getEngineByName(kScriptEngineName);
                
                // When no metrics row exists, getJobRoutingRuleQueue passes zeros, so every
                // keyword evaluates to 0.
                engine.put(kCpuPctKeyword, metric.getAvgCpuPct());
                engine.put(kCpuTimeKeyword, metric.getAvgCpuTime());
                engine.put(kElapsedTimeKeyword, metric.getAvgElapsedTime());
                engine.put(kPeakMemUsageKeyword, metric.getAvgPeakMemUsage());
                
                try {
                    Object result = engine.eval(expression);
                    // A valid but non-boolean expression such as "cpuPct + 1" yields a number and
                    // is treated as no match.
                    if (result instanceof Boolean) {
                        return (boolean)result;
                    }
                    else {
                        logger.error(409220, new Object[]{type.toString(), ruleExpression, expression});
                        return false;
                    }
                }
                catch (ScriptException e) {
                    logger.error(409221, new Object[]{type.toString(), ruleExpression, expression});
                    logger.error(e.getLocalizedMessage());
                    return false;
                }
            }
            catch (JSONException e) {
                logger.error(409222, new Object[]{type.toString(), ruleExpression});
                logger.error(e.getLocalizedMessage());
                return false;
            }
        }
        else if (type == FMEJobRoutingRuleType.REPOSITORY) {
            if (StringUtils.isEmpty(ruleExpression)) {
                return false;
            }
            
            try {
                List<String> repositoryNames = new ArrayList<>();
                
                JSONObject jsonExpression = new JSONObject(ruleExpression);
                JSONArray jsonRepositoryNames = jsonExpression.getJSONArray("rule");
                 
                for (int i = 0; i < jsonRepositoryNames.length(); i++) {
                    repositoryNames.add(jsonRepositoryNames.getString(i));
                } 
            
                return repositoryNames.contains(repositoryName);
            }
            catch (JSONException e) {
                logger.error(409222, new Object[]{type.toString(), ruleExpression});
                logger.error(e.getLocalizedMessage());
                return false;
            }
        }
        
        // Any other rule type is logged as unsupported and does not match.
        logger.error(409223, new Object[]{type.toString()});
        return false;
    }
    
    // A metrics expression may only use the metric keywords, numbers, operators and parentheses.
    private boolean isMetricExpression(String expression) {
        // Tokens are matched one after another from pos, with lookingAt anchoring each match at
        // the region start so no character is skipped. For "cpuPct>=50&&elapsedTime<10" the tokens
        // are cpuPct, >=, 50, &&, elapsedTime, <, 10 and the result is true; "Math.max(1)" fails
        // at Math.
        Matcher matcher = kMetricTokenPattern.matcher(expression);
        int pos = 0;
        while (pos < expression.length()) {
            matcher.region(pos, expression.length());
            // The end check stops the loop from spinning on a zero-length match.
            if (!matcher.lookingAt() || matcher.end() == pos) {
                return false;
            }
            String token = matcher.group();
            // Numbers start with a digit or dot, so only name tokens reach the keyword test.
            if (Character.isJavaIdentifierStart(token.charAt(0))
                    && !token.equals(kCpuPctKeyword)
                    && !token.equals(kCpuTimeKeyword)
                    && !token.equals(kElapsedTimeKeyword)
                    && !token.equals(kPeakMemUsageKeyword)
                    && !token.equals("true")
                    && !token.equals("false")) {
                return false;
            }
            pos = matcher.end();
        }
        return true;
    }
    
    public String getJobRoutingRuleQueue(FMEServerDBAccess db, String repositoryName, String workspaceName) throws SQLException {
        FMEJobRoutingMetric metric;
        // Only the first row is read; its four columns go into the metric in order.
        try (ResultSet rs = db.getItemMetricsByName(repositoryName, workspaceName)) {
            if (rs.next()) {
                metric = new FMEJobRoutingMetric(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4));                
            }
            else {
                metric = new FMEJobRoutingMetric(0L, 0L, 0L, 0L);
            }
        }

        // Rules are tried in the order the query returns them, and the first passing one decides
        // the queue.
        try (ResultSet rs = db.getJobRouteRulesEnabled()) {
            while (rs.next()) {
                int type = rs.getInt(3);
                String rule = rs.getString(4);
                String queue = rs.getString(5);
                
                // Rows with no queue or no rule text are skipped without evaluation.
                if (StringUtils.isEmpty(queue)) {
                    continue;
                }
                if (StringUtils.isEmpty(rule)) {
                    continue;
                }
                
                if (evalJobRouteRule(metric, repositoryName, FMEJobRoutingRuleType.convertType(type), rule)) {
                    return queue;
                }
            }
        }
        
        // Null means no enabled rule matched.
        return null;
    }
    
    // Return true to allow the rule, otherwise return false.
    private boolean evalEngineAssignRule(List<String> engineProps, String engineName, FMEEngineAssignRuleType type, String engineAssignRule) {
        // A property rule is a space-separated expression of property names, AND, OR and
        // parentheses, rebuilt as calls on the engine's property list. For "(gpu AND linux) OR
        // big" the parts give (p.contains("gpu") && p.contains("linux")) || p.contains("big").
        if (type == FMEEngineAssignRuleType.PROPERTY) {
            if (StringUtils.isEmpty(engineAssignRule)) {
                return false;
            }
            
            try {
                JSONObject jsonExpression = new JSONObject(engineAssignRule);
                JSONArray jsonRule = jsonExpression.getJSONArray("rule");

                if (jsonRule.length() != 1) {
                    return false;
                }
                
                // Splitting on single spaces means one parenthesis is peeled from each part, and a
                // name can't contain a space.
                String[] expressionParts = jsonRule.getString(0).split(" ");
                
                ScriptEngineManager manager = new ScriptEngineManager();
                ScriptEngine engine = manager.getEngineByName(kScriptEngineName);
                
                // The Java list is bound as p, so each contains call is an exact, case-sensitive
                // string match against the engine's properties.
                engine.put("p", engineProps);
                   
                StringBuilder sbExpression = new StringBuilder();
                for (String part: expressionParts) {
                    if (part.startsWith("(")) {
                        sbExpression.append("(");
                        sbExpression.append(formatEngineProp(part.substring(1)));
                    }
                    else if (part.endsWith(")")) {
                        sbExpression.append(formatEngineProp(part.substring(0, part.length() - 1)));
                        sbExpression.append(")");
                    }
                    else if (part.equals("AND")) {
                        sbExpression.append("&&");
                    }
                    else if (part.equals("OR")) {
                        sbExpression.append("||");
                    }
                    else {
                        sbExpression.append(formatEngineProp(part));
                    }
                    
                    sbExpression.append(" ");
                }
                        
                // Trim drops the space appended after the last part.
                String expression = sbExpression.toString().trim();   
                try {
                    Object result = engine.eval(expression);
                    if (result instanceof Boolean) {
                        return (boolean)result;
                    }
                    else {
                        logger.error(409224, new Object[]{type.toString(), engineAssignRule, expression});
                        return false;
                    }
                }
                catch (ScriptException e) {
                    logger.error(409225, new Object[]{type.toString(), engineAssignRule, expression});
                    logger.error(e.getLocalizedMessage());
                    return false;
                }
            }
            catch (JSONException e) {
                logger.error(409226, new Object[]{type.toString(), engineAssignRule});
                logger.error(e.getLocalizedMessage());
                return false;
            }
        }
        else if ((type == FMEEngineAssignRuleType.NAME) || (type == FMEEngineAssignRuleType.STREAM)) {
            if (StringUtils.isEmpty(engineAssignRule)) {
                return false;
            }
            
            try {
                List<String> engineNames = new ArrayList<>();
                
                JSONObject jsonExpression = new JSONObject(engineAssignRule);
                JSONArray jsonEngineNames = jsonExpression.getJSONArray("rule");
                 
                for (int i = 0; i < jsonEngineNames.length(); i++) {
                    engineNames.add(jsonEngineNames.getString(i));
                } 
            
                return engineNames.contains(engineName);
            }
            catch (JSONException e) {
                logger.error(409226, new Object[]{type.toString(), engineAssignRule});
                logger.error(e.getLocalizedMessage());
                return false;
            }
        }
        
        logger.error(409227, new Object[]{type.toString()});
        return false;
    }
    
    // Escapes the property so it stays a plain string literal in the script.
    private String formatEngineProp(String prop) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // aren't doubled again; a"b becomes p.contains("a\"b").
        return "p.contains(\"" + prop.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
    }
    
    public Map<String, JobTagProp> getQueuesFromEngineAssignRules(FMEServerDBAccess db, 
                                                                  String engineName, 
                                                                  List<String> engineProps) throws SQLException {
        // Keyed by queue name, so a queue granted by a later rule replaces the priority set by an
        // earlier one.
        Map<String, JobTagProp> queues = new HashMap<>();
        try (ResultSet rsRules = db.getEngineAssignRulesEnabled()) {
            while (rsRules.next()) {
                // Column 1 holds the rule id used to fetch that rule's queues, column 3 its type
                // and column 4 its text.
                UUID id = db.getUuid(rsRules, 1);
                FMEEngineAssignRuleType type = FMEEngineAssignRuleType.convertType(rsRules.getInt(3));
                String rule = rsRules.getString(4);
                if (evalEngineAssignRule(engineProps, engineName, type, rule)) {
                    try (ResultSet rsQueues = db.getEngineAssignRuleQueuesById(id)) {
                        while (rsQueues.next()) {
                            String queue = rsQueues.getString(1);
                            int priority = rsQueues.getInt(2);
                            queues.put(queue, new JobTagProp(queue, priority));
                        }
                    }
                    // A passing STREAM rule ends the scan at once, returning its queues together
                    // with those from earlier passing rules.
                    if (type == FMEEngineAssignRuleType.STREAM) {
                        return queues;
                    }
                }
            }
        }
        
        // Empty when no enabled rule passed.
        return queues;
    }
}
