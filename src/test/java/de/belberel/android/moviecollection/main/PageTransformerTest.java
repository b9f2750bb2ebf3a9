/*
 * Checks that each value of the page-transition preference makes the main list activity install
 * the matching transformer class on its ViewPager. transformerFor empties the shared current list,
 * writes the preference, reloads AppSettings and builds the activity through its whole lifecycle.
 * It then reads the pager's private transformer field by reflection. The test calls it once per
 * setting value and compares only the class it gets back.
 */
package de.belberel.android.moviecollection.main;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.ui.pager.DefaultPageTransformer;
import de.belberel.android.ui.transformer.DepthPageTransformer;
import de.belberel.android.ui.transformer.ScalePageTransformer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page transition setting installs its transformer on the main screen's pager.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTransformerTest {

    private static Class<?> transformerFor(final int value) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The singleton current list and its mediums are emptied so that each activity build
        // starts from an empty list, not from what an earlier call or test left behind.
        CurrentMediumList.getInstance().setCurrentList(null);
        CurrentMediumList.clearMediums();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("app.viewpager.transformer", app.getString(value)).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
        // AppSettings keeps the values in static fields, so it must be reloaded after the commit
        // and before the activity is built; otherwise the activity would read the previous
        // transformer value.
        AppSettings.loadSettings(app);
        final MediumListActivity main = Robolectric.buildActivity(MediumListActivity.class).setup().get();
        // The transformer is read from ViewPager's private field by reflection; if the support
        // library renamed that field, getDeclaredField would throw and every call would fail.
        final Field transformer = ViewPager.class.getDeclaredField("mPageTransformer");
        transformer.setAccessible(true);
        return transformer.get(main.findViewById(R.id.pager)).getClass();
    }

    @Test
    public void eachSettingValueInstallsItsTransformer() throws Exception {
        assertEquals(ScalePageTransformer.class, transformerFor(R.string.pref_value_pager_transformer_zoom));
        assertEquals(DepthPageTransformer.class, transformerFor(R.string.pref_value_pager_transformer_depth));
        assertEquals(DefaultPageTransformer.class, transformerFor(R.string.pref_value_pager_transformer_none));
    }
}
