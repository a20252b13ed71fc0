/*
 * Parses parameter type strings into the Types enumeration, sorts parameter metadata into
 * categories such as multi-value, option-list and upload kinds, and sets up how the parameter
 * beans are serialized. The classifiers switch on PubParamMeta.getType(), so each category is a
 * fixed set of enumeration values. splicePSet merges values supplied by a caller with each bean's
 * engine value, and createParameter builds a bean through PubParamMeta. All members are static.
 */
package COM.elrolix.fmeserver.webui;

import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;
import COM.elrolix.fmeserver.webui.beans.MultiFileParamBean;
import COM.elrolix.fmeserver.webui.beans.MultiParamBean;
import COM.elrolix.fmeserver.webui.beans.NamedDBConnectionParamBean;
import COM.elrolix.fmeserver.webui.beans.ParamBean;
import COM.elrolix.fmeserver.webui.beans.PubParamMeta;
import COM.elrolix.fmeserver.webui.beans.RangeSliderParamBean;
import COM.elrolix.fmeserver.webui.beans.SingleFileParamBean;
import COM.elrolix.fmeserver.webui.beans.VectorParamBean;
import COM.elrolix.web.marshaling.SerializationProps;

import java.util.HashMap;
import java.util.Map;

public abstract class ParamManager {
	/**
	 * Parameter type identifiers.  paramValueOf strips the _ENCODED and _OR_ATTR suffixes
	 * from a type string before looking up the enumeration value.
	 */
	public enum Types {
		TEXT, TEXT_EDIT, INTEGER, INT, FLOAT, STRING, ACTIVECHOICE, CHOICE, FLOAT_OR_CHOICE, INT_OR_CHOICE, STRING_OR_CHOICE, CHOICE_OR_TEXT, LISTBOX, COORDSYS, PASSWORD, FONT, FILENAME, MULTIFILE, MULTICHOICE, ACTIVECHOICE_LOOKUP, CHECKBOX, DIRNAME, DIRNAME_SRC, NOVALUE, FILENAME_MUSTEXIST, FILENAME_EXISTING, SOURCE_GEODATABASE, COLOR_PICK, MULTIDIR, FILE_OR_URL, LOOKUP_CHOICE, LOOKUP_LISTBOX, RANGE_SLIDER, FILEMUSTEXIST, DIR_OR_FILE, FILE, DEST_GEODATABASE, TOPIC_LISTBOX, NAMED_DB_CONNECTION, POLL_INTERVAL, TM_DIRECTIVES;

		public static Types paramValueOf(String sName) {
			// Uppercasing first makes the lookup case-insensitive, and the suffixes are stripped
			// in this order. For example, "choice_or_attr_encoded" becomes "CHOICE_OR_ATTR" and
			// then "CHOICE".
			CharSequence slice = sName.toUpperCase();
			if (slice.toString().endsWith(ENCODED_SUFFIX))
				slice = slice.subSequence(0, slice.length() - ENCODED_SUFFIX.length());
			if (slice.toString().endsWith(OR_ATTR_SUFFIX))
				slice = slice.subSequence(0, slice.length() - OR_ATTR_SUFFIX.length());
			// valueOf throws IllegalArgumentException for a name with no matching constant, and
			// paramType relies on that.
			return valueOf(slice.toString());
		}
	}

	private static final String ENCODED_SUFFIX = "_ENCODED", OR_ATTR_SUFFIX = "_OR_ATTR";

	/**
	 * Returns the type of the specified parameter as a Types enumeration value.  If no 
	 * value is specified or there is no enumeration value corresponding to the type value,
	 * NOVALUE is returned.
	 */
	public static Types paramType(IFMEParameter p) {
		// Catching Throwable maps both an unknown type name and a null type string (from
		// toUpperCase) to NOVALUE.
		try {
			return Types.paramValueOf(p.getType());
		} catch (Throwable th) {
			return Types.NOVALUE;
		}
	}

	/**
	 * The prefix lists are checked before the suffix and, unlike paramValueOf, the test is
	 * case-sensitive. "TEXT_EDIT" is encoded with no suffix, while "FEATURE_TYPE_ENCODED" returns
	 * false because IGNORE_ENCODED matches before the suffix test.
	 */
	public static boolean isParamEncoded(IFMEParameter p) {
		for (String encodedPrefix: ENCODED_PREFIX) {
			if (p.getType().startsWith(encodedPrefix))
				return true;
		}
		for (String type: IGNORE_ENCODED) {
			if (p.getType().startsWith(type))
				return false;
		}
		return p.getType().endsWith(ENCODED_SUFFIX);
	}

	// Compose a map of provided parameter values with form values for non-provided parameters.
	public static Map<String,String> splicePSet(Iterable<ParamBean> pbeans, Map<String,String> pset) {
		Map<String,String> map = new HashMap<String,String>();
		for (ParamBean b : pbeans) {
			PubParamMeta m = b.getMeta();
			// containsKey means a supplied entry wins even when its value is null. Entries in pset
			// whose names match no bean are dropped, and if two beans share a name the later one
			// overwrites the earlier.
			if (pset.containsKey(m.getName()))
				map.put(m.getName(), pset.get(m.getName()));
			else
				map.put(m.getName(), b.toEngineValue());
		}
		return map;
	}

//< Multi-param detection

	/**
	 * Returns true if a parameter supports multiple selected values, which generally corresponds
	 * to this parameter being backed by a list box selector or multi-file upload.
	 */
	public static boolean isMultiParam (PubParamMeta meta) {
		// FLOAT_OR_CHOICE and INT_OR_CHOICE count as multi-value here, although they are not
		// upload types.
		switch (meta.getType()) {
		case LISTBOX:
		case TOPIC_LISTBOX:
		case LOOKUP_LISTBOX:
		case MULTICHOICE:
		case MULTIDIR:
		case MULTIFILE:
		case FILE_OR_URL:
		case FLOAT_OR_CHOICE:
		case INT_OR_CHOICE:
			return true;

		default:
			return false;
		}
	}

	public static boolean isFeatureGrouping (PubParamMeta meta) {
		return meta.getType() == Types.LOOKUP_LISTBOX;
	}

	/**
	 * Returns true if a parameter is backed by lookup options.
	 */
	public static boolean isOptionListParam (PubParamMeta meta) {
		switch (meta.getType()) {
		case LISTBOX:
		case TOPIC_LISTBOX:
		case LOOKUP_LISTBOX:
		case MULTICHOICE:
		case FLOAT_OR_CHOICE:
		case INT_OR_CHOICE:
		case ACTIVECHOICE:
		case ACTIVECHOICE_LOOKUP:
		case CHOICE:
		case CHOICE_OR_TEXT:
		case STRING_OR_CHOICE:
		case LOOKUP_CHOICE:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Returns true if a parameter accepts multiple uploaded files or directories.
	 */
	public static boolean isUploadMultiParam (PubParamMeta meta) {
		// These three types are the multi-value members of the isFileUpload set.
		switch (meta.getType()) {
		case MULTIDIR:
		case MULTIFILE:
		case FILE_OR_URL:
			return true;

		default:
			return false;
		}
	}

	public static boolean isUploadSingleParam (PubParamMeta meta) {
		switch (meta.getType()) {
		case FILENAME_EXISTING:
		case FILE:
		case DIRNAME:
		case SOURCE_GEODATABASE:
		case DIRNAME_SRC:
		case FILENAME_MUSTEXIST: 
		case FILEMUSTEXIST: 
		case DIR_OR_FILE: 
		case DEST_GEODATABASE:
			return true;
		default:
			return false;
		}
	}

	public static boolean isFileUpload (PubParamMeta meta) {
		// The set is the union of isUploadMultiParam and isUploadSingleParam minus DIRNAME, so a
		// DIRNAME parameter is a single upload parameter but not a file upload.
		switch (meta.getType()) {
		case MULTIDIR:
		case MULTIFILE:
		case FILE_OR_URL:
		case SOURCE_GEODATABASE:
		case FILENAME_MUSTEXIST: 
		case FILEMUSTEXIST: 
		case DIR_OR_FILE: 
		case DIRNAME_SRC:
		case FILENAME_EXISTING:
		case FILE:
		case DEST_GEODATABASE:
				return true;
		default:
			return false;
		}
	}

	public static AbstractParamBean createParameter (IFMEParameter param) {
		// PubParamMeta.createInstance chooses the concrete bean class, so this method adds only
		// the wrapping step.
		return new PubParamMeta(param).createInstance();
	}


//< Marshaling configuration
	
	private static final String[] ENCODED_PREFIX = {"TEXT_EDIT", "GQUERY", "GEOMETRY_PICK"};
	private static final String[] IGNORE_ENCODED = {"FEATURE_TYPE"};

	/**
	 * The props object is changed in place, and the listed classes and property names must match
	 * the bean classes and their properties.
	 */
	public static void applySerializationProperties(SerializationProps props) {
		// Class properties
		props.tagClasses(new Class[] {
				AbstractParamBean.class,
				ParamBean.class,
				VectorParamBean.class,
				RangeSliderParamBean.class,
				MultiFileParamBean.class,
				SingleFileParamBean.class,
				PubParamMeta.Option.class,
				PubParamMeta.OptionSet.class,
				MultiParamBean.class,
				NamedDBConnectionParamBean.class
		});

		// Only these five properties are tagged, and they are declared on the abstract base so
		// every subclass shares them.
		props.tagProps(AbstractParamBean.class, new String[] {"name", "set", "value", "valueList", "defaultValueList"});
		// This list leaves out AbstractParamBean and PubParamMeta.OptionSet, though both are
		// tagged above.
		props.touchClasses(new Class[] {
				ParamBean.class,
				VectorParamBean.class,
				RangeSliderParamBean.class,
				MultiFileParamBean.class,
				SingleFileParamBean.class,
				PubParamMeta.Option.class,
				MultiParamBean.class,
				NamedDBConnectionParamBean.class
		});

		// Hiding "meta" leaves the metadata object out of the serialized bean.
		props.hideProps(AbstractParamBean.class, new String[] {"meta"});
		// The listOptions property of VectorParamBean is serialized under the name "options".
		props.renameProperty(VectorParamBean.class, "listOptions", "options");
	}
}
