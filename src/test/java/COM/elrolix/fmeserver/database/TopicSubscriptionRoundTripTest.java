/*
 * Builds two topics, a subscriber and a subscription linked to both topics with one property. It
 * reads the links, properties and subscription back through FMEServerDBAccess, disables a topic
 * and tears the subscription down. idOf turns a single-id result set into a long, with -1 for no
 * row; EngineQueueRoundTripTest uses it too.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static COM.elrolix.fmeserver.database.DBTestSupport.txb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Topics, a subscriber and a subscription to the topics, through FMEServerDBAccess. */
class TopicSubscriptionRoundTripTest {
	private final String topicA = DBTestSupport.unique("a_topic");
	private final String topicB = DBTestSupport.unique("b_topic");
	private final String subscriber = DBTestSupport.unique("subscriber");
	private final String subscription = DBTestSupport.unique("subscription");

	@AfterEach
	void cleanUp() throws Exception {
		tx(db -> {
			// Topic and property links are deleted before the subscription, and only when it
			// exists. The subscriber and topics go last.
			long id = idOf(db.getSubscriptionIDByName(subscription));
			if (id != -1) {
				db.deleteSubscriptionTopicsByID(id);
				db.deleteSubscriptionPropsByID(id);
			}
			db.deleteSubscriptionByName(subscription);
			db.deleteSubscriberByName(subscriber);
			db.deleteTopicByName(topicA);
			return db.deleteTopicByName(topicB);
		});
	}

	@Test
	void subscriptionListsItsTopicsAndProperties() throws Exception {
		long subscriptionId = tx(db -> {
			db.insertTopic(topicA, "first", true);
			db.insertTopic(topicB, "second", true);
			db.insertSubscriber(subscriber, "Email");
			// The subscription needs the subscriber's id, so it is looked up right after the
			// subscriber is inserted.
			db.insertSubscription(idOf(db.getSubscriberIDByName(subscriber)), subscription);
			long id = idOf(db.getSubscriptionIDByName(subscription));
			// topicB is linked before topicA, yet the read below expects topicA first, so the
			// result is not in link order.
			db.insertSubscriptionTopic(id, idOf(db.getTopicIDByName(topicB)), 1);
			db.insertSubscriptionTopic(id, idOf(db.getTopicIDByName(topicA)), 1);
			db.insertSubscriptionProp(id, "EMAIL", "to", "a@b.c", "");
			return id;
		});
		tx(db -> {
			List<String> topics = new ArrayList<>();
			try (ResultSet rs = db.getTopicsBySubscriptionID(subscriptionId)) {
				while (rs.next()) {
					topics.add(rs.getString(1));
				}
			}
			assertEquals(Arrays.asList(topicA, topicB), topics);
			// Column 3 holds the property name and column 4 its value.
			try (ResultSet rs = db.getSubscriptionPropsByID(subscriptionId)) {
				assertTrue(rs.next());
				assertEquals("to", rs.getString(3));
				assertEquals("a@b.c", rs.getString(4));
			}
			try (ResultSet rs = db.getSubscriptionByName(subscription)) {
				assertTrue(rs.next());
				assertEquals(subscription, rs.getString(3));
				// Column 2 holds the subscriber id, checked against a fresh lookup.
				assertEquals(idOf(db.getSubscriberIDByName(subscriber)), rs.getLong(2));
			}
			return null;
		});

		// Disabling the topic leaves its description in column 3 unchanged.
		assertTrue(txb(db -> db.updateTopicIsEnabled(topicA, false)));
		tx(db -> {
			try (ResultSet rs = db.getTopicByName(topicA)) {
				assertTrue(rs.next());
				assertEquals("first", rs.getString(3));
				assertFalse(rs.getBoolean(4));
			}
			return null;
		});
		// The single ampersands run all three deletes, and the result is true only if each
		// returned true.
		assertTrue(txb(db -> db.deleteSubscriptionTopicsByID(subscriptionId)
			& db.deleteSubscriptionPropsByID(subscriptionId) & db.deleteSubscriptionByName(subscription)));
		assertEquals(-1, (long) tx(db -> idOf(db.getSubscriptionIDByName(subscription))));
	}

	/**
	 * Closes the result set after reading, and returns the first column of the first row or -1
	 * when there is none.
	 */
	static long idOf(ResultSet rs) throws Exception {
		try (ResultSet r = rs) {
			return r.next() ? r.getLong(1) : -1;
		}
	}
}
