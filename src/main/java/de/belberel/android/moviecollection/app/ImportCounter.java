/*
 * Keeps one process-wide count and an active flag in static state: start sets the count and raises
 * the flag, while deactivate only lowers the flag and leaves the count readable.
 */
package de.belberel.android.moviecollection.app;

import java.util.concurrent.atomic.AtomicInteger;

public final class ImportCounter {

	private static AtomicInteger counter = new AtomicInteger();

	private static volatile boolean active = false;

	public static void deactivate() {
		active = false;
	}

	public static synchronized void start(final int start) {
		counter.set(start);
		active = true;
	}

	public static int getCount() {
		return counter.get();
	}

	public static void addToCount(final int count) {
		counter.addAndGet(count);
	}

	public static int increment() {
		return counter.incrementAndGet();
	}

	public static boolean isActive() {
		return active;
	}
}
