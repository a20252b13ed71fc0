package COM.elrolix.fmeserver.automations;

import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.utility.FMEParsableTextUtil;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.json.JSONException;
import org.json.JSONObject;

public class SubstitutorUtils
{
   private static final StrMatcher prefix = StrMatcher.charMatcher('{');

   private static final StrMatcher suffix = StrMatcher.charMatcher('}');

   private static final StrMatcher FMEParsableTextPrefix = StrMatcher.stringMatcher("<opencurly>");

   private static final StrMatcher FMEParsableTextSuffix = StrMatcher.stringMatcher("<closecurly>");

   private static final int maxNestedLevels = 3;

   /**
    * Returns a {@link StrMatcher} that does not match a prefix when the enclosed value is a correctly parsable JSON string. This allows a value to contain both
    * opencurly and closecurly characters without the substitutor length out of bounds exception being thrown whilst ensuring that only the correct opencurly and
    * closecurly characters are really parsed.
    *
    * @param prefix the prefix {@link StrMatcher}
    * @param suffix the suffix {@link StrMatcher}
    * @param isFMEParsableText - true if the substitutor has been configured to use FMEParsableText matchers
    * @return the circumfix {@link StrMatcher}appropriate for the provided substitutor
    */
   private static StrMatcher skipJsonPrefix( StrMatcher prefix, StrMatcher suffix, boolean isFMEParsableText )
   {
      return new StrMatcher()
      {
         @Override
         public int isMatch( char[] buffer, int pos, int bufferStart, int bufferEnd )
         {
            final int match = prefix.isMatch( buffer, pos, bufferStart, bufferEnd );
            if( match > 0 )
            {
               int i = pos + match;
               final Deque<Integer> prefixIndexList = new ArrayDeque<>();
               //Add the first prefix index as we are going to pop elements from the list.
               prefixIndexList.addLast( (i - match) );

               while( i < bufferEnd )
               {
                  final int matchPrefix = prefix.isMatch( buffer, i, bufferStart, bufferEnd );

                  if( matchPrefix > 0 )
                  {
                     i += matchPrefix; // Move index beyond the opening brace

                     //Keep track of all the prefix so we can filter out the last one.
                     prefixIndexList.addLast( i - matchPrefix );
                  }
                  else
                  {
                     final int matchSuffix = suffix.isMatch( buffer, i, bufferStart, bufferEnd );

                     if( matchSuffix > 0 )
                     {
                        //Get the last element of the lest as it represents the prefix that we are going to match the suffix with.
                        final int latestPrefixIndex = prefixIndexList.removeLast();
                        //If the list is empty after the last removal we can get the enclosed string and test its json parsability.
                        if( prefixIndexList.isEmpty() )
                        {
                           final String enclosedString = new String( buffer, latestPrefixIndex, i - latestPrefixIndex + matchSuffix );
                           try
                           {
                              if( isFMEParsableText )
                              {
                                 new JSONObject( FMEParsableTextUtil.FMEParsableTextDecode( enclosedString ) );
                              }
                              else
                              {
                                 new JSONObject( enclosedString );
                              }

                              return 0;
                           }
                           catch( JSONException ignored )
                           {
                              return match;
                           }
                        }
                        else
                        {
                           //Move index ahead of suffix
                           i += matchSuffix;
                        }
                     }
                     else
                     {
                        i++;
                     }
                  }
               }
            }

            return match;
         }
      };
   }

   /**
    * Returns a {@link StrMatcher} that does not match a prefix when more than maxNestedLevels of 3 further prefixes are found before the next suffix.
    *
    * @param prefix the prefix {@link StrMatcher}
    * @param suffix the suffix {@link StrMatcher}
    * @return the circumfix {@link StrMatcher} appropriate for the provided substitutor
    */
   private static StrMatcher maxNestedLevels( StrMatcher prefix, StrMatcher suffix )
   {
      //This skips the substitution of all levels above level 3
      return new StrMatcher()
      {
         @Override
         public int isMatch( char[] buffer, int pos, int bufferStart, int bufferEnd )
         {
            final int match = prefix.isMatch( buffer, pos, bufferStart, bufferEnd );
            if( match > 0 )
            {
               int nestedCount = 0;
               int i = pos + match;

               while( i < bufferEnd )
               {
                  final int matchPrefix = prefix.isMatch( buffer, i, bufferStart, bufferEnd );
                  if( matchPrefix > 0 )
                  {
                     nestedCount++;
                     i += matchPrefix; // Move index beyond the opening brace
                  }
                  else
                  {
                     final int matchSuffix = suffix.isMatch( buffer, i, bufferStart, bufferEnd );

                     if( matchSuffix > 0 )
                     {
                        if( nestedCount > maxNestedLevels )
                        {
                           return 0;
                        }

                        return match;
                     }

                     i++;
                  }
               }
            }

            return match;
         }
      };
   }

   private static StrSubstitutor createSubstitutorHelper( UUID eventId, Map<String, String> automationParameters, Map<String, String> deploymentParams,
                                                          String automationName, UUID automationId )
   {
      final StrLookup plainLookup = new StrLookup()
      {
         @Override
         public String lookup( String key )
         {
            if( automationId == null )
            {
               return constantsLookup( key, automationParameters, deploymentParams );
            }

            if( eventId == null )
            {
               return automationLookup( key, automationParameters, deploymentParams, automationName, automationId );
            }

            return eventLookup( key, eventId, automationParameters, deploymentParams, automationName, automationId );
         }
      };

      return new Substitutor( plainLookup, prefix, suffix, '\0' );
   }

   private static String eventLookup( String key, UUID eventId, Map<String, String> automationParameters, Map<String, String> deploymentParams,
                                      String automationName, UUID automationId )
   {
      switch( key )
      {
         case "all":
            return createEventAsJson( eventId, automationParameters, automationName, automationId );
         case "event.id":
            return eventId.toString();
         default:
            return automationLookup( key, automationParameters, deploymentParams, automationName, automationId );
      }
   }

   private static String automationLookup( String key, Map<String, String> automationParameters, Map<String, String> deploymentParams, String automationName,
                                           UUID automationId )
   {
      switch( key )
      {
         case "automation.name":
            return automationName;
         case "automation.id":
            return automationId.toString();
         default:
            return constantsLookup( key, automationParameters, deploymentParams );
      }
   }

   private static String constantsLookup( String key, Map<String, String> automationParameters, Map<String, String> deploymentParams )
   {
      // Automation parameters take priority over deployment parameters
      final Map<String, String> map = joinMaps( automationParameters, deploymentParams );
      return map.get( key );
   }

   private static String createEventAsJson( UUID eventId, Map<String, String> map, String automationName, UUID automationId )
   {
      final JSONObject json = new JSONObject( map );
      json.put( "event.id", eventId );
      json.put( "automation.name", automationName );
      json.put( "automation.id", automationId.toString() );

      return json.toString();
   }

   public static Function<String, String> createSubstitutor( IFMENotification notification, IFMESubscription subscription )
   {
      if( !subscription.isAutomationComponent() )
      {
         // Not an automation component, so no variable substitution is done
         return Function.identity();
      }

      final UUID eventId = notification.getEventId();
      final Map<String, String> map = joinMaps( notification.getMessage(), subscription.getAutomationGlobals() );
      final String automationName = subscription.getAutomationName();
      final UUID automationId = subscription.getAutomationId().orElse( null );

      return createEventSubstitutor( eventId, map, subscription.getAutomationDeploymentParams(), automationName, automationId );
   }

   public static Map<String, String> joinMaps( Map<String, String> map1, Map<String, String> map2 )
   {
      if( map2.isEmpty() )
      {
         return map1;
      }

      if( map1.isEmpty() )
      {
         return map2;
      }

      return Stream.of( map1, map2 )
                   .flatMap( it -> it.entrySet().stream() )
                   .collect( Collectors.toMap( Map.Entry::getKey, Map.Entry::getValue, ( a, b ) -> a ) );
   }

   public static Function<String, String> createAutomationParametersSubstitutor( Map<String, String> automationParameters, Map<String, String> deploymentParams )
   {
      return createSubstitutorFunction( createSubstitutorHelper( null, automationParameters, deploymentParams, null, null ) );
   }

   public static Function<String, String> createAutomationSubstitutor( Map<String, String> automationParameters, Map<String, String> deploymentParams,
                                                                       String automationName, UUID automationId )
   {
      return createSubstitutorFunction( createSubstitutorHelper( null, automationParameters, deploymentParams, automationName, automationId ) );
   }

   public static Function<String, String> createEventSubstitutor( UUID eventId, Map<String, String> automationParameters, Map<String, String> deploymentParams,
                                                                  String automationName, UUID automationId )
   {
      return createSubstitutorFunction( createSubstitutorHelper( eventId, automationParameters, deploymentParams, automationName, automationId ) );
   }

   public static Function<String, String> createEventSubstitutor( UUID eventId, Map<String, String> map, String automationName, UUID automationId )
   {
      return createEventSubstitutor( eventId, map, Collections.emptyMap(), automationName, automationId );
   }

   private static Function<String, String> createSubstitutorFunction( StrSubstitutor sub )
   {
      return key -> {
         try
         {
            return sub.replace( key );
         }
         catch( IllegalStateException e )
         {
            // Leave the value as-is when substitution fails.
            return key;
         }
      };
   }

   /**
    * Creates a two-stage substitution function.
    * <dl>
    *   <dt>First stage</dt>
    *   <dd>The variables enclosed within normal curly braces (ie. &#123;&#125;) are substituted with their plain values.</dd>
    *   <dt>Second stage</dt>
    *   <dd>The variables enclosed within FMEParsableText curly braces, i.e. &lt;opencurly&gt; and &lt;closecurly&gt;, are substituted with their
    *   FMEParsableText encoded values.</dd>
    * </dl>
    *
    * <p><strong>NOTE:</strong> The normal substitution is applied first, and its result is passed to the FMEParsableText substitution.</p>
    *
    * @param notification FME Server notification whose parameters will be used as variables
    * @param subscription Notification subscription, typically for automation processing
    * @return a string substituting function applying both stages, or the identity function if the subscription is not an automation component.
    */
   public static Function<String, String> createSubstitutorWithFMEParsableText( IFMENotification notification, IFMESubscription subscription )
   {
      if( !subscription.isAutomationComponent() )
      {
         // Not an automation component, so no variable substitution is done
         return Function.identity();
      }

      final UUID eventId = notification.getEventId();
      final Map<String, String> map = joinMaps( notification.getMessage(), subscription.getAutomationGlobals() );
      final String automationName = subscription.getAutomationName();
      final UUID automationId = subscription.getAutomationId().orElse( null );

      final StrSubstitutor plain = createSubstitutorHelper( eventId, map, subscription.getAutomationDeploymentParams(), automationName, automationId );

      final StrLookup FMEParsableTextLookup = new StrLookup()
      {
         @Override
         public String lookup( String key )
         {
            return FMEParsableTextUtil.FMEParsableTextEncode( plain.getVariableResolver().lookup( key ) );
         }
      };

      StrSubstitutor FMEParsableText = new Substitutor( FMEParsableTextLookup, FMEParsableTextPrefix, FMEParsableTextSuffix, '\0', true );

      return value -> FMEParsableText.replace( plain.replace( value ) );
   }

   /**
    * Helper sub-class of the StrSubstitutor which enables substitution in variables and whose {@link #replace(String)} method returns the source unchanged
    * when substitution fails.
    *
    */
   private final static class Substitutor extends StrSubstitutor
   {
      private boolean isFMEParsableText = false;

      Substitutor( StrLookup variableResolver, StrMatcher prefixMatcher, StrMatcher suffixMatcher, char escape )
      {
         super( variableResolver, prefixMatcher, suffixMatcher, escape );

         setEnableSubstitutionInVariables( true );
      }

      Substitutor( StrLookup variableResolver, StrMatcher prefixMatcher, StrMatcher suffixMatcher, char escape, boolean isFMEParsableText )
      {
         super( variableResolver, prefixMatcher, suffixMatcher, escape );

         setEnableSubstitutionInVariables( true );

         this.isFMEParsableText = isFMEParsableText;
      }

      private void determineVariablePrefixMatcher()
      {
         if( isFMEParsableText )
         {
            setVariablePrefixMatcher( maxNestedLevels( skipJsonPrefix( FMEParsableTextPrefix, FMEParsableTextSuffix, true ), FMEParsableTextSuffix ) );
         }
         else
         {
            setVariablePrefixMatcher( maxNestedLevels( skipJsonPrefix( prefix, suffix, false ), suffix ) );
         }
      }

      @Override
      public String replace( final String source )
      {
         try
         {
            determineVariablePrefixMatcher();

            return super.replace( source );
         }
         catch( IllegalStateException e )
         {
            return source;
         }
      }
   }
}
