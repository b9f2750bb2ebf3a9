/*
 * The host's part of starting the app on this machine, with Robolectric standing in for the Android
 * device: it starts the local stand-in services (stubs.services.ServiceStandIn) with the app's
 * service addresses pointed at them, stores a few entries through the app's DAOs, creates the
 * launcher activity the manifest names (MCContext is the Application), prints the screen's title
 * and visible rows and saves a screenshot to target/start-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp (the normal test run leaves it out).
 */
package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.util.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in services at " + StandIns.start());
        final Context app = RuntimeEnvironment.getApplication();

        // A device has an id, and the app has been started on it before: loading the settings once
        // stores the installation id, so this start is not the first one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
        AppSettings.loadSettings(app);
        final ListEntity list = MCContext.getListEntities().get(0);
        MCContext.getDatabase().getMovieDao().saveMovies(Arrays.asList(
                movie("Lantern Harbor", 2004, "Drama, Mystery", "/lantern-harbor.png", MediumFormat.BLU_RAY),
                movie("Copper Sky", 1998, "Adventure", "/copper-sky.png", MediumFormat.DVD),
                movie("Mile Marker Nine", 2013, "Comedy, Drama", "/mile-marker-nine.png", MediumFormat.DVD),
                movie("The Quiet Orchard", 2009, "Drama", "/quiet-orchard.png", MediumFormat.BLU_RAY)), list);

        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The list loads on a background task; the covers come from the stand-in's image server.
        for (int i = 0; i < 100 && visibleRows(activity.getWindow().getDecorView()).isEmpty(); i++) {
            idle();
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }

        final View decor = activity.getWindow().getDecorView();
        final android.support.v7.widget.Toolbar toolbar = findToolbar(decor);
        System.out.println("Title: " + (toolbar != null ? toolbar.getTitle() + " / " + toolbar.getSubtitle()
                : activity.getTitle()));
        for (String row : visibleRows(decor)) {
            System.out.println("  " + row);
        }

        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static Movie movie(String title, int year, String genre, String poster, MediumFormat format) {
        return Movie.Builder.getInstance().withTitle(title).withYear(year).withGenre(genre).withPosterPath(poster)
                .withFormatId(format.id).create();
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }

    private static android.support.v7.widget.Toolbar findToolbar(View view) {
        if (view instanceof android.support.v7.widget.Toolbar) {
            return (android.support.v7.widget.Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of each row of the lists on screen, one line per row. */
    private static List<String> visibleRows(View view) {
        final List<String> rows = new ArrayList<String>();
        if (view instanceof AbsListView && onScreen(view)) {
            final AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                final StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                rows.add(row.toString());
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.addAll(visibleRows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }

    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
