/*
 * Builds and runs the app's side navigation drawer, which has a fixed section of public list
 * categories, a rebuildable section of the user's private lists with entry counts, and option
 * entries that open other screens. onCreateView must run before setUp, because setUp styles and
 * wires the option and header views that onCreateView binds. setUp then finds the drawer container
 * in the activity, installs the toolbar toggle and fills the public section. reloadPrivateLists
 * rebuilds the private section, picks the current list and starts a background task that fills in
 * entry counts. Both sections share checkedView, so only the last selected entry stays checked.
 */
package de.belberel.android.moviecollection.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belberel.android.moviecollection.IntroOverlay;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BackupActivity;
import de.belberel.android.moviecollection.activities.ContactDeveloperActivity;
import de.belberel.android.moviecollection.activities.ListManagementActivity;
import de.belberel.android.moviecollection.activities.ShowSeriesDetailsActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.ListCategory;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.tasks.EntryCountTask;
import de.belberel.android.moviecollection.preferences.MainPreferenceActivity;
import de.belberel.android.moviecollection.util.AppInfoDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationDrawerFragment extends Fragment {
    private DrawerLayout drawerLayout;
    private LinearLayout drawerView;
    private LinearLayout privateListsLayout;
    private LinearLayout publicListsLayout;
    private LinearLayout optionsWrapper;
    private ExpandableListView optionsList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set to true when the list management screen is opened, and back to false once
     * reloadPrivateLists has rebuilt the private section.
     */
    private volatile boolean reloadNeeded = true;
    /**
     * The entry currently shown as selected, from either section. It stays null until the first
     * selection.
     */
    private CheckedTextView checkedView = null;
    private TextView listSettingsView;
    private TextView appSettingsView;
    private TextView contactView;
    /**
     * The background task that fills the count views. updateListCounts replaces it and
     * cancelListCounts stops it.
     */
    private AsyncTask<Object, Integer, Map<ListEntity, TextView>> countTask;
    /**
     * Maps each private list to its count view from the last reload. It starts empty, so an update
     * before any reload runs a task with nothing to fill.
     */
    private Map<ListEntity, TextView> privateListCounts = new HashMap<>();
    private TextView appInfoView;
    private TextView backupView;

    private TextView publicHeader;
    private TextView privateHeader;
    private TextView optionsHeader;

    /**
     * Requires a non-null view. The previous entry is unchecked first, so public and private
     * entries together never show more than one check.
     */
    private void selectView(CheckedTextView checkedText) {
        // remove last selection
        if (checkedView != null) {
            checkedView.setChecked(false);
        }

        // select new view
        checkedView = checkedText;
        checkedView.setChecked(true);
    }

    @SuppressLint("InflateParams")
    private void populatePublicLists() {
        // Looked up in drawerView, which comes from the activity and not the fragment's own
        // layout, so this only works after setUp has assigned drawerView.
        publicListsLayout = (LinearLayout) drawerView.findViewById(R.id.drawerPublicList);

        // Adds one entry per ListCategory value, in declaration order. The layout is not cleared
        // first, so entries are appended to whatever it already holds.
        for (final ListCategory category : ListCategory.values()) {
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.drawer_options_entity_list_entry_2, null);
            final CheckedTextView checkedText = ((CheckedTextView) view.findViewById(R.id.textView));
            checkedText.setText(category.getLocalizedName(getActivity()));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectView(checkedText);

                    // The list options section is hidden whenever a public category is opened.
                    optionsWrapper.setVisibility(View.GONE);

                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    // The drawer is closed before the host opens the list. The cast requires the
                    // host activity to be a MediumListActivity.
                    drawerLayout.closeDrawers();

                    ((MediumListActivity) getActivity()).openPublicList(category);
                }
            });

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getLight(getActivity()), checkedText);
            }

            publicListsLayout.addView(view);
        }

        // Also hides the options section at setup when the current list is already public,
        // matching the click handler above.
        if (CurrentMediumList.getInstance().isPublicList()) {
            optionsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Precondition: onCreateView has already bound the option and header views, and introOverlay
     * is non-null because every drawer callback calls it. drawerViewId is resolved in the
     * activity's view tree, not the fragment's.
     */
    public void setUp(int drawerViewId,
                      DrawerLayout drawerLayout,
                      Toolbar toolbar, final IntroOverlay introOverlay) {

        drawerView = (LinearLayout) getActivity().findViewById(drawerViewId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        if (AppSettings.useRobotoFont) {
            FontCache.apply(FontCache.getLight(getActivity()), listSettingsView, appSettingsView, appInfoView, contactView, backupView);
            FontCache.apply(FontCache.getCondensedItalic(getActivity()), publicHeader, privateHeader, optionsHeader);
        }

        // Links the drawer to the toolbar's navigation icon. The open and close callbacks move the
        // intro overlay between its steps and invalidate the options menu, so the activity
        // rebuilds it for the new drawer state.
        drawerToggle = new ActionBarDrawerToggle(getActivity(),
                this.drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                introOverlay.backToStepThree();
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                introOverlay.showStepFour();
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The overlay follows the drawer as it slides, with slideOffset running from 0
                // when closed to 1 when fully open.
                introOverlay.transformPage(drawerView, slideOffset);
            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);

        // syncState is posted to the drawer's message queue, so it runs after the current setup
        // code has finished.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        listSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the private lists as possibly changed. Unlike the other options, this one
                // leaves the drawer open.
                reloadNeeded = true;
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent intent = new Intent(getActivity(), ListManagementActivity.class);
                getActivity().startActivity(intent);
            }
        });

        appInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationDrawerFragment.this.drawerLayout.closeDrawers();
                AppInfoDialog.showAppInfo(getActivity());
            }
        });

        appSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationDrawerFragment.this.drawerLayout.closeDrawers();
                Intent intent = new Intent(getActivity(), MainPreferenceActivity.class);
                getActivity().startActivity(intent);
            }
        });

        backupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationDrawerFragment.this.drawerLayout.closeDrawers();
                Intent intent = new Intent(getActivity(), BackupActivity.class);
                getActivity().startActivity(intent);
            }
        });

        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationDrawerFragment.this.drawerLayout.closeDrawers();
                Intent intent = new Intent(getActivity(), ContactDeveloperActivity.class);
                getActivity().startActivity(intent);
            }
        });

        populatePublicLists();
    }

    /**
     * Returns false until setUp has assigned both the layout and the drawer view.
     */
    public boolean isDrawerOpen() {
        return this.drawerLayout != null && this.drawerView != null ? this.drawerLayout.isDrawerOpen(this.drawerView) : false;
    }

    @SuppressLint("InflateParams")
    public void reloadPrivateLists() {
        // If loading yields null or an empty list, the method returns early and leaves the old
        // entries, counts and reloadNeeded unchanged.
        final CurrentMediumList currentMediumList = CurrentMediumList.getInstance();
        final List<ListEntity> list = MCContext.loadListEntities();

        if (list == null || list.isEmpty()) {
            return;
        }

        final int lastOpenListId = AppSettings.getLastOpenList(getActivity());
        Log.i("NavigationDrawerFragme", "reload private lists. lastOpenListId=" + lastOpenListId);

        // Old private entries are removed here, so repeated reloads do not stack entries the way
        // the public section would.
        privateListsLayout.removeAllViews();

        Map<ListEntity, TextView> counts = new HashMap<>();

        for (final ListEntity entity : list) {
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.drawer_options_entity_list_entry_2, null);
            final CheckedTextView checkedText = ((CheckedTextView) view.findViewById(R.id.textView));
            // Only entries whose layout has a count view are tracked, so a list without one is
            // skipped by the count task.
            final TextView countView = (TextView) view.findViewById(R.id.textViewCount);
            if (countView != null) {
                counts.put(entity, countView);
            }

            checkedText.setText(entity.getListName());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectView(checkedText);

                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    drawerLayout.closeDrawers();

                    ((MediumListActivity) getActivity()).openList(entity);
                }
            });

            // Example: with no current list, entries A (id 3) and B (id 5), and lastOpenListId 5,
            // A becomes current and checked because no list is set yet, then B matches the id and
            // takes over while A is unchecked. If no id matches, the first entry stays selected.
            // If a current list already exists and nothing matches, no private entry is checked.
            if (currentMediumList.getCurrentList() == null || entity.getId() == lastOpenListId) {
                Log.i("NavigationDrawerFragme", "set meta data and checked view: " + entity);
                currentMediumList.setCurrentList(entity);
                selectView(checkedText);
            }

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getLight(getActivity()), checkedText);
            }

            privateListsLayout.addView(view);
        }

        // The whole map is replaced instead of updated in place, and the count task then runs on
        // it.
        privateListCounts = counts;
        updateListCounts();

        // Recomputes the options list's height through the shared helper once the private entries
        // are in place.
        ShowSeriesDetailsActivity.setListViewHeightBasedOnChildren(optionsList);

        reloadNeeded = false;
    }

    /**
     * Synchronized so that two callers cannot swap countTask at the same time. After cancel, the
     * old task is either cancelled or no longer running, so each call starts a fresh task. The new
     * task gets its own copy of the map.
     */
    public synchronized void updateListCounts() {
        if (countTask != null) {
            countTask.cancel(true);
        }

        if (countTask == null || countTask.isCancelled() || countTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The single Object passed to execute only fills the varargs parameter.
            countTask = new EntryCountTask(new HashMap<>(privateListCounts)).execute(new Object());
        }
    }

    /**
     * Only cancels the task and keeps the reference, which the next updateListCounts replaces.
     */
    public void cancelListCounts() {
        if (countTask != null) {
            countTask.cancel(true);
        }
    }

    /**
     * Forwards the change to the toggle so it can refresh its state. This needs setUp to have
     * created drawerToggle first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds only views from the fragment's own layout: the private list container, the options
     * section, the option entries and the section headers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        this.privateListsLayout = (LinearLayout) view.findViewById(R.id.drawer_list_list);
        this.optionsWrapper = (LinearLayout) view.findViewById(R.id.listOptionsWrapper);
        this.optionsList = (ExpandableListView) view.findViewById(R.id.drawer_options_list);

        this.listSettingsView = (TextView) view.findViewById(R.id.txtListSettings);
        this.appSettingsView = (TextView) view.findViewById(R.id.txtAppSettings);
        this.backupView = (TextView) view.findViewById(R.id.txtBackupAndRestore);
        this.contactView = (TextView) view.findViewById(R.id.txtContactDeveloper);
        this.appInfoView = (TextView) view.findViewById(R.id.txtAppInfo);

        this.publicHeader = ((TextView) view.findViewById(R.id.textPublicListsHeader));
        this.privateHeader = (TextView) view.findViewById(R.id.textPrivateListsHeader);
        this.optionsHeader = (TextView) view.findViewById(R.id.textOptionsHeader);

        return view;
    }

    /**
     * The toggle consumes clicks on the navigation icon. Every other item returns false, so the
     * activity can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }


}
