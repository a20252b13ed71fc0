/*
 * Pairs a task category with a name as a map or set key. Two keys are equal when both parts match,
 * with null parts counted as equal, and hashCode uses the same two parts.
 */
package COM.elrolix.fmeserver.api.schedule;

import java.util.Objects;

/**
 * Identifies a scheduled task by its category and name.
 */
public final class FMETaskKey
{
	private final String category_;
	private final String name_;

	private FMETaskKey(String category, String name)
	{
		category_ = category;
		name_ = name;
	}

	public static FMETaskKey create(String category, String name)
	{
		return new FMETaskKey(category, name);
	}

	public String getCategory()
	{
		return category_;
	}

	public String getName()
	{
		return name_;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof FMETaskKey))
			return false;
		FMETaskKey key = (FMETaskKey) other;
		return Objects.equals(category_, key.category_) && Objects.equals(name_, key.name_);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(category_, name_);
	}

	@Override
	public String toString()
	{
		// For category "a" and name "b" this gives "a/b", and a null part prints as "null".
		return category_ + "/" + name_;
	}
}
