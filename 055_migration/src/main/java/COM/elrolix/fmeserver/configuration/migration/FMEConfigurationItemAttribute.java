/*
 * Holds one named attribute value together with its AttributeType. The package-private constructor
 * takes an already typed value, while the public constructors parse a type name and either one
 * string or a list of strings into that value. getType renders the type as its lowercase enum
 * name, and the list flag decides whether getValue or getValues returns the value as text.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.ArrayList;
import java.util.List;

/** 
 * Default implementation of {@link IFMEConfigurationItemAttribute}
 */
public class FMEConfigurationItemAttribute implements IFMEConfigurationItemAttribute {
    private AttributeType type_;
    private String name_;
    private Object value_;

    /**
     * Decides which of getValue and getValues returns data; the other always returns null.
     */
    private boolean isList_;

    FMEConfigurationItemAttribute(AttributeType type, String name, Object value) {
        type_ = type;
        name_ = name;
        value_ = value;

        isList_ = type == AttributeType.STRING_LIST;
    }

    public FMEConfigurationItemAttribute(String type, String name, String value) {
        initializeFromString(type, name, value);
    }

    public FMEConfigurationItemAttribute(String type, String name, List<String> values) {
        initializeFromStringList(type, name, values);
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String getType() {
        // The lowercase enum name, such as LONG_INTEGER becoming "long_integer", which
        // initializeFromString turns back into the enum by upper-casing it.
        return type_.toString().toLowerCase();
    }

    @Override
    public AttributeType getRealType() {
        return type_;
    }

    @Override
    public String getValue() {
        // List attributes always return null here; their values are read through getValues.
        if (!isList() && value_ != null) {
            return value_.toString();
        }
        return null;
    }

    public Object getValueObject() {
        return value_;
    }

    @Override
    public boolean isList() {
        return isList_;
    }

    @Override
    public List<String> getValues() {
        // Builds a new list by calling toString on each stored element.
        if (isList() && value_ != null) {
            List<String> list = new ArrayList<String>();
            @SuppressWarnings("unchecked")
            List<Object> objList = (List<Object>) value_;
            for (Object obj : objList) {
                list.add(obj.toString());
            }
            return list;
        }
        return null;
    }

    private void initializeFromString(String type, String name, String value) {
        name_ = name;
        isList_ = false;

        try {
            // Type names are matched without regard to case, so "integer" gives INTEGER; any
            // unrecognised name gives UNKNOWN.
            type_ = AttributeType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            // A type name this tool doesn't understand
            type_ = AttributeType.UNKNOWN;
        }

        switch (type_) {
            case INTEGER:
                // A value that cannot be parsed throws NumberFormatException out of the
                // constructor, while Boolean.valueOf never fails: anything but "true", ignoring
                // case, gives false.
                value_ = Integer.valueOf(value);
                break;
            case LONG_INTEGER:
                value_ = Long.valueOf(value);
                break;
            case FLOAT:
                value_ = Float.valueOf(value);
                break;
            case DOUBLE:
                value_ = Double.valueOf(value);
                break;
            case BOOLEAN:
                value_ = Boolean.valueOf(value);
                break;
            case STRING:
                value_ = value;
                break;
            // UNKNOWN, STRING_LIST and any other type leave value_ null when built from a single
            // string.
            default:
                break;
        }
    }

    private void initializeFromStringList(String type, String name, List<String> values) {
        name_ = name;
        // The list flag is set whatever the type, so a non-STRING_LIST type leaves value_ null and
        // getValues returns null.
        isList_ = true;

        try {
            type_ = AttributeType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            // A type name this tool doesn't understand
            type_ = AttributeType.UNKNOWN;
        }

        switch (type_) {
            case STRING_LIST:
                // The caller's list is stored as given, not copied.
                value_ = values;
            default:
                break;
        }
    }
}
