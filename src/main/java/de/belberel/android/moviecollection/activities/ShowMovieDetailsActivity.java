/*
 * Shows a stored movie and carries out the actions on it: editing, marking it as seen on a chosen
 * date, lending it to a picked contact or a typed name, returning it, sharing a screenshot and
 * deleting it. Menu choices either change the movie directly or start another activity. That
 * activity's result comes back through onActivityResult, sorted by request code: 300 for editing,
 * INTENT_CONTACT and INTENT_GET_SCREENSHOT. A successful change is written through the movie DAO,
 * then pushed into the shared CurrentMediumList, and the views are refreshed with
 * updateViews(false). Deleting removes the movie from both the shared list and the store and hands
 * it back to the calling activity.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.MCContact;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.ui.dialogs.ChooseDateDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.ShareHelper;

import java.util.Date;

public class ShowMovieDetailsActivity extends BaseMovieDetailsActivity {

    private static final String TAG = "ShowMovieDetailsActiv";

    /**
     * ShowPublicMovieDetailsActivity also uses INTENT_GET_SCREENSHOT, both to start its screenshot
     * request and to recognise the result.
     */
    static final protected int INTENT_CONTACT = 100;
    static final protected int INTENT_GET_SCREENSHOT = 200;

    /**
     * Reads the last row of the contact that the picker returned and lends the movie to that
     * contact's _ID and display name. Every exception is only logged, so the movie stays as it
     * was. That includes a missing column and a failed save inside lendMovieTo.
     */
    private void loadContactFromIntent(final Intent data) {
        try {
            final Cursor cur = managedQuery(data.getData(), null, null, null,
                    null);
            if (cur.moveToLast()) {
                final String id = cur.getString(cur
                        .getColumnIndexOrThrow(BaseColumns._ID));
                final String name = cur
                        .getString(cur
                                .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                lendMovieTo(id, name);
            }
        } catch (final Exception e) {
            Log.w(TAG, "Contact error", e);
        }
    }

    /**
     * Stores the borrower as one string from MCContact.marshal, which also holds the current time
     * as the lending date. If saveMovie throws, the finally block restores the previous lentTo
     * value, so the movie object matches the store again. The exception then reaches the caller
     * before the shared list or the views are touched.
     */
    private void lendMovieTo(final String id, final String name) throws MovieStoreException {
        final String lentTo = MCContact
                .marshal(id, name, new Date());
        Log.d(TAG, "borrowed movie. ID=" + id
                + " name=" + name
                + " [" + lentTo + "]");
        final String previousLentTo = getMovie().getLentTo();
        getMovie().setLentTo(lentTo);
        boolean saved = false;
        try {
            getMovieStore().getMovieDao().saveMovie(getMovie(), getMovie().getSourceList());
            saved = true;
        } finally {
            if (!saved) {
                getMovie().setLentTo(previousLentTo);
            }
        }
        CurrentMediumList.getInstance().updateMedium(getMovie());
        updateViews(false);
    }

    /**
     * The view is refreshed before saving, so the new date is on screen even if the store write
     * fails. A MovieStoreException opens the buy-app dialog. Any other exception goes to
     * Crashlytics. Both paths end with the same EasyTracker send(...) report call.
     */
    private void markAsSeen(final Date date) {
        Log.d(TAG, "set new seen date:" + date);
        // Unlike lendMovieTo, this method does not undo the new date when the save fails, so the
        // movie object keeps it.
        getMovie().setLastSeen(date);
        updateViews(false);
        try {
            getMovieStore().getMovieDao().saveMovie(getMovie(), getMovie().getSourceList());
            CurrentMediumList.getInstance().updateMedium(getMovie());
        } catch (MovieStoreException e) {
            BuyAppDialog.showBuyAppDialog(this);
            EasyTracker.getInstance(this).send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e), false).build());
        } catch (Exception e) {
            Crashlytics.logException(e);
            EasyTracker.getInstance(this).send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e), false).build());
        }
    }

    /**
     * Fallback for lending when no contact was picked: shows a dialog with one text field and
     * lends the movie to the typed name under contact id "0". Empty input does nothing, and a
     * failed save is only logged. The view is inflated without a parent, which is what the
     * annotation silences.
     */
    @SuppressLint("InflateParams")
    private void loadMovieData() {
        final View content = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText editText = (EditText) content.findViewById(R.id.dialogEditText);
        editText.setHint(R.string.contact_name);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lent_to_name);
        builder.setView(content);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final String value = editText.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    try {
                        lendMovieTo("0", value);
                    } catch (MovieStoreException e) {
                        Log.w(TAG, e.getMessage());
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Opens a date chooser and passes the chosen date to markAsSeen, which sets, shows and saves
     * it.
     */
    private void loadRatings() {
        final ChooseDateDialog dateDialog = new ChooseDateDialog(this) {
            @Override
            public void onDateChosen(final Date date) {
                markAsSeen(date);
            }
        };
        dateDialog.show();
    }

    /**
     * Acts only for a movie with a database id above zero. The entry in the shared list is matched
     * by id, not by reference. After the entry is removed, the list is passed back through
     * setMediums and the row is deleted from the current list's table. The deleted movie is then
     * returned as the "show_movie" extra with RESULT_OK before the activity closes.
     */
    private void deleteMovie() {
        if ((getMovie() != null) && (getMovie().getId() > 0)) {
            final CurrentMediumList movieList = CurrentMediumList.getInstance();
            Medium foundMovie = null;
            for (final Medium m : movieList.getMediums()) {
                if (m.getId() == getMovie().getId()) {
                    foundMovie = m;
                    break;
                }
            }
            movieList.getMediums().remove(foundMovie);
            movieList.setMediums(movieList.getMediums());
            getMovieStore().getMovieDao().deleteMovie(getMovie().getId(), CurrentMediumList
                    .getInstance().getTableName());
            final Intent data = new Intent();
            data.putExtra("show_movie", getMovie());
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        Log.d(TAG, "called on activity result");
        super.onActivityResult(requestCode, resultCode, data);
        // 300 is the request code used when EditMovieDetailsActivity is started. The edited movie
        // replaces the shown one only if the edit ended with RESULT_OK and carries "movie_result".
        if (requestCode == 300) {
            if ((resultCode == RESULT_OK) && (data != null)
                    && (data.hasExtra("movie_result"))) {
                setMovie((Movie) data
                        .getSerializableExtra("movie_result"));
                updateViews(false);
            }
        } else if (requestCode == INTENT_CONTACT) {
            // Any result other than RESULT_OK, such as backing out of the picker, opens the dialog
            // for typing a name instead.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    loadContactFromIntent(data);
                }
            } else {
                loadMovieData();
            }
        } else if (requestCode == INTENT_GET_SCREENSHOT) {
            // Only a non-empty image_uri is shared, and it returns early. A missing extra, an
            // empty URI or a failed result all fall through to the alert crouton.
            if ((resultCode == RESULT_OK) && (data != null)
                    && (data.hasExtra("image_uri"))) {
                final String uri = data.getStringExtra("image_uri");
                if (!TextUtils.isEmpty(uri)) {
                    ShareHelper.shareMovie(uri, getMovie(), this);
                    return;
                }
            }
            showCrouton(R.string.toast_could_not_create_screenshot,
                    Style.ALERT);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reloading on open is optional and depends on AppSettings.reloadMediumDetails.
        if (AppSettings.reloadMediumDetails) {
            reloadIfStale(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.show_movie_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean methodResult = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_edit_movie:
                intent = new Intent(this, EditMovieDetailsActivity.class);
                intent.putExtra("movie_details", getMovie());
                startActivityForResult(intent, 300);
                break;
            case R.id.action_mark_as_seen:
                loadRatings();
                break;
            case R.id.action_mark_as_rent:
                // The same menu item toggles lending. An unlent movie starts the contact picker,
                // and a lent one is returned by clearing lentTo.
                if (TextUtils.isEmpty(getMovie().getLentTo())) {
                    try {
                        startActivityForResult(new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI), INTENT_CONTACT);
                    } catch (Exception e) {
                        Log.w(TAG, "No contact picker available", e);
                        loadMovieData();
                    }
                } else {
                    getMovie().setLentTo(null);
                    try {
                        getMovieStore().getMovieDao().saveMovie(getMovie(), getMovie().getSourceList());
                    } catch (MovieStoreException e) {
                        Log.w(TAG, "", e);
                    }
                    CurrentMediumList.getInstance().updateMedium(getMovie());
                    updateViews(false);
                }
                break;
            case R.id.action_recomend_movie:
                intent = new Intent(this, ScreenshotActivity.class);
                intent.putExtra("show_movie_details", getMovie());
                startActivityForResult(intent, INTENT_GET_SCREENSHOT);
                break;
            case R.id.action_delete_movie:
                deleteMovie();
                break;
            default:
                methodResult = super.onOptionsItemSelected(item);
        }
        return methodResult;
    }

}
