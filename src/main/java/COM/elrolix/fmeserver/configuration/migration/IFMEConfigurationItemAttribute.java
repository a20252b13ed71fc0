package COM.elrolix.fmeserver.configuration.migration;

import java.util.List;

public interface IFMEConfigurationItemAttribute {

    /**
     * UNKNOWN is assigned when a type string matches none of the other constants. The lowercase
     * constant name is the string form returned by getType.
     */
    public enum AttributeType {INTEGER, LONG_INTEGER, FLOAT, DOUBLE, BOOLEAN, STRING, STRING_LIST, UUID, UNKNOWN}

    /**
     * Get the attribute name
     *
     * @return Returns the attribute name.
     */
    public String getName();

    /**
     * Get the attribute type
     *
     * @return Returns the attribute type.
     */
    public String getType();

    /**
     * Gets the attribute value type
     * @return the attribute value type
     */
    public AttributeType getRealType();

    /**
     * Is this attribute a list
     *
     * @return true is the attribute is a list and false otherwise.
     */
    public boolean isList();

    /**
     * Gets the attribute value as a string.
     * 
     * @return The attribute value.
     */
    public String getValue();

    /**
     * Get the attribute values.
     * @return The attribute values.
     */
    public List<String> getValues();
}
