/*
 * Helpers shared by the relay plugins: stopping threads by interrupting them and waiting until
 * they have exited, rendering a number of seconds as words, and turning a configured poll interval
 * into seconds while logging odd values.
 */
package COM.elrolix.fmeserver.relay.plugin;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormat;

public class Utility {

    public static void stopThreads(Collection<Thread> threads) {

        for (Thread thread : threads)
            thread.interrupt();

        boolean threadsAlive = false;

        // Checks every 100 ms until no thread in the collection is alive, and swallows an
        // interrupt of the calling thread so the wait goes on; an empty collection returns after
        // one pause.
        do {
            try {
                // A brief pause here allows our threads to cleanup and die.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Ignore
            }

            // Wait until all threads are idle before we continue to process

            threadsAlive = false;

            for (Thread thread : threads)
                threadsAlive = threadsAlive || thread.isAlive();

        } while (threadsAlive);


    }

    public static void stopThread(Thread thread) {
        stopThreads(Collections.singleton(thread));
    }

    public static String toHumanReadable(int seconds) {
        return PeriodFormat.wordBased().print(Duration.standardSeconds(seconds).toPeriod());
    }

    private static final int MIN_INTERVAL_SECONDS = 60;

    private static final int DEFAULT_INTERVAL_SECONDS = 300;

    static int toPollIntervalInSeconds(String property,
                                       Consumer<String> logFrequentInterval,
                                       Consumer<String> logInvalidInterval) {

        try {

            // Examples: "0" or "-5" logs the invalid message and gives 300, "30" is kept but
            // logged as frequent with "30 seconds", "120" is returned silently, and non-numeric
            // text also gives 300.
            int pollInterval = Integer.valueOf(property);

            if (pollInterval < 1) {
                logInvalidInterval.accept(toHumanReadable(DEFAULT_INTERVAL_SECONDS));
                return DEFAULT_INTERVAL_SECONDS;
            }
            if (pollInterval < MIN_INTERVAL_SECONDS)
                logFrequentInterval.accept(toHumanReadable(pollInterval));

            return pollInterval;

        } catch (NumberFormatException e) {

            logInvalidInterval.accept(toHumanReadable(DEFAULT_INTERVAL_SECONDS));
            return DEFAULT_INTERVAL_SECONDS;

        }

    }

}
