/*
 * Converts strings to and from WWJD form, where each of 23 listed punctuation and whitespace
 * characters is written as its macro name between angle brackets, such as a space as <space> and a
 * dollar sign as <dollar>. wwjdEncode replaces each listed character and copies every other one.
 * wwjdDecode scans for a '<', collects text up to the next '>', and turns a known macro name back
 * into its character. Because the encoder also escapes '<' and '>', any encoder output decodes
 * back to the original string. The instance holds no state.
 */
package COM.elrolix.fmeserver.api;

public class FMEWWJDParser
{
  /**
   * Each character constant pairs with the macro name of the same suffix below; adding a character
   * needs a constant, a name, a decode branch and an encode case.
   */
  private static final char kChLessThan = '<';
  private static final char kChGreaterThan = '>';
  private static final char kChQuote = '"';
  private static final char kChAmpersand = '&';
  private static final char kChBackslash = '\\';
  private static final char kChSolidus = '/';
  private static final char kChApostrophe = '\'';
  private static final char kChDollar = '$';
  private static final char kChAt = '@';
  private static final char kChSpace = ' ';
  private static final char kChComma = ',';
  private static final char kChOpenParen = '(';
  private static final char kChCloseParen = ')';
  private static final char kChOpenBracket = '[';
  private static final char kChCloseBracket = ']';
  private static final char kChOpenCurly = '{';
  private static final char kChCloseCurly = '}';
  private static final char kChSemicolon = ';';
  private static final char kChLF = '\n';
  private static final char kChCR = '\r';
  private static final char kChTab = '\t';
  private static final char kChBackspace = '\b';
  private static final char kChFormfeed = '\f';

  // WWJD macro strings
  private static final String kWWJD_LessThan = "lt"; // less than
  private static final String kWWJD_GreaterThan = "gt"; // greater than
  private static final String kWWJD_Quote = "quote"; // quotation mark
  private static final String kWWJD_Ampersand = "amp"; // ampersand
  private static final String kWWJD_Backslash = "backslash"; // backslash
  private static final String kWWJD_Solidus = "solidus"; // solidus
  private static final String kWWJD_Apostrophe = "apos"; // apostrophe
  private static final String kWWJD_Dollar = "dollar"; // dollar sign
  private static final String kWWJD_At = "at"; // at sign
  private static final String kWWJD_Space = "space"; // space
  private static final String kWWJD_Comma = "comma"; // comma
  private static final String kWWJD_OpenParen = "openparen"; // open parenthesis
  private static final String kWWJD_CloseParen = "closeparen"; // close parenthesis
  private static final String kWWJD_OpenBracket = "openbracket"; // left bracket
  private static final String kWWJD_CloseBracket = "closebracket"; // right bracket
  private static final String kWWJD_OpenCurly = "opencurly"; // open curly brace
  private static final String kWWJD_CloseCurly = "closecurly"; // close curly brace
  private static final String kWWJD_Semicolon = "semicolon"; // semicolon
  private static final String kWWJD_LF = "lf"; // line feed
  private static final String kWWJD_CR = "cr"; // carriage return
  private static final String kWWJD_Tab = "tab"; // horizontal tab
  private static final String kWWJD_Backspace = "backspace"; // backspace
  private static final String kWWJD_Formfeed = "formfeed"; // form feed

  public FMEWWJDParser()
  {
  }

  /**
   * encodedString must not be null, as its length is read at once. The output is never longer than
   * the input, since a macro shrinks to one character, an unknown one is copied verbatim and other
   * characters map one to one, so the initial capacity is never exceeded.
   */
  public String wwjdDecode(String encodedString)
  {
    String StringToDecode = encodedString;

    // This hint for the initial size of the StringBuilder isn't TOO far off.
    int strLen = StringToDecode.length();
    StringBuilder decodedString = new StringBuilder(strLen);

    char ch = 0;

    // spot is also advanced inside the macro scan; after a complete macro it rests on the '>',
    // which this loop's own increment then steps past.
    for (int spot = 0; spot < StringToDecode.length(); spot++)
    {
      ch = StringToDecode.charAt(spot);
      if (ch == kChLessThan)
      {
        // possible macro is starting - collect everything up to the closing greater than
        StringBuilder macroNameBuilder = new StringBuilder();
        boolean foundMacro = false;

        // Collects characters until the next '>' and keeps any '<' inside as part of the name, so
        // "<a<lt>" gives the unknown name "a<lt" and is copied out as "<a<lt>".
        for (spot++; spot < StringToDecode.length(); spot++)
        {
          ch = StringToDecode.charAt(spot);
          if (ch == kChGreaterThan)
          {
            foundMacro = true;
            break;
          }
          macroNameBuilder.append(ch);
        }

        String macroName = macroNameBuilder.toString();

        // Each known name maps to one character, for example "x<lt>y" decodes to "x<y". Matching
        // is exact and case-sensitive, so "<LT>" is not treated as a macro.
        if (foundMacro == true) // current spot should be a greater than sign
        {
          if (macroName.equals(kWWJD_LessThan))
          {
            decodedString.append(kChLessThan);
          }
          else if (macroName.equals(kWWJD_GreaterThan))
          {
            decodedString.append(kChGreaterThan);
          }
          else if (macroName.equals(kWWJD_Quote))
          {
            decodedString.append(kChQuote);
          }
          else if (macroName.equals(kWWJD_Ampersand))
          {
            decodedString.append(kChAmpersand);
          }
          else if (macroName.equals(kWWJD_Backslash))
          {
            decodedString.append(kChBackslash);
          }
          else if (macroName.equals(kWWJD_Solidus))
          {
            decodedString.append(kChSolidus);
          }
          else if (macroName.equals(kWWJD_Apostrophe))
          {
            decodedString.append(kChApostrophe);
          }
          else if (macroName.equals(kWWJD_Dollar))
          {
            decodedString.append(kChDollar);
          }
          else if (macroName.equals(kWWJD_At))
          {
            decodedString.append(kChAt);
          }
          else if (macroName.equals(kWWJD_Space))
          {
            decodedString.append(kChSpace);
          }
          else if (macroName.equals(kWWJD_Comma))
          {
            decodedString.append(kChComma);
          }
          else if (macroName.equals(kWWJD_OpenParen))
          {
            decodedString.append(kChOpenParen);
          }
          else if (macroName.equals(kWWJD_CloseParen))
          {
            decodedString.append(kChCloseParen);
          }
          else if (macroName.equals(kWWJD_OpenBracket))
          {
            decodedString.append(kChOpenBracket);
          }
          else if (macroName.equals(kWWJD_CloseBracket))
          {
            decodedString.append(kChCloseBracket);
          }
          else if (macroName.equals(kWWJD_OpenCurly))
          {
            decodedString.append(kChOpenCurly);
          }
          else if (macroName.equals(kWWJD_CloseCurly))
          {
            decodedString.append(kChCloseCurly);
          }
          else if (macroName.equals(kWWJD_Semicolon))
          {
            decodedString.append(kChSemicolon);
          }
          else if (macroName.equals(kWWJD_LF))
          {
            decodedString.append(kChLF);
          }
          else if (macroName.equals(kWWJD_CR))
          {
            decodedString.append(kChCR);
          }
          else if (macroName.equals(kWWJD_Tab))
          {
            decodedString.append(kChTab);
          }
          else if (macroName.equals(kWWJD_Backspace))
          {
            decodedString.append(kChBackspace);
          }
          else if (macroName.equals(kWWJD_Formfeed))
          {
            decodedString.append(kChFormfeed);
          }
          else
          {
            // An unknown name is restored as written, brackets included, so "<b>" comes through
            // decoding unchanged.
            decodedString.append(kChLessThan);
            decodedString.append(macroName);
            decodedString.append(kChGreaterThan);
          }
        }
        // else decode the left angle and what ever we found after it
        else
        {
          // No closing '>' was found before the end, so the '<' and the remaining text are copied;
          // spot is already at the end and the outer loop stops, so "a<bc" decodes to "a<bc".
          decodedString.append(kChLessThan);
          decodedString.append(macroName);
        }
      }
      else
      {
        decodedString.append(ch);
      }
    }

    return (decodedString.toString());
  }

  /**
   * rawString must not be null, as toCharArray is called on it directly. Each listed character
   * becomes its bracketed macro and every other character is copied, for example "a b,$" becomes
   * "a<space>b<comma><dollar>".
   */
  public String wwjdEncode(String rawString)
  {
    StringBuilder encodedString = new StringBuilder();

    char[] strChars = rawString.toCharArray();

    for (int i = 0; i < strChars.length; i++)
    {
      char ch = strChars[i];

      switch (ch)
      {
      // The brackets themselves are escaped so that a literal '<' in the input can never be
      // mistaken for a macro start when decoding.
      case kChLessThan:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_LessThan);
        encodedString.append(kChGreaterThan);
        break;
      case kChGreaterThan:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_GreaterThan);
        encodedString.append(kChGreaterThan);
        break;
      case kChQuote:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Quote);
        encodedString.append(kChGreaterThan);
        break;
      case kChAmpersand:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Ampersand);
        encodedString.append(kChGreaterThan);
        break;
      case kChBackslash:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Backslash);
        encodedString.append(kChGreaterThan);
        break;
      case kChSolidus:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Solidus);
        encodedString.append(kChGreaterThan);
        break;
      case kChApostrophe:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Apostrophe);
        encodedString.append(kChGreaterThan);
        break;
      case kChDollar:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Dollar);
        encodedString.append(kChGreaterThan);
        break;
      case kChAt:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_At);
        encodedString.append(kChGreaterThan);
        break;
      case kChSpace:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Space);
        encodedString.append(kChGreaterThan);
        break;
      case kChComma:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Comma);
        encodedString.append(kChGreaterThan);
        break;
      case kChOpenParen:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_OpenParen);
        encodedString.append(kChGreaterThan);
        break;
      case kChCloseParen:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_CloseParen);
        encodedString.append(kChGreaterThan);
        break;
      case kChOpenBracket:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_OpenBracket);
        encodedString.append(kChGreaterThan);
        break;
      case kChCloseBracket:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_CloseBracket);
        encodedString.append(kChGreaterThan);
        break;
      case kChOpenCurly:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_OpenCurly);
        encodedString.append(kChGreaterThan);
        break;
      case kChCloseCurly:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_CloseCurly);
        encodedString.append(kChGreaterThan);
        break;
      case kChSemicolon:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Semicolon);
        encodedString.append(kChGreaterThan);
        break;
      case kChLF:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_LF);
        encodedString.append(kChGreaterThan);
        break;
      case kChCR:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_CR);
        encodedString.append(kChGreaterThan);
        break;
      case kChTab:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Tab);
        encodedString.append(kChGreaterThan);
        break;
      case kChBackspace:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Backspace);
        encodedString.append(kChGreaterThan);
        break;
      case kChFormfeed:
        encodedString.append(kChLessThan);
        encodedString.append(kWWJD_Formfeed);
        encodedString.append(kChGreaterThan);
        break;
      // Characters outside the switch, such as letters, digits or '%', pass through one to one.
      default:
        // shove the character on to the string builder
        encodedString.append(ch);
        break;
      }
    }

    return encodedString.toString();
  }
}
