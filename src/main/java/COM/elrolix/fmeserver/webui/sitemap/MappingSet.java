/*
 * Turns wildcard URI mappings into regular expressions and tests URIs against them. addMapping
 * rejects strings containing characters other than letters, digits, underscore, whitespace, slash,
 * dot, hyphen and asterisk. It then escapes slash, dot and hyphen, turns ** into .* and a single *
 * into [^/]*. matches returns true as soon as any stored pattern matches the whole URI, and false
 * for an empty set.
 */
package COM.elrolix.fmeserver.webui.sitemap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MappingSet {
    private final static Pattern PTN_ESCAPE_CHARS = Pattern.compile(
            "[\\/\\.\\-]|\\*{1,2}");
    private final static Pattern PTN_VALID_MAPPING = Pattern.compile(
            "[\\/\\w\\.\\s\\*\\-\\d]+", Pattern.CASE_INSENSITIVE);
    
    private final Collection<Pattern> mappings_ = new ArrayList<Pattern>();
    
    
    // Syntax checking

    public static boolean isMappingValid(String sMapping) {
        return PTN_VALID_MAPPING.matcher(sMapping).matches();
    }

    // Working methods of the mapping set
    
    public boolean isEmpty() {
        return mappings_.isEmpty();
    }

    public boolean matches(String sURI) {
        for (Iterator<Pattern> it = mappings_.iterator(); it.hasNext(); ) {
            if (it.next().matcher(sURI).matches()) return true;
        }
        return false;
    }

    public void addMapping(String sMapping) {
        if (!isMappingValid(sMapping)) throw new IllegalArgumentException(
                "Invalid mapping syntax, contains illegal characters: " + sMapping);

        // Let's convert this mapping to a regular expression
        Matcher m = PTN_ESCAPE_CHARS.matcher(sMapping);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String sma = m.group();
            char ch;
            switch (ch = sma.charAt(0)) {
            case '*':
                if (sma.equals("**")) {
                    m.appendReplacement(sb, ".*");
                } else {
                    m.appendReplacement(sb, "[^/]*");
                }
                break;

            default:
                // appendReplacement treats a backslash as an escape, so the doubled backslash
                // writes a single literal backslash before the character.
                m.appendReplacement(sb, "\\\\" + ch);
            }
        }
        m.appendTail(sb);
        
        // Patterns are kept in insertion order, and matches uses Matcher.matches, so the whole URI
        // must fit a pattern, not just a prefix.
        mappings_.add(Pattern.compile(sb.toString()));
    }
    
    public String toString() {
        return mappings_.toString();
    }
}
// end of class MappingSet
