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

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * Utility methods, fields and emunerations used by the servlet layer.
 *
 */
public abstract class ParamManager {
    /**
     * Types of parameters.
     */
    public static enum Types {
        TEXT, TEXT_EDIT, INTEGER, INT, FLOAT, STRING, ACTIVECHOICE, CHOICE, FLOAT_OR_CHOICE, INT_OR_CHOICE, STRING_OR_CHOICE, CHOICE_OR_TEXT, LISTBOX, COORDSYS, PASSWORD, FONT, FILENAME, MULTIFILE, MULTICHOICE, ACTIVECHOICE_LOOKUP, CHECKBOX, DIRNAME, DIRNAME_SRC, NOVALUE, FILENAME_MUSTEXIST, FILENAME_EXISTING, SOURCE_GEODATABASE, COLOR_PICK, MULTIDIR, FILE_OR_URL, LOOKUP_CHOICE, LOOKUP_LISTBOX, RANGE_SLIDER, FILEMUSTEXIST, DIR_OR_FILE, FILE, DEST_GEODATABASE, TOPIC_LISTBOX, NAMED_DB_CONNECTION, POLL_INTERVAL, TM_DIRECTIVES;

        /**
         * The _ENCODED suffix is stripped before _OR_ATTR, so "CHOICE_OR_ATTR_ENCODED" resolves to
         * CHOICE. Both suffix tests use the uppercased text, so the case of the name does not
         * matter. A null name throws NullPointerException, and a name matching no
         * constant throws IllegalArgumentException from valueOf.
         */
        public static Types paramValueOf(String sName) {
            CharSequence slice = sName.toUpperCase();
            if (slice.toString().endsWith(ENCODED_SUFFIX)) {
                slice = slice.subSequence(0, slice.length() - ENCODED_SUFFIX.length());
            }
            if (slice.toString().endsWith(OR_ATTR_SUFFIX)) {
                slice = slice.subSequence(0, slice.length() - OR_ATTR_SUFFIX.length());
            }
            return Types.valueOf(slice.toString());
        }
    }
    private static final String ENCODED_SUFFIX = "_ENCODED";
    private static final String OR_ATTR_SUFFIX = "_OR_ATTR";
    /**
     * Types starting with one of these prefixes count as encoded even without the _ENCODED suffix.
     */
    private static final String[] ENCODED_PREFIX = { "TEXT_EDIT", "GQUERY" };

    /**
     * Convert the parameter type into an enumeration
     * 
     * @param p
     *            parameter to get type for
     * @return the type, or NOVALUE when the type can't be determined.
     */
    public static Types paramType(IFMEParameter p) {
        // Catching everything maps both unknown type names and a null type to NOVALUE instead of
        // failing the caller.
        try {
            return Types.paramValueOf(p.getType());
        } catch (Throwable th) {
            return Types.NOVALUE;
        }
    }

    /**
     * Test if the parameter is encoded
     * 
     * @param p
     *            parameter from which to test
     * @return true if the parameter type is modified to indicate it requires encoding.
     */
    public static boolean isParamEncoded(IFMEParameter p) {
        for (int i = 0; i < ENCODED_PREFIX.length; i++) {
            if (p.getType().startsWith(ENCODED_PREFIX[i])) {
                return true;
            }
        }
        // LOOKUP_CHOICE counts as encoded even without the suffix. Because paramType strips
        // suffixes, "LOOKUP_CHOICE_OR_ATTR" also matches.
        return p.getType().endsWith(ENCODED_SUFFIX) || ParamManager.paramType(p) == Types.LOOKUP_CHOICE;
    }

    /**
     * Join the parameter definitions with the values of a parameter set. A value in the set
     * takes precedence over the engine value of the parameter.
     * 
     * @param pbeans
     *            parameter definitions
     * @param pset
     *            parameter set to prepare
     * @return A map containing an entry for each parameter, joining the definition and the
     *         set values.
     */
    public static Map<String, String> splicePSet(Iterable<ParamBean> pbeans, Map<String, String> pset) {
        // Hashtable rejects null keys and values, so a null name, a null set value or a null
        // engine value throws NullPointerException. Only names from pbeans appear in the result,
        // and extra pset keys are dropped. When two beans share a name, the later one wins.
        Map<String, String> map = new Hashtable<String, String>();

        for (ParamBean b : pbeans) {
            PubParamMeta m = b.getMeta();
            // containsKey is used, so a key present in the set with an empty value still overrides
            // the engine value.
            if (pset.containsKey(m.getName())) { // Take the user input
                map.put(m.getName(), pset.get(m.getName()));
            }
            else {
                map.put(m.getName(), b.toEngineValue());
            }
        }
        return map;
    }

    /**
     * @param meta
     *            meta data
     * @return <code>true</code> if the parameter can contain multiple values, <code>false</code> otherwise.
     */
    public static boolean isMultiParam(PubParamMeta meta) {
        // FLOAT_OR_CHOICE and INT_OR_CHOICE count as multi-valued here, but STRING_OR_CHOICE and
        // CHOICE_OR_TEXT do not.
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

    public static boolean isFeatureGrouping(PubParamMeta meta) {
        return meta.getType() == Types.LOOKUP_LISTBOX;
    }

    /**
     * This covers both single-choice and multi-choice types, so it is a superset of the option
     * types in isMultiParam.
     */
    public static boolean isOptionListParam(PubParamMeta meta) {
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
     * @param meta
     *            meta data
     * @return <code>true</code> if the parameter can contain multiple folder values, <code>false</code>
     *         otherwise.
     */
    public static boolean isUploadFolderParam(PubParamMeta meta) {
        // DIRNAME_SRC and DIR_OR_FILE also return true from isUploadSingleParam.
        switch (meta.getType()) {
        case MULTIDIR:
        case DIRNAME_SRC:
        case DIR_OR_FILE:
            return true;
        default:
            return false;
        }
    }

    /**
     * @param meta
     *            meta data
     * @return <code>true</code> if the parameter can contain multiple uploaded values (file or folder),
     *         <code>false</code> otherwise.
     */
    public static boolean isUploadMultiParam(PubParamMeta meta) {
        switch (meta.getType()) {
        case MULTIDIR:
        case MULTIFILE:
        case FILE_OR_URL:
            return true;
        default:
            return false;
        }
    }

    /**
     * @param meta
     *            meta data
     * @return <code>true</code> if the parameter can contain a single file or folder value,
     *         <code>false</code> otherwise.
     */
    public static boolean isUploadSingleParam(PubParamMeta meta) {
        // DIRNAME returns true here but false from isFileUpload.
        switch (meta.getType()) {
        case DIRNAME_SRC:
        case DIR_OR_FILE:
        case SOURCE_GEODATABASE:
        case FILENAME_MUSTEXIST:
        case FILEMUSTEXIST:
        case DIRNAME:
        case FILE:
        case DEST_GEODATABASE:
        case FILENAME_EXISTING:
            return true;
        default:
            return false;
        }
    }

    /**
     * @param meta
     *            meta data
     * @return <code>true</code> if the parameter can contain a single or multiple file values,
     *         <code>false</code> otherwise.
     */
    public static boolean isFileUpload(PubParamMeta meta) {
        // This list is the union of isUploadMultiParam and isUploadSingleParam, minus DIRNAME.
        // Keep these lists in step when adding a type.
        switch (meta.getType()) {
        case MULTIDIR:
        case MULTIFILE:
        case FILE_OR_URL:
        case DIRNAME_SRC:
        case DIR_OR_FILE:
        case SOURCE_GEODATABASE:
        case FILENAME_MUSTEXIST:
        case FILEMUSTEXIST:
        case FILE:
        case DEST_GEODATABASE:
        case FILENAME_EXISTING:
            return true;
        default:
            return false;
        }
    }

    /**
     * @param params
     *            Collection of all the parameters.
     * @return <code>true</code> if any of the parameters may access files on the server side,
     *         <code>false</code> otherwise.
     */
    public static boolean isFileUpload(Collection<PubParamMeta> params) {
        // An empty collection yields false.
        for (PubParamMeta p : params) {
            if (isFileUpload(p))
                return true;
        }
        return false;
    }

    /**
     * Create a parameter instance from parameter tuple.
     * 
     * @param param
     *            the parameter properties
     * @return parameter instance
     */
    public static AbstractParamBean createParameter(IFMEParameter param) {
        return new PubParamMeta(param).createInstance();
    }

    /**
     * AbstractParamBean and PubParamMeta.OptionSet are tagged but not touched. A bean class added
     * to one list needs checking against the other.
     */
    public static void applySerializationProperties(SerializationProps props) {
        // For the ParamBean class, use a short tag name
        props.tagClasses(new Class[] { AbstractParamBean.class, ParamBean.class, VectorParamBean.class, RangeSliderParamBean.class, MultiFileParamBean.class, SingleFileParamBean.class, PubParamMeta.Option.class, PubParamMeta.OptionSet.class, MultiParamBean.class, NamedDBConnectionParamBean.class });
        props.tagProps(AbstractParamBean.class, new String[] { "name", "set", "value", "valueList", "defaultValueList" });

        // Just touch the classes
        props.touchClasses(new Class[] { ParamBean.class, VectorParamBean.class, RangeSliderParamBean.class, MultiFileParamBean.class, SingleFileParamBean.class, PubParamMeta.Option.class, MultiParamBean.class, NamedDBConnectionParamBean.class });

        // hide parameter meta data
        props.hideProps(AbstractParamBean.class, new String[] { "meta" });
        // rename listOptions -> options
        props.renameProperty(VectorParamBean.class, "listOptions", "options");
    }
}
