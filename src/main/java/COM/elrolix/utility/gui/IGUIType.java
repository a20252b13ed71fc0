package COM.elrolix.utility.gui;

import java.util.List;

/**
 * The GUI type of a property, read from its <code>gui_type</code> line: a type name, then for
 * choices the options split by '%' (<code>CHOICE a%b%c</code>).
 */
public interface IGUIType
{
	enum TypeName { TEXT, PASSWORD, TEXT_EDIT, INTEGER, FLOAT, CHECKBOX, CHOICE, EMAIL, URL, FILE_UPLOAD, FILE_OR_URL }

	TypeName getTypeName();

	/** The options of a choice; empty for other types. */
	List<String> getOptions();
}
