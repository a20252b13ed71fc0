package COM.elrolix.utility;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named by a prefix and a running number, such as "jobqueue-1", so that
 * pools built on it never keep the process alive.
 */
public final class DaemonThreadFactory implements ThreadFactory {

	private final String prefix_;
	private final AtomicInteger count_ = new AtomicInteger();

	private DaemonThreadFactory(String prefix) {
		prefix_ = prefix;
	}

	public static ThreadFactory createWithPrefix(String prefix) {
		return new DaemonThreadFactory(prefix);
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, prefix_ + count_.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
