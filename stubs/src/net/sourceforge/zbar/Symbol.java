/*
 * Stand-in for ZBar's Symbol (net.sourceforge.zbar): one decoded code, with ZBar's type numbers for
 * the retail codes the ImageScanner stand-in reads.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;

public class Symbol {

    public static final int EAN8 = 8;
    public static final int UPCE = 9;
    public static final int UPCA = 12;
    public static final int EAN13 = 13;

    private final int type;
    private final String data;

    Symbol(BarcodeFormat format, String data) {
        this.type = typeOf(format);
        this.data = data;
    }

    private static int typeOf(BarcodeFormat format) {
        switch (format) {
            case EAN_8: return EAN8;
            case UPC_E: return UPCE;
            case UPC_A: return UPCA;
            case EAN_13: return EAN13;
            default: throw new IllegalArgumentException("Not a scanned format: " + format);
        }
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
