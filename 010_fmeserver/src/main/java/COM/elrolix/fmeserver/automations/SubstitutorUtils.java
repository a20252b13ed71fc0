/*
 * Builds string functions that replace {key} placeholders with values from a notification message,
 * automation globals and the automation's own identity fields. The public factories merge the
 * message with the globals, where message entries win. They then get a StrSubstitutor from
 * createSubstitutorHelper, whose lookup falls through event keys, then automation keys, then the
 * merged map, depending on which ids were supplied. Placeholders with no value stay in the text.
 * If the substitutor throws IllegalStateException, the input comes back unchanged. The WWJD
 * variant adds a second pass for <opencurly>key<closecurly> placeholders and encodes their values.
 */
package COM.elrolix.fmeserver.automations;

import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.utility.WWJDParser;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrMatcher;
import org.apache.commons.lang.text.StrSubstitutor;
import org.json.JSONObject;

public class SubstitutorUtils {

    // Add a matcher that prevents prefixes from being contained within other prefixes
    // Ex. {a{b}} - we do not want {a{b} to be matched
    private static StrMatcher disallowNestedPrefixes(StrMatcher prefix, StrMatcher suffix) {
        // Wraps the prefix matcher. After a prefix match it scans forward, and if another prefix
        // appears before any suffix it reports no match, so only the innermost opening brace
        // starts a variable.
        return new StrMatcher() {
            @Override
            public int isMatch(char[] buffer, int pos, int bufferStart, int bufferEnd) {
                int match = prefix.isMatch(buffer, pos, bufferStart, bufferEnd);

                // if found a prefix
                if (match > 0) {

                    // search for the corresponding suffix
                    for (int i = pos + match; i < bufferEnd; i++) {
                        int matchPrefix = prefix.isMatch(buffer, i, bufferStart, bufferEnd);
                        if (matchPrefix > 0) {
                            // Returning 0 makes StrSubstitutor skip this brace and try the next
                            // one. For "{a{b}}", position 0 sees '{' at index 2 before any '}' and
                            // is rejected, while position 2 finds '}' at index 4, so the variable
                            // is "b".
                            return 0;
                        }
                        int matchSuffix = suffix.isMatch(buffer, i, bufferStart, bufferEnd);

                        // if corresponding suffix is found, return the original match
                        if (matchSuffix > 0) {
                            return match;
                        }
                    }
                }
                // Also reached when no suffix follows before the buffer end, so an unclosed prefix
                // still counts as a match.
                return match;
            }
        };

    }

    // create substitutor for different lookup contexts
    private static StrSubstitutor createSubstitutorHelper(UUID correlationId, Map<String, String> map, String automationName, String automationId) {

        // without an automation id only globals are looked up; without a correlation id no event keys are looked up
        StrLookup plainLookup = new StrLookup() {
            @Override
            public String lookup(String key) {
                // A null automationId selects globals only. The public event and automation paths
                // pass "" for a missing id, so they never take this branch.
                if (automationId == null) {
                    return globalsLookup(key, map);
                } else if (correlationId == null) {
                    return automationLookup(key, map, automationName, automationId);
                } else {
                    return eventLookup(key, correlationId, map, automationName, automationId);
                }
            }
        };

        StrMatcher prefix = StrMatcher.charMatcher('{');
        StrMatcher suffix = StrMatcher.charMatcher('}');
        prefix = disallowNestedPrefixes(prefix, suffix);
        // The escape character is '\0', so a brace can only be escaped by a preceding NUL
        // character.
        return new Substitutor(plainLookup, prefix, suffix, '\0');
    }

    private static String eventLookup(String key, UUID correlationId, Map<String, String> map, String automationName, String automationId) {
        switch (key) {
            // Only reached with a non-null correlationId, so toString cannot fail here.
            case "event.id" : return correlationId.toString();
            // "{all}" expands to the whole event serialized as a JSON object.
            case "all" : return createEventAsJson(correlationId, map, automationName, automationId);
        }
        // Falls through, so event keys shadow automation keys, which in turn shadow map keys.
        return automationLookup(key, map, automationName, automationId);
    }

    private static String automationLookup(String key, Map<String, String> map, String automationName, String automationId) {
        switch (key) {
            case "automation.name" : return automationName;
            case "automation.id": return automationId;
        }
        return globalsLookup(key, map);
    }

    private static String globalsLookup(String key, Map<String, String> map) {
        return map.get(key);
    }

    private static String createEventAsJson(UUID correlationId, Map<String, String> map, String automationName, String automationId) {
        // The identity fields are put after the map is copied in, so they overwrite any message or
        // global entries with the same names.
        JSONObject json = new JSONObject(map);
        json.put("event.id", correlationId);
        json.put("automation.name", automationName);
        json.put("automation.id", automationId);
        return json.toString();
    }

    public static Function<String, String> createSubstitutor(IFMENotification notification, IFMESubscription subscription) {

        // if subscription is not an automation,
        if (!subscription.isAutomationComponent()) {

            // return the identity
            return Function.identity();
        }

        UUID correlationId = notification.getCorrelationId();
        Map<String, String> map = joinMaps(notification.getMessage(), subscription.getAutomationGlobals());
        String automationName = subscription.getAutomationName();
        // A missing automation id becomes "", not null, so the event or automation lookup is still
        // chosen. A null correlationId from the notification selects automationLookup instead.
        String automationId = subscription.getAutomationId().map(UUID::toString).orElse("");
        return createEventSubstitutor(correlationId, map, automationName, automationId);
    }

    // Joins two maps, notification messages take priority as they are more specific than globals
    public static Map<String, String> joinMaps(Map<String, String> map1, Map<String, String> map2) {

        // return the notification message if there are no globals
        if (map2.isEmpty()) {
            // Returns the caller's map instance itself rather than a merged copy. The same holds
            // for the branch below.
            return map1;
        }

        // return the globals message if the notification message is empty
        if (map1.isEmpty()) {
            return map2;
        }

        // join the notification message and globals map
        return Stream.of(map1, map2)
                .flatMap(it -> it.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));  // return the first duplicate instead of throwing exception
    }

    /**
     * The lookup sees only the map, so {automation.name}, {event.id} and {all} stay unreplaced.
     */
    public static Function<String, String> createGlobalsSubstitutor(Map<String, String> map) {
        return createSubstitutorFunction(createSubstitutorHelper(null, map, null, null));
    }

    /**
     * Resolves automation.name and automation.id on top of the map, but not event.id or all.
     */
    public static Function<String, String> createAutomationSubstitutor(Map<String, String> map, String automationName, String automationId) {
        return createSubstitutorFunction(createSubstitutorHelper(null, map, automationName, automationId));
    }

    public static Function<String, String> createEventSubstitutor(UUID correlationId, Map<String, String> map, String automationName, String automationId) {
        return createSubstitutorFunction(createSubstitutorHelper(correlationId, map, automationName, automationId));
    }

    /**
     * Substitutor already returns the source on IllegalStateException. This catch repeats that
     * guard for any StrSubstitutor passed in.
     */
    private static Function<String, String> createSubstitutorFunction(StrSubstitutor sub) {
        return key -> {
            try {
                return sub.replace(key);
            } catch (IllegalStateException e) {
                return key;
            }
        };
    }

    // Lookup is chained as follows:
    // {msg.httpStatusCode} -> <opencurly>msg.httpStatusCode<closecurly>, <opencurly> and <closecurly> matchers are added and processed
    public static Function<String, String> createSubstitutorWithWwjd(IFMENotification notification, IFMESubscription subscription) {

        // if subscription is not an automation,
        if (!subscription.isAutomationComponent()) {

            // return the identity
            return Function.identity();
        }

        UUID correlationId = notification.getCorrelationId();
        Map<String, String> map = joinMaps(notification.getMessage(), subscription.getAutomationGlobals());
        String automationName = subscription.getAutomationName();
        String automationId = subscription.getAutomationId().map(UUID::toString).orElse("");

        // create a plain substitutor
        StrSubstitutor plain = createSubstitutorHelper(correlationId, map, automationName, automationId);

        // create a wwjd substitutor
        StrLookup wwjdLookup = new StrLookup() {
            @Override
            public String lookup(String key) {
                // Reuses the plain substitutor's resolver, so both passes resolve keys the same
                // way. Only the values produced in this pass are WWJD-encoded.
                return WWJDParser.wwjdEncode(plain.getVariableResolver().lookup(key));
            }
        };
        StrMatcher prefix = StrMatcher.stringMatcher("<opencurly>");
        StrMatcher suffix = StrMatcher.stringMatcher("<closecurly>");
        prefix = disallowNestedPrefixes(prefix, suffix);
        StrSubstitutor wwjd = new Substitutor(wwjdLookup, prefix, suffix, '\0');

        // Brace placeholders are replaced first. Any <opencurly>…<closecurly> text in the result,
        // including text that came from substituted values, is then resolved in the second pass.
        // With a=x, "{a} <opencurly>a<closecurly>" becomes "x <opencurly>a<closecurly>", then "x "
        // followed by the encoded form of x.
        return value -> wwjd.replace(plain.replace(value));
    }

    /**
     * A StrSubstitutor whose replace returns the original source instead of propagating
     * IllegalStateException, which StrSubstitutor raises for cyclic variable references.
     */
    private static final class Substitutor extends StrSubstitutor {
        Substitutor(StrLookup variableResolver, StrMatcher prefixMatcher, StrMatcher suffixMatcher, char escape) {
            super(variableResolver, prefixMatcher, suffixMatcher, escape);
        }

        @Override
        public String replace(String source) {
            try {
                return super.replace(source);
            } catch (IllegalStateException e) {
                return source;
            }
        }
    }
}
