/*
 * Privilege set for one notification topic: it only accepts the Topics security category, and
 * gives the topic's name as the resource name used in permission checks.
 */
package COM.elrolix.fmeserver.webui.beans.security;

import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.notification.IFMETopic;

import java.text.MessageFormat;

public class TopicPrivilegeSet extends AbstractPrivilegeSet
{
	public static final String	CATEGORY		= "Topics";

	private final IFMETopic	topic;


	public TopicPrivilegeSet(IFMESecurityManager manager, IFMECategory category, IFMETopic topic)
	{
		super(manager, category);

		// The match ignores case, so "TOPICS" passes and any other category name throws
		// IllegalArgumentException naming both values.
		if (!category.getName().equalsIgnoreCase(CATEGORY))
			throw new IllegalArgumentException(MessageFormat.format("Wrong category, was ''{0}'', expected ''{1}''", category.getName(), CATEGORY));

		this.topic = topic;
	}


	@Override
	public String getName()
	{
		// This name is the RESOURCE_NAME used by each Privilege's permission check.
		return topic.getName();
	}
}
