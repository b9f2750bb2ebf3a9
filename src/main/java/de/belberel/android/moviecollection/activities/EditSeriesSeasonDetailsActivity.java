/*
 * Lets the user edit one season of a series and save it. The series and season id come from the
 * intent or from saved state, and the matching season object inside that series is edited in
 * place. fillSeason copies the form into the season and fillFormFromSeason copies it back. The
 * format dialog and the TMDb reload both run fillSeason before they change the season, so typed
 * values survive the refresh. Saving moves a newly picked cover file into place, stores the season
 * and closes the screen.
 */
package de.belberel.android.moviecollection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.network.NetworkUtils;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.tasks.ImageLoadTask;
import de.belberel.android.moviecollection.tasks.LoadSeasonDetailsTask;
import de.belberel.android.moviecollection.ui.dialogs.ChooseFormatsDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

public class EditSeriesSeasonDetailsActivity extends BaseCoverEditActivity {
	/**
	 * This is the element of series.getSeasons() whose id equals seasonId, not a copy, so edits to
	 * it also change the series that onSaveInstanceState serializes.
	 */
	private Season season = null;
	private Series series = null;
	/**
	 * Stays -1 until it is read from the intent or bundle; any value of 0 or less makes onCreate
	 * finish the activity.
	 */
	private int seasonId = -1;

	private EditText titleEdit;
	private EditText descriptionEdit;
	private EditText imdbIdEdit;
	private EditText customIdEdit;
	private EditText noteEdit;
	private EditText locationEdit;
	private LinearLayout formatsLayout;
	private TextView videoFormatView;
	private TextView audioFormatView;
	private TextView mediumFormatView;

	/**
	 * Writes the form into the given season and returns that same object. Blank optional fields
	 * become null through getTextOrNull, while the title is stored untrimmed and may be empty.
	 */
	private Season fillSeason(Season season) {
		season.setSeasonName(titleEdit.getText().toString());
		season.setOverview(getTextOrNull(descriptionEdit));
		season.setImdbId(getTextOrNull(imdbIdEdit));
		season.setNote(getTextOrNull(noteEdit));
		season.setLocation(getTextOrNull(locationEdit));

		try {
			// The id is cleared first, so text that fails to parse, such as "" or "abc", leaves
			// null rather than the old id; the catch swallows the parse error.
			season.setCustomId(null);
			season.setCustomId(Integer.parseInt(customIdEdit.getText().toString()));
		} catch (Exception e) {
			// do nothing.
		}
		// Only positive ids are kept: "0" or "-5" parse without error but end up as null.
		if (season.getCustomId() != null && season.getCustomId() <= 0) {
			season.setCustomId(null);
		}
		return season;
	}

	/**
	 * Trims before the check, so "   " counts as empty and gives null.
	 */
	private String getTextOrNull(EditText editText) {
		String text = editText.getText().toString().trim();
		return TextUtils.isEmpty(text) ? null : text;
	}

	/**
	 * Needs Wi-Fi or mobile data; with neither, only an alert crouton is shown. The caller passes
	 * the series' TMDb id, and the task receives it together with this season's number.
	 */
	private void reloadSeasonData(final int seriesId) {
		if (!NetworkUtils.isWifiConnected(this) && !NetworkUtils.isMobileConnected(this)) {
			showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
		} else {
			LoadSeasonDetailsTask loadEpisodesTask = new LoadSeasonDetailsTask(this) {

				@Override
				public void showSeason(Season season) {
					applyRemoteSeason(season);
				}
			};

			loadEpisodesTask.execute(seriesId, season.getSeasonNumber());
		}
	}

	private void updateFormats(final int formatId, final int extendedFormatId) {
		fillSeason(season);
		season.setFormatId(formatId);
		// An extended-format value of 0 means nothing is selected and is stored as null, which
		// fillFormFromSeason shows as NONE for both video and audio.
		season.setExtendedFormats(extendedFormatId == 0 ? null : extendedFormatId);
		// The form was copied into the season first, so the rewritten fields keep what was typed.
		fillFormFromSeason();
	}

	/**
	 * Null becomes an empty field, the reverse of getTextOrNull's empty-to-null rule.
	 */
	private void setTextOrEmpty(EditText editText, String text) {
		editText.setText(text == null ? "" : text);
	}

	/**
	 * The form is copied into the season first, so note, location, custom id and formats keep what
	 * was typed. Only name, overview, air date and IMDb id come from the remote season before the
	 * form is redrawn.
	 */
	private void applyRemoteSeason(Season remoteSeason) {
		fillSeason(season);
		season.setSeasonName(remoteSeason.getSeasonName());
		season.setOverview(remoteSeason.getOverview());
		season.setAirDate(remoteSeason.getAirDate());
		season.setImdbId(remoteSeason.getImdbId());
		fillFormFromSeason();
	}

	/**
	 * Rebuilds every text field and the three format labels from the season. It runs on each
	 * resume and after each format or reload change.
	 */
	private void fillFormFromSeason() {
		setTextOrEmpty(titleEdit, season.getSeasonName());
		setTextOrEmpty(descriptionEdit, season.getOverview());
		setTextOrEmpty(imdbIdEdit, season.getImdbId());
		setTextOrEmpty(noteEdit, season.getNote());
		setTextOrEmpty(locationEdit, season.getLocation());
		setTextOrEmpty(customIdEdit, season.getCustomId() == null ? null : String.valueOf(season.getCustomId()));

		MediumFormat mediumFormatTmp = null;
		StringBuilder mediaText = new StringBuilder();
		// Each call passes the previous match to get the next one. The loop ends when OTHER comes
		// back, so OTHER itself is never listed; with no match the label reads NONE.
		while ((mediumFormatTmp = MediumFormat.getNextMatchingFormat(season.getFormatId(), mediumFormatTmp)) != MediumFormat.OTHER) {
			if (mediaText.length() > 0) {
				mediaText.append(", ");
			}
			mediaText.append(mediumFormatTmp.name);
		}

		mediumFormatView.setText(mediaText.length() > 0 ? mediaText.toString() : "NONE");

		if (season.getExtendedFormats() != null) {
			// Check video formats
			ExtendedFormat extendedFormatTmp = null;
			StringBuilder videoText = new StringBuilder();
			// The same walk runs over the extended-format value with NONE as the end marker, once
			// for video formats and once below for audio formats.
			while ((extendedFormatTmp = ExtendedFormat.nextMatchingVideoFormat(season.getExtendedFormats(), extendedFormatTmp)) != ExtendedFormat.NONE) {
				if (videoText.length() > 0) {
					videoText.append(", ");
				}
				videoText.append(extendedFormatTmp.name);
			}
			videoFormatView.setText(videoText.length() > 0 ? videoText.toString() : "NONE");

			// Check audio formats
			extendedFormatTmp = null;
			StringBuilder audioText = new StringBuilder();
			while ((extendedFormatTmp = ExtendedFormat.nextMatchingAudioFormat(season.getExtendedFormats(), extendedFormatTmp)) != ExtendedFormat.NONE) {
				if (audioText.length() > 0) {
					audioText.append(", ");
				}
				audioText.append(extendedFormatTmp.name);
			}
			audioFormatView.setText(audioText.length() > 0 ? audioText.toString() : "NONE");
		} else {
			videoFormatView.setText("NONE");
			audioFormatView.setText("NONE");
		}
	}

	/**
	 * Saves the edited season. Form values go in first, then a temp cover file is moved into the
	 * cover folder if it is not already the poster, then the season is written and the screen
	 * closes.
	 */
	private void pickImageFromGallery() {
		final Season filledSeason = fillSeason(season);

		// Skipped when there is no temp image or it already is the poster file; the poster path
		// then stays as it was.
		if (tmpImageFile != null && tmpImageFile.exists() && !tmpImageFile.getAbsolutePath().equals(filledSeason.getPosterPathToFile())) {
			File destFile = new File(newImagePath());
			// Only after a successful move is the previous local poster file deleted and the
			// poster path set to destFile; non-file poster paths leave nothing to delete.
			boolean success = tmpImageFile.renameTo(destFile);
			if (success) {
				Log.e("EditSeriesSeasonDetails", "image successfully moved to cover folder");
				if (filledSeason.isPosterFilePath()) {
					File oldFile = new File(filledSeason.getPosterPathToFile());
					if (oldFile.exists() && !oldFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
						Log.e("EditSeriesSeasonDetails", "Delete old season cover: " + oldFile.getAbsolutePath());
						oldFile.delete();
					}
				}

				filledSeason.setPosterPath("file:" + destFile.getAbsolutePath());
			}
		}

		try {
			// The season is saved as a one-element list under the series id and the current list
			// id. finish runs only when no exception is thrown; on failure the error is logged and
			// the screen stays open with its edits.
			getMovieStore().getSeasonDao().saveSeasons(series.getId(), CurrentMediumList.getInstance().getListId(), Arrays.asList(filledSeason), true);
			finish();
		} catch (Exception e) {
			Log.e("EditSeriesSeasonDetails", "", e);
		}
	}

	@Override
	public void onCoverSelected(String filePath) {
		// Changes only the season in memory; nothing is stored until save.
		season.setPosterPath(filePath);
	}

	@Override
	protected void onActivityResult(int resultCode, int resultCode2, Intent intent) {
		super.onActivityResult(resultCode, resultCode2, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_season_details);
		initToolbar();

		// A first start reads the intent. A recreated activity reads the saved bundle instead,
		// including the temp image path, so a picked cover is kept.
		if (savedInstanceState == null || !savedInstanceState.containsKey("series_details")) {
			try {
				// Missing extras throw a NullPointerException. It is caught and leaves series null
				// and seasonId -1, so the check below finishes the activity.
				series = (Series) getIntent().getExtras().getSerializable("series_details");
				seasonId = getIntent().getExtras().getInt("season_id_details");
			} catch (NullPointerException e) {
				// nothing to read
			}
		} else {
			series = (Series) savedInstanceState.getSerializable("series_details");
			seasonId = savedInstanceState.getInt("season_id_details");
			String tmpImagePath = savedInstanceState.getString("tmp_image_path");
			if (tmpImagePath != null) {
				tmpImageFile = new File(tmpImagePath);
			}
		}

		if (series == null || seasonId <= 0) {
			Log.w("EditSeriesSeasonDetails", "no series found -> finish activity");
			finish();
			return;
		}

		// Linear search by id; if no season matches, season stays null and the screen closes.
		for (Season tmpSeason : series.getSeasons()) {
			if (tmpSeason.getId() == seasonId) {
				season = tmpSeason;
				break;
			}
		}

		if (season == null) {
			Log.w("EditSeriesSeasonDetails", "no selected season found -> finish activity");
			finish();
			return;
		}

		setCroutonAnchor((ViewGroup) findViewById(R.id.croutonAnchor));

		titleEdit = (EditText) findViewById(R.id.editTextDetailTitle);
		descriptionEdit = (EditText) findViewById(R.id.editTextDetailDescription);
		imdbIdEdit = (EditText) findViewById(R.id.editTextDetailImdbId);
		noteEdit = (EditText) findViewById(R.id.editTextDetailNote);
		locationEdit = (EditText) findViewById(R.id.editTextDetailLocation);
		customIdEdit = (EditText) findViewById(R.id.editTextDetailCustomId);
		formatsLayout = (LinearLayout) findViewById(R.id.llAllFormats);

		formatsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog opens with the season's current formats. Its choice goes through
				// updateFormats, which keeps typed text before the form is redrawn.
				new ChooseFormatsDialog(EditSeriesSeasonDetailsActivity.this, season.getFormatId(),
						season.getExtendedFormats()) {

					@Override
					public void onFormatsSelected(int mediaformat, int extendedFormat) {
						updateFormats(mediaformat, extendedFormat);
					}
				}.show();
			}
		});

		mediumFormatView = (TextView) findViewById(R.id.txtMediaSelection);
		videoFormatView = (TextView) findViewById(R.id.txtVideoSelection);
		audioFormatView = (TextView) findViewById(R.id.txtAudioSelection);

		// get view elements from res:
		TextView tvDetailTitleHeader = (TextView) findViewById(R.id.txtDetailTitleHeader);
		TextView tvDetailDescriptionHeader = (TextView) findViewById(R.id.txtDetailDescriptionHeader);
		TextView tvDetailimdnIdHeader = (TextView) findViewById(R.id.txtDetailimdnIdHeader);
		TextView tvDetailidHeader = (TextView) findViewById(R.id.txtViewDetailCustomId);
		TextView tvDetailnoteHeader = (TextView) findViewById(R.id.txtViewDetailNoteHeader);
		TextView tvDetailLocationHeader = (TextView) findViewById(R.id.txtViewDetailLocationHeader);
		TextView tvDetailmediatypesHeader = (TextView) findViewById(R.id.txtMediaSelectionHeader);
		TextView tvDetailVideotypesHeader = (TextView) findViewById(R.id.txtVideoContentSelectionHeader);
		TextView tvDetailAudiotypesHeader = (TextView) findViewById(R.id.txtAudioFormatSelectionHeader);

		if (AppSettings.useRobotoFont) {
			FontCache.apply(FontCache.getRegular(this), tvDetailTitleHeader, tvDetailDescriptionHeader, tvDetailimdnIdHeader, tvDetailidHeader, tvDetailnoteHeader,
					tvDetailmediatypesHeader, tvDetailVideotypesHeader, tvDetailAudiotypesHeader, tvDetailLocationHeader);
		}

		// The IMDb id field is hidden but fillSeason still reads it, so a value put there by
		// fillFormFromSeason is saved again.
		imdbIdEdit.setVisibility(View.GONE);
		tvDetailimdnIdHeader.setVisibility(View.GONE);

		setupCoverView();

		coverView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cover images can only be looked up when the series has a positive TMDb id;
				// otherwise the click does nothing.
				if (series == null || series.getTmdbId() == null || series.getTmdbId() <= 0) {
					return;
				}
				loadMediumImages(series, ImageLoadTask.ImageType.SEASON_COVER, series.getTmdbId(), season.getSeasonNumber());
			}
		});

		ImageView coverEditIcon = (ImageView) findViewById(R.id.imgDetailCoverEditIcon);
		// The edit icon is shown only when the season has a positive TMDb id.
		if (season.getTmdbId() == null || season.getTmdbId() <= 0) {
			coverEditIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_season_details, menu);

		MenuItem reloadDetailsMenuItem = menu.findItem(R.id.action_reload_data);
		if (reloadDetailsMenuItem != null) {
			// Reload is offered only for a series with a positive TMDb id, the id that
			// reloadSeasonData sends along with the season number.
			reloadDetailsMenuItem.setVisible(series != null && series.getTmdbId() != null && series.getTmdbId() > 0);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean dispatched = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			// Save runs pickImageFromGallery, which stores the season and closes the screen on
			// success.
			pickImageFromGallery();
			break;
		case R.id.action_reload_data:
			if (series != null && series.getTmdbId() != null) {
				reloadSeasonData(series.getTmdbId());
			}
			break;
		default:
			dispatched = super.onOptionsItemSelected(item);
		}

		return dispatched;
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillFormFromSeason();
		// A picked but unsaved temp image is shown in place of the stored poster.
		if (tmpImageFile != null && tmpImageFile.exists()) {
			Log.e("EditSeriesSeasonDetails", "onResume is null || not exists:" + tmpImageFile);
			imageLoader.displayImage("file://" + tmpImageFile.getAbsolutePath(), coverView, imageOptions);
		} else {
			boolean isFilePath = season.isPosterFilePath();
			String posterPath = isFilePath ? season.getPosterPathToFile() : getImageUrlProvider().getPosterUrl(season.getPosterPath(), this);

			if (posterPath != null) {
				if (isFilePath) {
					imageLoader.displayImage("file://" + posterPath, coverView, imageOptions);
				} else {
					imageLoader.displayImage(posterPath, coverView, imageOptions);
				}
			} else {
				imageLoader.displayImage("", coverView, imageOptions);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Copies the form into the season, and through it into the series, before the series is
		// serialized, so typed values survive recreation.
		fillSeason(season);
		outState.putSerializable("series_details", series);
		outState.putInt("season_id_details", seasonId);
		super.onSaveInstanceState(outState);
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
	public void onBackdropsSelected(Set<ImageInfo> checkedImages) {
		// do nothing because there are no backdrops
	}
}
