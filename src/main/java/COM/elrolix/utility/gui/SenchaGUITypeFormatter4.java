/*
 * Builds one Ext JS 4 form field object per property of the schema, in the accessor's order: the
 * factory reads each gui_type line, GUITypesHelper gives the label and optional flag, and the type
 * name picks the xtype and extra keys.
 */
package COM.elrolix.utility.gui;

import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

/**
 * Lays out the properties of a schema as form field configurations of the Sencha Ext JS 4
 * toolkit: one object per property with name, fieldLabel, xtype, value and allowBlank.
 */
public class SenchaGUITypeFormatter4
{
	public JSONArray toNative(DefaultGUITypeFactory factory, IFMEPropertyAccessor accessor, String sSchema, ResourceBundle labels)
		throws GUILinesException, JSONException
	{
		final JSONArray fields = new JSONArray();
		// No accessor gives an empty array, not an error.
		if (accessor == null)
			return fields;
		for (IFMEProperty prop : accessor.getAllPropertyObjects(sSchema)) {
			// An unknown gui_type name throws GUILinesException and aborts the whole array; a
			// missing gui_type gives a TEXT field.
			final IGUIType type = factory.create(prop.getAttribute("gui_type"));
			final JSONObject field = new JSONObject();
			field.put("name", prop.getName());
			field.put("fieldLabel", GUITypesHelper.label(prop, labels));
			field.put("value", prop.getValue() == null ? "" : prop.getValue());
			field.put("allowBlank", GUITypesHelper.isOptional(prop));
			switch (type.getTypeName()) {
			case PASSWORD: field.put("xtype", "textfield").put("inputType", "password"); break;
			case TEXT_EDIT: field.put("xtype", "textareafield"); break;
			case INTEGER: field.put("xtype", "numberfield").put("allowDecimals", false); break;
			case FLOAT: field.put("xtype", "numberfield"); break;
			// Checked only when the value is "true" in any case; null or other text leaves it
			// unchecked.
			case CHECKBOX: field.put("xtype", "checkboxfield").put("checked", Boolean.parseBoolean(prop.getValue())); break;
			// For CHOICE a%b the store is ["a","b"].
			case CHOICE: field.put("xtype", "combobox").put("store", new JSONArray(type.getOptions())).put("editable", false); break;
			case EMAIL: field.put("xtype", "textfield").put("vtype", "email"); break;
			case URL: field.put("xtype", "textfield").put("vtype", "url"); break;
			case FILE_UPLOAD: case FILE_OR_URL: field.put("xtype", "filefield"); break;
			default: field.put("xtype", "textfield");
			}
			fields.put(field);
		}
		return fields;
	}
}
