/*
 * Shows one season of a series passed in the intent: the title, overview, note, location, rating,
 * IMDb link, media format, lent-to state and a list of episodes with still images. onCreate finds
 * the season by id in the serialized series, loading its episodes from the store if they are
 * missing, and finishes the activity if the series or the season cannot be found. onResume then
 * reloads the seasons from the database for the current medium list and renders everything through
 * showSeasonDetails. Lending goes through the contact picker (request code 100), falling back to a
 * name-entry dialog, and is saved through the season DAO. A long press on an episode opens an
 * action mode that sets its last-seen date. The series, season and seasonId fields are shared
 * state that every render reads.
 */
package de.belberel.android.moviecollection.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.analytics.tracking.android.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Episode;
import de.belberel.android.moviecollection.db.entities.MCContact;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.ui.dialogs.ChooseDateDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShowSeriesSeasonDetailsActivity extends DetailsBaseActivity {

	private static final String LOGTAG = "ShowSeriesSeasonDetail";

	private TextView titleView;
	private TextView descriptionView;
	private TextView noteView;
	private TextView locationView;
	private TextView ratingView;
	private LinearLayout episodeLayout;
	private TextView lentToView;

	private TextView descriptionHeader;
	private TextView noteHeader;
	private TextView locationHeader;
	private TextView episodesHeader;

	/**
	 * The season currently shown; each reload replaces it with the copy loaded from the database.
	 */
	private Season season = null;
	private Series series = null;
	/**
	 * Stays -1 until it is read from the intent, and is then used to find the season again in
	 * every reload.
	 */
	private int seasonId = -1;
	private ImageView imdbIcon = null;
	private ImageView mediaFormatIcon = null;

	/**
	 * True until the first onResume has finished, and passed to reloadSeason as its first-time
	 * flag.
	 */
	private boolean firstResume = true;

	/**
	 * Built in onCreate only when the season is found, and used for every episode still image.
	 */
	private DisplayImageOptions imageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// read series and season from the intent
		series = (Series) getIntent().getExtras().getSerializable("show_series_details");
		// Bundle.getInt returns 0 when the key is missing, and 0 fails the check below, which
		// finishes the activity.
		seasonId = getIntent().getExtras().getInt("season_id_details");

		if (series != null && seasonId > 0) {
			// get selected season
			for (Season currentSeason : series.getSeasons()) {
				if (currentSeason.getId() == seasonId) {
					season = currentSeason;

					// The serialized season may carry no episodes, so they are loaded from the
					// episode DAO for this season id.
					if (currentSeason.getEpisodes() == null || currentSeason.getEpisodes().isEmpty()) {
						season.setEpisodes(getMovieStore().getEpisodeDao().loadEpisodes(seasonId));
					}
					break;
				}
			}

			if (season != null) {
				// Binds every view field and applies the fonts; this has to happen before any
				// render, because showSeasonDetails and showEpisodes read those fields.
				applyStatusBarPadding();

				// RGB_565 uses 2 bytes per pixel instead of 4, and images are cached on disk only.
				// The blurred grey drawable is shown while loading, on failure and when there is
				// no URI.
				imageOptions = new DisplayImageOptions.Builder()
						.bitmapConfig(Bitmap.Config.RGB_565)
						.showImageOnLoading(R.drawable.mcb_blur_grey2)
						.showImageOnFail(R.drawable.mcb_blur_grey2)
						.showImageForEmptyUri(R.drawable.mcb_blur_grey2)
						.cacheInMemory(false)
						.cacheOnDisk(true)
						.build();
			} else {
				Log.w(LOGTAG, "no selected season found -> finish activity");
				finish();
			}
		} else {
			Log.w(LOGTAG, "no series found -> finish activity");
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show_season_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.action_mark_as_rent:
				// If nothing is lent, the contact picker is started and onActivityResult handles
				// request code 100; if no picker can be started, the name dialog is shown instead.
				// If the season is already lent, the lending is cleared and saved at once.
				if (TextUtils.isEmpty(season.getLentTo())) {
					try {
						intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, 100);
					} catch (Exception ex) {
						Log.w(LOGTAG, "No contact picker available", ex);
						showLendDialog();
					}
				} else {
					season.setLentTo(null);
					getMovieStore().getSeasonDao().saveSeasons(series.getId(), CurrentMediumList.getInstance().getListId(), Arrays.asList(season), true);
					showLentTo();
				}
				handled = true;
				break;

			case R.id.action_edit_season:
				// The editor gets the whole series plus the season id; any edits show up when this
				// activity reloads in onRestart and onResume.
				intent = new Intent(this, EditSeriesSeasonDetailsActivity.class);
				intent.putExtra("series_details", series);
				intent.putExtra("season_id_details", seasonId);
				startActivity(intent);
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// remove current views
		if (episodeLayout != null) {
			episodeLayout.removeAllViews();
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_series_season_details;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database and renders the season. The freshly loaded season is then
		// given the series' backdrop path before bindMedium receives it.
		reloadSeason(firstResume);
		this.season.setBackdropPath(series.getBackdropPath());
		bindMedium(this.season);
		firstResume = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs before onStart and onResume, so on return this load is followed by
		// another one in onResume.
		reloadSeason(false);
	}

	@Override
	protected void onScrolled(int dx, int dy) {
		// if in portrait and the title is scrolled out, then show it in ActionBar
		if (isPortrait()) {
			// location[1] is the title's top y on screen. When its bottom edge reaches the action
			// bar height, the title is copied into the action bar; for example, a top of -40 and a
			// height of 60 give 20, which is within a 56 px bar, so the title is shown.
			int[] location = new int[2];
			titleView.getLocationOnScreen(location);

			if (location[1] + titleView.getHeight() <= getSupportActionBar().getHeight()) {
				getSupportActionBar().setTitle(titleView.getText());
			} else {
				getSupportActionBar().setTitle(null);
				getSupportActionBar().setSubtitle(null);
			}
		}
	}

	/**
	 * Looks up all the views of the layout and, if the Roboto setting is on, applies the fonts
	 * from the font cache.
	 */
	private void applyStatusBarPadding() {
		titleView = (TextView) findViewById(R.id.txtDetailTitle);
		episodesHeader = (TextView) findViewById(R.id.txtEpisodesHeader);

		descriptionHeader = (TextView) findViewById(R.id.txtDetailDescriptionHeader);
		descriptionView = (TextView) findViewById(R.id.txtDetailDescription);
		noteHeader = (TextView) findViewById(R.id.txtDetailNoteHeader);
		noteView = (TextView) findViewById(R.id.txtDetailNote);
		ratingView = (TextView) findViewById(R.id.txtDetailRating);
		imdbIcon = (ImageView) findViewById(R.id.imgImdbIcon);
		mediaFormatIcon = (ImageView) findViewById(R.id.imgMediaFormat);

		episodeLayout = (LinearLayout) findViewById(R.id.episodeListLayout);

		lentToView = (TextView) findViewById(R.id.txtViewLentTo);
		lentToView.setScroller(new Scroller(this));

		locationHeader = (TextView) findViewById(R.id.txtDetailLocationHeader);
		locationView = (TextView) findViewById(R.id.txtDetailLocation);

		if (AppSettings.useRobotoFont) {
			FontCache.apply(FontCache.getItalic(this), titleView);
			FontCache.apply(FontCache.getLight(this), descriptionView, noteView, locationView);
			FontCache.apply(FontCache.getRegular(this), ratingView);
			FontCache.apply(FontCache.getCondensedLight(this), episodesHeader, descriptionHeader, noteHeader, locationHeader, lentToView);
		}
	}

	/**
	 * Visibility depends on valueToEvaluate; when it is null or empty, both the text view and its
	 * optional header are set to GONE.
	 */
	private void setTextAndVisibility(TextView tv, TextView tvHeader, String valueToSet, String valueToEvaluate) {
		if (!TextUtils.isEmpty(valueToEvaluate)) {
			tv.setText(valueToSet);
			tv.setVisibility(View.VISIBLE);

			if (tvHeader != null) {
				tvHeader.setVisibility(View.VISIBLE);
			}
		} else {
			tv.setVisibility(View.GONE);

			if (tvHeader != null) {
				tvHeader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The title is built as HTML from the series title, the season string and, when customId is
	 * non-null and at least 0, the id in small grey brackets. The rating falls back to 0.0 when it
	 * is null. The episode list is rebuilt on each call, which the mark-as-seen action relies on
	 * to refresh.
	 */
	private void showSeasonDetails(boolean isFirstTime) {
		// TITLE
		titleView.setText(Html.fromHtml(series.getTitle()
				+ " - "
				+ getString(R.string.seasonPostfix, season.getSeasonNumber())
				+ ((season.getCustomId() != null && season.getCustomId() >= 0) ? ("&nbsp;&nbsp;&nbsp;<font color=\"" + getResources().getColor(R.color.grey_list_year) + "\"><small>(" + season.getCustomId() + ")</small></font>") : "")));

		// OVERVIEW
		setTextAndVisibility(descriptionView, descriptionHeader, season.getOverview(), season.getOverview());

		// NOTE
		setTextAndVisibility(noteView, noteHeader, season.getNote(), season.getNote());

		// LOCATION
		setTextAndVisibility(locationView, locationHeader, season.getLocation(), season.getLocation());

		// RATING
		if (ratingView != null) ratingView.setText(String.format(Locale.getDefault(), "%.1f", series.getRating() == null ? 0.0 : series.getRating()));

		// imdb icon
		if (TextUtils.isEmpty(season.getImdbId())) {
			imdbIcon.setVisibility(View.GONE);
		} else {
			imdbIcon.setVisibility(View.VISIBLE);
			// The imdb: scheme is tried first; if no activity resolves it, the IMDb web URL is
			// used instead, and if no activity can handle that either, an alert Crouton is shown.
			imdbIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imdbIcon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("imdb:///title/" + season.getImdbId()));
					ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (resolveInfo == null) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.imdb.com/title/" + season.getImdbId() + "/"));
					}
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						showCrouton(R.string.toast_no_imdb_or_browser_installed, Style.ALERT);
					}
				}
			});
		}

		// media format
		MediumFormat mediumFormat = MediumFormat.getNextMatchingFormat(season.getFormatId(), null);
		// For OTHER, or when the icon view is missing, the icon is left as it is.
		if (mediaFormatIcon != null && mediumFormat != MediumFormat.OTHER) {
			mediaFormatIcon.setImageResource(mediumFormat.resourceId);
		}

		showLentTo();
		bindMedium(this.season);

		// EPISODES
		if (season.getEpisodes() != null && !season.getEpisodes().isEmpty()) {
			// The list and its header are shown only when the season has at least one episode.
			episodeLayout.setVisibility(View.VISIBLE);
			episodesHeader.setVisibility(View.VISIBLE);
			showEpisodes();
		} else {
			if (Threshold.reachesLimit(Log.DEBUG)) {
				Log.d(LOGTAG, "no episodes set visibility to GONE");
			}
			episodeLayout.setVisibility(View.GONE);
			episodesHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-loads the seasons of the series from the database and shows the current season
	 */
	private void reloadSeason(boolean isFirstTime) {
		// Nothing is loaded or rendered unless there is a season with a positive id and a current
		// medium list is set. If the season id is not found among the loaded seasons, the previous
		// season object stays in place but is still rendered.
		if (season != null && season.getId() > 0 && CurrentMediumList.getInstance().getCurrentList() != null) {
			// get selected season
			List<Season> seasonsFromDb = getMovieStore().getSeasonDao().loadSeasons(series.getId(), CurrentMediumList.getInstance().getListId());
			series.setSeasons(seasonsFromDb);

			for (Season currentSeason : seasonsFromDb) {
				if (currentSeason.getId() == seasonId) {
					this.season = currentSeason;
					if (currentSeason.getEpisodes() == null || currentSeason.getEpisodes().isEmpty()) {
						season.setEpisodes(getMovieStore().getEpisodeDao().loadEpisodes(seasonId));
					}
					break;
				}
			}

			showSeasonDetails(isFirstTime);
		}
	}

	private void showEpisodes() {
		// In portrait the cover width is used; otherwise the column width is taken from the
		// screen. The height is 0.56 of the width, close to 16:9, so a width of 300 gives a height
		// of 168. The still URL is a base URL for that width, with each episode's path appended to
		// it.
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// In portrait the cover width is used; otherwise the value comes from
		// getPortraitColumnWidthFromScreen.
		final int previewImageWidth = isPortrait ? AppSettings.coverWidth : AppSettings.getPortraitColumnWidthFromScreen(getWindowManager());
		final int previewImageHeight = (int) Math.round(previewImageWidth * 0.56); // 16 / 9 = 1,777
		String imageUrl = getImageUrlProvider().getPosterUrlForWidth(previewImageWidth);
		// Clears the old rows so that a render after a date change does not add the episodes a
		// second time.
		episodeLayout.removeAllViews();

		boolean isFirstEpisode = true;
		for (final Episode episode : season.getEpisodes()) {
			final View episodeView = getLayoutInflater().inflate(R.layout.item_episode_data, null);

			final TextView episodeName = (TextView) episodeView.findViewById(R.id.listItemEpisodeName);
			final TextView episodeDescription = (TextView) episodeView.findViewById(R.id.listItemEpisodeOverview);
			final TextView episodeLastSeen = (TextView) episodeView.findViewById(R.id.listItemEpisodeLastSeen);
			final ImageView episodeStillImage = (ImageView) episodeView.findViewById(R.id.listItemEpisodeStillImage);
			final RelativeLayout layoutTopEpisode = (RelativeLayout) episodeView.findViewById(R.id.zLayoutTop);
			final View episodePadding = episodeView.findViewById(R.id.episodeEntryDivider);

			// In landscape each row gets a transparent background.
			if (!isPortrait) {
				episodeView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}

			// first episode needs no divider
			if (isFirstEpisode) {
				isFirstEpisode = false;
				episodePadding.setVisibility(View.GONE);
			}

			// set font
			if (AppSettings.useRobotoFont) {
				FontCache.apply(FontCache.getItalic(this), episodeName);
				FontCache.apply(FontCache.getLight(this), episodeDescription, episodeLastSeen);
			}

			// The cast requires the still image's parent to be a FrameLayout.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) episodeStillImage.getLayoutParams();
			layoutParams.width = previewImageWidth;
			layoutParams.height = previewImageHeight;
			episodeStillImage.setLayoutParams(layoutParams);

			// Produces the episode number, a dot and a space, then the episode name; when the name
			// is empty, the episode prefix string is used instead.
			episodeName.setText(episode.getEpisodeNumber() + ". " + (TextUtils.isEmpty(episode.getEpisodeName()) ? getString(R.string.episodePrefix, episode.getEpisodeNumber()) : episode.getEpisodeName()));

			if (episode.getLastSeen() != null) {
				episodeLastSeen.setText(getString(R.string.prefix_last_seen, FormatUtil.formatDateLong(episode.getLastSeen())));
				episodeLastSeen.setVisibility(View.VISIBLE);
			} else {
				episodeLastSeen.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(episode.getOverview())) {
				// Text longer than 250 characters is cut at the first space at or after index 250,
				// trimmed, and given "...", and the row then opens the full text on click. For
				// example, 400 characters with a space at 262 keep the first 262. With no space
				// after 250, indexOf returns -1 and the full text is shown.
				if (episode.getOverview().length() > 250) {
					int endPos = episode.getOverview().indexOf(" ", 250);

					if (endPos > 0) {
						episodeDescription.setText(episode.getOverview().substring(0, endPos).trim() + "...");
						episodeView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showEpisodeOverview(episode);
							}
						});
					} else {
						episodeDescription.setText(episode.getOverview());
					}
				} else {
					episodeDescription.setText(episode.getOverview());
				}
				episodeDescription.setVisibility(View.VISIBLE);
			} else {
				episodeDescription.setVisibility(View.GONE);
			}

			// show still image from file or from the remote image url
			if (!TextUtils.isEmpty(episode.getStillPath())) {
				if (episode.isStillFilePath()) {
					imageLoader.displayImage("file://" + episode.getStillPathToFile(), episodeStillImage, imageOptions);
				} else {
					imageLoader.displayImage(imageUrl + episode.getStillPath(), episodeStillImage, imageOptions);
				}

				episodeStillImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						episodeStillImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

						Intent intent = new Intent(ShowSeriesSeasonDetailsActivity.this, ShowImageActivity.class);
						// The image screen gets the raw still path, not the full URL built above.
						intent.putExtra("image_path", episode.getStillPath());
						intent.putExtra("show_in_portrait", true);
						startActivity(intent);
					}
				});
			} else {
				// Without a still, the whole top block that holds the image is hidden.
				layoutTopEpisode.setVisibility(View.GONE);
			}

			episodeView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Mark as seen opens a date dialog. The chosen date is saved for this single
					// episode and the whole season is rendered again, which rebuilds every row.
					// The action mode is closed and the row is un-pressed after any item click.
					startSupportActionMode(new ActionMode.Callback() {
						@Override
						public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
							actionMode.getMenuInflater().inflate(R.menu.series_season_details_contextual_action_bar, menu);
							return true;
						}

						@Override
						public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
							return false;
						}

						@Override
						public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
							switch (menuItem.getItemId()) {
								case R.id.action_mark_as_seen:
									new ChooseDateDialog(ShowSeriesSeasonDetailsActivity.this) {
										@Override
										public void onDateChosen(final Date date) {
											episode.setLastSeen(date);
											getMovieStore().getEpisodeDao().saveEpisodes(season.getId(), Arrays.asList(episode));

											showSeasonDetails(false);
										}
									}.show();
									break;
							}

							episodeView.setPressed(false);
							actionMode.finish();
							return true;
						}

						@Override
						public void onDestroyActionMode(ActionMode actionMode) {

						}
					});
					// Keeps the row highlighted while the action mode is open.
					episodeView.setPressed(true);
					return true;
				}
			});

			episodeLayout.addView(episodeView);
		}
	}

	/**
	 * Shows the full, untruncated episode overview with only a cancel button.
	 */
	private void showEpisodeOverview(Episode episode) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.description_header);
		dialog.setMessage(episode.getOverview());
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.create().show();
	}

	private void showLentTo() {
		if (TextUtils.isEmpty(season.getLentTo())) {
			lentToView.setVisibility(View.GONE);
		} else {
			lentToView.setVisibility(View.VISIBLE);
			MCContact mcContact = MCContact.unmarshal(season.getLentTo());
			// Shows the contact name, plus the lending date when there is one. The date uses the
			// short format when its year matches the current year and the long format otherwise.
			String lentTo = mcContact.getName() + (mcContact.getLentDate() != null ? (", " + (mcContact.getLentDate().getYear() == new Date().getYear() ? FormatUtil.formatDateShort(mcContact.getLentDate()) : FormatUtil.formatDateLong(mcContact.getLentDate()))) : "");
			lentToView.setText(getString(R.string.prefix_borrowed, lentTo));
		}
	}

	/**
	 * Manual fallback for lending: an empty name is ignored, and a typed name is stored with the
	 * contact id "0".
	 */
	private void showLendDialog() {
		final View layout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
		final EditText input = (EditText) layout.findViewById(R.id.dialogEditText);
		input.setHint(R.string.contact_name);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.lent_to_name);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString();
				if (!TextUtils.isEmpty(name)) {
					try {
						lendSeasonTo("0", name);
					} catch (MovieStoreException ex) {
						Log.w(LOGTAG, ex.getMessage());
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Encodes the contact together with the current date, saves it on the season through the
	 * season DAO and refreshes the lent-to line.
	 */
	private void lendSeasonTo(String contactId, String contactName) throws MovieStoreException {
		String lentToValue = MCContact.marshal(contactId, contactName, new Date());

		Log.d(LOGTAG, "borrowed series season. ID=" + contactId + " name=" + contactName + " [" + lentToValue + "]");

		season.setLentTo(lentToValue);
		getMovieStore().getSeasonDao().saveSeasons(series.getId(), CurrentMediumList.getInstance().getListId(), Arrays.asList(season), true);

		showLentTo();
	}

	/**
	 * Reads the _ID and DISPLAY_NAME columns from the first row of the picked contact. Any
	 * failure, including a missing column or a store error, is only logged.
	 */
	private void setLentToFromContact(Intent intent) {
		try {
			Uri result = intent.getData();

			// get the contact id and name from the Uri
			Cursor cursor = managedQuery(result, null, null, null, null);
			if (cursor.moveToFirst()) {
				String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				lendSeasonTo(contactId, displayName);
			}
		} catch (Exception ex) {
			Log.w(LOGTAG, "Contact error", ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (100):
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						setLentToFromContact(data);
					}
				} else {
					showLendDialog();
				}
				break;
			default:
				break;
		}
	}
}
