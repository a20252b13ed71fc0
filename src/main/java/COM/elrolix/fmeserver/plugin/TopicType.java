package COM.elrolix.fmeserver.plugin;

/**
 * The role of a topic in a subscription. The numbers are stored in the subscription-topic rows
 * and matched back when the rows are read, so they must not change.
 */
public enum TopicType {
	ASSIGNED(0L),
	SUCCESS(1L),
	FAILURE(2L);

	private final long topictype_;

	TopicType(long topictype) {
		topictype_ = topictype;
	}

	public long getTopicType() {
		return topictype_;
	}
}
