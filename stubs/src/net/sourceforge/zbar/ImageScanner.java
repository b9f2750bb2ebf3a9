/*
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar), whose native library is not available. It
 * decodes with ZXing core instead: the frame's luminance is binarised and read for EAN-13, UPC-A, EAN-8
 * and UPC-E, along the rows (X_DENSITY) and, failing that, along the columns (Y_DENSITY).
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.UPC_A,
                BarcodeFormat.EAN_8, BarcodeFormat.UPC_E));
        reader.setHints(hints);
    }

    /** Takes the scan densities; the symbology is ignored as all scanned formats share them. */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /** Scans a grey frame and returns the number of symbols found (see {@link #getResults()}). */
    public int scanImage(Image image) {
        if (!"Y800".equals(image.format) && !"GREY".equals(image.format)) {
            throw new IllegalArgumentException("Unsupported image format: " + image.format);
        }
        Result result = null;
        if (xDensity > 0) {
            result = decode(image.data, image.width, image.height);
        }
        if (result == null && yDensity > 0) {
            result = decode(transpose(image.data, image.width, image.height), image.height, image.width);
        }
        List<Symbol> symbols = new ArrayList<Symbol>();
        if (result != null) {
            symbols.add(new Symbol(result.getBarcodeFormat(), result.getText()));
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private Result decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0,
                width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Turns columns into rows so that a code standing upright in the frame is read across. */
    private static byte[] transpose(byte[] luminance, int width, int height) {
        byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + y] = luminance[y * width + x];
            }
        }
        return turned;
    }
}
