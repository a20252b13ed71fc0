package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.webui.ParamManager;
import COM.elrolix.utility.WWJDParser;
import COM.elrolix.utility.string.QuoteDelimitedFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Provides access to an engine parameter's default value, it's name, it's description, the values of a drop-down list,
 * and the nature of the parameter (i.e. a float, an int, file reference, or drop-down list value).
 */
public class PubParamMeta
{
	/**
	 * Strips one or more trailing colons: "Name::" becomes "Name".
	 */
	private final static Pattern PTN_TrailingColons = Pattern
			.compile(":+$"); // remove the trailing colon(s)
	private final static Pattern PTN_Whitespace = Pattern
			.compile("\\s");
	static final Pattern PATTERN_NONSPACE = Pattern
			.compile("[^\\s]+");
	/**
	 * Matches a value wrapped in exactly one pair of quotes with no quote inside, such as "a b"
	 * with its quotes.
	 */
	static final Pattern PATTERN_DOUBLE_QUOTED_ONCE = Pattern
			.compile("^\"[^\"]*\"$");

	/**
	 * A single option value in a list has a caption, and a value. This interface provides a standard sort of interface
	 * so that the user doesn't have to explicitly care about what form it comes in.
	 */
	static public interface IOption
	{
		/** Get the caption for the specific option */
		public String getCaption();

		/** Get the option value (all quotes, braces, delimiters etc. intact) */
		public String getValue();

		/**
		 * Determines if this option's value(s) are contained in the given set.
		 */
		public boolean belongsTo(Set<? extends CharSequence> set);
	}

	/**
	 * Represents a single value paired with its caption.
	 */
	static public class Option implements IOption
	{
		public final String caption;
		public final String value;

		public Option(String sVal, String sCap)
		{
			caption = sCap;
			value = sVal;
		}

		public Option(String sOpt)
		{
			// The single string serves as both caption and value.
			value = caption = sOpt;
		}

		/**
		 * Caption of our option
		 */
		public String getCaption()
		{
			return caption;
		}

		/** Get our value */
		public String getValue()
		{
			return value;
		}

		/** Determine if our option is in our set */
		public boolean belongsTo(Set<? extends CharSequence> set)
		{
			// Checks the value only; the caption never takes part, as in equals and hashCode.
			return set.contains(value);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			// Hash and equality use only value, so options with different captions but the same
			// value are equal.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof Option))
				return false;
			final Option other = (Option) obj;
			if (value == null)
			{
				if (other.value != null)
					return false;
			}
			else if (!value.equals(other.value))
				return false;
			return true;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return value;
		}
		
	}

	/**
	 * A set of options listed under one caption item.
	 */
	static public class OptionSet implements IOption
	{
		public final String caption;
		public final Set<String> values = new LinkedHashSet<String>();

		/** Create an empty OptionSet. Add will be needed to add any possible attributes */
		public OptionSet(String sCaption)
		{
			caption = sCaption;
		}

		/**
		 * Prime the OptionSet with an option that we already have
		 */
		public OptionSet(String sCaption, Option opt)
		{
			caption = sCaption;
			values.add(opt.value);
		}

		/**
		 * Create an option in the set with possibly multiple values
		 */
		public OptionSet(Collection<? extends CharSequence> vsValues,
				String sCaption)
		{
			caption = sCaption;
			for (CharSequence cs : vsValues)
				values.add(cs.toString());
		}

		/**
		 * Add an additional element for an option value
		 */
		public void add(String sValue)
		{
			values.add(sValue);
		}

		/** Add values all under the same option */
		public void add(Collection<? extends CharSequence> vsValues)
		{
			for (CharSequence cs : vsValues)
				values.add(cs.toString());
		}

		public String getCaption()
		{
			return caption;
		}

		public String getValue()
		{
			return QuoteDelimitedFormat.encode(values);
		}

		public Collection<String> getValueList()
		{
			return values;
		}

		public boolean belongsTo(Set<? extends CharSequence> set)
		{
			// True only when every value is in the set; an empty OptionSet belongs to any set.
			return set.containsAll(values);
		}

		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			// Caption is ignored, and values compare as sets, so their order does not matter.
			if (o == null || getClass() != o.getClass())
				return false; 
			OptionSet optionSet = (OptionSet)o;
			if (!values.equals(optionSet.values))
				return false;
			return true;
		}

		public int hashCode()
		{
			return values.hashCode();
		}

		public String toString()
		{
			return caption + " -> " + values.toString();
		}
	}

	/**
	 * The parameter we're describing
	 */
	private final IFMEParameter param_;
	/**
	 * the parameter's type
	 */
	private final ParamManager.Types type_;

	/**
	 * are we encoded w/decoded?
	 */
	private final boolean encoded_;

	/**
	 * Constructor.
	 * 
	 * @param param
	 *            The engine parameter that we wrap for description.
	 */
	public PubParamMeta(IFMEParameter param)
	{
		param_ = param;
		type_ = ParamManager.paramType(param);
		encoded_ = ParamManager.isParamEncoded(param);
	}

	/**
	 * Return a decoded value. WWJD decoding will take place if our parameter type is encoded (given by our
	 * ParamManager)
	 */
	CharSequence ensureDecoded(CharSequence val)
	{
		// Null stays null; the value is decoded only when the parameter is marked encoded.
		if (encoded_)
			return val == null ? null : WWJDParser
					.wwjdDecode(val.toString());
		return val;
	}
	
	/** Check if the password string is already encrypted
	 * 
	 * @param password a <code>String</code>
	 * @return a <code>boolean</code> true if the string is encrypted
	 */
	private static boolean isEncrypted(String password)
	{
		// A value wrapped in kPasswordStartTag and kPasswordEndTag counts as already encrypted, so
		// ensureEncoded does not encode it a second time.
		return password.startsWith(kPasswordStartTag) &&
			password.endsWith(kPasswordEndTag);
	}

	/**
	 * Check if the value is an already encrypted password of a password parameter.
	 */
	private static boolean isEncryptedPassword(ParamManager.Types type, CharSequence value)
	{
		return value != null &&
			type == ParamManager.Types.PASSWORD && isEncrypted(value.toString());
	}

	/**
	 * Return a WWJD encoded value if our parameter is encoded, except for listboxes and already encrypted passwords.
	 */
	CharSequence ensureEncoded(CharSequence val)
	{	
		// Listbox values and already encrypted passwords come back unchanged even for encoded
		// parameters. ensureDecoded makes no such exceptions.
		if (encoded_ && type_ != ParamManager.Types.LISTBOX && 
			!isEncryptedPassword(type_, val))
			return val == null ? null : WWJDParser
					.wwjdEncode(val.toString());
		return val;
	}

	/**
	 * Get the type of parameter.
	 */
	public ParamManager.Types getType()
	{
		return type_;
	}

	/**
	 * Implement a method to get the description of the parameter.
	 */
	public String getDescription()
	{
		String d = param_.getDescription();
		if (d != null)
		{
			// Get rid of trailing colons
			d = PTN_TrailingColons.matcher(
					d).replaceAll("");
		}
		return d;
	}

	/**
	 * Get the default value of the parameter.
	 */
	public String getDefaultValue()
	{
		return param_.getDefaultValue();
	}

	/**
	 * Get an engine parameter's list of option values.
	 * 
	 * For LOOKUP_LISTBOX and LOOKUP_CHOICE parameters the option list holds caption/value pairs; captions and values
	 * are WWJD decoded, and values holding multiple entries or captions repeated are gathered into an OptionSet.
	 * For all other types, each option is its own caption.
	 */
	public Collection<IOption> getListOptions() 
	{
		List<String> list = param_.getOptionsList();
		if (list != null)
		{
			switch (type_)
			{
			case LOOKUP_LISTBOX:
			case LOOKUP_CHOICE:
			{
				Map<String, IOption> opts = new LinkedHashMap<String, IOption>();
			
				// Options come as caption, value pairs, with the caption at index c and the value
				// at c+1. An odd count cannot be paired.
				if (list.size() % 2 != 0)
					throw new IllegalArgumentException("Malformed LOOKUP_CHOICE parameter in FMEParameter.getOptionsList()");
	
				for (int c = 0; c < list.size(); c+=2)
				{	
					String sCaption = WWJDParser.wwjdDecode(list.get(c + 0));
					Collection<CharSequence> vsValues = QuoteDelimitedFormat
							.decodeList(WWJDParser.wwjdDecode(list
									.get(c + 1)));
						
					// duplicate option captions are merged into one OptionSet
				
					if (opts.containsKey(sCaption))
					{
						IOption opt = opts.get(sCaption);
						// A caption seen again turns its plain Option into an OptionSet that holds
						// the earlier value plus the new ones. Example: pairs (A, 1) and (A, 2)
						// give one OptionSet A -> [1, 2].
						if (opt instanceof Option)
						{
							OptionSet optset = new OptionSet(sCaption, (Option) opt);										
							opts.put(sCaption, optset);
							optset.add(vsValues);
						}
						else if (opt instanceof OptionSet)
						{
							OptionSet optset = (OptionSet) opt;
							optset.add(vsValues);
						}
						else
							throw new ClassCastException(opt.getClass().getName());
					}
					else
					{
						// A value that decodes to several entries becomes an OptionSet on first
						// sight. A value that decodes to nothing becomes an Option with an empty
						// value.
						if (vsValues.size() > 1)
							opts.put(sCaption, new OptionSet(vsValues, sCaption));
						else if (vsValues.isEmpty())
							opts.put(sCaption, new Option("", sCaption));
						else 
							opts.put(sCaption, new Option(vsValues.iterator().next().toString(), sCaption));
					}
				}
		
				// Captions keep first-seen order through LinkedHashMap; the result is a view of
				// the map's values.
				return opts.values();
			}
			default:
			{
				List<IOption> opts = new ArrayList<IOption>();
				for (String sOpt : list)
					opts.add(new PubParamMeta.Option(sOpt));
				return opts;
			}
			}
		}

		// No options gives an empty list, never null.
		return new ArrayList<IOption>(0);
	}

	/**
	 * Get the name of the parameter in engine format.
	 */
	public String getName()
	{
		return param_.getName();
	}

	/**
	 * Convert the given file names string into a list of strings. These can be decoded.
	 * 
	 * @param ss
	 *            is the engine value as it is parsed out of the parameter get calls.
	 * @see #convertFromFileNames(Collection)
	 */
	static Collection<CharSequence> convertToFileNames(String ss)
	{
		// Null or blank input gives an empty fixed-size list.
		if (ss == null || ss.trim().length() == 0)
			return Arrays.asList(new CharSequence[0]);

		int n = 0;
		int nLen = ss.length();
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		
		// Example: the text "a b", including its quotes, gives the single name a b.
		if (PATTERN_DOUBLE_QUOTED_ONCE.matcher(ss).matches())
		{
			list.add(ss.subSequence(1, ss.length()-1));
			return list;
		}

		// A list written by convertFromFileNames starts and ends with two quotes. Any other text
		// is one name as is, spaces included.
		if (ss.startsWith("\"\"") && ss.endsWith("\"\""))
		{
			// Skips the outer opening quote; nLen ends the scan before the last two characters, so
			// the outer closing quote is never read.
			n++;
			nLen -= 2;
		}
		else
		{
			list.add(ss);
			return list;
		}

		if (ss != null)
		{
			while (n < nLen)
			{
				int j;
				switch (ss.charAt(n))
				{
					case '"':
						j = ss.indexOf('"', n + 1);
						// An unterminated quote ends parsing and keeps the names found so far.
						if (j == -1)
							return list;
						list.add(ss.subSequence(n + 1, j));
						j++;
						break;
					default:
					{
						// An unquoted name runs to the nearest space, tab, CR or LF, or to nLen if
						// none follows.
						int a = ss.indexOf(' ', n);
						int b = ss.indexOf('\t', n);
						int c = ss.indexOf('\r', n);
						int d = ss.indexOf('\n', n);
						if (a == -1)
							a = nLen;
						if (b == -1)
							b = nLen;
						if (c == -1)
							c = nLen;
						if (d == -1)
							d = nLen;

						// Picks the smallest of a, b, c and d as the end of the name.
						if (a < b)
						{
							if (a < c)
								if (a < d)
									j = a;
								else
									j = d;
							else
							{
								if (c < d)
									j = c;
								else
									j = d;
							}
						}
						else
						{
							if (b < c)
							{
								if (b < d)
									j = b;
								else
									j = d;
							}
							else
							{
								if (c < d)
									j = c;
								else
									j = d;
							}
						}

						list.add(ss.subSequence(n, j));
						break;
					}
				}
				n = j;

				// get rid of all blanks and move to next slot
				while ((n < nLen)
						&& (ss.charAt(n) == ' '
								|| ss.charAt(n) == '\t'
								|| ss.charAt(n) == '\r' || ss
								.charAt(n) == '\n'))
					n += 1;
			}

		}
		return list;
	}

	/**
	 * Decode a quote delimited string into a list of values.
	 */
	static Collection<CharSequence> convertToList(String ss)
	{
		if (ss == null || ss.trim().length() == 0)
			return Arrays.asList(new CharSequence[0]);

		return QuoteDelimitedFormat.decodeList(ss);
	}

	/**
	 * Create engine string representation from list of file names.
	 * 
	 * @param col
	 *            the list of file names.
	 * @return the engine-format string representation of the file names list.
	 * @see #convertToFileNames(String)
	 */
	static String convertFromFileNames(Collection<?> col)
	{
		if (col == null || col.isEmpty())
			return "";
				
		// Here the size is exactly one. Example: [abc] gives abc, while [a b] gives ""a b"", which
		// convertToFileNames reads back as a b.
		if (col.size() <= 1 
			&& !PTN_Whitespace.matcher(col.iterator().next().toString()).find())
		{
			// a single value without whitespace is returned as is
			return col.iterator().next().toString();
		}

		StringBuffer sb = new StringBuffer();
		sb.append('"');
		for (Object s : col)
		{
			sb.append('"');
			sb.append(s);
			sb.append("\" ");
		}
		// Turns the space after the last name into the outer closing quote. Example: [a b, c]
		// gives ""a b" "c"".
		sb.setCharAt(sb.length() - 1, '"');
		return sb.toString();
	}

	/**
	 * Convert a list of values to a single quote delimited string.
	 */
	static String convertFromList(Collection<? extends CharSequence> col)
	{
		if (col == null || col.isEmpty())
			return "";

		return QuoteDelimitedFormat.encode(col);
	}

	/** 
	 * Convenience method for constructing a proper AbstractParamBean object
	 */
	public AbstractParamBean createInstance()
	{
		// Checks run in this order and the first match wins, so an upload parameter never becomes
		// a FeatureGroupingBean or a plain MultiParamBean.
		if (ParamManager.isFileUpload(this))
		{
			if (ParamManager.isUploadMultiParam(this))
				return new  MultiFileParamBean(this);
			else if (ParamManager.isUploadSingleParam(this))
				return new SingleFileParamBean(this);
			else
				return new ParamBean(this);
		}
		else if (ParamManager.isFeatureGrouping(this))
		{
			return new FeatureGroupingBean(this);
		}
		
		else
		{
			if (ParamManager.isMultiParam(this))
				return new MultiParamBean(this);
			else if (ParamManager.isOptionListParam(this))
				return new VectorParamBean(this);
			else if (getType() == ParamManager.Types.RANGE_SLIDER)
				return new RangeSliderParamBean(this);
			else if (getType() == ParamManager.Types.NAMED_DB_CONNECTION)
				return new NamedDBConnectionParamBean(this);
			else
				return new ParamBean(this);
		}
	}

	public String toString()
	{
		return param_.getName() + " (" + param_.getType() + ')';
	}
	
	private static final String kPasswordStartTag = "fme_decrypt(";
	private static final String kPasswordEndTag = ")";
}
