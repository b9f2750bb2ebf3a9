/*
 * Lists the backup files in the backup directory and lets the user run a full or custom export, or
 * import, view, share or delete a selected backup. onCreate wires the buttons and the list
 * adapter, then reattaches any running import or export task through TaskRegistry under fixed
 * keys; onDestroy detaches them again. onResume rescans the directory with loadBackups and, if the
 * launching intent carries a data URI, offers to import that file. The list's checked position is
 * the shared state that menu visibility, the Import button and every menu action read. Exports and
 * imports run as background tasks that are registered before they execute.
 */
package de.belberel.android.moviecollection.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.backup.BackupEntry;
import de.belberel.android.moviecollection.backup.BackupFormat;
import de.belberel.android.moviecollection.backup.BackupHandler;
import de.belberel.android.moviecollection.backup.ObjectBackupHandler;
import de.belberel.android.moviecollection.backup.StorageDirs;
import de.belberel.android.moviecollection.backup.XmlBackupHandler;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.tasks.BackupExportTask;
import de.belberel.android.moviecollection.tasks.BackupImportTask;
import de.belberel.android.moviecollection.tasks.TaskRegistry;
import de.belberel.android.moviecollection.ui.adapter.BackupListAdapter;
import de.belberel.android.moviecollection.ui.dialogs.CustomDataExportDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupActivity extends BaseMovieActivity {

	/**
	 * Matches a timestamp made of four digits, dash, two digits, dash, two digits, underscore,
	 * then three two-digit groups joined by dashes, found anywhere in a file name; group 1 is
	 * handed to BackupHandler.dateFormat.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile(".*(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}).*");

	/**
	 * Holds the BackupEntry rows shown in listViewBackups; loadBackups clears and refills it on
	 * every resume and after a delete.
	 */
	private ArrayAdapter<BackupEntry> backupAdapter;

	private Button btnCustomExport;

	private Button btnFullExport;

	private Button btnImport;

	private Button btnImportBrowse;

	/**
	 * Used as the handler for a full export and passed, together with dataProvider, to every
	 * import task.
	 */
	private ObjectBackupHandler dataManager;

	private XmlBackupHandler dataProvider;

	private ListView listViewBackups;

	/**
	 * Kept from onCreateOptionsMenu so a list click can re-run onPrepareOptionsMenu; it is null
	 * until the menu exists, which onPrepareOptionsMenu tolerates.
	 */
	private Menu optionsMenu;

	/**
	 * Disables all buttons before starting, so a second export or an import cannot be launched
	 * while this task runs; the fixed registry key is what onCreate uses to reattach the task
	 * after the activity is recreated.
	 */
	private void startExport(BackupHandler handler, File file, List<ListEntity> listExportIds, boolean shareFile) {
		setButtonsEnabled(false);
		BackupExportTask task = new BackupExportTask(this, handler, file, listExportIds, shareFile);
		TaskRegistry.getInstance().register("BackupExportWorkerTask", task);
		task.execute(void.class);
	}

	/**
	 * On OK the file is removed and the list reloaded only when delete() succeeds; a missing file
	 * or a failed delete closes the dialog with no message.
	 */
	private void confirmDeleteBackup(final BackupEntry entry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_delete_backup);
		builder.setMessage(getString(R.string.dialog_delete_backup_message, entry.name));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				File file = new File(entry.path);
				if (file.exists()) {
					if (file.delete()) {
						loadBackups();
						showCrouton(R.string.toast_backup_deleted_successfully, Style.CONFIRM);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Offers three choices: cancel shows an info crouton, the neutral button runs the import with
	 * TRUE (replace) and the positive button with FALSE (update). Both register under the key that
	 * onCreate reattaches.
	 */
	private void showImportDialog(final File selectedFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.action_import_data);
		builder.setMessage(Html.fromHtml(getString(R.string.import_html, selectedFile.getName())));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showCrouton(R.string.toast_backup_restoring_aborted, Style.INFO);
			}
		});

		builder.setNeutralButton(R.string.action_import_replace, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				BackupImportTask task = new BackupImportTask(BackupActivity.this, dataManager, dataProvider);
				TaskRegistry.getInstance().register("BackupImportWorkerTask", task);
				task.execute(selectedFile, Boolean.TRUE);
			}
		});

		builder.setPositiveButton(R.string.action_import_update, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				BackupImportTask task = new BackupImportTask(BackupActivity.this, dataManager, dataProvider);
				TaskRegistry.getInstance().register("BackupImportWorkerTask", task);
				task.execute(selectedFile, Boolean.FALSE);
			}
		});
		builder.show();
	}

	/**
	 * Rebuilds the list only when the backup directory exists; otherwise the previous rows stay.
	 * clear() runs before listing, so a directory with no matching files leaves the list empty.
	 */
	public void loadBackups() {
		File dir = new File(StorageDirs.getBackupDir());
		if (dir != null && dir.exists()) {
			backupAdapter.clear();
			File[] files = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					// Accepts the binary, XML and CSV backup extensions; all other files in the
					// directory are ignored.
					return file.getName().endsWith(".mcbf")
							|| file.getName().endsWith(".mcbf.xml") || file.getName().endsWith(".csv");
				}
			});

			if ((files != null) && (files.length > 0)) {
				List<BackupEntry> data = new ArrayList<BackupEntry>();
				for (File file : files) {
					String name = file.getName();
					Date createdDate = null;

					// A name without a timestamp, or one the date format cannot parse, leaves
					// createdDate null instead of dropping the entry.
					try {
						Matcher m = DATE_PATTERN.matcher(name);
						if (m.find()) {
							String group = m.group(1);
							createdDate = BackupHandler.dateFormat.parse(group);
						}
					} catch (Exception e) {
						// keine datum info
					}
					// The format follows the suffix: ".mcbf.xml" gives XML, ".mcbf" gives BINARY,
					// and anything else the filter let through, which can only be ".csv", gives
					// CSV.
					data.add(new BackupEntry(name, file.getAbsolutePath(), createdDate,
							file.getName().endsWith(".mcbf.xml") ? BackupFormat.XML :
									file.getName().endsWith(".mcbf") ? BackupFormat.BINARY
											: BackupFormat.CSV,
							file.length()));
				}
				// Order comes from BackupEntry's own comparison, so the displayed order depends on
				// that class.
				Collections.sort(data);
				backupAdapter.addAll(data);
				backupAdapter.notifyDataSetChanged();
				listViewBackups.invalidate();
			}
		}

	}

	/**
	 * Sends the file as a stream with a wildcard MIME type, and the chooser lets the user pick any
	 * receiving app.
	 */
	public void shareFile(File file) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		sendIntent.setType("*/*");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_data)));
	}

	/**
	 * Toggles all four buttons together, including the browse button that onCreate hides.
	 */
	public void setButtonsEnabled(boolean enabled) {
		btnImportBrowse.setEnabled(enabled);
		btnImport.setEnabled(enabled);
		btnCustomExport.setEnabled(enabled);
		btnFullExport.setEnabled(enabled);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);
		initToolbar();

		dataManager = new ObjectBackupHandler();
		dataProvider = new XmlBackupHandler();

		btnFullExport = (Button) findViewById(R.id.btnFullExport);
		btnFullExport.setOnClickListener(new FullExportClickListener());

		btnCustomExport = (Button) findViewById(R.id.btnCustomExport);
		btnCustomExport.setOnClickListener(new CustomExportClickListener());

		btnImport = (Button) findViewById(R.id.btnImport);
		btnImport.setOnClickListener(new ImportClickListener());

		btnImportBrowse = (Button) findViewById(R.id.btnImportBrowse);
		// Hidden, but setButtonsEnabled still enables and disables it along with the others.
		btnImportBrowse.setVisibility(View.GONE);

		listViewBackups = (ListView) findViewById(R.id.listViewBackups);
		backupAdapter = new BackupListAdapter(this, android.R.layout.simple_list_item_activated_2, new ArrayList<BackupEntry>());
		listViewBackups.setAdapter(backupAdapter);
		listViewBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Checking a row changes which contextual items apply, so the menu is refreshed
				// right away. Import is then enabled only for formats marked restorable; failures
				// while reading the entry are only logged.
				onPrepareOptionsMenu(optionsMenu);
				try {
					BackupEntry entry = backupAdapter.getItem(listViewBackups.getCheckedItemPosition());
					btnImport.setEnabled(entry.format.restorable);
				} catch (Exception e) {
					Log.w("BackupActivity", e.getMessage());
				}
			}
		});

		// Reconnects tasks that are still running from an earlier instance of this screen, for
		// example after a rotation.
		TaskRegistry.getInstance().attachTask("BackupImportWorkerTask", this);
		TaskRegistry.getInstance().attachTask("BackupExportWorkerTask", this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		optionsMenu = menu;
		inflater.inflate(R.menu.backup_list_contextual_action_bar, menu);

		// The contextual actions start hidden; onPrepareOptionsMenu shows them once a backup is
		// checked.
		menu.findItem(R.id.action_show_external).setVisible(false);
		menu.findItem(R.id.action_delete_backup).setVisible(false);
		menu.findItem(R.id.action_share_backup).setVisible(false);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TaskRegistry.getInstance().detachTask("BackupImportWorkerTask");
		TaskRegistry.getInstance().detachTask("BackupExportWorkerTask");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case R.id.action_show_external:

				// Opens the checked backup in an external viewer, using text/xml for XML backups
				// and text/plain for the rest; if no app can handle it, an alert crouton is shown
				// instead.
				if (listViewBackups.getCheckedItemCount() > 0) {
					int position = listViewBackups.getCheckedItemPosition();
					if (backupAdapter.getCount() > position) {
						final BackupEntry entry = backupAdapter.getItem(position);
						if (entry != null) {

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(entry.path)),
									entry.format == BackupFormat.XML ? "text/xml" : "text/plain");

							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.d("BackupActivity", "", e);
								showCrouton(R.string.toast_no_application_found_for_content, Style.ALERT);
							}
						}
					}
				}

				break;

			case R.id.action_share_backup:
				// Shares the file only if it still exists on disk, since it may have been removed
				// after the list was loaded.
				if (listViewBackups.getCheckedItemCount() > 0) {
					int position = listViewBackups.getCheckedItemPosition();
					final BackupEntry entry = backupAdapter.getItem(position);
					File file = new File(entry.path);
					if (file.exists()) {
						shareFile(file);
					}
				}
				break;

			case R.id.action_delete_backup:
				if (listViewBackups.getCheckedItemCount() > 0) {
					int position = listViewBackups.getCheckedItemPosition();
					final BackupEntry entry = backupAdapter.getItem(position);
					confirmDeleteBackup(entry);
				}
				break;

			default:
				break;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.w("BackupActivity", "Error", e);
		}
		// Whatever the action did, the result returned is the one from the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			MenuItem shareItem = menu.findItem(R.id.action_share_backup);
			if (shareItem != null) {
				shareItem.setVisible(listViewBackups.getCheckedItemCount() > 0);
			}

			MenuItem showItem = menu.findItem(R.id.action_show_external);
			if (showItem != null) {
				showItem.setVisible(listViewBackups.getCheckedItemCount() > 0);
			}

			MenuItem deleteItem = menu.findItem(R.id.action_delete_backup);
			if (deleteItem != null) {
				deleteItem.setVisible(listViewBackups.getCheckedItemCount() > 0);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadBackups();

		Intent intent = getIntent();
		if (intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				// Clearing the URI stops the same import dialog from reappearing on the next
				// onResume.
				intent.setData(null);
				showImportDialog(new File(data.getPath()));
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Reads the checked row. Both a missing selection and a position beyond the adapter's size end
	 * in the same "no backup selected" alert.
	 */
	private final class ImportClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			int checkedItemPosition = listViewBackups.getCheckedItemPosition();
			Log.d("BackupActivity", "selected position=" + checkedItemPosition);
			if (checkedItemPosition != AdapterView.INVALID_POSITION) {
				Object selectedObj = null;
				try {
					selectedObj = checkedItemPosition < backupAdapter.getCount() ? backupAdapter
							.getItem(checkedItemPosition) : null;
				} catch (Exception e) {
					Log.w("BackupActivity", "error", e);
				}
				Log.d("BackupActivity", "selected obj=" + selectedObj);
				if (selectedObj != null) {
					BackupEntry selectedEntry = BackupEntry.class.cast(selectedObj);
					File selectedFile = new File(selectedEntry.path);
					showImportDialog(selectedFile);
				} else {
					showCrouton(R.string.toast_no_backup_selected, Style.ALERT);
				}
			} else {
				showCrouton(R.string.toast_no_backup_selected, Style.ALERT);
			}
		}
	}

	private class CustomExportClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The dialog is filled with every list from the store; a null handler in the callback
			// means nothing is exported.
			new CustomDataExportDialog(BackupActivity.this, getMovieStore().getListDao().getAll()) {

				@Override
				public void onExportChosen(BackupHandler backupHandler, boolean toExternalProvider,
						List<ListEntity> listsToExport) {

					Log.d("CustomDataExportDialog", "handle backup selection:" + listsToExport);
					if (backupHandler != null) {
						// a file is only created when the export is handed to another app
						File exportFile = null;
						// Example: the temp directory path, then "moviecollection_", then the
						// formatted current time, then the handler's extension.
						if (toExternalProvider) {
							exportFile = new File(StorageDirs.getTmpDir() + "moviecollection_"
									+ BackupHandler.dateFormat.format(new Date()) + backupHandler.getExtension());
						}

						startExport(backupHandler, exportFile, listsToExport, toExternalProvider);
					}
				}
			}.show();
		}
	}

	private class FullExportClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A full export writes no chosen file, applies no list filter and is not shared.
			startExport(dataManager, null, null, false);
		}
	}
}
