/*
 * Creates threads that share a base name plus a counter, with the daemon flag given at
 * construction.
 */
package obvatia.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names the threads of the server's executors and timers, so that they can be found in thread dumps. */
public class AbsThreadFactory implements ThreadFactory {

	private final String name;
	private final boolean daemon;
	private final String threadName;
	private final AtomicInteger count = new AtomicInteger();

	public AbsThreadFactory(String name) {
		this(name, false);
	}

	public AbsThreadFactory(String name, boolean daemon) {
		this(name, daemon, name);
	}

	public AbsThreadFactory(String name, boolean daemon, String threadName) {
		this.name = name;
		this.daemon = daemon;
		this.threadName = threadName;
	}

	@Override
	public Thread newThread(Runnable r) {
		int n = count.incrementAndGet();
		// The first thread gets the plain name and later ones get -2, -3 and so on; the atomic
		// counter keeps the numbers distinct when an executor creates threads concurrently.
		Thread t = new Thread(r, n == 1 ? threadName : threadName + "-" + n);
		t.setDaemon(daemon);
		return t;
	}

	/**
	 * The name given at construction; it names the threads only when no separate threadName was
	 * passed.
	 */
	public String getName() {
		return name;
	}
}
