package COM.elrolix.fmeserver.configuration.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A named attribute with a typed value, or a list of strings when the type is STRING_LIST. isList_
 * is true only for that type.
 */
public class FMEConfigurationItemAttribute implements IFMEConfigurationItemAttribute {

    private AttributeType type_;
    private String name_;
    // The value representation (or each of the values inside, if it's a list)
    // will depend on type:
    // type_ - (java type, sample values)
    // INTEGER (java.lang.Integer, "10")
    // LONG_INTEGER (java.lang.Long, "10123456789")
    // FLOAT (java.lang.Float, "10.5")
    // DOUBLE (java.lang.Double, "10.5")
    // BOOLEAN (java.lang.Boolean, "true")
    // STRING (java.lang.String, "a value")
    // STRING_LIST (the java.lang.Object is a java.util.List<java.lang.String>, {"a", "b", "c"})
    private Object value_;
    private boolean isList_;

    /**
     * The value is stored as given with no conversion, so the caller must pass the Java type that
     * matches the type, as listed above.
     */
    FMEConfigurationItemAttribute(AttributeType type, String name, Object value) {
        type_ = type;
        name_ = name;
        value_ = value;
        isList_ = (type == IFMEConfigurationItemAttribute.AttributeType.STRING_LIST);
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
        // Returns the lowercase enum name, for example LONG_INTEGER becomes "long_integer". The
        // string constructors uppercase the type, so this value reads back to the same type.
        return type_.toString().toLowerCase();
    }

    @Override
    public AttributeType getRealType() {
        return type_;
    }

    @Override
    public String getValue() {
        // Lists always give null here; use getValues for them.
        if (!isList() && (value_ != null)) {
            return value_.toString();
        } else {
            return null;
        }
    }

    public Object getValueObject() {
        return value_;
    }

    @Override
    public boolean isList() {
        return isList_;
    }

    /**
     * Converts all the values inside this object into a list of strings
     * from any other of the supported types.
     *
     * @return A list of strings, or null if this is not a list or has no value.
     */
    @Override
    public List<String> getValues() {
        if (!isList() || (value_ == null)) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        List<?> objList = (List<?>) value_;

        for (Object obj : objList) {
            list.add(obj.toString());
        }

        return list;
    }

    private void initializeFromString(String type, String name, String value) {

        name_ = name;
        isList_ = false;

        // An unknown type is accepted, but no value is stored for it.
        try {
            // Type names match regardless of case, so "long_integer" and "LONG_INTEGER" give the
            // same type.
            type_ = IFMEConfigurationItemAttribute.AttributeType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            type_ = IFMEConfigurationItemAttribute.AttributeType.UNKNOWN;
        }

        // Parsing errors propagate: a bad number throws NumberFormatException and a bad UUID
        // throws IllegalArgumentException. For BOOLEAN, any text other than "true" (in any case)
        // becomes false. STRING_LIST and UNKNOWN leave the value null here.
        switch (type_) {
        case INTEGER:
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
        case UUID:
            value_ = UUID.fromString(value);
            break;
        default:
            break;
        }
    }

    private void initializeFromStringList(String type, String name, List<String> values) {

        name_ = name;
        isList_ = true;

        // An unknown type is accepted, but no value is stored for it.
        try {
            type_ = IFMEConfigurationItemAttribute.AttributeType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            type_ = IFMEConfigurationItemAttribute.AttributeType.UNKNOWN;
        }

        // Only STRING_LIST keeps the list, and it is stored by reference. Any other type gives a
        // list attribute with a null value, for which getValues returns null.
        switch (type_) {
        case STRING_LIST:
            value_ = values;
            break;
        default:
            break;
        }
    }
}
