package COM.elrolix.fmeserver.webui;

import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;

import org.json.JSONObject;

public final class Util
{
    /**
     * Constant indicating a standard UTF-8 charset.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * Constructs an instance of a map from a string array of key-value
     * pairs.  The array must have an even number of elements, or else
     * an IllegalArgumentException will be thrown.
     * 
     * @param vMapElements  The vector of key-value pair elements for
     *                      the map.
     * @return The map.
     */
    public static Map<String,String> mapmake(String ... vMapElements)
    {
        if ((vMapElements.length & 1) != 0)
            throw new IllegalArgumentException("Argument list must be an even quantity of key/value pairs");
 
        Map<String,String> map = new HashMap<String,String>(vMapElements.length/2);
        
        for (int c = 0; c < vMapElements.length; c += 2)
            map.put(vMapElements[c], vMapElements[c+1]);
        
        return map;
    }

    
    /**
     * Constructs a string of n repeated characters.
     * 
     * @param n The number of repetitions required.
     * @param ch The character to fill with.
     * @return A string of n repetitions of character 'ch'.
     */
    public static String fill(int n, char ch)
    {
        char[] vch = new char[n];
        Arrays.fill(vch, ch);
        return new String(vch);
    }

    /**
     * Converts the specified object, using a serialization engine for Java objects,
     * into a string representation of a JSON object.
     * 
     * @param o     The object to serialize into a JSON string.
     * @param ser   The serialization engine used to produce the JSON representation.
     * @return The string represntation of the object.
     * @throws JspException If a serialization error occurred.
     */
    public static String toJSON(Object o, ServiceTypeSerializer ser) throws JspException
    {
        try
        {
            Object obj = ser.serialize(o);
            if (obj instanceof String)
                return JSONObject.quote((String)obj);
            else
                return obj.toString();
        }
        catch (SerializeException e)
        {
            throw new JspException(e);
        }
    }    
    
    public static String capitalize(String s)
    {
        if(s==null || s.length()==0)
            return s;
        else
            return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
    
    public static boolean regexTester(String sPattern, String sValue)
    {
        try
        {
            return Pattern.matches(sPattern, sValue);
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
}
