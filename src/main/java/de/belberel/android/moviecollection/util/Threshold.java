package de.belberel.android.moviecollection.util;

public class Threshold {

	private static int limit = 4;

	/**
	 * 3 gives false and 4 gives true; the limit is inclusive.
	 */
	public static boolean reachesLimit(final int numberOfMovies) {
		return numberOfMovies >= limit;
	}
}
