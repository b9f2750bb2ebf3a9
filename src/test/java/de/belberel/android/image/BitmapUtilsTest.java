/*
 * Checks that decodeSampledBitmapFromUri shrinks an image only by power-of-two factors, and only
 * as far as the result still covers the requested size. The test saves an 800×1200 JPEG to a
 * temporary folder and decodes it from its file Uri at three requested sizes.
 */
package de.belberel.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

// MCContext, the manifest's application class, is not in the build yet.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesDownSampledByThePowerOfTwoThatKeepsTheRequestedSize() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Bitmap image = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        final String path = BitmapUtils.saveBitmap(image, new File(folder.getRoot(), "cover.jpg").getPath());
        assertNotNull(path);
        final Uri uri = Uri.fromFile(new File(path));

        // For 200×290, a factor of 4 gives 200×300, which still covers the request, while 8 would
        // give 100×150. For 201×290, 4 gives a width of 200, below 201, so only 2 fits. 1000×1450
        // exceeds the image, so it comes back at full size and is never enlarged.
        assertSize(200, 300, BitmapUtils.decodeSampledBitmapFromUri(200, 290, uri, context)); // by 4
        assertSize(400, 600, BitmapUtils.decodeSampledBitmapFromUri(201, 290, uri, context)); // by 2
        assertSize(800, 1200, BitmapUtils.decodeSampledBitmapFromUri(1000, 1450, uri, context)); // not up
    }

    private static void assertSize(final int width, final int height, final Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
