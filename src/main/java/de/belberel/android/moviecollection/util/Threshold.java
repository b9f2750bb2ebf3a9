/*
 * Tells whether a log level reaches INFO: Log.WARN passes, Log.DEBUG does not.
 */
package de.belberel.android.moviecollection.util;

import android.util.Log;

public class Threshold {

	private static int limit = Log.INFO;

	public static boolean reachesLimit(final int logLevel) {
		return logLevel >= limit;
	}
}
