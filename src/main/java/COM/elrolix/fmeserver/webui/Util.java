package COM.elrolix.fmeserver.webui;

import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.jsp.JspException;

import org.json.JSONObject;

/**
 * Utility functions.
 */
public final class Util {
    /** Utf8 character set */
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * All of these fit in int: DAYS_MS is 86,400,000 and GB_B is 1,073,741,824. Dividing a long by
     * them promotes to long.
     */
    private static final int SECONDS_MS = 1000;
    private static final int MINUTES_MS = 60 * SECONDS_MS;
    private static final int HOURS_MS = 60 * MINUTES_MS;
    private static final int DAYS_MS = 24 * HOURS_MS;

    private static final int KB_B = 1024;
    private static final int MB_B = 1024 * KB_B;
    private static final int GB_B = 1024 * MB_B;

    /**
     * Utility to turn map entries into sorted sets.
     * 
     * @param map
     * @return the entries of the Map as a sorted sets of entries.
     */
    public static <V> Set<Map.Entry<String, V>> sortedMapEntries(Map<String, V> map) {
        // Keys that differ only in case collapse into one entry, and which value survives depends
        // on the input map's iteration order. A null key throws NullPointerException in compare.
        SortedMap<String, V> sorted = new TreeMap<String, V>(new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        sorted.putAll(map);
        return sorted.entrySet();

    }

    /**
     * The constant names are lowercase because callers pass the unit name as a string to valueOf.
     * "Seconds" would throw IllegalArgumentException.
     */
    private enum DurationGranularity {
        milliseconds, seconds, minutes, hours, days
    };

    /**
     * @param nSize
     *            a number representing a file size
     * @return a string with a nice size suffix GB, MB, KB orwith B if no GB,MB or KB
     * 
     */
    public static String formatSize(long nSize) {
        // This truncates rather than rounds, so 1,610,612,736 gives "1GB" and 1,536 gives "1KB".
        // Negative sizes fall through to the raw "B" form.
        long n = nSize / GB_B;
        if (n > 0) {
            return n + "GB";
        }

        n = nSize / MB_B;
        if (n > 0) {
            return n + "MB";
        }

        n = nSize / KB_B;
        if (n > 0) {
            return n + "KB";
        }

        return nSize + "B";
    }

    /**
     * Format a duration expressed in milliseconds into nice readable format such as 1d,
     * 1h, 1m, 1s, 1ms or a combination of...
     * 
     * @param nDuration
     *            a number expressed in millisecond
     * @param sGranularity
     *            the name of the smallest unit to show
     * @return the formatted duration.
     */
    public static String formatDuration(long nDuration, String sGranularity) {
        return formatDuration(nDuration, DurationGranularity.valueOf(sGranularity));
    }

    /**
     * Format a duration expressed in milliseconds into nice readable format such as 1d,
     * 1h, 1m, 1s, 1ms or a combination of...
     * 
     * @param nDuration
     *            a number expressed in millisecond
     * @param granularity
     *            the smallest unit to show
     * @return the formatted duration.
     */
    private static String formatDuration(long nDuration, DurationGranularity granularity) {

        // Each switch below runs only when the granularity is at or finer than its unit. Example:
        // 90,061,001 with "seconds" gives "1d, 1h, 1m, 1s", and the leftover 1 ms is dropped. A
        // duration smaller than the granularity unit, such as 500 with "seconds", gives "".
        StringBuffer sb = new StringBuffer();

        // n holds the current unit between days, hours,
        // minutes, secoonds and milliseconds
        //
        // if switch statment does not has a break statement
        // it is intentionnal. Each case should end in fallthrough
        // to just below it in the hierachy.
        switch (granularity) {
        case days:
        case hours:
        case minutes:
        case seconds:
        case milliseconds: {
            long n = nDuration / DAYS_MS;
            if (n > 0) {
                sb.append(n);
                sb.append("d, ");
                nDuration = nDuration % DAYS_MS;
            }
        }
        }

        switch (granularity) {
        case hours:
        case minutes:
        case seconds:
        case milliseconds: {
            long n = nDuration / HOURS_MS;
            if (n > 0) {
                sb.append(n);
                sb.append("h, ");
                nDuration = nDuration % HOURS_MS;
            }
        }
        }

        switch (granularity) {
        case minutes:
        case seconds:
        case milliseconds: {
            long n = nDuration / MINUTES_MS;
            if (n > 0) {
                sb.append(n);
                sb.append("m, ");
                nDuration = nDuration % MINUTES_MS;
            }
        }
        }

        switch (granularity) {
        case seconds:
        case milliseconds: {
            long n = nDuration / SECONDS_MS;
            if (n > 0) {
                sb.append(n);
                sb.append("s, ");
                nDuration = nDuration % SECONDS_MS;
            }
        }
        }

        switch (granularity) {
        case milliseconds: {
            // Zero milliseconds are shown only when nothing else was written, so a duration of 0
            // gives "0ms".
            if (nDuration <= 0 && sb.length() != 0) {
                break;
            }
            sb.append(nDuration);
            sb.append("ms, ");
        }
        }

        if (sb.length() > 0) {
            // This strips the trailing ", " left by the last unit appended.
            sb.delete(sb.length() - 2, sb.length());
        }

        return sb.toString();
    }

    /**
     * Creates a map out of the specified list of elements. The number of arguments must be
     * even.<br>
     * Example:<br>
     * <br>
     * <code>mapmake("k1", "v1", "k2", "v2") =<i>Map[ "k1"="v1"; "k2"="v2" ]</i></code><br>
     * 
     * @param vs
     *            the list of elements
     * @return the map from the elements
     */
    public static Map<String, String> mapmake(String... vs) {
        // With an odd count the last key would have no value, so the call is rejected.
        if (vs.length % 2 != 0) {
            throw new IllegalArgumentException("Argument list must be an even quantity of key/value pairs");
        }

        Map<String, String> map = new HashMap<String, String>(vs.length / 2);
        for (int c = 0; c < vs.length; c += 2) {
            // For duplicate keys the later value wins. HashMap accepts null keys and values.
            map.put(vs[c], vs[c + 1]);
        }
        return map;
    }

    /** fill a string with a specified character */
    public static String fill(int n, char ch) {
        // A negative n throws NegativeArraySizeException.
        char[] vch = new char[n];
        Arrays.fill(vch, ch);
        return new String(vch);
    }

    public static String toJSON(Object o, ServiceTypeSerializer ser) throws JspException {
        try {
            Object obj = ser.serialize(o);
            // A String result is quoted and escaped as a JSON string literal. Any other result is
            // emitted through toString as-is.
            if (obj instanceof String) {
                return JSONObject.quote((String)obj);
            }
            return obj.toString();
        }
        catch (SerializeException e) {
            // The exception is wrapped in JspException so JSP callers can propagate it.
            throw new JspException(e);
        }
    }
    
    public static String capitalize( String s ) {
        if ( s == null || s.length() == 0 ) {
            return s;
        }
        // The rest is lowercased, so "hELLO" becomes "Hello". Both case changes use the default
        // locale.
        return s.substring( 0, 1 ).toUpperCase() + s.substring( 1 ).toLowerCase();
    }
}
