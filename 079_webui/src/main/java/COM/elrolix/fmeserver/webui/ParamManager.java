/*
 * Turns published parameter type strings into `Types` constants and sorts parameters by type for
 * the web UI: list-valued, option-based, folder, single-upload or multi-upload. `paramType`
 * converts a raw type string and falls back to `NOVALUE`, while the `is*` predicates switch on the
 * `Types` value held by a `PubParamMeta`. `splicePSet` overlays caller-supplied values on bean
 * engine values, and `createParameter` builds a bean through `PubParamMeta`.
 * `applySerializationProperties` tells a marshaling context which bean classes and properties to
 * bind.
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

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class ParamManager {
   
 
   
	/**
	 * Stripped by `paramValueOf`, and on its own enough for `isParamEncoded` to report true.
	 */
	private static final String ENCODED_SUFFIX = "_ENCODED";
	private static final String OR_ATTR_SUFFIX = "_OR_ATTR";
    /**
     * Type prefixes that `isParamEncoded` treats as encoded whatever the suffix; they are compared
     * against the raw, case-sensitive type string.
     */
    private static final String[] ENCODED_PREFIX = new String[] { "TEXT_EDIT", "GQUERY", "GEOMETRY_PICK" };
	
	/**
	 * This is a 'one to many' generic parameter type.
	 */
	public static enum Types {
        TEXT,
        TEXT_EDIT,
        INTEGER,
        INT,
        FLOAT,
        STRING,
        ACTIVECHOICE,
        CHOICE,
        FLOAT_OR_CHOICE,
        INT_OR_CHOICE,
        STRING_OR_CHOICE,
        CHOICE_OR_TEXT,
        LISTBOX,
        COORDSYS,
        PASSWORD,
        FONT,
        FILENAME,
        MULTIFILE,
        MULTICHOICE,
        ACTIVECHOICE_LOOKUP,
        CHECKBOX,
        DIRNAME,
        DIRNAME_SRC,
        NOVALUE,
        FILENAME_MUSTEXIST,
        FILENAME_EXISTING,
        SOURCE_GEODATABASE,
        COLOR_PICK,
        MULTIDIR,
        FILE_OR_URL,
        LOOKUP_CHOICE,
        LOOKUP_LISTBOX,
        RANGE_SLIDER,
        FILEMUSTEXIST,
        DIR_OR_FILE,
        FILE,
        DEST_GEODATABASE,
        TOPIC_LISTBOX,
        NAMED_DB_CONNECTION,
        POLL_INTERVAL,
        TM_DIRECTIVES;
		
		/**
		 * Upper-cases the name, strips a trailing _ENCODED and then a trailing _OR_ATTR, and
		 * passes the rest to valueOf. For example "choice_or_attr_encoded" becomes
		 * "CHOICE_OR_ATTR" and then "CHOICE". The order matters: "CHOICE_ENCODED_OR_ATTR" loses
		 * only _OR_ATTR, and valueOf("CHOICE_ENCODED") throws IllegalArgumentException. Unknown
		 * names also throw IllegalArgumentException, and a null name throws NullPointerException.
		 */
		public static Types paramValueOf(String sName) {
			CharSequence slice = sName.toUpperCase();
			// The suffix test and the trimming both work on the upper-cased
			// copy. Both suffixes have the same length in either case, so the slice offsets stay
			// correct.
			if (slice.toString().endsWith(ENCODED_SUFFIX)) {
			    slice = slice.subSequence(0, slice.length() - ENCODED_SUFFIX.length());
			}
			if (slice.toString().endsWith(OR_ATTR_SUFFIX)) {
                slice = slice.subSequence(0, slice.length() - OR_ATTR_SUFFIX.length());
            }
			return valueOf(slice.toString());
		}
	};
	
   /**
    * Every failure becomes `NOVALUE` rather than propagating, including an unknown type name and a
    * null type string, because Throwable is caught.
    */
   public static Types paramType(IFMEParameter p) {
       try {
           return Types.paramValueOf(p.getType());
       } catch (Throwable th) {
           return Types.NOVALUE;
       }
    }

   /**
    * Tests the raw type string with no upper-casing, so "TEXT_EDIT" and "CHOICE_ENCODED" are
    * encoded but "text_edit" is not.
    */
   public static boolean isParamEncoded(IFMEParameter p) {
       for (int i = 0; i < ENCODED_PREFIX.length; i++) {
           if (p.getType().startsWith(ENCODED_PREFIX[i])) {
               return true;
           }
       }
       return p.getType().endsWith(ENCODED_SUFFIX);
   }
   
   /**
    * Returns a new Hashtable with one entry per bean name, holding the pset value when that key
    * exists and the bean's engine value otherwise. Keys in pset that match no bean are dropped,
    * and a later bean with the same name overwrites an earlier one. Hashtable rejects nulls, so a
    * null name or value throws NullPointerException.
    */
   public static Map<String, String> splicePSet(Iterable<ParamBean> pbeans, Map<String, String> pset) {
       Map<String, String> map = new Hashtable<String,String>();
       for (ParamBean b : pbeans) {
           PubParamMeta m = b.getMeta();
           if (pset.containsKey(m.getName())) {
               map.put(m.getName(), pset.get(m.getName()));
           } else {
               map.put(m.getName(), b.toEngineValue());
           }
       }
       return map;
   }
   
   /**
    * True for list-valued types. This includes `FILE_OR_URL` and the numeric _OR_CHOICE types but
    * not `CHOICE` or `STRING_OR_CHOICE`.
    */
   public static boolean isMultiParam(PubParamMeta meta) {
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
	   }
	   return false;
   }
   
   /**
    * Detect if a parameter is a USER_FEATURE_TYPE_GROUPING parameter.
    */
   public static boolean isFeatureGrouping(PubParamMeta meta) {
	   return meta.getType() == Types.LOOKUP_LISTBOX;
   }
   
   /**
    * True for every type that offers predefined options, both single-choice and list types; the
    * upload list types `MULTIDIR`, `MULTIFILE` and `FILE_OR_URL` are left out.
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
       }
       return false;
    }

   /**
    * Return true for parameters that are expecting an upload folder name.
    *
    * @param meta the meta model for the parameter
    * @return true if a folder name based parameter
    */
   public static boolean isUploadFolderParam(PubParamMeta meta) {
       // `DIRNAME` is absent here, although `isUploadSingleParam` accepts it.
       switch (meta.getType()) {
       case MULTIDIR:
       case DIRNAME_SRC:
       case DIR_OR_FILE:
           return true;
       }
       return false;
   }

   /**
    * The upload types that can take several entries; each of them also passes `isFileUpload`.
    */
   public static boolean isUploadMultiParam(PubParamMeta meta) {
       switch (meta.getType()) {
       case MULTIDIR:
       case MULTIFILE:
       case FILE_OR_URL:
           return true;
       }
       return false;
    }

   /**
    * `DIRNAME` is accepted here but not by `isFileUpload`, so a `DIRNAME` parameter counts as a
    * single upload without marking a form as a file upload.
    */
   public static boolean isUploadSingleParam(PubParamMeta meta) {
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
       }
       return false;
    }

   /**
    * Equals the union of `isUploadMultiParam` and `isUploadSingleParam` without `DIRNAME`.
    */
   public static boolean isFileUpload(PubParamMeta meta) {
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
       }
       return false;
    }
   
   /**
    * Stops at the first upload-type entry; an empty collection gives false.
    */
   public static boolean isFileUpload(Collection<PubParamMeta> params) {
       for (PubParamMeta p : params) {
           if (isFileUpload(p)) {
               return true;
           }
       }
       return false;
    }

   public static AbstractParamBean createParameter(IFMEParameter param) {
	   // Wraps the parameter in new metadata, and that metadata chooses the concrete bean class.
	   return (new PubParamMeta(param)).createInstance();
   }
   
   
   /**
    * Encapsulate the binding details the FMEServer uses when shuffling parameters.
    * @param props object representing our binding context
    */
   public static void applySerializationProperties(SerializationProps props) {
       // tag our abstract classes to persist
       props.tagClasses(new Class<?>[] {  AbstractParamBean.class, ParamBean.class, VectorParamBean.class, RangeSliderParamBean.class,
               MultiFileParamBean.class, SingleFileParamBean.class, PubParamMeta.Option.class, PubParamMeta.OptionSet.class, MultiParamBean.class, 
               NamedDBConnectionParamBean.class } );
       // These AbstractParamBean properties are the ones persisted; "meta" is hidden below.
       props.tagProps(AbstractParamBean.class, new String[] { "name", "set", "value", "valueList", "defaultValueList" });
       // re target bindings to subclasses on serialization
       props.touchClasses(new Class<?>[] { ParamBean.class, VectorParamBean.class, RangeSliderParamBean.class, MultiFileParamBean.class, 
               SingleFileParamBean.class, PubParamMeta.Option.class, MultiParamBean.class, NamedDBConnectionParamBean.class} );
       
       // hide the meta properties from binding.
       props.hideProps(AbstractParamBean.class, new String[] { "meta" });
       // VectorParamBean's listOptions property is bound under the name "options".
       props.renameProperty(VectorParamBean.class,"listOptions", "options");
        
   }


}
