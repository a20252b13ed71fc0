/*
 * Picks the queue for a job by walking the enabled routing rules from the database in result-set
 * order and returning the first one that matches the job's properties and the average metrics
 * stored for its repository and workspace. Property rules are JSON holding one expression, which
 * is rewritten token by token into JavaScript and run in a graal.js engine. Repository rules are
 * JSON name lists matched exactly. init() must succeed before any property rule is evaluated. The
 * engine's bindings are shared state, reset before each property rule, and if no rule matches a
 * "Default" standard system queue is returned.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.messages.IFMEServerInternalJobRouteConstants;
import COM.elrolix.utility.JsonHelper;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMEJobRuleEvaluator extends ManagerBase
        implements IFMEServerInternalConstants, IFMEServerInternalJobRouteConstants {

    /**
     * Stays null until init() finds an engine, and property-rule evaluation dereferences it.
     */
    private ScriptEngine engine;

    public FMEJobRuleEvaluator(FMEServerDBConnectionPool db, MessageLogger messageLogger,
            IFMEResourceBundle resourceBundle) {
        super(db, messageLogger, resourceBundle);
    }

    /**
     * Looks up the engine by the name "graal.js"; if none is registered, the error is logged and
     * also thrown as a general FMEServerException with the same localized message.
     */
    public void init() throws FMEServerException {
        ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName("graal.js");
        if (null == engine) {
            msgLogger_.error(kResJRJobRouteCannotGetScriptEngine);
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.GENERAL,
                    resBundle_.getMessage(kResJRJobRouteCannotGetScriptEngine));
        }
    }

    /**
     * Clears the engine-scope bindings so no values or script-defined names from the previous rule
     * remain visible to the next one.
     */
    private void clearScriptEngineBindings() {
        engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
    }

    /**
     * Returns true only when the rule matches; an empty expression, malformed JSON, a script
     * error, a non-boolean result or an unrecognised type all yield false, and all but the empty
     * case are logged.
     */
    private boolean evalJobRouteRule(FMEJobRoutingMetric metric, FMEJobRoutingProp jobRoutingProp,
            FMEJobRoutingRuleType type, String ruleExpression) {

        if (type == FMEJobRoutingRuleType.PROPERTY) {
            if (StringUtils.isEmpty(ruleExpression)) {
                return false;
            }

            try {
                JSONObject jsonExpression = new JSONObject(ruleExpression);
                JSONArray jsonRule = jsonExpression.getJSONArray("rule");
                // The "rule" array must hold exactly one expression string; any other length
                // counts as no match.
                if (jsonRule.length() != 1) {
                    return false;
                }

                // Only an " = " with spaces on both sides becomes "==", so "cpuTime = 10" becomes
                // "cpuTime == 10" while "!=" and "==" are left unchanged.
                String expression = jsonRule.getString(0).replace(" = ", " == ");
                clearScriptEngineBindings();
                // When no metrics row exists these averages are all zero, so a threshold rule
                // compares against 0.
                engine.put("cpuPct", metric.getAvgCpuPct());
                engine.put("cpuTime", metric.getAvgCpuTime());
                engine.put("elapsedTime", metric.getAvgElapsedTime());
                engine.put("peakMemUsage", metric.getAvgPeakMemUsage());
                engine.put("fmeRepository", jobRoutingProp.getRepository());
                engine.put("fmeWorkspace", jobRoutingProp.getWorkspace());
                engine.put("fmeSourceType", jobRoutingProp.getSourceType());
                engine.put("fmeSourceName", jobRoutingProp.getSourceName());
                engine.put("fmeUserName", jobRoutingProp.getUserName());
                engine.put("fmeUserRole", jobRoutingProp.getUserRoles());

                // Tokens are split on single spaces, and each variable branch consumes its
                // operator and literal by advancing i. A leading "(" stays attached to the
                // variable token and is copied through.
                String[] expressionParts = expression.split(" ");
                StringBuilder sbExpression = new StringBuilder();
                for (int i = 0; i < expressionParts.length; i++) {
                    final String part = expressionParts[i];
                    // A role literal may contain spaces, so tokens are joined until one ends in a
                    // quote once trailing ")" are stripped. For example, "(fmeUserRole", "==",
                    // "\"admin\")" becomes (fmeUserRole.contains("admin")). The literal is copied
                    // as written, without decoding or escaping.
                    if (startsWith(part, "fmeUserRole")) {
                        final String variable = part;
                        final String operator = expressionParts[++i];
                        StringBuilder literal = new StringBuilder();
                        boolean firstLiteralPart = true;
                        while ((++i < expressionParts.length)) {
                            final String literalPart = expressionParts[i];
                            if (!firstLiteralPart) {
                                literal.append(" ");
                            }
                            literal.append(literalPart);
                            firstLiteralPart = false;
                            if (StringUtils.stripEnd(literalPart, ")").endsWith("\"")) {
                                break;
                            }
                        }

                        appendExpressionPartsForListVariable(sbExpression, variable, operator,
                                literal.toString());
                    } else if (startsWith(part, "fmeSourceName")) {
                        final String variable = part;
                        final String operator = expressionParts[++i];
                        final String base64Literal = expressionParts[++i];
                        boolean appendTrailingParenthesis = hasTrailingParenthesis(base64Literal);
                        String literal = parseBase64Literal(base64Literal,
                                appendTrailingParenthesis, "sourceValue");

                        appendExpressionPartsForStringVariable(sbExpression, variable, operator,
                                literal, appendTrailingParenthesis);
                    } else if (startsWith(part, "fmeWorkspace")) {
                        final String variable = part;
                        final String operator = expressionParts[++i];
                        final String base64Literal = expressionParts[++i];
                        boolean appendTrailingParenthesis = hasTrailingParenthesis(base64Literal);
                        String literal = parseBase64Literal(base64Literal,
                                appendTrailingParenthesis, "workspace");

                        appendExpressionPartsForStringVariable(sbExpression, variable, operator,
                                literal, appendTrailingParenthesis);
                    } else if (part.equals("AND")) {
                        sbExpression.append("&&");
                    } else if (part.equals("OR")) {
                        sbExpression.append("||");
                    } else {
                        sbExpression.append(part);
                    }

                    // The trailing space keeps the rebuilt tokens separated in the script.
                    sbExpression.append(" ");
                }

                try {
                    Object result = engine.eval(sbExpression.toString());
                    // Only a Java Boolean counts. A JavaScript comparison yields one, while a
                    // number or string result is logged and treated as no match.
                    if (!(result instanceof Boolean)) {
                        msgLogger_.error(kResJRJobRouteRuleEvalResultError, type.toString(), ruleExpression, expression);
                        return false;
                    }

                    return (boolean) result;
                } catch (ScriptException e) {
                    msgLogger_.error(kResJRJobRouteRuleEvalScriptException, type.toString(), ruleExpression, expression);
                    msgLogger_.error(e.getLocalizedMessage());
                    return false;
                }
            } catch (JSONException e) {
                msgLogger_.error(kResJRJobRouteRuleEvalJSONException, type.toString(), ruleExpression);
                msgLogger_.error(e.getLocalizedMessage());
                return false;
            }

        } else if (type == FMEJobRoutingRuleType.REPOSITORY) {
            if (StringUtils.isEmpty(ruleExpression)) {
                return false;
            }

            try {
                JSONObject jsonExpression = new JSONObject(ruleExpression);
                List<String> repositoryNames = JsonHelper.toStringList(jsonExpression.getJSONArray("rule"));
                return repositoryNames.contains(jobRoutingProp.getRepository());
            } catch (JSONException e) {
                msgLogger_.error(kResJRJobRouteRuleEvalJSONException, type.toString(), ruleExpression);
                msgLogger_.error(e.getLocalizedMessage());
                return false;
            }
        }

        // Reached only by rule types other than PROPERTY and REPOSITORY.
        msgLogger_.error(kResJRJobRouteRuleUnknownType, type.toString());
        return false;
    }

    /**
     * Detects a single closing parenthesis at the very end of the token.
     */
    private boolean hasTrailingParenthesis(String base64Literal) {
        return base64Literal.endsWith(")");
    }

    /**
     * Strips one trailing ")" when flagged, decodes the rest as standard base64 into UTF-8 text,
     * parses it as JSON and returns the string under propKeyword. A missing key surfaces as a
     * JSONException, which evalJobRouteRule logs before returning false.
     */
    private String parseBase64Literal(String base64Literal, boolean appendTrailingParenthesis,
            final String propKeyword) {
        if (appendTrailingParenthesis) {
            // remove the parenthesis
            base64Literal = base64Literal.substring(0, base64Literal.length() - 1);
        }

        String literalJSONString = new String(
                Base64.getDecoder().decode(base64Literal.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        JSONObject literalJSON = new JSONObject(literalJSONString);
        return literalJSON.getString(propKeyword);
    }

    /**
     * Accepts the keyword with or without one leading "(", so grouped terms reach the same branch.
     * Because this is a prefix test, a longer token beginning with the keyword also matches.
     */
    private static boolean startsWith(final String part, final String keyword) {
        return part.startsWith("(" + keyword) || part.startsWith(keyword);
    }

    // Builds a contains() check on a list-valued variable, negated for "!="
    private void appendExpressionPartsForListVariable(StringBuilder sbExpression, String variable,
            String operator, String literal) {
        // Any operator other than "!=" yields a plain contains() test, so "==" means membership.
        if (operator.equals("!=")) {
            sbExpression.append("!");
        }

        sbExpression.append(variable);
        sbExpression.append(".contains(");
        sbExpression.append(literal);
        sbExpression.append(")");
    }

    // Builds a comparison of a string variable against a quoted literal
    private void appendExpressionPartsForStringVariable(StringBuilder sbExpression,
            String variable, String operator, String literal, boolean appendTrailingParenthesis) {
        sbExpression.append(variable);
        sbExpression.append(" ");
        sbExpression.append(operator);
        sbExpression.append(" ");
        sbExpression.append("\"");
        // Backslashes are escaped before quotes, so C:\a"b becomes "C:\\a\"b". Escaping quotes
        // first would double the backslashes just added for them.
        sbExpression.append(literal.replace("\\", "\\\\").replace("\"", "\\\""));
        sbExpression.append("\"");
        if (appendTrailingParenthesis) {
            sbExpression.append(")");
        }
    }

    /**
     * The method is synchronized, so callers on this instance take turns using the one engine and
     * its bindings.
     */
    public synchronized FMEJobQueueInfo getJobRoutingRuleQueue(FMEJobRoutingProp jobRoutingProp)
            throws FMEServerException {

        return execute(() -> {
            FMEJobRoutingMetric metric;
            try (ResultSet rs = db_.getItemMetricsByName(jobRoutingProp.getRepository(),
                    jobRoutingProp.getWorkspace())) {
                // Only the first metrics row is read; with no row, every metric is zero.
                if (rs.next()) {
                    metric = new FMEJobRoutingMetric(rs.getLong(1), rs.getLong(2), rs.getLong(3),
                            rs.getLong(4));
                } else {
                    metric = new FMEJobRoutingMetric(0, 0, 0, 0);
                }
            }

            try (ResultSet rs = db_.getJobRouteRulesEnabled()) {
                while (rs.next()) {
                    // Column 3 holds the rule type, 4 the rule text, 5 the queue name and 8 the
                    // queue tag type.
                    int jobRouteRuleType = rs.getInt(3);
                    String rule = rs.getString(4);
                    String queue = rs.getString(5);
                    FMEJobRouterTagType queueType = FMEJobRouterTagType
                            .fromInteger(rs.getInt(8));
                    // Rows without a queue or rule text are skipped rather than evaluated.
                    if (StringUtils.isEmpty(queue) || StringUtils.isEmpty(rule)) {
                        continue;
                    }

                    // the first matching rule decides the queue
                    if (evalJobRouteRule(metric, jobRoutingProp,
                            FMEJobRoutingRuleType.convertType(jobRouteRuleType), rule)) {
                        return new FMEJobQueueInfo(queue, queueType);
                    }
                }

            }

            // This fallback applies when no enabled rule matched, including when there are no
            // rules at all.
            return new FMEJobQueueInfo("Default",
                    FMEJobRouterTagType.STANDARD_SYSTEM);
        });
    }
}
