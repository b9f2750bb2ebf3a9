/*
 * Drives the list-management screen under Robolectric and checks each change against the list
 * table read back through the DAO. Each test first takes a snapshot of the stored names with
 * stored(). It then edits that copy into the expected state, so the assertions hold for whatever
 * lists already exist. enterName goes through the options menu, fills the dialog it opens and
 * confirms, then drains the main looper so the change is stored before the next read. Rename and
 * delete act on the row checked in the ListView, and the drag test expects the swapped order only
 * once the activity pauses.
 */
package de.belberel.android.moviecollection.lists;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.ListManagementActivity;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.ui.adapter.ListEntityAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListManagementActivityTest {

    /** As the drawer's list-settings entry starts it. */
    private final ActivityController<ListManagementActivity> controller = Robolectric.buildActivity(
            ListManagementActivity.class, new Intent(RuntimeEnvironment.getApplication(), ListManagementActivity.class));

    /** The stored lists' names in their order. */
    private static List<String> stored() {
        // A new list on each call, so callers may add to it, set and remove on it as their
        // expected state.
        final List<String> names = new ArrayList<String>();
        // Reads the table rather than the screen, so a test sees what was saved; the DAO's order
        // is the order compared.
        for (final ListEntity list : MCContext.getDatabase().getListDao().getAll()) {
            names.add(list.getListName());
        }
        return names;
    }

    /** Picks the menu item, types the name into the dialog it opens and presses OK. */
    private void enterName(final int item, final String name) {
        // The activity dispatches on the item id, so a RoboMenuItem carrying only the id reaches
        // its handler.
        controller.get().onOptionsItemSelected(new RoboMenuItem(item));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(name);
        // Only the new-list dialog offers a list type; picking series is what the SERIES check
        // after the first create relies on.
        if (item == R.id.action_new_list) {
            dialog.findViewById(R.id.radioBtnSeriesList).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm posted, so a following stored() sees the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsAreCreatedRenamedAndDeleted() {
        final List<String> lists = stored();
        final ListView view = (ListView) controller.setup().get().findViewById(R.id.list_management_listview);

        // Padded with spaces: the expected state appends the trimmed name.
        enterName(R.id.action_new_list, "  Anime  ");
        lists.add("Anime");
        assertEquals("placed after the last list", lists, stored());
        final List<ListEntity> saved = MCContext.getDatabase().getListDao().getAll();
        assertEquals(ListType.SERIES.getId(), saved.get(lists.size() - 1).getListType());
        // The new list's order is one past the previous last list's, e.g. 3 then 4; this needs at
        // least one list stored before the test.
        assertEquals(saved.get(lists.size() - 2).getOrder() + 1, saved.get(lists.size() - 1).getOrder());
        // Blank after trimming, so no list is added.
        enterName(R.id.action_new_list, "   ");
        assertEquals("an empty name makes no list", lists, stored());

        // The checked row picks the list that rename and delete act on, here the one just created.
        view.setItemChecked(lists.size() - 1, true);
        enterName(R.id.action_rename_list, "");
        assertEquals("an empty name is refused", lists, stored());
        enterName(R.id.action_rename_list, "Cartoons");
        lists.set(lists.size() - 1, "Cartoons");
        assertEquals(lists, stored());

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_list));
        // Delete asks first; the positive button confirms the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Removes by value through the Object overload, not by index.
        lists.remove("Cartoons");
        assertEquals(lists, stored());
        // The screen's adapter shrinks along with the table.
        assertEquals(lists.size(), view.getAdapter().getCount());
    }

    @Test
    public void draggedOrderIsSavedWhenTheScreenIsLeft() {
        final List<String> lists = stored();
        // Kept as Object because the ListView's adapter may be wrapped in any number of
        // BaseAdapterDecorator layers, which the loop peels off.
        Object adapter = ((ListView) controller.setup().get().findViewById(R.id.list_management_listview)).getAdapter();
        while (adapter instanceof BaseAdapterDecorator) {
            adapter = ((BaseAdapterDecorator) adapter).getDecoratedBaseAdapter();
        }
        // what DynamicListView does while the first row is dragged down over the third
        ((ListEntityAdapter) adapter).swapItems(0, 2);
        // Pausing is what writes the dragged order: with A, B, C stored the table then reads C, B,
        // A, which Collections.swap reproduces on the snapshot; this needs at least three stored
        // lists.
        controller.pause();
        Collections.swap(lists, 0, 2);
        assertEquals(lists, stored());
    }
}
