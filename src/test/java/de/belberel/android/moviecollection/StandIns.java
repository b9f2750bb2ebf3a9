package de.belberel.android.moviecollection;

import stubs.services.ServiceStandIn;

/**
 * One local service stand-in for the whole test run, with every service address pointed at it. The
 * TMDB client keeps its configuration, and with it the image address, for the whole process, so all
 * test classes share this one server.
 */
public final class StandIns {

    private static ServiceStandIn standIn;

    private StandIns() {
    }

    public static synchronized String start() throws Exception {
        if (standIn == null) {
            standIn = new ServiceStandIn();
            final String base = "http://127.0.0.1:" + standIn.start(0) + "/";
            System.setProperty("moviecollection.tmdb.url", base);
            System.setProperty("moviecollection.codeserver.url", base);
            System.setProperty("moviecollection.searchupc.url", base);
            System.setProperty("moviecollection.barcodefinder.url", base);
            System.setProperty("moviecollection.amazon.url", base);
            System.setProperty("moviecollection.omdb.url", base + "omdb/");
        }
        return System.getProperty("moviecollection.tmdb.url");
    }
}
