package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import org.dom4j.Element;
import org.dom4j.Node;

	/**
	 * Category, name and description of a scheduled task
	 *
	 */
	public abstract class FMETaskConfig implements IFMETaskConfig, IFMEServerMessageConstants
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

		/**
		 * Writes category, name and description as attributes of the given config element.
		 */
		static void addElement(IFMETaskConfig taskConfig, Element node)
		{
			node.addAttribute("category", taskConfig.getCategory());
			node.addAttribute("name", taskConfig.getName());
			node.addAttribute("description", taskConfig.getDescription());
		}

		/**
		 * Reads the transformation or notification task config that is a child of root, or null.
		 */
		public static IFMETaskConfig decodeFrom(Element root, boolean excludeTransformationRequest)
		{
			Element node = root.element("TRANSFORMATIONTASKCONFIG");
			if (node != null)
			{
				return new FMETransformationTaskConfig(node, excludeTransformationRequest);
			}
			node = root.element("NOTIFICATIONTASKCONFIG");
			return node == null ? null : new FMENotificationTaskConfig(node);
		}

		public static IFMETaskConfig decodeFrom(Element root)
		{
			return decodeFrom(root, false);
		}

		/**
		 * Reads the task config under root and gives it the category, name and description passed in.
		 */
		public static IFMETaskConfig create(String category, String name, String description, Element root,
				boolean excludeTransformationRequest)
		{
			FMETaskConfig taskConfig = (FMETaskConfig) decodeFrom(root, excludeTransformationRequest);
			if (taskConfig != null)
			{
				taskConfig.category_ = category;
				taskConfig.name_ = name;
				taskConfig.description_ = description;
			}
			return taskConfig;
		}
	}
