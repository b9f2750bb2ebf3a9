package de.belberel.android.moviecollection;

import stubs.services.ServiceStandIn;

/**
 * One local service stand-in for the test classes of one Robolectric sandbox, with every service
 * address pointed at it. The TMDB client keeps its configuration, and with it the image address, for
 * the whole sandbox, so its test classes share this one server. Each sandbox has its own classes, so
 * the addresses, which the whole JVM shares, are pointed at this sandbox's server on every call.
 */
public final class StandIns {

    private static ServiceStandIn standIn;

    private static String base;

    private StandIns() {
    }

    public static synchronized String start() throws Exception {
        if (standIn == null) {
            standIn = new ServiceStandIn();
            base = "http://127.0.0.1:" + standIn.start(0) + "/";
        }
        System.setProperty("moviecollection.tmdb.url", base);
        System.setProperty("moviecollection.codeserver.url", base);
        System.setProperty("moviecollection.searchupc.url", base);
        System.setProperty("moviecollection.barcodefinder.url", base);
        System.setProperty("moviecollection.amazon.url", base);
        System.setProperty("moviecollection.omdb.url", base + "omdb/");
        return base;
    }
}
