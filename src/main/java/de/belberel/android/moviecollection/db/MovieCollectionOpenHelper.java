/*
 * SQLite helper for the app's database at schema version 13. The constructor registers ten
 * TableCreator objects. onCreate runs create on each of them and onUpgrade runs upgrade on each
 * with the old and new version, optionally behind a progress dialog that cannot be cancelled. Each
 * DAO getter builds its DAO with this helper on the first call and returns that same instance
 * afterwards, so callers of one getter share one DAO. getTmdbConfigurationDao goes through
 * getImageWidthDao, so that pair also shares an instance.
 */
package de.belberel.android.moviecollection.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.dao.ActorDao;
import de.belberel.android.moviecollection.db.dao.CollectionDao;
import de.belberel.android.moviecollection.db.dao.EpisodeDao;
import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.dao.MovieDao;
import de.belberel.android.moviecollection.db.dao.RatingsDAO;
import de.belberel.android.moviecollection.db.dao.SeasonDAO;
import de.belberel.android.moviecollection.db.dao.SeriesDAO;
import de.belberel.android.moviecollection.db.dao.SequenceDao;
import de.belberel.android.moviecollection.db.dao.TMDBConfigurationDAO;
import de.belberel.android.moviecollection.db.dao.ImageWidthDAO;
import de.belberel.android.moviecollection.db.dao.TagDao;
import de.belberel.android.moviecollection.db.tables.ActorsTable;
import de.belberel.android.moviecollection.db.tables.CollectionsMoviesTable;
import de.belberel.android.moviecollection.db.tables.CollectionsTable;
import de.belberel.android.moviecollection.db.tables.EpisodesTable;
import de.belberel.android.moviecollection.db.tables.ListsTable;
import de.belberel.android.moviecollection.db.tables.RatingsTable;
import de.belberel.android.moviecollection.db.tables.SeasonsTable;
import de.belberel.android.moviecollection.db.tables.TagsTable;
import de.belberel.android.moviecollection.db.tables.TmdbConfigurationTable;
import de.belberel.android.moviecollection.db.tables.TmdbImageSizesTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The movie collection database. DAOs are created lazily on first access; tables are created and
 * upgraded through the registered table creators.
 */
public class MovieCollectionOpenHelper extends SQLiteOpenHelper {

    /**
     * The order of the add calls in the constructor is the order in which tables are created and
     * upgraded.
     */
    private final List<TableCreator> tableCreators = new ArrayList<TableCreator>();

    private final Context context;

    /**
     * Read only in onUpgrade, where it decides whether a progress dialog is shown around the
     * upgrade steps.
     */
    private final boolean upgradeWithDialog;

    private MovieDao movieDao;

    private SeriesDAO seriesDao;

    private SeasonDAO seasonDao;

    private EpisodeDao episodeDao;

    private TMDBConfigurationDAO tmdbConfigurationDao;

    private ImageWidthDAO imageWidthDao;

    private TagDao tagDao;

    private ActorDao actorDao;

    private ListDao listDao;

    private RatingsDAO ratingsDao;

    private CollectionDao collectionDao;

    private SequenceDao sequenceDao;

    /**
     * @param aContext Current application context
     * @param upgradeWithDialog true to show a progress dialog while upgrading
     */
    public MovieCollectionOpenHelper(final Context aContext, final boolean upgradeWithDialog) {
        // SQLiteOpenHelper calls onCreate for a database that does not exist and onUpgrade when
        // the stored version is below 13. New upgrade steps in the creators run only once this
        // number is raised above the stored version.
        super(aContext, "de.belberel.android.moviecollection", null, 13);
        this.context = aContext;
        this.upgradeWithDialog = upgradeWithDialog;

        tableCreators.add(new TmdbConfigurationTable());
        tableCreators.add(new TmdbImageSizesTable());
        tableCreators.add(new ActorsTable());
        tableCreators.add(new EpisodesTable());
        tableCreators.add(new SeasonsTable());
        // ListsTable needs the context to read the default list arrays from the resources in its
        // create step.
        tableCreators.add(new ListsTable(aContext));
        tableCreators.add(new TagsTable());
        tableCreators.add(new CollectionsTable());
        tableCreators.add(new CollectionsMoviesTable());
        tableCreators.add(new RatingsTable());
    }

    public ImageWidthDAO getImageWidthDao() {
        // Built on the first call; every later call returns the same instance. The other DAO
        // getters below follow the same pattern.
        if (imageWidthDao == null) {
            imageWidthDao = new ImageWidthDAO(this);
        }
        return imageWidthDao;
    }

    /**
     * The TMDBConfigurationDAO is built with the instance returned by getImageWidthDao, so both
     * share one ImageWidthDAO.
     */
    public TMDBConfigurationDAO getTmdbConfigurationDao() {
        if (tmdbConfigurationDao == null) {
            tmdbConfigurationDao = new TMDBConfigurationDAO(this, getImageWidthDao());
        }
        return tmdbConfigurationDao;
    }

    public MovieDao getMovieDao() {
        if (movieDao == null) {
            movieDao = new MovieDao(this);
        }
        return movieDao;
    }

    public SeriesDAO getSeriesDao() {
        if (seriesDao == null) {
            seriesDao = new SeriesDAO(this);
        }
        return seriesDao;
    }

    public SeasonDAO getSeasonDao() {
        if (seasonDao == null) {
            seasonDao = new SeasonDAO(this);
        }
        return seasonDao;
    }

    public EpisodeDao getEpisodeDao() {
        if (episodeDao == null) {
            episodeDao = new EpisodeDao(this);
        }
        return episodeDao;
    }

    public TagDao getTagDao() {
        if (tagDao == null) {
            tagDao = new TagDao(this);
        }
        return tagDao;
    }

    public CollectionDao getCollectionDao() {
        if (collectionDao == null) {
            collectionDao = new CollectionDao(this);
        }
        return collectionDao;
    }

    public ActorDao getActorDao() {
        if (actorDao == null) {
            actorDao = new ActorDao(this);
        }
        return actorDao;
    }

    public ListDao getListDao() {
        if (listDao == null) {
            listDao = new ListDao(this);
        }
        return listDao;
    }

    public RatingsDAO getRatingsDao() {
        if (ratingsDao == null) {
            ratingsDao = new RatingsDAO(this);
        }
        return ratingsDao;
    }

    public SequenceDao getSequenceDao() {
        if (sequenceDao == null) {
            sequenceDao = new SequenceDao(this);
        }
        return sequenceDao;
    }

    /**
     * Returns the context given to the constructor, which is also the context used for the upgrade
     * dialog.
     */
    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // A new database gets every table in its current layout; no upgrade step runs here.
        for (final TableCreator tableCreator : tableCreators) {
            tableCreator.create(db);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (upgradeWithDialog) {
            // ProgressDialog needs a context that can show a window; with the flag false the same
            // upgrade steps run without any UI.
            final ProgressDialog progress = new ProgressDialog(context);
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(false);
            progress.setTitle(R.string.dialog_database_update);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();

            // Each creator compares oldVersion itself and runs only the steps for versions after
            // it; newVersion is passed through unchanged.
            for (final TableCreator tableCreator : tableCreators) {
                tableCreator.upgrade(db, oldVersion, newVersion);
            }

            // A failure to dismiss is logged and swallowed, so it does not propagate out of
            // onUpgrade after the upgrade steps have run.
            try {
                progress.dismiss();
            } catch (final Exception e) {
                Log.i("MovieCollectionOpenHel", "Dismiss dialog", e);
            }
        } else {
            for (final TableCreator tableCreator : tableCreators) {
                tableCreator.upgrade(db, oldVersion, newVersion);
            }
        }
    }

}
