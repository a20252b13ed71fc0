/*
 * Decides which job queues an engine should serve by checking stored engine assignment rules
 * against the engine's name, properties and host resources, and against live queue metrics.
 * Enabled rules and their queues are read from the database, either on every call or through a
 * cache that lasts refreshTimeoutMillis. Each non-stream rule is gated by its active periods. Name
 * rules match a list of engine names, while property rules are turned from space-separated text
 * into a script expression that runs in one shared script engine. Queue metrics are loaded only
 * when some rule refers to them. Because the script engine and its bindings are shared state, init
 * must run first and the public evaluation methods are synchronized.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.enginemanagement.activeperiods.ActivePeriodEvaluator;
import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.activeperiods.FMEActivePeriod;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.jobs.JobTagMetrics;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.jobs.QueuedJobsMetric;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds mutable caches and a single script engine, so concurrent callers must go
 * through the synchronized public methods.
 */
public class FMEEngineRuleEvaluator extends ManagerBase
    implements IFMEServerInternalConstants, IFMEEngineAssignRuleConstants
{
    /**
     * Name passed to ScriptEngineManager in init; if no engine is registered under it on the
     * runtime, init fails.
     */
    private static final String kScriptEngineName = "graal.js";

    /**
     * Rule cache used only by the cached lookup; it starts empty with an expiry of 0, so the first
     * cached call always loads from the database.
     */
    private List<FMEEngineAssignRule>   engineAssignRulesEnabled = Collections.emptyList();
    private long                        engineAssignRulesEnabledExpiry = 0L;

    /**
     * Starts as four empty maps; if refreshTimeoutMillis is negative, getQueueMetricsCached never
     * replaces it.
     */
    private FMEQueueMetrics             queueMetrics = new FMEQueueMetrics(new HashMap<String,Long>(), new HashMap<String,Long>(), new HashMap<String,Long>(), new HashMap<String,Long>());
    private long                        queuesMetricsRefreshExpiry = 0L;

    /**
     * One lifetime for both caches, in milliseconds; for example, 30000 reuses a loaded rule list
     * or metrics snapshot until 30 s after it was loaded.
     */
    private final long refreshTimeoutMillis;

    /**
     * Result reported by hasQueuedJobsEngineRule, written only after a full pass of
     * getQueuesFromEngineAssignRules.
     */
    private boolean hasQueuedJobsEngineRule = false;
    /**
     * Scratch flag cleared at the start of getQueuesFromEngineAssignRules and set by
     * parseEnginePropertyV1 whenever it meets a queue-metric or max-engine keyword, including
     * parses reached from isStreamRuleValid.
     */
    private boolean queuedJobsExpressionFound;

    private final FMEEnginesConfig enginesConfig;

    /**
     * Value of enginesConfig.getMaxQueueCount() that means no cap on how many queues one engine
     * receives.
     */
    private final static long kUnlimitedQueues = -1;

    /**
     * These three patterns check the operand, operator and value around each metric keyword before
     * they are spliced into script text. Operand: an optional leading '(' followed by an
     * identifier.
     */
    private static final Pattern kVariablePattern = Pattern.compile("\\(?[A-Za-z_$][A-Za-z0-9_$]*");
    /**
     * Accepts =, ==, ===, !=, !==, <, <=, > and >=; a lone = is rewritten to == when appended.
     */
    private static final Pattern kOperatorPattern = Pattern.compile("===?|!==?|==?|<=?|>=?");
    /**
     * Value: an optional minus sign, then an integer, a decimal such as 2.5, or an identifier,
     * then any number of closing parentheses, as in '5))'.
     */
    private static final Pattern kLiteralPattern = Pattern.compile("-?(\\d+(\\.\\d+)?|[A-Za-z_$][A-Za-z0-9_$]*)\\)*");

    public FMEEngineRuleEvaluator(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, long refreshTimeoutMillis, FMEEnginesConfig enginesConfig)
    {
        super(db, messageLogger, resourceBundle);
        this.refreshTimeoutMillis = refreshTimeoutMillis;
        this.enginesConfig = enginesConfig;
    }

    /**
     * Null until init succeeds; every evaluation path dereferences it, so init must run before any
     * rule is evaluated.
     */
    private ScriptEngine engine;

    public void init() throws FMEServerException
    {
        ScriptEngineManager manager = new ScriptEngineManager();
        this.engine = manager.getEngineByName(kScriptEngineName);
        // A missing engine is logged and raised as an FMEServerException at startup rather than
        // failing later during evaluation.
        if (this.engine == null)
        {
            msgLogger_.error(kResJREngineAssignCannotGetScriptEngine);
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL, resBundle_.getMessage(kResJREngineAssignCannotGetScriptEngine));
        }
    }

    private void clearScriptEngineBindings()
    {
        // Clears only the engine-scope bindings, dropping p, the host values and the queue
        // variables put by the previous rule, so a later rule cannot read stale values.
        this.engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
    }

    /**
     * Returns true when one rule matches the engine described by info. It first applies the
     * active-period gate, then, by type, either runs a script (PROPERTY, STREAM_PROPERTY) or looks
     * up a name (NAME, STREAM_NAME). Bad JSON, a rejected expression, missing queue data, a
     * non-Boolean result and an unknown type are all logged and give false instead of throwing.
     */
    private boolean evalEngineAssignRule(FMEEngineAssignRuleEvaluatorInfo info, FMEEngineAssignRuleType type, String engineAssignRule, List<FMEActivePeriod> activePeriods)
    {
        // stream rules skip the active period check
        if(!activePeriods.isEmpty()
            && type != FMEEngineAssignRuleType.STREAM_PROPERTY 
            && type != FMEEngineAssignRuleType.STREAM_NAME)
        {
            // An empty activePeriods list skips this block, so a rule without periods is always
            // active; when periods exist, one active period is enough.
            boolean engineRuleActive = false;

            // multiple active period rules can be applied , check that if any rules apply
            for (FMEActivePeriod activePeriod:activePeriods)
            {
                try
                {
                    // Each period is checked against the current time; a period whose check throws
                    // is logged and treated as inactive, and the loop moves on to the next one.
                    if(ActivePeriodEvaluator.evalActivePeriod(new Date(), activePeriod))
                    {
                        engineRuleActive = true;
                        break;
                    }
                } catch (FMEServerException e)
                {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            }

            //Skip check if period outside of range
            if (!engineRuleActive)
            {
                return false;
            }
        }

        if (type == FMEEngineAssignRuleType.PROPERTY || type == FMEEngineAssignRuleType.STREAM_PROPERTY)
        {
            if (StringUtils.isEmpty(engineAssignRule))
            {
                return false;
            }
            
            try
            {
                // The expected shape is an object whose 'rule' array holds exactly one expression
                // string; a missing key or text that is not an object raises JSONException, which
                // is caught below.
                JSONObject jsonExpression = new JSONObject(engineAssignRule);
                JSONArray jsonRule = jsonExpression.getJSONArray("rule");
                if (jsonRule.length() != 1)
                {
                    return false;
                }
                
                // Must come before parsing, because parseEnginePropertyV1 puts this rule's
                // variables into the same bindings.
                clearScriptEngineBindings();
    
                String expression;
                try
                {
                    // ArrayIndexOutOfBoundsException comes from a metric keyword at the end of the
                    // text with no operator or value after it. IllegalArgumentException comes from
                    // tokens the patterns reject. FMEServerException comes from a queue that is
                    // absent from the metric data.
                    expression = parseEnginePropertyV1(engine, jsonRule.getString(0), info);
                } catch (FMEServerException | IllegalArgumentException | ArrayIndexOutOfBoundsException e)
                {
                    msgLogger_.warn(e.getLocalizedMessage());
                    return false;
                }
    
                try
                {
                    // Evaluate the engine assignment rule
                    Object result = engine.eval(expression);
                    // Only a Boolean counts as a result; a number or string returned by the script
                    // is logged and treated as no match.
                    if (result instanceof Boolean)
                    {
                        return (Boolean) result;
                    }

                    msgLogger_.error(kResJREngineAssignRuleEvalResultError, type.toString(), engineAssignRule, expression);
                    return false;
                } catch (ScriptException e)
                {
                    // This indicates a problem with the engineAssignRule syntax.
                    msgLogger_.error(kResJREngineAssignRuleEvalScriptException, type.toString(), engineAssignRule, expression);
                    msgLogger_.error(e.getLocalizedMessage());
                    return false;
                }
            } catch (JSONException e)
            {
                msgLogger_.error(kResJREngineAssignRuleEvalJSONException, type.toString(), engineAssignRule);
                msgLogger_.error(e.getLocalizedMessage());
                return false;
            }
        }
        else if (type == FMEEngineAssignRuleType.NAME || type == FMEEngineAssignRuleType.STREAM_NAME)
        {
            if (StringUtils.isEmpty(engineAssignRule))
            {
                return false;
            }
            
            try
            {
                List<String> engineNames = new ArrayList<String>();

                // Here the 'rule' array may be any length and each entry is an engine name; an
                // empty array matches no engine.
                JSONObject jsonExpression = new JSONObject(engineAssignRule);
                JSONArray jsonEngineNames = jsonExpression.getJSONArray("rule");

                // Get list of selected engines.
                for (int i = 0; i < jsonEngineNames.length(); i++)
                {
                    String engineName = jsonEngineNames.getString(i);
                    engineNames.add(engineName);
                }

                // Exact, case-sensitive match on the full engine name.
                return engineNames.contains(info.getEngineName());
                
            } catch (JSONException e)
            {
                msgLogger_.error(kResJREngineAssignRuleEvalJSONException, type.toString(), engineAssignRule);
                msgLogger_.error(e.getLocalizedMessage());
                return false;
            }
        }
        else
        {
            msgLogger_.error(kResJREngineAssignRuleUnknownType, type.toString());
            return false;
        }        
    }

    private String formatEngineProp(String prop)
    {
        // Wraps the property as a quoted string literal, so gpu becomes p.contains("gpu"), a
        // membership test on the engine property list bound as p.
        return "p.contains(" + JSONObject.quote(prop) + ")";
    }

    private static boolean isQueuePropertyTotalNumEnginesRule(FMEEngineAssignRuleType type, String engineAssignRule)
    {
        // Detects rules that need per-queue engine counts; the empty queue name lets a term for
        // any queue match.
        return isQueuePropertyEngineRule(type, engineAssignRule, Arrays.asList("fmemaxnumengines_"), "");
    }

    private static boolean isQueuePropertyJobsEngineRule(FMEEngineAssignRuleType type, String engineAssignRule)
    {
        // Detects rules that need the queued-job metrics from getQueueMetricsCached, again for any
        // queue.
        return isQueuePropertyEngineRule(type, engineAssignRule, Arrays.asList("fmequeuedjobsnum_", "fmequeuedjobstime_", "fmequeuedjobstotalcpu_", "fmequeuedjobstotaltime_"), "");
    }
    
    public static boolean isQueuePropertyEngineRule(FMEEngineAssignRuleType type, String engineAssignRule, String queueName)
    {
        // The match is a prefix test on keyword plus queueName, so queue A is also reported for a
        // term naming queue AB.
        return isQueuePropertyEngineRule(type, engineAssignRule, Arrays.asList("fmequeuedjobsnum_", "fmequeuedjobstime_", "fmequeuedjobstotalcpu_", "fmequeuedjobstotaltime_", "fmemaxnumengines_"), queueName);
    }

    /**
     * Scans the single rule string token by token, as parseEnginePropertyV1 does, but builds
     * nothing. Only PROPERTY rules can return true; STREAM_PROPERTY, NAME and STREAM_NAME rules,
     * empty text, a rule array whose length is not one, and invalid JSON all give false.
     */
    private static boolean isQueuePropertyEngineRule(FMEEngineAssignRuleType type, String engineAssignRule, List<String> keywords, String queueName)
    {
        if (StringUtils.isEmpty(engineAssignRule))
        {
            return false;
        }

        try
        {
            JSONObject jsonExpression = new JSONObject(engineAssignRule);
            JSONArray jsonRule = jsonExpression.getJSONArray("rule");
            if (jsonRule.length() != 1)
            {
                return false;
            }

            if (type == FMEEngineAssignRuleType.PROPERTY)
            {
                String[] expressionParts = jsonRule.getString(0).split(" ");
                for (int ii = 0; ii < expressionParts.length; ii++)
                {
                    String part = expressionParts[ii];
                    for (String keyword : keywords)
                    {
                        if (startsWith(part, keyword + queueName))
                        {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e)
        {
            return false;
        }

        return false;
    }

    /**
     * Turns the space-separated rule text into a script expression and binds the values it refers
     * to. A metric keyword takes the next two tokens as operator and value. Tokens that start with
     * '(' or end with ')' are property names with their parentheses kept, AND and OR become && and
     * ||, and any other token is a property name. Example: '(fmequeuedjobsnum_Default > 5) AND
     * gpu' becomes '(fmequeuedjobsnum_Default > 5) && p.contains("gpu")'.
     */
    private String parseEnginePropertyV1(ScriptEngine engine, String engineAssignRule, FMEEngineAssignRuleEvaluatorInfo info) throws FMEServerException
    {
        String[] expressionParts = engineAssignRule.split(" ");
        boolean hasQueuedJobsNum = false;
        boolean hasQueuedJobsTime = false;
        boolean hasQueuedJobsTotalCpu = false;
        boolean hasQueuedJobsTotalTime = false;
        boolean hasMaxNumEngines = false;
        // Collects queue names from metric keywords of every kind, and each setQueuedData call
        // below binds all of them. A queue used with only one keyword must therefore also be
        // present in the data of every other keyword in the rule, or binding throws.
        Set<String> queueNames = new HashSet<String>();

        StringBuilder sbExpression = new StringBuilder();
        for (int ii = 0; ii < expressionParts.length; ii++)
        {
            String part = expressionParts[ii];

            if (startsWith(part, "fmequeuedjobsnum_"))
            {
                queueNames.add(getQueueName(part, "fmequeuedjobsnum_"));
                // The two ++ii steps pull the operator and value tokens out of the loop; if either
                // token is missing, ArrayIndexOutOfBoundsException is thrown and
                // evalEngineAssignRule catches it.
                appendExpressionParts(sbExpression, encodeVariable(part), expressionParts[++ii], expressionParts[++ii]);

                hasQueuedJobsNum = true;
                queuedJobsExpressionFound = true;
            }
            else if (startsWith(part, "fmequeuedjobstime_"))
            {
                queueNames.add(getQueueName(part, "fmequeuedjobstime_"));
                appendExpressionParts(sbExpression, encodeVariable(part), expressionParts[++ii], expressionParts[++ii]);

                hasQueuedJobsTime = true;
                queuedJobsExpressionFound = true;
            }
            else if (startsWith(part, "fmequeuedjobstotalcpu_"))
            {
                queueNames.add(getQueueName(part, "fmequeuedjobstotalcpu_"));
                appendExpressionParts(sbExpression, encodeVariable(part), expressionParts[++ii], expressionParts[++ii]);

                hasQueuedJobsTotalCpu = true;
                queuedJobsExpressionFound = true;
            }
            else if (startsWith(part, "fmequeuedjobstotaltime_"))
            {
                queueNames.add(getQueueName(part, "fmequeuedjobstotaltime_"));
                appendExpressionParts(sbExpression, encodeVariable(part), expressionParts[++ii], expressionParts[++ii]);

                hasQueuedJobsTotalTime = true;
                queuedJobsExpressionFound = true;
            }
            else if (startsWith(part, "fmemaxnumengines_"))
            {
                queueNames.add(getQueueName(part, "fmemaxnumengines_"));
                appendExpressionParts(sbExpression, encodeVariable(part), expressionParts[++ii], expressionParts[++ii]);

                hasMaxNumEngines = true;
                queuedJobsExpressionFound = true;
            }
            else if (startsWith(part, "fmeenginehostphysicalmemory") || startsWith(part, "fmeenginehostprocessorcount"))
            {
                // The host values are bound below under these same plain names, so the token goes
                // in without encoding but is still checked by the patterns.
                appendExpressionParts(sbExpression, part, expressionParts[++ii], expressionParts[++ii]);
            }
            else if (part.startsWith("("))
            {
                // Example: '((gpu)' gives prop 'gpu)' and name 'gpu', so two '(' are put back
                // before p.contains("gpu") and one ')' after it.
                String prop = StringUtils.stripStart(part, "(");
                String name = StringUtils.stripEnd(prop, ")");
                sbExpression.append(StringUtils.repeat('(', part.length() - prop.length()));
                sbExpression.append(formatEngineProp(name));
                sbExpression.append(StringUtils.repeat(')', prop.length() - name.length()));
            }
            else if (part.endsWith(")"))
            {
                // Example: 'gpu))' gives name 'gpu', followed by two closing parentheses.
                String name = StringUtils.stripEnd(part, ")");
                sbExpression.append(formatEngineProp(name));
                sbExpression.append(StringUtils.repeat(')', part.length() - name.length()));
            }
            else if (part.equals("AND"))
            {
                sbExpression.append("&&");
            }
            else if (part.equals("OR"))
            {
                sbExpression.append("||");
            }
            else
            {
                // Any other token, including a bare number or a comparison sign, becomes a
                // property test, so comparisons only work after the metric and host keywords
                // above.
                sbExpression.append(formatEngineProp(part));
            }
            // Tokens are rejoined with single spaces, and the trailing space is trimmed on return.
            sbExpression.append(" ");
        }

        // Bindings are added after the whole text has been scanned, because the full set of queue
        // names is known only then.
        engine.put("p", info.getEngineProps());
        engine.put("fmeenginehostphysicalmemory", info.getEngineHostPhysicalMemory());
        engine.put("fmeenginehostprocessorcount", info.getEngineHostProcessorCount());

        if (hasQueuedJobsNum)
        {
            setQueuedData(engine, "fmequeuedjobsnum_", queueNames, info.getTotalQueuedJobsByJobQueue());
        }
        if (hasQueuedJobsTime)
        {
            setQueuedData(engine, "fmequeuedjobstime_", queueNames, info.getQueuedJobsTimeByJobQueue());
        }
        if (hasQueuedJobsTotalCpu)
        {
            setQueuedData(engine, "fmequeuedjobstotalcpu_", queueNames, info.getQueuedJobsTotalCPUByJobQueue());
        }
        if (hasQueuedJobsTotalTime)
        {
            setQueuedData(engine, "fmequeuedjobstotaltime_", queueNames, info.getQueuedJobsTotalElapsedTimeByJobQueue());
        }
        if(hasMaxNumEngines)
        {
            // Only engine counts have a default: a queue missing from that map is bound as 0
            // instead of failing.
            setQueuedData(engine, "fmemaxnumengines_", queueNames, info.getTotalEnginesByJobQueue(), 0L);
        }

        return sbExpression.toString().trim();
    }

    private String getQueueName(String part, String keyword)
    {
        // Skips the keyword and, for a token such as '(fmemaxnumengines_Default', the '(' as well,
        // giving 'Default'.
        int idx = keyword.length();
        if (part.startsWith("("))
        {
            idx++;
        }
        return part.substring(idx);
    }

    private String decodeQueueName(String queueName)
    {
        // Reverses the three percent escapes a rule may use for space, '(' and ')' to get the key
        // used in the metric maps; for example, my%20queue looks up 'my queue'.
        return queueName.replace("%20", " ").replace("%28", "(").replace("%29", ")");
    }

    /**
     * Example: fmequeuedjobsnum_my-queue becomes fmequeuedjobsnum_my$30queue. Parsing and binding
     * both encode the same keyword-plus-queue text, so the name written into the expression
     * matches the name put into the bindings.
     */
    private String encodeVariable(String variable)
    {
        // Escape $ characters and replace special characters with $-codes so the result is a valid script variable name.
        return variable.replace("$", "$_").replace("%20", "$20").replace("%28", "$28").replace("%29", "$29").replace("-", "$30").replace("@", "$31").replace("!", "$32")
            .replace("^", "$33").replace("`", "$34").replace("{", "$35").replace("}", "$36").replace("~", "$37").replace(".", "$38");
    }

    private static boolean startsWith(String part, String keyword)
    {
        // Also accepts a term that opens a parenthesised group directly, as in
        // '(fmequeuedjobsnum_A'.
        return part.startsWith("(" + keyword) || part.startsWith(keyword);
    }

    /**
     * Checks all three tokens before appending anything, so a rejected term throws and leaves the
     * builder unchanged; an accepted term is appended as 'variable operator value'.
     */
    private void appendExpressionParts(StringBuilder sbExpression, String variable, String operator, String literal)
    {
        if (!kVariablePattern.matcher(variable).matches()
            || !kOperatorPattern.matcher(operator).matches()
            || !kLiteralPattern.matcher(literal).matches())
        {
            throw new IllegalArgumentException("Invalid engine assignment rule expression: " + variable + " " + operator + " " + literal);
        }
        sbExpression.append(variable);
        sbExpression.append(" ");
        // A single = is assignment in the script language, so it is turned into an equality test.
        if (operator.equals("="))
        {
            operator = "==";
        }
        sbExpression.append(operator);
        sbExpression.append(" ");
        sbExpression.append(literal);
    }

    private void setQueuedData(ScriptEngine engine, String keyword, Set<String> queueNames, Map<String, Long> queueData) throws FMEServerException
    {
        setQueuedData(engine, keyword, queueNames, queueData, null);
    }

    private void setQueuedData(ScriptEngine engine, String keyword, Set<String> queueNames, Map<String, Long> queueData, Long defaultVal) throws FMEServerException
    {
        for (String queueName : queueNames)
        {
            // Encode special characters so the name can be used as a script variable.
            String variableName = encodeVariable(keyword + queueName);
            // The lookup uses the decoded queue name, while the binding name uses the encoded
            // text. When defaultVal is null, a queue missing from the map throws.
            Long variableVal = queueData.getOrDefault(decodeQueueName(queueName), defaultVal);

            if (variableVal == null)
            {
                throw new FMEServerException(msgLogger_.getMessage(kResJRInvalidQueuePropertyEngineAssignmentRule, queueName));
            }

            engine.put(variableName, variableVal);
        }
    }
    
    /**
     * Evaluates a single rule for one engine using only its name, properties and host values; the
     * empty period list means no active-period gate applies.
     */
    public synchronized boolean isStreamRuleValid(FMEEngineAssignRule engineAssignRule, String engineName, List<String> engineProps, long engineHostPhysicalMemory, long engineHostProcessorCount)
    {
        FMEEngineAssignRuleEvaluatorInfo info = new FMEEngineAssignRuleEvaluatorInfo(engineProps, engineName, engineHostPhysicalMemory, engineHostProcessorCount);
        return evalEngineAssignRule(info, engineAssignRule.getType(), engineAssignRule.getRule(), Collections.emptyList());
    }

    public synchronized Map<String, JobTagProp> getQueuesFromEngineAssignRules(FMEServerJobRouter jobRouter, String engineName, List<String> engineProps, long engineHostPhysicalMemory, long engineHostProcessorCount) throws FMEServerException
    {
        // Uncached entry point: reloads the enabled rules from the database on every call.
        return getQueuesFromEngineAssignRules(false, jobRouter, engineName, engineProps, engineHostPhysicalMemory, engineHostProcessorCount);
    }

    public synchronized Map<String, JobTagProp> getQueuesFromEngineAssignRulesCached(FMEServerJobRouter jobRouter, String engineName, List<String> engineProps, long engineHostPhysicalMemory, long engineHostProcessorCount) throws FMEServerException
    {
          // Cached entry point: reuses the rule list until refreshTimeoutMillis after it was last
          // loaded.
          return getQueuesFromEngineAssignRules(true, jobRouter, engineName, engineProps, engineHostPhysicalMemory, engineHostProcessorCount);
    }

    /**
     * Walks the enabled rules in the order the database returns them and collects the queues this
     * engine should serve. The first matching stream rule replaces everything gathered so far and
     * returns at once. Non-stream matches accumulate until the queue cap is reached; for example,
     * a cap of 2 and a matching rule with queues A, B and C returns {A, B} right after B.
     */
    public synchronized Map<String, JobTagProp> getQueuesFromEngineAssignRules(boolean useCachedRules, FMEServerJobRouter jobRouter, String engineName, List<String> engineProps, long engineHostPhysicalMemory, long engineHostProcessorCount) throws FMEServerException
    {
        FMEEngineAssignRuleEvaluatorInfo info = new FMEEngineAssignRuleEvaluatorInfo(engineProps, engineName, engineHostPhysicalMemory, engineHostProcessorCount);
        Map<String, JobTagProp> queues = new HashMap<>();
        // These two flags make each set of metrics load at most once per call, and only if some
        // rule needs it.
        boolean queuePropertyJobsEngineRuleInit = false;
        queuedJobsExpressionFound = false;
        boolean queuePropertyTotalEnginesRuleInit = false;

        List<FMEEngineAssignRule> engineAssignRulesEnabled = useCachedRules? getEngineAssignRulesEnabledCached() :
            execute(this::getEngineAssignRulesEnabled);

        for (FMEEngineAssignRule engineAssignRule : engineAssignRulesEnabled)
        {
            FMEEngineAssignRuleType type = engineAssignRule.getType();
            String rule = engineAssignRule.getRule();
            // Active periods are queried for each rule on every call, even when the rule list
            // comes from the cache.
            List<FMEActivePeriod> activePeriods = execute(()-> getActivePeriods(engineAssignRule.getID())) ;

            if (!queuePropertyJobsEngineRuleInit && isQueuePropertyJobsEngineRule(type, rule))
            {
                FMEQueueMetrics queueMetrics = getQueueMetricsCached(jobRouter);
                info.setTotalQueuedJobsByJobQueue(queueMetrics.getTotalQueuedJobsByJobQueue());
                info.setQueuedJobsTimeByJobQueue(queueMetrics.getQueuedJobsTimeByJobQueue());
                info.setQueuedJobsTotalCPUByJobQueue(queueMetrics.getQueuedJobsTotalCPUByJobQueue());
                info.setQueuedJobsTotalElapsedTimeByJobQueue(queueMetrics.getQueuedJobsTotalElapsedTimeByJobQueue());
                queuePropertyJobsEngineRuleInit = true;
            }
            if (!queuePropertyTotalEnginesRuleInit && isQueuePropertyTotalNumEnginesRule(type, rule))
            {
                info.setTotalEnginesByJobQueue(getTotalEnginesByJobQueue(engineName));
                queuePropertyTotalEnginesRuleInit = true;
            }
            
            if (evalEngineAssignRule(info, type, rule, activePeriods))
            {
                // If it's a stream rule, only return queues specified by the stream rule.
                if (type == FMEEngineAssignRuleType.STREAM_NAME || type == FMEEngineAssignRuleType.STREAM_PROPERTY)
                {
                    queues.clear();
                    for (JobTagProp prop : engineAssignRule.getJobTagProps())
                    {                      
                        // Stream queues are rebuilt with type STREAM, whatever type was stored for
                        // them.
                        queues.put(prop.getName(), new JobTagProp(prop.getName(), prop.getPriority(), FMEJobRouterTagType.STREAM));
                    }
                    return queues;
                }
                else
                {
                    for (JobTagProp prop : engineAssignRule.getJobTagProps())
                    {
                        // Store the queue priority as well.
                        if (prop.getType() != FMEJobRouterTagType.STANDARD_REMOTE)
                        {
                            queues.put(prop.getName(), prop);
                        }

                        // Check the queue limit
                        // -1 indicates unlimited queues.
                        if (enginesConfig.getMaxQueueCount() != kUnlimitedQueues && queues.size() >= enginesConfig.getMaxQueueCount())
                        {
                            return queues;
                        }
                    }
                }
            }
        }

        // Only reached when the loop finishes. A stream match or the queue limit returns early and
        // leaves the previous value in place. queuedJobsExpressionFound is cleared at the start of
        // each call and set during parsing.
        this.hasQueuedJobsEngineRule = queuedJobsExpressionFound;
        return queues;
    }

    private synchronized List<FMEEngineAssignRule> getEngineAssignRulesEnabledCached() throws FMEServerException
    {
        // A negative refreshTimeoutMillis puts the expiry in the past, so every cached call
        // reloads; resetEngineAssignRulesCache forces the next reload by setting the expiry to 0.
        if (System.currentTimeMillis() > this.engineAssignRulesEnabledExpiry)
        {
            this.engineAssignRulesEnabled = execute(this::getEngineAssignRulesEnabled);
            this.engineAssignRulesEnabledExpiry = System.currentTimeMillis() + this.refreshTimeoutMillis;
        }
        return this.engineAssignRulesEnabled;
    }

    private List<FMEEngineAssignRule> getEngineAssignRulesEnabled() throws SQLException
    {        
        List<FMEEngineAssignRule> rules = new ArrayList<>();
        // For each rule row, a second query reads that rule's queues while the outer result set
        // stays open; its columns are queue name, priority and a type code.
        try (ResultSet rs = db_.getEngineAssignRulesEnabled())
        {
            while (rs.next())
            {
                FMEEngineAssignRule rule = getEngineAssignRuleHelper(rs);

                List<String> queues = new ArrayList<>();
                List<JobTagProp> jobTagProps = new ArrayList<>();

                try (ResultSet rsQueues = db_.getEngineAssignRuleQueuesById(rule.getID()))
                {
                    while (rsQueues.next())
                    {
                        String queue = rsQueues.getString(1);
                        int priority = rsQueues.getInt(2);
                        FMEJobRouterTagType type = FMEJobRouterTagType.fromInteger(rsQueues.getInt(3));
                        queues.add(queue);
                        jobTagProps.add(new JobTagProp(queue, priority, type));
                    }
                }

                rule.setQueues(queues);
                rule.setJobTagProps(jobTagProps);

                rules.add(rule);
            }
        }
        
        return rules;
    }
    
    private List<FMEActivePeriod> getActivePeriods(UUID engineRuleId) throws SQLException
    {
        List<FMEActivePeriod> activePeriods = new ArrayList<>();
        try (ResultSet rs = db_.getActivePeriodsByEngineRuleID(engineRuleId))
        {     
            while (rs.next())
            {                
                // Columns map in order to the FMEActivePeriod constructor: an id, two strings,
                // four timestamps and a string.
                FMEActivePeriod activePeriod = new FMEActivePeriod(
                        db_.getUuid(rs, 1), rs.getString(2), rs.getString(3),
                        rs.getTimestamp(4), rs.getTimestamp(5), rs.getTimestamp(6), rs.getTimestamp(7), rs.getString(8));

                activePeriods.add(activePeriod);                              
            }
        }
        return activePeriods;
    }

    private FMEEngineAssignRule getEngineAssignRuleHelper(ResultSet rs) throws SQLException
    {
        // Columns, in order: id, a string, the type code, the rule text and a boolean.
        FMEEngineAssignRule rule = new FMEEngineAssignRule(db_.getUuid(rs, 1), rs.getString(2),
                FMEEngineAssignRuleType.convertType(rs.getInt(3)), rs.getString(4), rs.getBoolean(5));

        return rule;
    }

    private synchronized FMEQueueMetrics getQueueMetricsCached(FMEServerJobRouter jobRouter) throws FMEServerException
    {
        // Unlike the rule cache, a negative refreshTimeoutMillis turns refresh off entirely here,
        // leaving the empty initial metrics.
        if (this.refreshTimeoutMillis >= 0 && System.currentTimeMillis() > this.queuesMetricsRefreshExpiry)
        {
            this.queueMetrics = execute(()-> getQueueMetrics(jobRouter)) ;
            this.queuesMetricsRefreshExpiry = System.currentTimeMillis() + this.refreshTimeoutMillis;
        }
        return this.queueMetrics;
    }

    public synchronized java.util.Map<String, Long> getTotalEnginesByJobQueue(String engineName) throws FMEServerException
    {
        return execute(() -> {
            // Maps each queue name to its engine count for this engine; if a queue name appears
            // twice, the last row wins.
            java.util.Map<String, Long> totalEnginesByJobQueue = new java.util.HashMap<>();

            try (ResultSet rs = db_.getTagEngineMetrics(engineName))
            {
                while(rs.next())
                {
                    String queueName = rs.getString(1);
                    long totalNumberOfEngines = rs.getLong(2);
                    totalEnginesByJobQueue.put(queueName, totalNumberOfEngines);
                }
            }
            return totalEnginesByJobQueue;
        });
    }
    
    public void resetEngineAssignRulesCache()
    {
        // Takes effect on the next cached call; the uncached path ignores it.
        this.engineAssignRulesEnabledExpiry = 0;
    }
    
    public boolean hasQueuedJobsEngineRule()
    {
        // Reflects the most recent getQueuesFromEngineAssignRules call that ran through all rules.
        return this.hasQueuedJobsEngineRule;
    }

    private FMEQueueMetrics getQueueMetrics(FMEServerJobRouter jobRouter) throws SQLException, FMEServerException
    {
        // Job counts and queued times come from the job router; total CPU and elapsed time come
        // from the database.
        JobTagMetrics metrics = jobRouter.getJobTagMetrics();
        Map<String, Long> totalQueuedJobsByJobQueue = metrics.getNumQueuedJobsByTag();
        Map<String, Long> queuedJobsTimeByJobQueue = metrics.getQueuedJobsTimeByTag();
        Map<String, Long> queuedJobsTotalCPUByJobQueue = new HashMap<>();
        Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue = new HashMap<>();
        Map<String, QueuedJobsMetric> queuedJobsMetricByJobQueue = new HashMap<>();
        try (ResultSet rs = db_.getTagMetrics())
        {
            while (rs.next())
            {
                String queueName = rs.getString(1);
                long totalQueuedElapsedTime = rs.getLong(2);
                long totalQueuedCPU = rs.getLong(3);
                queuedJobsMetricByJobQueue.put(queueName, new QueuedJobsMetric(totalQueuedCPU, totalQueuedElapsedTime));
            }
        }
        // CPU and elapsed totals are filled only for queues present in both router maps; a queue
        // with zero queued jobs or no database row gets 0. Example: queue A with 3 jobs and the
        // row (A, 120, 40) gives elapsed 120 and CPU 40.
        for(String queueName : queuedJobsTimeByJobQueue.keySet())
        {
            Long numJobs = totalQueuedJobsByJobQueue.get(queueName);
            if (numJobs != null)
            {
                QueuedJobsMetric queuedJobsMetric = queuedJobsMetricByJobQueue.get(queueName);

                queuedJobsTotalCPUByJobQueue.put(queueName, 
                    numJobs != 0 && queuedJobsMetric != null ? queuedJobsMetric.getTotalQueuedCPU() : 0L);
                queuedJobsTotalElapsedTimeByJobQueue.put(queueName, 
                    numJobs != 0 && queuedJobsMetric != null ? queuedJobsMetric.getTotalQueuedElapsedTime() : 0L);
            }
        }
        return new FMEQueueMetrics(totalQueuedJobsByJobQueue, queuedJobsTimeByJobQueue,queuedJobsTotalCPUByJobQueue, queuedJobsTotalElapsedTimeByJobQueue);
    }
}
