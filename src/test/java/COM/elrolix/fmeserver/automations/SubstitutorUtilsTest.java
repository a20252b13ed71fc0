/*
 * Checks three kinds of substitutor from SubstitutorUtils. The event substitutor resolves nested
 * braces and built-in keys, the parameter substitutor passes text through, and the notification
 * substitutors either also read FME parsable text or leave braces alone for a subscription that is
 * no automation part.
 */
package COM.elrolix.fmeserver.automations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import COM.elrolix.fmeserver.api.notification.FMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * {name} takes the automation parameter, else the deployment parameter; automation and event
 * keys are built in; unknown names and JSON stay as written.
 */
class SubstitutorUtilsTest
{
	/**
	 * Fixed IDs make the expected output strings exact.
	 */
	private static final UUID AUTOMATION = UUID.fromString("00000000-0000-0000-0000-00000000000a");
	private static final UUID EVENT = UUID.fromString("00000000-0000-0000-0000-00000000000e");

	@Test
	void variablesAreSubstituted()
	{
		Function<String, String> sub = SubstitutorUtils.createEventSubstitutor(EVENT,
				Map.of("dir", "/data", "n", "2", "file2", "b.csv"), Map.of("dir", "/deploy", "host", "h1"), "Nightly", AUTOMATION);

		// dir comes from the automation map (/data, not /deploy) and host only from the deployment
		// map. In {file{n}} the inner {n} becomes 2 first, then file2 becomes b.csv.
		assertEquals("/data/b.csv on h1", sub.apply("{dir}/{file{n}} on {host}"));
		assertEquals("Nightly " + AUTOMATION + " " + EVENT, sub.apply("{automation.name} {automation.id} {event.id}"));
	}

	@Test
	void unknownNamesAndJsonStayAsWritten()
	{
		Function<String, String> sub = SubstitutorUtils.createAutomationParametersSubstitutor(Map.of("a", "1"), Collections.emptyMap());

		assertEquals("{missing} 1", sub.apply("{missing} {a}"));
		assertEquals("{\"a\": \"x\"}", sub.apply("{\"a\": \"x\"}"));
	}

	@Test
	void notificationValuesAreSubstitutedPlainAndAsParsableText()
	{
		// The notification carries one value, path = "a b".
		FMENotification notification = new FMENotification(List.of("T"), Map.of("path", "a b"), EVENT, null, List.of());

		// With an automation subscription both {path} and <opencurly>path<closecurly> are
		// replaced; the second form yields the value as parsable text, its space written as
		// <space>.
		assertEquals("a b|a<space>b", SubstitutorUtils.createSubstitutorWithFMEParsableText(notification, subscription(true))
				.apply("{path}|<opencurly>path<closecurly>"));
		// For a subscription that is no automation part, createSubstitutor leaves {path}
		// unchanged.
		assertEquals("{path}", SubstitutorUtils.createSubstitutor(notification, subscription(false)).apply("{path}"));
	}

	/**
	 * A dynamic proxy answers only the subscription methods these substitutors call; any other
	 * call throws, so a use of an unlisted method fails the test.
	 */
	private static IFMESubscription subscription(boolean automation)
	{
		return (IFMESubscription) Proxy.newProxyInstance(IFMESubscription.class.getClassLoader(), new Class<?>[] {IFMESubscription.class},
				(proxy, method, args) -> switch (method.getName())
				{
					case "isAutomationComponent" -> automation;
					case "getAutomationGlobals", "getAutomationDeploymentParams" -> Collections.emptyMap();
					case "getAutomationName" -> "Nightly";
					case "getAutomationId" -> Optional.of(AUTOMATION);
					default -> throw new UnsupportedOperationException(method.getName());
				});
	}
}
