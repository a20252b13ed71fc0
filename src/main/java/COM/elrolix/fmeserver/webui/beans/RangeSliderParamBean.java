package COM.elrolix.fmeserver.webui.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class parses the range options of a range slider parameter: the minimum, the maximum, whether they are
 * exclusive, and the decimal precision.
 */
public class RangeSliderParamBean extends ParamBean
{
	private Object min_;
	private Object max_;
	private Object decimalPrecision_;
	/**
	 * Null means the bound or its operator was missing, which is distinct from false.
	 */
	private Boolean minExclusive_;
	private Boolean maxExclusive_;
	
	// constants
	private static final String kRangePrefix              = "RANGE:";
	private static final String kPrecisionPrefix          = "PRECISION:";
	
	private static final String kRangeMinOpLessThanOp      = "(";
	private static final String kRangeMinOpLessThanEqualOp = "[";
	private static final String kRangeMaxOpLessThanOp      = ")";
	private static final String kRangeMaxOpLessThanEqualOp = "]";
	
	private static final String kOnOption                 = "ON";
	private static final String kOffOption                = "OFF";
	private static final String kIncrOption               = "INCR";
	private static final String kExclusiveMinOption       = "EXCLUSIVE_MIN";
	private static final String kExclusiveMaxOption       = "EXCLUSIVE_MAX";
	
	// constructor
	public RangeSliderParamBean(PubParamMeta parent)
	{
		super(parent);
		
		// init as strings (i.e. for simplicity)
		String sMinOp = null;
		String sMin = null;
		String sMaxOp = null;
		String sMax = null;
		String sDecimalPrecision = null;
		
		// plain numeric options: <min> <max> <precision>
		List<String> rangeSliderFirstSyntax = new ArrayList<String>();
		// The parameter's options, split on '%', each handled below by its prefix.
		for (PubParamMeta.IOption choice : parent.getListOptions())
		{
			String option = choice.getValue();
			// RANGE:<min>,<max>
			if (option.startsWith(kRangePrefix))
			{
				// (min,max)
				option = option.substring(kRangePrefix.length());
				// Example: "(0,10]" splits into "(0" and "10]", giving min 0 exclusive and max 10
				// inclusive.
				List<String> rangeOptions = parseDelimValue(option, ",");
				for (String rangeOption : rangeOptions)
				{
					// A minimum is recognized by a leading bracket and a maximum by a trailing
					// one. A bare bracket sets only the operator and leaves the value null.
					if (rangeOption.startsWith(kRangeMinOpLessThanOp))
					{
						int opLen = kRangeMaxOpLessThanOp.length();
						if (rangeOption.length() > opLen)
						{
							sMin = rangeOption.substring(opLen);
						}
						sMinOp = kRangeMinOpLessThanOp;
					}
					else if (rangeOption.startsWith(kRangeMinOpLessThanEqualOp))
					{
						int opLen = kRangeMinOpLessThanEqualOp.length();
						if (rangeOption.length() > opLen)
						{
							sMin = rangeOption.substring(opLen);
						}
						sMinOp = kRangeMinOpLessThanEqualOp;
					}
					else if (rangeOption.endsWith(kRangeMaxOpLessThanOp))
					{
						int opLen = kRangeMaxOpLessThanOp.length();
						if (rangeOption.length() > opLen)
						{
							sMax = rangeOption.substring(0, rangeOption.length() - opLen);
						}
						sMaxOp = kRangeMaxOpLessThanOp;
					}
					else if (rangeOption.endsWith(kRangeMaxOpLessThanEqualOp))
					{
						int opLen = kRangeMaxOpLessThanEqualOp.length();
						if (rangeOption.length() > opLen)
						{
							sMax = rangeOption.substring(0, rangeOption.length() - opLen);
						}
						sMaxOp = kRangeMaxOpLessThanEqualOp;
					}
				}
			}
			// PRECISION:<sprecision>
			else if (option.startsWith(kPrecisionPrefix))
			{
				sDecimalPrecision = option.substring(kPrecisionPrefix.length());
			}
			// OTHER MISC OPTIONS: ON | OFF | INCR<number> | EXCLUSIVE_MIN | EXCLUSIVE_MAX
			else
			{
				// ON | OFF
				if (option.equalsIgnoreCase(kOnOption) || option.equalsIgnoreCase(kOffOption))
				{
				}
				// INCR<number>
				else if (option.startsWith(kIncrOption))
				{
				}
				// EXCLUSIVE_MIN | EXCLUSIVE_MAX
				else if (option.equalsIgnoreCase(kExclusiveMinOption) || option.equalsIgnoreCase(kExclusiveMaxOption))
				{
				}
				else if (StringUtils.isNumeric(option))
				{
					// StringUtils.isNumeric accepts digits only, so "-1" and "2.5" never enter the
					// plain syntax.
					rangeSliderFirstSyntax.add(option);
				}
			}
		}
		
		// plain numeric options fill in min, max and precision in that order,
		// never overwriting a value already set by the prefixed options
		int numOption = rangeSliderFirstSyntax.size();
		// With more than three plain numbers, none of them are used.
		if (numOption >= 1 && numOption <= 3)
		{
			if (null == sMin && numOption >= 1)
			{
				sMin = rangeSliderFirstSyntax.get(0);
			}
			if (null == sMax && numOption >= 2)
			{
				sMax = rangeSliderFirstSyntax.get(1);
			}
			if (null == sDecimalPrecision && numOption == 3)
			{
				sDecimalPrecision = rangeSliderFirstSyntax.get(2);
			}
		}

		// Set the minimum/maximum/decimalPrecision value as Long, Double or String when it's not a number.
		try 
		{
			// Tried as Long, then Double, and otherwise kept as the String; null stays null.
			// Example: "5" gives Long 5, "2.5" gives Double 2.5, and "abc" stays a String.
			this.min_ = sMin != null ? Long.parseLong(sMin) : sMin;
		}
		catch (Exception e) 
		{
			try 
			{
				this.min_ = Double.parseDouble(sMin);
			}
			catch (Exception dblerr) 
			{
				this.min_ = sMin;
			}
		} 
		
		try 
		{
			this.max_ = sMax != null ? Long.parseLong(sMax) : sMax ;
		}
		catch (Exception e) 
		{
			try 
			{
				this.max_ = Double.parseDouble(sMax);
			}
			catch (Exception dblerr) 
			{
				this.max_ = sMax;
			}
		} 
		
		try 
		{
			this.decimalPrecision_ = sDecimalPrecision != null ? 
					Long.parseLong(sDecimalPrecision) :sDecimalPrecision;
		}
		catch (Exception e) 
		{
			try 
			{
				this.decimalPrecision_ = Double.parseDouble(sDecimalPrecision);
			}
			catch (Exception dblerr) 
			{
				this.decimalPrecision_ = sDecimalPrecision;
			}
		} 
		
		// general logic behind the exclusive settings for minExclusive_ and maxExclusive_:
		//   minExclusive_ = false -> '['
		//   minExclusive_ = true  -> '('
		//   maxExclusive_ = false -> ']'
		//   maxExclusive_ = true  -> ')'
		// they are only set when both the value and its operator are specified
		if (null != sMin && null != sMinOp)
		{
			if (sMinOp.equals(kRangeMinOpLessThanOp))
			{
				// min is exclusive
				minExclusive_ = true;
			}
			else if (sMinOp.equals(kRangeMinOpLessThanEqualOp))
			{
				// min is inclusive
				minExclusive_ = false;
			}
		}
		if (null != sMax && null != sMaxOp)
		{
			if (sMaxOp.equals(kRangeMaxOpLessThanOp))
			{
				// max is exclusive
				maxExclusive_ = true;
			}
			else if (sMaxOp.equals(kRangeMaxOpLessThanEqualOp))
			{
				// max is inclusive
				maxExclusive_ = false;
			}
		}
	}

	/**
	 * Splits the value at the given delimiter regular expression.
	 */
	private List<String> parseDelimValue(String value, String delims)
	{
		// delims is a regular expression for String.split, and trailing empty strings are dropped:
		// "1,2," gives [1, 2]. The result is a fixed-size list.
		return Arrays.asList(value.split(delims));
	}
	
	/**
	 * Show caller the minimum value of this range based parameter: a Long, a Double, or the
	 * String as given when it's not a number.
	 */
	public Object getMinimum()
	{
		return this.min_;
	}
	
	/**
	 * Show caller the maximum value of this range based parameter: a Long, a Double, or the
	 * String as given when it's not a number.
	 */
	public Object getMaximum()
	{
		return this.max_;
	}
	
	/**
	 * Show caller the decimal precision of this range based parameter: a Long, a Double, or the
	 * String as given when it's not a number.
	 */
	public Object getDecimalPrecision()
	{
		return this.decimalPrecision_;
	}
}
