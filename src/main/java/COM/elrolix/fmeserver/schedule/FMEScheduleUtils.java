package COM.elrolix.fmeserver.schedule;

public class FMEScheduleUtils {

	private static final String delimiter = "|";

	/**
	 * Get an ID made of a task's category and name.
	 */
	public static String getNameID(String category, String name) {
		return category + delimiter + name;
	}

	/**
	 * get a categoryName from an ID
	 */
	public static String getCategoryNameFromID(String id) {
		// Using lastIndexOf keeps a category containing "|" whole. For example, "a|b|c" gives
		// category "a|b" and task name "c".
		return id.substring(0, id.lastIndexOf(delimiter));
	}

	/**
	 * get a task name from an ID
	 */
	public static String getTaskNameFromID(String id) {
		return id.substring(id.lastIndexOf(delimiter) + 1);
	}

}
