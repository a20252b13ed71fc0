package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the settings of a published parameter from its options text. Options are separated by
 * '%'; a setting is written KEY:VALUE (as RANGE:[0,10) or FAMILY:POSTGRES), a flag as a bare word.
 */
public class FMEParameterOptionsParser
{
	public static class ColorOptions
	{
		public String colorSpace;
		public String componentValueType;
		public boolean alpha;
	}

	public static class GeometryPickOptions
	{
		public List<String> geometryTypes = new ArrayList<String>();
		public Double bottomLatitude;
		public Double leftLongitude;
		public Double topLatitude;
		public Double rightLongitude;
	}

	public static class RangeSliderOptions
	{
		public Object min;
		public Object max;
		public Boolean minExclusive;
		public Boolean maxExclusive;
		public Object decimalPrecision;
		public boolean showSlider = true;
	}

	public static class NamedConnectionOptions
	{
		public List<String> connectionTypes = new ArrayList<String>();
		public List<String> excludeConnectionTypes = new ArrayList<String>();
	}

	/** Options COLORSPACE:RGB|HSV|CMYK|HSL, COMPONENT:I|H|F and the flag ALPHA. */
	public static ColorOptions parseColorOptions(IFMEParameter parameter)
	{
		ColorOptions options = new ColorOptions();
		for (String option : split(parameter))
		{
			if (option.startsWith("COLORSPACE:")) options.colorSpace = value(option);
			else if (option.startsWith("COMPONENT:")) options.componentValueType = value(option);
			else if (option.equalsIgnoreCase("ALPHA")) options.alpha = true;
		}
		return options;
	}

	/** Options GEOMETRY_TYPES:POINT,LINE,... and BOUNDS:bottom,left,top,right (latitudes and longitudes). */
	public static GeometryPickOptions parseGeometryPickOptions(IFMEParameter parameter)
	{
		GeometryPickOptions options = new GeometryPickOptions();
		for (String option : split(parameter))
		{
			if (option.startsWith("GEOMETRY_TYPES:")) options.geometryTypes.addAll(list(value(option)));
			else if (option.startsWith("BOUNDS:"))
			{
				List<String> bounds = list(value(option));
				if (bounds.size() == 4)
				{
					options.bottomLatitude = toDouble(bounds.get(0));
					options.leftLongitude = toDouble(bounds.get(1));
					options.topLatitude = toDouble(bounds.get(2));
					options.rightLongitude = toDouble(bounds.get(3));
				}
			}
		}
		return options;
	}

	/**
	 * Options RANGE:&lt;op&gt;min,max&lt;op&gt; where '(' and ')' exclude the bound and '[' and ']' include it,
	 * PRECISION:n, ON or OFF for the slider, and up to three plain numbers for min, max and precision
	 * where no prefixed option set them.
	 */
	public static RangeSliderOptions parseRangeSliderOptions(IFMEParameter parameter)
	{
		RangeSliderOptions options = new RangeSliderOptions();
		String min = null, max = null, precision = null;
		List<String> plain = new ArrayList<String>();
		for (String option : split(parameter))
		{
			if (option.startsWith("RANGE:"))
			{
				for (String bound : value(option).split(","))
				{
					if (bound.startsWith("(") || bound.startsWith("["))
					{
						options.minExclusive = bound.startsWith("(");
						min = bound.length() > 1 ? bound.substring(1) : null;
					}
					else if (bound.endsWith(")") || bound.endsWith("]"))
					{
						options.maxExclusive = bound.endsWith(")");
						max = bound.length() > 1 ? bound.substring(0, bound.length() - 1) : null;
					}
				}
			}
			else if (option.startsWith("PRECISION:")) precision = value(option);
			else if (option.equalsIgnoreCase("OFF")) options.showSlider = false;
			else if (option.equalsIgnoreCase("ON")) options.showSlider = true;
			else if (option.matches("-?\\d+(\\.\\d+)?")) plain.add(option);
		}
		if (plain.size() <= 3)
		{
			if (min == null && plain.size() >= 1) min = plain.get(0);
			if (max == null && plain.size() >= 2) max = plain.get(1);
			if (precision == null && plain.size() == 3) precision = plain.get(2);
		}
		// An exclusive flag counts only where its bound is given
		if (min == null) options.minExclusive = null;
		if (max == null) options.maxExclusive = null;
		options.min = toNumber(min);
		options.max = toNumber(max);
		options.decimalPrecision = toNumber(precision);
		return options;
	}

	/** The family of a named database connection, from FAMILY:name; null when none is given. */
	public static String parseNamedDbConnectionOptions(IFMEParameter parameter)
	{
		for (String option : split(parameter))
		{
			if (option.startsWith("FAMILY:")) return value(option);
		}
		return null;
	}

	/** Options CONNECTION_TYPES:a,b and EXCLUDE_CONNECTION_TYPES:c,d. */
	public static NamedConnectionOptions parseNamedConnectionOptions(IFMEParameter parameter)
	{
		NamedConnectionOptions options = new NamedConnectionOptions();
		for (String option : split(parameter))
		{
			if (option.startsWith("CONNECTION_TYPES:")) options.connectionTypes.addAll(list(value(option)));
			else if (option.startsWith("EXCLUDE_CONNECTION_TYPES:")) options.excludeConnectionTypes.addAll(list(value(option)));
		}
		return options;
	}

	private static List<String> split(IFMEParameter parameter)
	{
		List<String> options = new ArrayList<String>();
		String text = parameter.getOptions();
		if (text != null)
		{
			for (String option : text.split("%"))
			{
				if (!option.isEmpty()) options.add(option);
			}
		}
		return options;
	}

	private static String value(String option)
	{
		return option.substring(option.indexOf(':') + 1);
	}

	private static List<String> list(String value)
	{
		return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
	}

	private static Double toDouble(String text)
	{
		try
		{
			return Double.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** Long, else Double, else the text itself; null stays null. */
	private static Object toNumber(String text)
	{
		if (text == null) return null;
		try
		{
			return Long.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			Double d = toDouble(text);
			return d != null ? d : text;
		}
	}
}
