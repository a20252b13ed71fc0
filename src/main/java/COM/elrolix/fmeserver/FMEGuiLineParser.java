/*
 * Turns one GUI line of text into a GuiLine record. parseGuiLine splits the line with
 * tokenizeLine, which honours double quotes and backslashes, and rejects anything whose first
 * token is not GUI. It then reads leading flag keywords, then the type and name. For types in a
 * config family recognised by the has...ConfigString helpers it reads one token of auxiliary data,
 * and it joins whatever remains into the description. The parser keeps no state between calls, so
 * one instance can parse any number of lines.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
   Utility class for parsing gui lines.
*/
public class FMEGuiLineParser 
{
  // Data Structure for gui line values
  public class GuiLine
  {
    /**
     * Parameter name, taken from the token right after the type.
     */
    public String name;
    /**
     * Type keyword with any _OR_ATTR removed; it selects which config family, if any, consumes an
     * aux token.
     */
    public String type;
    public String description;
    public boolean isOptional;
    public boolean isWholeLine;
    public boolean isDisabledOnly;
    public boolean isAlwaysEnabled;
    public boolean isForceDefs;
    public boolean isIgnore;
    /**
     * Token following the name for config-family types; for NAMED_DB_CONNECTION types it is passed
     * through WWJDParser.wwjdDecode first. It stays empty for every other type.
     */
    public String auxData;
    /**
     * For config-family types this is set by whether the plain or the _ENCODED variant matched;
     * otherwise it is true exactly when the type ends in _ENCODED.
     */
    public boolean isEncoded;
    /**
     * DEFAULT unless the type matched a config family, in which case it names that family, e.g.
     * SINGLECHOICE_CONFIG.
     */
    public String optionsType;

    public GuiLine()
    {
      name = "";
      type = "";
      description = "";
      isOptional = false;
      isWholeLine = false;
      isDisabledOnly = false;
      isAlwaysEnabled = false;
      isForceDefs = false;
      isIgnore = false;
      auxData = "";
      isEncoded = false;
      optionsType = "DEFAULT";
    }
  }

  ////////////////////////////////////////////////////////////////////////
  //
  //    Constructor
  //
  ////////////////////////////////////////////////////////////////////////
    
  public FMEGuiLineParser()
  {
  }

  ////////////////////////////////////////////////////////////////////////
  //
  //    Public Methods
  //
  ////////////////////////////////////////////////////////////////////////

  //-------------------------------------------------------------------
  /**
     Parse a line & return fields.
    
     @param guiLine The gui line to parse.
     @return Returns the data structured parsed.
  */ 
  //-------------------------------------------------------------------
  public GuiLine parseGuiLine(String guiLine)
  {
    GuiLine gui = new GuiLine();
    gui.isOptional = false;
    gui.isWholeLine = false;
    gui.isDisabledOnly = false;
    gui.isAlwaysEnabled = false;
    gui.isForceDefs = false;
    gui.isIgnore = false;

    // An unbalanced quote makes this list empty, which the check below treats as a non-GUI line.
    ArrayList<String> guiList = tokenizeLine(guiLine);

    // Make sure this line is a GUI line
    if (guiList.isEmpty() || !guiList.get(0).equals("GUI"))
    {
      // Not a GUI line, so return the empty structure
      return(gui); 
    }

    // Index 0 holds GUI, so flag scanning starts at 1.
    int count = 1;
    boolean doneFlags = false;
    // Flags may appear in any order and number. LITERAL is accepted and skipped without setting
    // anything. The first token that is not a flag keyword stops the loop with count pointing at
    // it, and that token becomes the type. For GUI OPTIONAL IGNORE TEXT X the loop sets two flags
    // and leaves count at 3.
    while ((!doneFlags) && (count < guiList.size()))    
    {
      if (guiList.get(count).equals(kParmOptional))
        gui.isOptional = true;
      else if (guiList.get(count).equals(kParmWholeLine))
        gui.isWholeLine = true;
      else if (guiList.get(count).equals(kParmDisabledOnly))
        gui.isDisabledOnly = true;
      else if (guiList.get(count).equals(kParmAlwaysEnabled))
        gui.isAlwaysEnabled = true;
      else if (guiList.get(count).equals(kParmForceDeflines))
        gui.isForceDefs = true;
      else if (guiList.get(count).equals(kParmIgnore))
        gui.isIgnore = true;
      else if (!guiList.get(count).equals(kParmLiteral))
        doneFlags = true;

      // count stays on the non-flag token so the type read below gets it.
      if (!doneFlags)
      {
        ++count;
      }
    }

    // Allow for type becoming either a file or an attribute
    while (guiList.size() < count + 2) guiList.add("");
    // The padding loop above guarantees that indexes count and count+1 exist, so a truncated line
    // such as GUI OPTIONAL yields an empty type and name instead of an IndexOutOfBoundsException.
    // Stripping _OR_ATTR turns, for example, STRING_OR_ATTR_ENCODED into STRING_ENCODED before the
    // family checks.
    gui.type = guiList.get(count).replace("_OR_ATTR", "");
    ++count;

    gui.name = guiList.get(count);
    ++count;
    // Ensures the aux-data slot exists when the name was the last token, so a config-family type
    // with no aux token gets an empty auxData.
    if (count == guiList.size()) guiList.add("");

    // Each config family is tested in its plain form, then its _ENCODED form. The matching branch
    // takes the token after the name as auxData and moves count past it, so that token is not
    // repeated in the description. Example: GUI CHOICE COLOR red%green Pick one: gives type
    // CHOICE, name COLOR, auxData red%green, optionsType SINGLECHOICE_CONFIG and description Pick
    // one.
    if (hasFileFilterConfigString(gui.type, false))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = false;
      gui.optionsType = "FILEFILTER_CONFIG";
      ++count;
    }
    else if (hasFileFilterConfigString(gui.type, true))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = true;
      gui.optionsType = "FILEFILTER_CONFIG";
      ++count;
    }
    else if (hasSingleChoiceConfigString(gui.type, false))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = false;
      gui.optionsType = "SINGLECHOICE_CONFIG";
      ++count;
    }
    else if (hasSingleChoiceConfigString(gui.type, true))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = true;
      gui.optionsType = "SINGLECHOICE_CONFIG";
      ++count;
    }
    else if (hasMultiChoiceConfigString(gui.type, false))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = false;
      gui.optionsType = "MULTICHOICE_CONFIG";
      ++count;
    }
    else if (hasMultiChoiceConfigString(gui.type, true))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = true;
      gui.optionsType = "MULTICHOICE_CONFIG";
      ++count;
    }
    else if (hasOAUTHConfigString(gui.type, false))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = false;
      gui.optionsType = "OAUTH_CONFIG";
      ++count;
    }
    else if (hasOAUTHConfigString(gui.type, true))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = true;
      gui.optionsType = "OAUTH_CONFIG";
      ++count;
    }
    else if (hasDBNamedConnectionConfigString(gui.type, false))
    {
      // Only the named database connection family decodes its aux token here; the other families
      // keep it exactly as tokenized.
      gui.auxData = WWJDParser.wwjdDecode(guiList.get(count));
      gui.isEncoded = false;
      gui.optionsType = "DBNAMEDCONNECTION_CONFIG";
      ++count;
    }
    else if (hasDBNamedConnectionConfigString(gui.type, true))
    {
      gui.auxData = WWJDParser.wwjdDecode(guiList.get(count));
      gui.isEncoded = true;
      gui.optionsType = "DBNAMEDCONNECTION_CONFIG";
      ++count;
    }
    else if (hasNamedConnectionConfigString(gui.type, false))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = false;
      gui.optionsType = "NAMEDCONNECTION_CONFIG";
      ++count;
    }
    else if (hasNamedConnectionConfigString(gui.type, true))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = true;
      gui.optionsType = "NAMEDCONNECTION_CONFIG";
      ++count;
    }
    else if (hasURLConfigString(gui.type, false))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = false;
      gui.optionsType = "URL_CONFIG";
      ++count;
    }
    else if (hasURLConfigString(gui.type, true))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = true;
      gui.optionsType = "URL_CONFIG";
      ++count;
    }
    else if (hasMultidirectoryConfigString(gui.type, false))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = false;
      gui.optionsType = "MULTIDIRECTORY_CONFIG";
      ++count;
    }
    else if (hasMultidirectoryConfigString(gui.type, true))
    {
      gui.auxData = guiList.get(count);
      gui.isEncoded = true;
      gui.optionsType = "MULTIDIRECTORY_CONFIG";
      ++count;
    }
    else
    {
      // No config family matched, so count is not advanced and the token after the name starts the
      // description.
      gui.isEncoded = gui.type.endsWith("_ENCODED");
    }    

    // The remaining tokens are the description to be displayed:
    for (int i=count; i<guiList.size(); ++i)
    {
      // Tokens are rejoined with single spaces. Empty tokens from repeated spaces add extra
      // spaces, so inner runs of spaces survive and the trim only drops spaces at the ends.
      gui.description += guiList.get(i) + " ";
    }
    gui.description = gui.description.trim();

    // Make sure that the ending colon was not turned into part of the
    // description owing to space splitting, as the last character of the line.
    if (gui.description.endsWith(":"))
    {
      // Only one trailing colon is removed, and the text is trimmed again so that Name : becomes
      // Name.
      gui.description = gui.description.substring(0, gui.description.length() - 1).trim();
    }

    return (gui);
  }


  ////////////////////////////////////////////////////////////////////////
  //
  //    Private Methods
  //
  ////////////////////////////////////////////////////////////////////////

  //-------------------------------------------------------------------
  /**
     Parse a line & return the tokens found.
    
     @param str The line to parse.
     @return Returns a list of the tokens found.
  */ 
  //-------------------------------------------------------------------
  private ArrayList<String> tokenizeLine(String str)
  {
    ArrayList<String> realTokens = new ArrayList<String>();

    final String sepSpace = " ";
    final String sepDoubleQuote = "\"";
    final String sepBackSlash = "\\";
                                                                                                                                                     
    StringBuilder elem = new StringBuilder();
    boolean quoteMode = false;
    boolean backSlashMode = false;
    // With returnDelims set to true, each space, backslash and double quote comes back as its own
    // one-character token, so the loop below can track quoting and escaping itself.
    StringTokenizer st = new StringTokenizer(str,
      // This defines the delimiters.  Note the use of a
      // returnDelims flag to return the delimiters for detection
      // in the rest of the code.
      sepSpace + sepBackSlash + sepDoubleQuote, true);
                                                                                                                                                     
    while (st.hasMoreTokens()) 
    {
      String token = st.nextToken();
            
      // An unquoted space ends the current token even when it is empty. Two adjacent spaces
      // therefore produce an empty token, and a leading space makes the first token empty, which
      // parseGuiLine then rejects as not GUI.
      if (token.equals(sepSpace) && !quoteMode)
      {
        realTokens.add(elem.toString());
        elem = new StringBuilder();               
      }
      else if (token.equals(sepBackSlash))
      {
        // Toggle on and off
        backSlashMode = !backSlashMode;
        // The first backslash of a pair is kept in the token and the second only clears the mode,
        // so two backslashes in a row yield one.
        if (backSlashMode)
          elem.append(sepBackSlash);
      }
      else if (token.equals(sepDoubleQuote))
      {
        // A quote right after a backslash is appended literally and does not toggle quoting, and
        // the backslash appended before it stays in the token. Unescaped quotes are dropped and
        // only toggle quoteMode, so spaces between them stay inside one token.
        if (backSlashMode)
        {
          elem.append(sepDoubleQuote);
          backSlashMode = false;
        }
        else
        {
          // Toggle on and off
          quoteMode = !quoteMode;
        }
      }
      else
      {
        elem.append(token);
        // Any ordinary text ends a pending backslash escape.
        backSlashMode = false;
      }
    }
    // A trailing space leaves elem empty, so no empty token is added at the end of the line.
    if (elem.length() > 0) realTokens.add(elem.toString());

    // quoteMode still being set means an odd number of unescaped quotes was seen.
    if (quoteMode)
    {
      // Handle mismatched quotes, ignore the entire line
      // by returning an empty list.
      realTokens.clear();
    }

    return(realTokens);
  }

  ////////////////////////////////////////////////////////////////////////
  //
  //    HELPER METHODS
  //
  ////////////////////////////////////////////////////////////////////////

  //-------------------------------------------------------------------
  private boolean hasSingleChoiceConfigString(String type, boolean encoded)
  {
    String suffix = "";
    if (encoded) suffix = "_ENCODED";

    // Exact, case-sensitive matches against the single-choice type names, each with the same
    // optional _ENCODED suffix; any other spelling falls through to the later families in
    // parseGuiLine.
    return ((type.equals("CHOICE"+suffix) || (type.equals("STRING_OR_CHOICE"+suffix) ||
                                              type.equals("INT_OR_CHOICE"+suffix) ||
                                              type.equals("FLOAT_OR_CHOICE"+suffix) ||
                                              type.equals("ACTIVECHOICE"+suffix) ||
                                              type.equals("LOOKUP_CHOICE"+suffix)) ||
                                              type.equals("CHECKBOX"+suffix) ||
                                              type.equals("ACTIVECHECKBOX"+suffix) ||
                                              type.equals("ACTIVEGROUP"+suffix) ||
                                              type.equals("ACTIVEDISCLOSUREGROUP"+suffix) ||
                                              type.equals("ACTIVECHECK"+suffix) ||
                                              type.equals("RANGE_SLIDER"+suffix) ||
                                              type.equals("LISTBOX_SERVERTOPICS"+suffix) ||
                                              type.equals("TEXT_EDIT_OR_NUM_MULTI_FEATURE"+suffix) ||
                                              type.equals("GUI_LINE_TABLE"+suffix) ||
                                              type.equals("ACTIVECHOICE_LOOKUP"+suffix)));
  }

  //-------------------------------------------------------------------
  private boolean hasMultiChoiceConfigString(String type, boolean encoded)
  {
    String suffix = "";
    if (encoded) suffix = "_ENCODED";

    return ((type.equals("LISTBOX"+suffix) || type.equals("LOOKUP_LISTBOX"+suffix) ||
                                              type.equals("FEATURE_TYPES"+suffix)));
  }

  //-------------------------------------------------------------------
  private boolean hasFileFilterConfigString(String type, boolean encoded)
  {
    String suffix = "";
    if (encoded) suffix = "_ENCODED";

    return (type.equals("FILENAME"+suffix) || type.equals("MULTIFILE"+suffix) ||
                                              type.equals("FILENAME_MUSTEXIST"+suffix) ||
                                              type.equals("FILE"+suffix) ||
                                              type.equals("FILE_OR_ATTR"+suffix) ||
                                              type.equals("FILE_OR_URL"+suffix));
  }
  
  
    //-------------------------------------------------------------------
    private boolean hasOAUTHConfigString(String type, boolean encoded)
    {
      String suffix = "";
      if (encoded) suffix = "_ENCODED";
  
      return (type.equals("OAUTH"+suffix));
    }

  //-------------------------------------------------------------------
  private boolean hasDBNamedConnectionConfigString(String type, boolean encoded)
  {
    String suffix = "";
    if (encoded) suffix = "_ENCODED";

    return (type.equals("NAMED_DB_CONNECTION"+suffix));
  }
    
  //-------------------------------------------------------------------
  private boolean hasNamedConnectionConfigString(String type, boolean encoded)
  {
    String suffix = "";
    if (encoded) suffix = "_ENCODED";

    return (type.equals("NAMED_CONNECTION"+suffix));
  }

  //-------------------------------------------------------------------
  private boolean hasURLConfigString(String type, boolean encoded)
  {
    String suffix = "";
    if (encoded) suffix = "_ENCODED";

    return (type.equals("URL"+suffix));
  }

  // ------------------------------------------------------------------
  private boolean hasMultidirectoryConfigString(String type, boolean encoded)
  {
      String suffix = "";
      if (encoded) suffix = "_ENCODED";
      
      return (type.equals("MULTIDIRECTORY" + suffix));
  }

  /**
   * Flag keywords recognised between GUI and the type; matching is exact and case-sensitive.
   */
  private static final String kParmOptional = "OPTIONAL";
  private static final String kParmWholeLine = "WHOLE_LINE";
  private static final String kParmDisabledOnly = "DISABLED_ONLY";
  private static final String kParmAlwaysEnabled = "ALWAYS_ENABLED";
  private static final String kParmForceDeflines = "FORCE_DEFS";
  private static final String kParmIgnore = "IGNORE";
  private static final String kParmLiteral = "LITERAL";
}
