/*
 * Builds functions that replace {name} variables in text with values from a string map plus
 * built-in automation and event values. Each public create method wraps a Substitutor whose
 * StrLookup tries event keys, then automation keys, then the map, depending on which ids are set.
 * Before each replace, Substitutor picks its prefix matcher: a source that parses as a JSON object
 * has its enclosing outer brace ignored, and a prefix is declined when more than three further
 * prefixes come before the first suffix. A cyclic reference leaves the input unchanged. The marker
 * variant adds a second pass over <opencurly>name<closecurly> markers and inserts encoded values.
 */
package COM.elrolix.fmeserver.automations;

import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.utility.FMEParsableTextUtil;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrMatcher;
import org.apache.commons.lang.text.StrSubstitutor;
import org.json.JSONException;
import org.json.JSONObject;

public class SubstitutorUtils 
{
    /**
     * Single-character braces mark variables for the plain pass, so {name} is one variable.
     */
    final private static StrMatcher prefix = StrMatcher.charMatcher('{');
    final private static StrMatcher suffix = StrMatcher.charMatcher('}');

    /**
     * Multi-character markers for the second pass in createSubstitutorWithFMEParsableText, where
     * <opencurly>name<closecurly> plays the role of {name}.
     */
    final private static StrMatcher FMEParsableTextPrefix = StrMatcher.stringMatcher("<opencurly>");
    final private static StrMatcher FMEParsableTextSuffix = StrMatcher.stringMatcher("<closecurly>");

    // Variables are only substituted up to this many nested levels deep.
    private static final int maxNestedLevels = 3;      

    // If string is in valid JSON format, we want the first pair of matched prefix/suffix that appear at the very beginning of the string to be ignored.
    // For example: "{hello_world}"... this whole string is identified as the first match, but we ignore it.
    // Note: If string contains variables but is NOT in valid JSON format (ie, invalid JSON character {}[] etc..), this restriction does NOT apply.
    private static StrMatcher skipFirstMatchedPrefix(final StrMatcher prefix, final StrMatcher suffix)
    {
        return new StrMatcher()
        {
            public int isMatch(char[] buf, int pos, int bufferStart, int bufferEnd)
            {
                int match = prefix.isMatch(buf, pos, bufferStart, bufferEnd);

                // Only a prefix at buffer position 0 is checked. The scan counts later prefixes as
                // depth and returns 0 when a suffix at depth 0 ends the buffer. For {"k":"{v}"},
                // the brace before v raises depth to 1 and the brace after v drops it to 0. The
                // final brace then sits at depth 0 at the end, so the leading brace is not a
                // variable start, while {v} still is.
                if(match > 0 && pos == 0)
                {
                    int nestedCount = 0;

                    int currentPos = pos + match;
                    while(currentPos < bufferEnd)
                    {
                        int matchPrefix = prefix.isMatch(buf, currentPos, bufferStart, bufferEnd);
                        if(matchPrefix > 0)
                        {
                            nestedCount++;
                            currentPos += matchPrefix;
                            continue;
                        }

                        int matchSuffix = suffix.isMatch(buf, currentPos, bufferStart, bufferEnd);

                        if(matchSuffix > 0)
                        {
                            // A depth-0 suffix that is not last still decrements, so depth can go
                            // negative. If no suffix qualifies, the loop runs out and the normal
                            // match length is returned.
                            if(nestedCount == 0 && currentPos == (bufferEnd - matchSuffix)) 
                            {
                                // Ignoring first prefix if it matches with the very last suffix
                                return 0;
                            }

                            nestedCount--;
                            currentPos += matchSuffix;
                            continue;
                        }

                        currentPos++;
                    }
                }

                return match;
            }
        };
    }
    
    /**
     * Accepts a prefix only if at most maxNestedLevels further prefixes come between it and the
     * first following suffix. For {{{{{x}, at position 0 four more braces precede the suffix, and
     * 4 > 3, so 0 is returned and the search moves on. At position 1 three follow, so that brace
     * starts the variable. With no suffix after it, the prefix match is returned unchanged.
     */
    private static StrMatcher maxNestedLevels(final StrMatcher prefix, final StrMatcher suffix)
    {
        return new StrMatcher()
        {
            public int isMatch(char[] buf, int pos, int bufferStart, int bufferEnd)
            {
                int match = prefix.isMatch(buf, pos, bufferStart, bufferEnd);
                
                if(match > 0)
                {
                    int nestedCount = 0;
                    
                    int currentPos = pos + match;
                    while(currentPos < bufferEnd)
                    {
                        int matchPrefix = prefix.isMatch(buf, currentPos, bufferStart, bufferEnd);
                        if(matchPrefix > 0)
                        {
                            nestedCount++;
                            currentPos += matchPrefix;
                            continue;
                        }
                        
                        int matchSuffix = suffix.isMatch(buf, currentPos, bufferStart, bufferEnd);
                        if(matchSuffix > 0)
                        {
                            if(nestedCount > maxNestedLevels) return 0;
                            return match;
                        }
                        
                        currentPos++;
                    }
                }
                
                return match;
            }
        };
    }
    
    /**
     * Picks the lookup chain from which ids are null. With no automation id only the map is
     * consulted, even when an event id is given. With no event id, automation.name and
     * automation.id are added. With both ids, event.id and all are added as well. Substitution in
     * variable names is enabled, so {a{b}} first resolves {b} and then looks up a followed by that
     * value.
     */
    private static StrSubstitutor createSubstitutorHelper(final UUID eventId, final Map<String, String> map, final String automationName, final UUID automationId)
    {
        StrLookup plainLookup = new StrLookup()
        {
            @Override
            public String lookup(String key)
            {
                if(automationId == null) return globalsLookup(key, map);
                else if(eventId == null) return automationLookup(key, map, automationName, automationId);
                else return eventLookup(key, eventId, map, automationName, automationId);
            }
        };
  
        return new Substitutor(plainLookup, prefix, suffix, '\0');
    }

    private static String eventLookup(String key, UUID eventId, Map<String, String> map, String automationName, UUID automationId)
    {
        // event.id and all are checked first, and any other key falls through to the automation
        // keys and then the map, so a map entry named event.id is shadowed.
        switch (key) {
        case "event.id":
            return eventId.toString();
        case "all":
            return createEventAsJson(eventId, map, automationName, automationId);
        default:
            return automationLookup(key, map, automationName, automationId);
        }
    }

    private static String automationLookup(String key, Map<String, String> map, String automationName, UUID automationId)
    {
        // automationId is non-null on this path, because createSubstitutorHelper only routes here
        // or to eventLookup when it is set.
        switch (key) {
        case "automation.name":
            return automationName;
        case "automation.id":
            return automationId.toString();
        default:
            return globalsLookup(key, map);
        }
    }

    private static String globalsLookup(String key, Map<String, String> map)
    {
         // A missing key gives null, which StrSubstitutor treats as unresolved, so the {key} text
         // stays in place.
         return map.get(key);
    }

    private static String createEventAsJson(UUID eventId, Map<String, String> map, String automationName, UUID automationId)
    {
        // Serialises the whole merged map plus the three built-in values. put replaces any map
        // entries with the same keys, so the built-ins win.
        JSONObject json = new JSONObject(map);
        json.put("event.id", eventId);
        json.put("automation.name", automationName);
        json.put("automation.id", automationId.toString());

        return json.toString();
    }

    /**
     * Non-automation subscriptions get the identity function. Message fields and automation
     * globals are merged, with message values winning on duplicate keys. An absent automation id
     * becomes null, which makes the helper fall back to map-only lookup despite the event id.
     */
    public static Function<String, String> createSubstitutor(IFMENotification notification, IFMESubscription subscription)
    {
        if (!subscription.isAutomationComponent()) {
            return Function.identity();
        }

        UUID eventId = notification.getEventId();

        Map<String, String> map = joinMaps(notification.getMessage(), subscription.getAutomationGlobals());
        String automationName = subscription.getAutomationName();
        UUID automationId = subscription.getAutomationId().orElse(null);

        return SubstitutorUtils.createEventSubstitutor(eventId, map, automationName, automationId);
    }


    /**
     * When one argument is empty, the other argument itself is returned, so the result may be a
     * caller's map rather than a new one. Otherwise a new map is built where map1 wins on
     * duplicate keys: {a=1} and {a=2,b=3} give {a=1,b=3}.
     */
    public static Map<String, String> joinMaps(Map<String, String> map1, Map<String, String> map2) {
        if (map2.isEmpty()) return map1;
        if (map1.isEmpty()) return map2;
        return Stream.of(map1, map2)
                .flatMap(it -> it.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
    }

    public static Function<String, String> createGlobalsSubstitutor(final Map<String, String> map)
    {
        StrSubstitutor sub = createSubstitutorHelper(null, map, null, null);
        return createSubstitutorFunction(sub);
    }
    
    public static Function<String, String> createAutomationSubstitutor(final Map<String, String> map, final String automationName, final UUID automationId)
    {
        StrSubstitutor sub = createSubstitutorHelper(null, map, automationName, automationId);
        return createSubstitutorFunction(sub);
    }
    
    public static Function<String, String> createEventSubstitutor(final UUID eventId, final Map<String, String> map, final String automationName, final UUID automationId)
    {
        StrSubstitutor sub = createSubstitutorHelper(eventId, map, automationName, automationId);
        return createSubstitutorFunction(sub);
    }

    /**
     * StrSubstitutor throws IllegalStateException on a cyclic reference, such as {a} resolving to
     * {a}. In that case the input is returned as is.
     */
    private static Function<String, String> createSubstitutorFunction(StrSubstitutor sub)
    {
        return  substring -> {
            try
            {
                return sub.replace(substring);
            }
            catch(IllegalStateException e)
            {
                // substitution failed, keep the input unchanged
                return substring;
            }
        };
    }
    
    /**
     * Runs two passes over the same lookup chain: plain braces first, then
     * <opencurly>name<closecurly> markers. Marker values go through FMEParsableTextEncode before
     * insertion, while plain-pass values are inserted unencoded.
     */
    public static Function<String, String> createSubstitutorWithFMEParsableText(IFMENotification notification, IFMESubscription subscription)
    {
        if (!subscription.isAutomationComponent()) {
            return Function.identity();
        }

        UUID eventId = notification.getEventId();

        Map<String, String> map = joinMaps(notification.getMessage(), subscription.getAutomationGlobals());
        String automationName = subscription.getAutomationName();
        UUID automationId = subscription.getAutomationId().orElse(null);
        
        StrSubstitutor plain = createSubstitutorHelper(eventId, map, automationName, automationId);
        
        StrLookup FMEParsableTextLookup = new StrLookup()
        {
            @Override
            public String lookup(String key)
            {
                // Reuses the plain substitutor's resolver, so both passes resolve a name to the
                // same value before encoding.
                return FMEParsableTextUtil.FMEParsableTextEncode(plain.getVariableResolver().lookup(key));
            }
        };
        
        StrSubstitutor FMEParsableText = new Substitutor(FMEParsableTextLookup, FMEParsableTextPrefix, FMEParsableTextSuffix, '\0', true);
        
        return value -> {
            // The second pass scans the whole output of the first, so markers that appear in
            // values inserted by the plain pass are resolved too.
            return FMEParsableText.replace(plain.replace(value));
        };
    }

    // All these tricks are for enabling recursive variables
    private static final class Substitutor extends StrSubstitutor 
    {
        /**
         * Selects which marker pair, and which form of the source, determineVariablePrefixMatcher
         * checks; it is false for the plain pass.
         */
        private boolean isFMEParsableText = false;
        
        Substitutor(StrLookup variableResolver, StrMatcher prefixMatcher,
                StrMatcher suffixMatcher, char escape) {
            super(variableResolver, prefixMatcher, suffixMatcher, escape);
            // Lets variable names themselves contain variables, which StrSubstitutor resolves
            // inner-first.
            setEnableSubstitutionInVariables(true);
        }
        
        Substitutor(StrLookup variableResolver, StrMatcher prefixMatcher,
                StrMatcher suffixMatcher, char escape, boolean isFMEParsableText) {
            super(variableResolver, prefixMatcher, suffixMatcher, escape);
            setEnableSubstitutionInVariables(true);
            this.isFMEParsableText = isFMEParsableText;
        }

        /**
         * Called before each substitution, because the right matcher depends on the source. Text
         * that parses as a JSON object (after decoding markers, in the marker pass) gets the
         * leading-brace skip. Both branches apply the nesting limit. JSONObject rejects arrays, so
         * a JSON array source takes the catch branch.
         */
        private void determineVariablePrefixMatcher(String source)
        {
            try
            {
                if(isFMEParsableText)
                {
                    new JSONObject(FMEParsableTextUtil.FMEParsableTextDecode(source));
                    setVariablePrefixMatcher(maxNestedLevels(skipFirstMatchedPrefix(FMEParsableTextPrefix, FMEParsableTextSuffix), FMEParsableTextSuffix));
                }
                else
                {
                    new JSONObject(source);
                    setVariablePrefixMatcher(maxNestedLevels(skipFirstMatchedPrefix(prefix, suffix), suffix));
                }
                
            }
            catch(JSONException e)
            {
                // Not valid JSON: the leading prefix is not skipped
                if(isFMEParsableText) setVariablePrefixMatcher(maxNestedLevels(FMEParsableTextPrefix, FMEParsableTextSuffix));
                else setVariablePrefixMatcher(maxNestedLevels(prefix, suffix));
            }
        }
        
        public String replace(String source) 
        {
            try
            {
                // The chosen matcher is stored on this instance and stays in effect until the next
                // replace call sets it again.
                determineVariablePrefixMatcher(source);
                return super.replace(source);
            }
            catch(IllegalStateException e)
            {
                return source;
            }
        }
    }
}
