/*
 * Stand-in for ZBar's Config (net.sourceforge.zbar): the configuration keys the app sets on the
 * ImageScanner stand-in.
 */
package net.sourceforge.zbar;

public class Config {

    /** Scan-line stride across the image (rows); 0 turns row scanning off. */
    public static final int X_DENSITY = 0x100;

    /** Scan-line stride down the image (columns); 0 turns column scanning off. */
    public static final int Y_DENSITY = 0x101;
}
