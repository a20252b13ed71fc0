package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Node;

	/**
	 * Category, name and description of a scheduled task
	 *
	 */
	public class FMETaskConfig implements IFMETaskConfig, IFMEServerMessageConstants
	{
		
		/**
		 * The fields hold raw values, while the getters return them through prettyUpString.
		 */
		public String category_;
		public String name_;
		public String description_;
		
		/**
		 * Constructor
		 * 
		 * @param category category name of the task
		 * @param name name of the task
		 * @param description a description of the task
		 */
		protected FMETaskConfig(String category, String name, String description)
		{
			category_ = category;
			name_ = name;
			description_ = description;
		}
		
		/**
		 * Constructor
		 */
		protected FMETaskConfig(Node node)
		{
			// Missing attributes become empty strings rather than null.
			category_ = node.valueOf("@category");
			name_ = node.valueOf("@name");
			description_ = node.valueOf("@description");
		}
		
		@Override
		public String getCategory()
		{
			return FMEServerUtils.prettyUpString(category_);
		}

		@Override
		public String getName()
		{
			return FMEServerUtils.prettyUpString(name_);
		}
		@Override
		public String getDescription()
		{
			return FMEServerUtils.prettyUpString(description_);
		}
	}
