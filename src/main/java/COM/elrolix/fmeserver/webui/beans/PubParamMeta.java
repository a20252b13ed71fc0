/*
 * Describes one published workspace parameter for the web UI and turns raw parameter strings into
 * typed values. The constructor fixes the parameter's type and whether its values are
 * WWJD-encoded, both via ParamManager; ensureEncoded and ensureDecoded then apply or skip that
 * encoding. getListOptions turns the option list into Option and OptionSet choices, and the static
 * convert helpers move between single strings and value collections for file and list parameters.
 * createInstance picks the AbstractParamBean subclass that will hold this parameter's value.
 */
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

public class PubParamMeta 
	{
	private final IFMEParameter param_;
	private final ParamManager.Types type_;
	private final boolean encoded_;
	
	private static final String kPasswordStartTag = "fme_decrypt(";
	private static final String kPasswordEndTag   = ")";

	/**
	 * A selectable choice: Option holds one value, OptionSet several values under one caption;
	 * belongsTo tells whether the choice counts as selected given the set of selected values.
	 */
	public interface IOption
		{
		public String getCaption();
		public String getValue();
		public boolean belongsTo(Set<? extends CharSequence> vsValues);
		}
	
	public static class Option implements IOption
		{
		public Option(String sVal, String sCap)
			{
			caption = sCap;
			value = sVal;
			}
		
		public Option(String sOpt)
			{
			value = sOpt;
			caption = sOpt;
			}
		
		public final String caption;
		public final String value;
	
		public String getCaption()
			{
			return caption;
			}
		
		public String getValue()
			{
			return value;
			}
		
		public boolean belongsTo(Set<? extends CharSequence> vsValues)
			{
			return vsValues.contains(value);
			}
		
		/**
		 * Hash and equality use only the value, so two Options with different captions but the
		 * same value are equal.
		 */
		@Override
		public int hashCode() 
			{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
			}
		
		@Override
		public boolean equals(Object obj) 
			{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
		
			if(!(obj instanceof Option))
				return false;
		
			Option other = (Option) obj;
			if (value == null) 
				{
				if (other.value != null)
					return false;
				}
			else if (!value.equals(other.value))
				{
				return false;
				}
		
			return true;
			}

		public String toString()
			{
			return value;
			}
		}
	
	
	/**
	 * Values sit in a LinkedHashSet, so duplicates are dropped and first-insertion order is kept
	 * for getValue's encoding.
	 */
	public static class OptionSet implements IOption
		{
		public OptionSet(String sCaption)
			{
			caption = sCaption;
			}
		
		public OptionSet(String sCaption, Option opt)
			{
			caption = sCaption;
			values.add(opt.value);
			}
		
		public OptionSet(Collection<? extends CharSequence> vsValues, String sCaption)
			{
			caption = sCaption;
			for(CharSequence cs : vsValues)
				values.add(cs.toString());
			}
	
		public void add(String sValue)
			{
			values.add(sValue);
			}

		public void add(Collection<? extends CharSequence> vsValues)
			{
			for(CharSequence cs : vsValues)
				values.add(cs.toString());
			}
		
		public final String caption;
		public final Set<String> values = new LinkedHashSet<String>();
		
		public String getCaption()
			{
			return caption;
			}
		
		/**
		 * The whole set is encoded as one quote-delimited string.
		 */
		public String getValue()
			{
			return QuoteDelimitedFormat.encode(values);
			}

		public Collection<String> getValueList()
			{
			return values;
			}
		
		/**
		 * True only when every value in the set is selected; an empty set therefore belongs to any
		 * selection.
		 */
		public boolean belongsTo(Set<? extends CharSequence> vsValues)
			{
			return vsValues.containsAll(values);
			}
	
		/**
		 * Compares only the value sets, ignoring caption, and Set equality ignores order.
		 */
		public boolean equals(Object o) 
			{
			if (this == o) 
				return true;
			
			if (o == null || getClass() != o.getClass()) 
				return false;
			
			OptionSet optionSet = (OptionSet) o;
			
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
	
	public PubParamMeta(IFMEParameter param_in)
		{
		param_ = param_in;

		type_ = ParamManager.paramType(param_in);
		encoded_ = ParamManager.isParamEncoded(param_in);
		}
	
	/**
	 * Decodes whenever the parameter is encoded, with no type exceptions; null passes through as
	 * null.
	 */
	CharSequence ensureDecoded(CharSequence val)
		{
		if(encoded_) 
			return val == null ? null : WWJDParser.wwjdDecode(val.toString());
		// else
			return val;
		}

	private static boolean isEncrypted(String s)
		{
		return s.startsWith(kPasswordStartTag) && s.endsWith(kPasswordEndTag);
		}
	
	private static boolean isEncryptedPassword(ParamManager.Types type_in, CharSequence val)
		{
		return
			val != null &&
			type_in == ParamManager.Types.PASSWORD &&
			isEncrypted(val.toString());
		}
	
	/**
	 * Encoding is skipped for LISTBOX parameters and for password values already wrapped as
	 * fme_decrypt(...), so such values pass through unchanged.
	 */
	CharSequence ensureEncoded(CharSequence val)
		{
		if( encoded_ &&
			type_ != ParamManager.Types.LISTBOX &&
			!isEncryptedPassword(type_, val)
			)
			return val == null ? null : WWJDParser.wwjdEncode(val.toString());
		// else
			return val;
		}
	
	public ParamManager.Types getType()
		{
		return type_;
		}

	public String getDescription()
		{
		String d = param_.getDescription();
		
		// Strips any run of trailing colons, so "Output File::" becomes "Output File".
		if(d != null)
			d = PTN_TrailingColons.matcher(d).replaceAll("");
		
		return d;
		}
	
	private static final Pattern PTN_TrailingColons = Pattern.compile(":+$");
	private static final Pattern PTN_Whitespace = Pattern.compile("\\s");

	public String getDefaultValue()
		{
		return param_.getDefaultValue();
		}

	public Collection<IOption> getListOptions()
		{
		// When the parameter has no options list, an empty list is returned.
		List<String> list = param_.getOptionsList();
	
		if(list != null)
			{
			switch(type_)
				{
				// options come as caption/value pairs
				case LOOKUP_LISTBOX:
				case LOOKUP_CHOICE:
					{
					Map<String, IOption> opts = new LinkedHashMap<String, IOption>();
		
					// Entries must come in pairs, caption first, so an odd count is rejected.
					if(list.size() % 2 != 0)
						throw new IllegalArgumentException("Malformed LOOKUP_CHOICE parameter in FMEParameter.getOptionsList()");
					
					for(int c = 0; c < list.size(); c += 2)
						{
						final String sCaption = WWJDParser.wwjdDecode(list.get(c+0));
						// The value half is itself a quote-delimited list, so one caption can
						// stand for several values.
						final Collection<CharSequence> vsValues = QuoteDelimitedFormat.decodeList(WWJDParser.wwjdDecode(list.get(c+1)));
			
						// A repeated caption merges into one choice: a single Option is replaced
						// by an OptionSet seeded with its value, and put on an existing key keeps
						// the caption's first position in the LinkedHashMap.
						if(opts.containsKey(sCaption))
							{
							IOption opt = opts.get(sCaption);
							if(opt instanceof Option)
								{
								OptionSet optset = new OptionSet(sCaption, (Option)opt);
								opts.put(sCaption, optset);
								optset.add(vsValues);
								}
							else if(opt instanceof OptionSet)
								{
								((OptionSet)opt).add(vsValues);
								}
							else
								throw new ClassCastException(opt.getClass().getName());
							}
						else
							{
							// A new caption becomes an OptionSet for several values, an Option
							// with an empty value for none, or an Option holding the single value.
							if(vsValues.size() > 1)
								opts.put(sCaption, new OptionSet(vsValues, sCaption));
							else if(vsValues.isEmpty())
								opts.put(sCaption, new Option("", sCaption));
							else
								opts.put(sCaption, new Option(vsValues.iterator().next().toString(), sCaption));
							}
						}
					return opts.values();
					}					
				default:
					{
					// Other types use each entry as both value and caption, without decoding.
					final List<IOption> opts = new ArrayList<IOption>();
					for(String sOpt : list)
						opts.add(new Option(sOpt));
					return opts;
					}
				}
			}
		else return new ArrayList<IOption>(0);
		}

	public String getName()
		{
		return param_.getName();
		}
	
	/**
	 * Null or blank gives an empty list; one quoted name loses its quotes; a string not wrapped in
	 * doubled quotes is one name as is. For ""a b" "c"" (length 11) the scan runs from index 1 to
	 * 9 and yields "a b" and "c".
	 */
	static Collection<CharSequence> convertToFileNames(String ss)
		{
		if(ss == null || ss.trim().length() == 0)
			return Arrays.asList(new CharSequence[0]);

		int n = 0;
		int nLen = ss.length();
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		
		// are we dealing with a single quoted filename 
		if(PATTERN_DOUBLE_QUOTED_ONCE.matcher(ss).matches())
			{
			list.add(ss.subSequence(1, ss.length() - 1));
			return list;
			}
		
		else if(ss.startsWith("\"\"") && ss.endsWith("\"\""))
			{
			// Skips the outer quote at each end: start one character in and stop two characters
			// early.
			++n;
			nLen -= 2;
			}
		else
			{
			// taken as a single value
			list.add(ss);
			return list;
			}
		
		if(ss != null)
			{
			int j;
			while(n < nLen)
				{
				switch(ss.charAt(n))
					{
					// A quoted name runs to the next quote; with no closing quote the names found
					// so far are returned.
					case '\"':
						j = ss.indexOf('\"', n + 1);
						if(j != -1)
							{
							list.add(ss.subSequence(n + 1, j));
							++j;
							}
						else
							return list; // no closing quote; complete
						break;
					default:
						// An unquoted name ends at the nearest space, tab, CR or LF, or at the
						// scan end; the nested comparisons pick the smallest of the four indexes.
						int a = ss.indexOf(' ', n);
						int b = ss.indexOf('\t', n);
						int c = ss.indexOf('\r', n);
						int d = ss.indexOf('\n', n);
						if(a == -1)a = nLen;
						if(b == -1)b = nLen;
						if(c == -1)c = nLen;
						if(d == -1)d = nLen;
						
						if(a < b) 
							if(a < c) if(a < d) j = a; else j = d;
							else if(c < d) j = c; else j = d;
						else if(b < c) if(b < d) j = b; else j = d; 
							 else if(c < d) j = c; else j = d;
						
						list.add(ss.subSequence(n, j));
					}
					
				// Skips whitespace before the next name; j is just past a closing quote or at the
				// separator.
				for(n = j; 
						n < nLen &&
							(ss.charAt(n) == ' ' ||
							ss.charAt(n) == '\t' ||
							ss.charAt(n) == '\r' ||
							ss.charAt(n) == '\n'
							);
						n++)
					{
					// empty
					}
				}
			}
		
		return list;
		}
	
	static Collection<CharSequence> convertToList(String ss)
		{
		if(ss == null || ss.trim().length() == 0)
			return Arrays.asList(new CharSequence[0]);
		
		return QuoteDelimitedFormat.decodeList(ss);
		}
	
	/**
	 * Inverse of convertToFileNames: several names, or one containing whitespace, are each quoted,
	 * space-separated and wrapped in one more quote, so [a b, c] gives ""a b" "c""; a single plain
	 * name is returned bare.
	 */
	static String convertFromFileNames(Collection<?> col)
		{
		if(col == null || col.isEmpty())
			return ""; // nothing
		
		if(col.size() > 1 || PTN_Whitespace.matcher(col.iterator().next().toString()).find())
			{
			StringBuffer sb = new StringBuffer();
			sb.append('"');
			for(Object s : col)
				{
				sb.append('"');
				sb.append(s);
				sb.append("\" ");
				}
			// Turns the space after the last name into the closing outer quote.
			sb.setCharAt(sb.length() - 1, '"');
			return sb.toString();
			}
		
		// just one value and no spaces
		return col.iterator().next().toString();
		}
	
	static String convertFromList(Collection<? extends CharSequence> col)
		{
		if(col == null || col.isEmpty())
			return ""; // nothing
		
		return QuoteDelimitedFormat.encode(col);
		}
	
	static final Pattern PATTERN_NONSPACE = Pattern.compile("[^\\s]+"); 
	static final Pattern PATTERN_DOUBLE_QUOTED_ONCE = Pattern.compile("^\"[^\"]*\"$");
	
	/**
	 * Checks run in order and the first match wins, so a file-upload parameter never reaches the
	 * later checks; uploads that are neither multi nor single fall back to ParamBean.
	 */
	public AbstractParamBean createInstance()
		{
		if(ParamManager.isFileUpload(this))
			{
			// file upload parameter
			if(ParamManager.isUploadMultiParam(this))
				// multi-file upload
				return new MultiFileParamBean(this);
			else
				if(ParamManager.isUploadSingleParam(this))
					// single-file upload
					return new SingleFileParamBean(this);
				else
					// everything else is the standard file parameter
					return new ParamBean(this);
			}
		
		else if(ParamManager.isFeatureGrouping(this))
			return new FeatureGroupingBean(this);
			
		else if(ParamManager.isMultiParam(this))
			return new MultiParamBean(this);
			
		else if(ParamManager.isOptionListParam(this))
			return new VectorParamBean(this);

		else if( getType() == ParamManager.Types.RANGE_SLIDER )
			return new RangeSliderParamBean(this);

		else if( getType() == ParamManager.Types.NAMED_DB_CONNECTION )
			return new NamedDBConnectionParamBean(this);
			
		else
			return new ParamBean(this);		
		}
	
	public String toString()
		{
		return param_.getName() + " (" + param_.getType() + ')';
		}
	}
