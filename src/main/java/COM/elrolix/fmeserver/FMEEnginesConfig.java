/*
 * Holds two engine settings in atomic integers so threads reading and writing them see the latest
 * value; the queue count starts at -1 and job retries at 0.
 */
package COM.elrolix.fmeserver;

import java.util.concurrent.atomic.AtomicInteger;

public class FMEEnginesConfig {
    private final AtomicInteger maxQueueCount = new AtomicInteger(-1);
    private final AtomicInteger maxJobRetries = new AtomicInteger(0);

    public int getMaxQueueCount() {
        return maxQueueCount.get();
    }

    public void setMaxQueueCount(int maxQueueCount) {
        this.maxQueueCount.set(maxQueueCount);
    }

    public int getMaxJobRetries() {
        return maxJobRetries.get();
    }

    public void setMaxJobRetries(int maxJobRetries) {
        this.maxJobRetries.set(maxJobRetries);
    }
}
