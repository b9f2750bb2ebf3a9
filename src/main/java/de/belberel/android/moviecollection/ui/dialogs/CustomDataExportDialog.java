/*
 * Builds a custom export dialog where the user picks a format (binary, XML or CSV), a destination,
 * the lists to export and, for CSV, the columns to write. A format change reshapes the form: CSV
 * unchecks and hides series lists, allows only one list and shows the column choices. Three
 * listeners keep the OK button's enabled state in line with whether the current selection can be
 * exported, reaching the button through positiveButton, which show() fills in. On OK the chosen
 * format becomes a BackupHandler that is passed, with the destination flag and the checked lists,
 * to onExportChosen.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.backup.BackupHandler;
import de.belberel.android.moviecollection.backup.CsvBackupHandler;
import de.belberel.android.moviecollection.backup.ObjectBackupHandler;
import de.belberel.android.moviecollection.backup.XmlBackupHandler;
import de.belberel.android.moviecollection.activities.BackupActivity;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.ui.view.CheckBoxGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReference;

public abstract class CustomDataExportDialog implements DialogInterface {

    private final BackupActivity activity;

    private final AlertDialog dialog;

    private final List<ListEntity> lists;

    /**
     * Holder for the OK button; the listeners skip their update while it is still empty.
     */
    private final AtomicReference<Button> positiveButton = new AtomicReference<Button>();;

    private View view;

    private RadioGroup formatGroup;

    private RadioGroup destinationGroup;

    private TextView fieldSelectionLabel;

    private TextView exportFormatWarning;

    private CheckBoxGroup<Entry<String, String>> fieldSelection;

    private CheckBoxGroup<ListEntity> listSelection;

    /**
     * The whole dialog is built here, so the lists passed in are fixed for its lifetime.
     */
    public CustomDataExportDialog(final BackupActivity activity, final List<ListEntity> lists) {
        this.activity = activity;
        this.lists = lists;
        this.dialog = createDialog();
    }

    private AlertDialog createDialog() {

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.dialog_backup_custom, null);

        exportFormatWarning = (TextView) view.findViewById(R.id.txtExportFormatWarning);
        formatGroup = (RadioGroup) view.findViewById(R.id.radioGroupFormat);
        destinationGroup = (RadioGroup) view.findViewById(R.id.radioGroupDestination);
        fieldSelectionLabel = (TextView) view.findViewById(R.id.txtFieldSelection);
        // Unchecked casts: the layout is expected to hold CheckBoxGroup views with these ids.
        listSelection = (CheckBoxGroup<ListEntity>) view.findViewById(R.id.listListSelection);
        fieldSelection = (CheckBoxGroup<Entry<String, String>>) view.findViewById(R.id.listFieldSelection);

        // One check box per CSV column mapping, labelled with the entry's key and carrying the
        // whole entry as its value; these entries are what the CSV handler receives.
        for (Entry<String, String> fieldEntry : MCContext.csvColumnMappings) {
            fieldSelection.addCheckBox(fieldEntry.getKey(), fieldEntry);
        }
        fieldSelection.setMultiSelection(true);
        // Field choices and their label stay hidden until CSV is picked.
        fieldSelection.setVisibility(View.GONE);

        // series lists cannot be exported as CSV, so their boxes are hidden for that format
        final List<CheckBox> seriesBoxes = new ArrayList<CheckBox>();
        for (ListEntity list : lists) {
            CheckBox cbx = listSelection.addCheckBox(list.getListName(), list);
            if (list.getListType() == ListType.SERIES.getId()) {
                seriesBoxes.add(cbx);
            }
        }

        listSelection.setMultiSelection(true);
        fieldSelectionLabel.setVisibility(View.GONE);

        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Example: switching from CSV back to XML shows the series boxes again but leaves
                // them unchecked, and the button is enabled as soon as any list is checked,
                // whatever columns were chosen.
                switch (checkedId) {
                case R.id.radioBtnBinary:
                case R.id.radioBtnXml:
                    for (CheckBox cbx : seriesBoxes) {
                        cbx.setVisibility(View.VISIBLE);
                    }
                    exportFormatWarning.setVisibility(View.GONE);
                    listSelection.setMultiSelection(true);
                    fieldSelection.setVisibility(View.GONE);
                    fieldSelectionLabel.setVisibility(View.GONE);
                    if (positiveButton.get() != null) {
                        positiveButton.get().setEnabled(!listSelection.getCheckedValues().isEmpty());
                    }
                    break;
                case R.id.radioBtnCsv:
                    for (CheckBox cbx : seriesBoxes) {
                        cbx.setChecked(false);
                        cbx.setVisibility(View.GONE);
                    }
                    listSelection.setMultiSelection(false);
                    exportFormatWarning.setVisibility(View.VISIBLE);
                    fieldSelection.setVisibility(View.VISIBLE);
                    fieldSelectionLabel.setVisibility(View.VISIBLE);
                    // For CSV both a list and at least one column must be checked.
                    if (positiveButton.get() != null) {
                        positiveButton.get().setEnabled(
                                !listSelection.getCheckedValues().isEmpty() && !fieldSelection.getCheckedValues().isEmpty());
                    }
                    break;
                default:
                    break;
                }

            }
        });

        listSelection.setOnSelectionChangeListener(new CheckBoxGroup.OnSelectionChangeListener<ListEntity>() {

            @Override
            public void onSelectionChanged(CompoundButton buttonView, boolean isChecked, List<ListEntity> values) {
                if (positiveButton.get() != null) {
                    // The format is read on each change because the rule differs: CSV needs a list
                    // and a column, while the other formats need only a list. For example, with
                    // CSV, one list and no column checked, OK stays disabled.
                    final boolean csvSelected = formatGroup.getCheckedRadioButtonId() == R.id.radioBtnCsv;
                    positiveButton.get().setEnabled(
                            (csvSelected && !values.isEmpty() && !fieldSelection.getCheckedValues().isEmpty())
                                    || (!csvSelected && !values.isEmpty()));
                }

            }
        });

        fieldSelection.setOnSelectionChangeListener(new CheckBoxGroup.OnSelectionChangeListener<Entry<String, String>>() {

            @Override
            public void onSelectionChanged(CompoundButton buttonView, boolean isChecked, List<Entry<String, String>> values) {

                if (positiveButton.get() != null) {
                    // Same rule as for list changes, but here the column choices come from the
                    // event and the lists from the group.
                    List<ListEntity> selectedLists = listSelection.getCheckedValues();
                    final boolean csvSelected = formatGroup.getCheckedRadioButtonId() == R.id.radioBtnCsv;
                    positiveButton.get().setEnabled(
                            (csvSelected && !values.isEmpty() && !selectedLists.isEmpty())
                                    || (!csvSelected && !selectedLists.isEmpty()));
                }

            }
        });

        b.setView(view);
        b.setTitle(R.string.dialog_title_custom_backup);

        b.setPositiveButton(R.string.ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                BackupHandler handler = null;
                int id = formatGroup.getCheckedRadioButtonId();
                // The share destination counts as a cloud export; any other destination choice
                // passes false.
                boolean isCloudExport = destinationGroup.getCheckedRadioButtonId() == R.id.radioDestShare;

                switch (id) {
                case R.id.radioBtnBinary:
                    handler = new ObjectBackupHandler();
                    break;
                case R.id.radioBtnXml:
                    handler = new XmlBackupHandler();
                    break;
                case R.id.radioBtnCsv:
                    // The CSV handler gets the column entries checked at the moment OK is pressed.
                    handler = new CsvBackupHandler(fieldSelection.getCheckedValues());
                    break;
                // With no format checked, the handler stays null and is still passed to
                // onExportChosen.
                default:
                    break;
                }
                Log.d("CustomDataExportDialog", "created backup handler:" + handler);

                onExportChosen(handler, isCloudExport, listSelection.getCheckedValues());

            }
        });
        b.setNegativeButton(R.string.cancel, null);
        return b.create();
    }

    @Override
    public void cancel() {
        dialog.cancel();

    }

    @Override
    public void dismiss() {
        // Any exception while dismissing is logged at info level instead of propagating.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.i("CustomDataExportDialog", "Dismiss dialog", e);
        }
    }

    /**
     * Receives the handler, whether the export goes to the share destination, and the checked
     * lists.
     */
    public abstract void onExportChosen(BackupHandler backupHandler, boolean cloudExport, List<ListEntity> values);

    public void show() {
        dialog.show();
        // AlertDialog provides its buttons only once shown, so the OK button is captured after
        // show(); until then the listeners leave it alone.
        positiveButton.set(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

}
