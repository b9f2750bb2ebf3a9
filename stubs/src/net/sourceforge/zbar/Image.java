/*
 * Stand-in for ZBar's Image (net.sourceforge.zbar): a camera frame of the given size and format
 * ("Y800"/"GREY": the first width*height bytes are the luminance, as in an NV21 preview frame).
 */
package net.sourceforge.zbar;

public class Image {

    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
