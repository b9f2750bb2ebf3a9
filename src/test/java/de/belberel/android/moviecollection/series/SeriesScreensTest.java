package de.belberel.android.moviecollection.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.ShowSeriesDetailsActivity;
import de.belberel.android.moviecollection.activities.ShowSeriesSeasonDetailsActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.net.tmdb.TmdbClient;
import de.belberel.android.moviecollection.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The series screens as the app starts them, on a series list holding "Harbor Watch" as the TMDB
 * stand-in serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreensTest {

    private MovieCollectionOpenHelper db;
    private ListEntity shows;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        ImportCounter.deactivate();
        db = MCContext.getDatabase();
        final ListEntity list = new ListEntity(-1, null, "Shows", 9, 0, ListType.SERIES.getId());
        db.getListDao().save(list, true);
        for (final ListEntity saved : MCContext.loadListEntities()) {
            if (saved.getId() == list.getId()) {
                shows = saved;
            }
        }
        // the list screen opens the list and reads its series
        CurrentMediumList.getInstance().setCurrentList(shows);
        CurrentMediumList.getInstance().setMediums(new ArrayList<Medium>());
    }

    /** Stores the series with the given seasons as adding it from a TMDB search does. */
    private Series storeHarborWatch(final int... seasonNumbers) throws Exception {
        final TmdbClient tmdb = MCContext.getMediaRepository();
        final Series series = tmdb.fetchSeries(7001, AppSettings.locale);
        series.setSeasons(new ArrayList<Season>());
        db.getSeriesDao().saveSeries(series, shows);
        for (final int number : seasonNumbers) {
            series.getSeasons().add(tmdb.fetchSeason(7001, number, AppSettings.locale));
        }
        db.getSeasonDao().saveSeasons(series.getId(), shows.getId(), series.getSeasons(), false);
        for (final Series stored : db.getSeriesDao().getAllSeries(shows)) {
            if (stored.getId() == series.getId()) {
                CurrentMediumList.getInstance().getMediums().add(stored);
                return stored;
            }
        }
        throw new AssertionError("series not stored");
    }

    /** The intent the list's item click builds for a stored series. */
    private ActivityController<ShowSeriesDetailsActivity> showDetails(final Series series) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowSeriesDetailsActivity.class);
        intent.putExtra("show_series_details", series);
        return Robolectric.buildActivity(ShowSeriesDetailsActivity.class, intent).setup();
    }

    private static String text(final android.app.Activity activity, final int id) {
        final TextView view = (TextView) activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void detailsShowSeasonsCreatorsNetworksCountriesAndLinks() throws Exception {
        final Series stored = storeHarborWatch(1, 2);
        // the series details TMDB serves carry neither link; a series can have both (e.g. from a backup)
        stored.setHomepage("http://harbor.example/");
        stored.setImdbId("tt9200001");
        db.getSeriesDao().saveSeries(stored, shows);
        final ShowSeriesDetailsActivity activity = showDetails(stored).get();

        assertEquals("Helena Brandt", text(activity, R.id.txtDetailCreatedBy));
        assertEquals("Coastline TV", text(activity, R.id.txtDetailNetworks));
        assertEquals("US", text(activity, R.id.txtDetailOriginCountries));
        final ExpandableListView seasons = (ExpandableListView) activity.findViewById(R.id.llSeasonsList);
        assertEquals(2, seasons.getExpandableListAdapter().getChildrenCount(0));

        activity.findViewById(R.id.imgImdbIcon).performClick();
        assertEquals("http://www.imdb.com/title/tt9200001/",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        activity.findViewById(R.id.imgHomepageIcon).performClick();
        assertEquals("http://harbor.example/", shadowOf(activity).getNextStartedActivity().getData().toString());

        seasons.expandGroup(0);
        final View second = seasons.getExpandableListAdapter().getChildView(0, 1, true, null, seasons);
        seasons.performItemClick(second, 2, seasons.getExpandableListAdapter().getChildId(0, 1));
        final Intent seasonIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowSeriesSeasonDetailsActivity.class.getName(), seasonIntent.getComponent().getClassName());
        assertEquals(stored.getSeasons().get(1).getId(), seasonIntent.getIntExtra("season_id_details", -1));
    }
}
