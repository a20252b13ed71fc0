package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnection;
import COM.elrolix.utility.SafeDateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains static utility routines required by the FMEServer API
 *
 */
public class FMEServerUtils
{
   /**
    * Keep each character list in step with its regex below. The app resource set differs only by
    * allowing '|'.
    */
   public static final String kDefIllegalNameCharacters = "\\/:*?\"<>|&='+%#"; //Characters that are disallowed for name of an entity
   private final static String kDefIllegalNamePattern = "[\\\\/:\\*\\?\"<>|&='\\+%#]";
   public static final String kDefIllegalAppResNameCharacters = "\\/:*?\"<>&='+%#"; //Characters that are disallowed for appresource
   private final static String kDefIllegalAppResNamePattern = "[\\\\/:\\*\\?\"<>&='\\+%#]";
   private static final String kFMEServerDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

   protected FMEServerUtils()
   {
   }
   
   public static String prettyUpString(String origVal)
   {
       // Maps null to "" and returns any other value unchanged.
       return (origVal == null)? "": origVal;
   }
   
   
   /**
    * Returns if the specified string name is legal or not legal;
    * does not contain \ / : * ? " < > | & = ' + % #
    *
    */
   public static boolean isLegalName(String fileName)
   {
      // A single illegal character anywhere rejects the name. An empty name is legal, and a null
      // name throws.
      Pattern p = Pattern.compile(kDefIllegalNamePattern);
      Matcher m = p.matcher(fileName);
      
      if (m.find())
      {
         return false;
      }
      
      return true;
   }

   /**
    * Replaces each character that isLegalName rejects with the given replacement.
    */
   public static String replaceInvalidCharacters(String name, String replacement)
   {
      return name.replaceAll(kDefIllegalNamePattern, Matcher.quoteReplacement(replacement));
   }
   
   /**
    * Returns if the specified string name is legal or not as file for application resources;
    * does not contain \ / : * ? " < > & = ' + % #
    *
    */
   public static boolean isLegalAppResourceName(String fileName)
   {
      Pattern p = Pattern.compile(kDefIllegalAppResNamePattern);
      Matcher m = p.matcher(fileName);
      
      if (m.find())
      {
         return false;
      }
      
      return true;
   }  
   
   /**
    * Each char becomes unpadded hex of variable width, e.g. "\tA" gives "9" + "41" = "941". The
    * output therefore cannot be split back into characters reliably. A null input throws.
    */
   public static String encodeToHex(String input){
	   StringBuffer buf = new StringBuffer();
	   for(int i=0; i<input.length();i++){
		   int ch = (int)input.charAt(i);
		   buf.append(Integer.toHexString(ch));
	   }

	   return buf.toString().toUpperCase();
   }
   
   public static Date parseDateValue(String dateVal)
   {
      // Null, empty or unparsable input all return null.
      if (dateVal == null || dateVal.equalsIgnoreCase("")) 
      {
         return null;
      } 
      else 
      {
      // English locale is used for the parsing
         SafeDateTimeFormatter safeDateVal = new SafeDateTimeFormatter(Locale.ENGLISH, TimeZone.getDefault());
         Date safeDate = safeDateVal.getDate(dateVal);
         
         if (safeDate == null)
         {
            return null;
         }
         
         return new Date(safeDate.getTime());         
      }
   }
   
    /**
     * Format a date into the default FME Server format.
     * 
     * @param dateToFormat
     * @return the formatted date or an empty string if null date is passed
     */
   public static String formatDate(Date dateToFormat) {
       String ret = "";
       
       if (dateToFormat != null) {       
           // English locale is always used to format the date value
           SafeDateTimeFormatter dateTimeFormatter = new SafeDateTimeFormatter(Locale.ENGLISH, TimeZone.getDefault());       
           ret = dateTimeFormatter.getDateTime(dateToFormat);
       }
       return ret;
   }
   
   public static Date toDate(String dateVal)
   {
      if (dateVal == null || dateVal.equalsIgnoreCase("")) 
      {
         return null;
      } 
      else 
      {
         // toDate and fromDate use the fixed pattern yyyy-MM-dd HH:mm:ss, so milliseconds are lost
         // on a round trip.
         SafeDateTimeFormatter safeDateVal = new SafeDateTimeFormatter(kFMEServerDateTimeFormat, Locale.ENGLISH, TimeZone.getDefault());
         Date safeDate = safeDateVal.getDate(dateVal);
         
         if (safeDate == null)
         {
            return null;
         }
         
         return new Date(safeDate.getTime());         
      }
   }
   
    /**
     * Format a the given date to the default FME Server format.
     * 
     * @param toFormat
     * @return the formatted date or an empty string if null date is passed
     */   
   public static String fromDate(Date toFormat) {
       String ret = "";
       
       if (toFormat != null) {       
           // English locale is always used to format the date value
           SafeDateTimeFormatter dateTimeFormatter = new SafeDateTimeFormatter(kFMEServerDateTimeFormat, Locale.ENGLISH, TimeZone.getDefault());       
           ret = dateTimeFormatter.getDateTime(toFormat);
       }
       return ret;
   }   

   /**
    * Converts a map into a single base64 encoded string (see FMENamedConnection).
    */
   public static String mapToBase64EncodedString(Map<String, String> mapVal) {
       return FMENamedConnection.mapToBase64EncodedString(mapVal);
   }

   /**
    * Converts a base64 encoded string back into a map; null or malformed text gives an empty map.
    */
   public static Map<String, String> base64EncodedStringToMap(String base64Str) {
       return FMENamedConnection.base64EncodedStringToMap(base64Str);
   }

   /**
    * A tag name is legal when it is not null, has no comma or colon and passes isLegalName.
    */
   public static boolean isLegalTagName(String tagName) {
       return tagName != null && !tagName.contains(",") && !tagName.contains(":") && isLegalName(tagName);
   }

   public static String getLogFileNameFromJobID(long jobID) {
       return FMEJob.getLogFileBaseNameFromJobID(jobID);
   }

   public static boolean containsNullByteCharacters(String value) {
       return value != null && value.indexOf('\0') >= 0;
   }

   public static String removeNullByteCharacters(String value) {
       return value == null ? null : value.replace("\0", "");
   }

   /**
    * A stream filter that keeps the first element of each distinct combination of the given keys.
    */
   @SafeVarargs
   public static <T> Predicate<T> distinctByAttributes(Function<? super T, ?>... keyExtractors) {
       Set<List<Object>> seen = ConcurrentHashMap.newKeySet();
       return element -> {
           List<Object> key = new ArrayList<>();
           for (Function<? super T, ?> extractor : keyExtractors) {
               key.add(extractor.apply(element));
           }
           return seen.add(key);
       };
   }
}
