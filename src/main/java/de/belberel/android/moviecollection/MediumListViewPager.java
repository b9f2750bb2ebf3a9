/*
 * Builds the two-page pager that shows the same collection as a list and as tiles, restoring both
 * fragments from saved state when it can. When the user switches page, checked items and the
 * scroll position are carried from the page left to the page shown, and the intro overlay is told
 * of the new page. The activity calls saveState to store both fragments under their class names
 * and refreshFragments to load one shared item list into both. It calls applyPreferences or
 * applyPageTransformer after the settings change.
 */
package de.belberel.android.moviecollection;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.belberel.android.moviecollection.fragments.MediumBaseFragment;
import de.belberel.android.moviecollection.fragments.MediumListFragment;
import de.belberel.android.moviecollection.fragments.MediumTileFragment;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.ui.transformer.DepthPageTransformer;
import de.belberel.android.ui.transformer.ScalePageTransformer;
import de.belberel.android.ui.pager.DefaultPageTransformer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediumListViewPager {
    
    private final ViewPager  pager;
    
    private final MediumListActivity activity;
    
    private MediumListPagerAdapter   pagerAdapter;
    
    private final IntroOverlay       callback;
    
    public MediumListViewPager(final MediumListActivity activity, final Bundle savedInstanceState, final IntroOverlay callback) {
        this.activity = activity;
        pager = (ViewPager) activity.findViewById(R.id.pager);
        this.callback = callback;
        initPager(savedInstanceState);
    }
    
    /**
     * Turns a SparseBooleanArray into the set of keys whose value is true and drops keys mapped to
     * false, so {2:true, 5:false, 9:true} gives {2, 9}.
     */
    private static Set<Integer> getCheckedIds(final SparseBooleanArray checkedPositions){
        final Set<Integer> result = new HashSet<Integer>();
        for (int i=0; i<checkedPositions.size();i++){
            final int key = checkedPositions.keyAt(i);
            boolean value = checkedPositions.get(key);
            if (value){
                result.add(key);
            }
        }
        return result;
    }
    
    private void initPager(final Bundle savedInstanceState) {
        MediumListFragment listFragment = null;
        MediumTileFragment tileFragment = null;
        
        if (savedInstanceState != null) {
            // The keys are the class names under which saveState stored each fragment, so
            // restoring finds the same instances.
            listFragment = (MediumListFragment) activity.getSupportFragmentManager().getFragment(savedInstanceState,
                    MediumListFragment.class.getName());
            tileFragment = (MediumTileFragment) activity.getSupportFragmentManager().getFragment(savedInstanceState,
                    MediumTileFragment.class.getName());
        }
        // Fragments that are missing or were never saved are created fresh.
        if (listFragment == null){
            listFragment = new MediumListFragment();
        }
        if (tileFragment == null){
            tileFragment = new MediumTileFragment();
        }
        pagerAdapter = new MediumListPagerAdapter(activity.getSupportFragmentManager(), activity, listFragment,
                tileFragment);
        
        pager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages alive while the other is shown, so the listener below can
        // read both fragments' list views.
        pager.setOffscreenPageLimit(2);
        // Set before the listener is registered, so the startup page does not trigger the
        // checked-items and scroll sync.
        pager.setCurrentItem(AppSettings.showGridViewOnStartup ? 1 : 0);
        
        // Add a listener that will be invoked whenever the page changes or is
        // incrementally scrolled.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(final int position) {
                if (pagerAdapter != null) {
                    final MediumBaseFragment firstFragment = (MediumBaseFragment) pagerAdapter.getItem(0);
                    final MediumBaseFragment secondFragment = (MediumBaseFragment) pagerAdapter.getItem(1);
                    
                    if (firstFragment != null && secondFragment != null) {
                        SparseBooleanArray checked;
                        
                        // The page just left is the source: arriving at page 1 reads the list
                        // fragment's checks, and arriving at page 0 reads the tile fragment's.
                        if (position == 1){
                           checked = firstFragment.getCheckedPositions();
                        }
                        else{
                           checked = secondFragment.getCheckedPositions();
                        }
                        
                        // Nothing is copied when the source has no checked entries, so the target
                        // keeps its own.
                        if (checked != null && checked.size()>0) {
                            Log.d("MediumListViewPager", "checked = " + checked + " size=" + checked.size() + " page=" + position);
                            
                            if (position == 1){
                                secondFragment.setCheckedItems(getCheckedIds(checked));
                            }
                            else{
                                firstFragment.setCheckedItems(getCheckedIds(checked));
                            }
                        }
                        
                        /*
                         * jump to the same position in the other list view if it is more than 7 items away
                         */
                        if (position == 1) {
                            final int firstPosition = firstFragment.getListView().getFirstVisiblePosition();
                            final int difference = Math.abs(firstPosition - secondFragment.getListView().getFirstVisiblePosition());
                            // Example: list first visible at 30 and tiles at 10 gives a difference
                            // of 20, so the tiles jump to 30; a difference of exactly 7 leaves
                            // them where they are.
                            if (difference > 7) {
                                // Deferred by 50 ms through the list view's message queue instead
                                // of being applied inside the page-change callback.
                                secondFragment.getListView().postDelayed(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        secondFragment.getListView().setSelection(firstPosition);
                                    }
                                }, 50);
                            }
                        }
                        else {
                            final int secondPosition = secondFragment.getListView().getFirstVisiblePosition();
                            final int difference = Math.abs(secondPosition - firstFragment.getListView().getFirstVisiblePosition());
                            if (difference > 7) {
                                firstFragment.getListView().postDelayed(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        firstFragment.getListView().setSelection(secondPosition);
                                    }
                                }, 50);
                            }
                        }
                    }
                }
                // Runs on every page selection, even when the adapter or a fragment is missing.
                callback.advanceStep(position);
            }
            
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }
    
    /**
     * Apply changed preferences. Applies the fast scroll preference to the tile fragments.
     */
    public void applyPreferences() {
        // useFastScroll is read only after toggleFastScroll has run with the application context.
        AppSettings.toggleFastScroll(activity.getApplicationContext());
        for (int position = 0; position < pagerAdapter.getCount(); position++) {
            final MediumBaseFragment<?> fragment = (MediumBaseFragment<?>) pagerAdapter.getItem(position);
            // Only tile fragments receive the fast scroll setting; the list fragment is left
            // unchanged.
            if (fragment instanceof MediumTileFragment) {
                fragment.setFastScrollEnabled2(AppSettings.useFastScroll);
            }
        }
    }
    
    /**
     * Saves the current state. (e.g. selected list items for action mode).
     * 
     * @param outState Bundle in which to place your saved state.
     */
    public void saveState(final Bundle outState) {
        try {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                final Fragment existingFragment = pagerAdapter.getItem(i);
                // Each fragment is stored under its class name, the same key initPager uses to
                // restore it.
                activity.getSupportFragmentManager().putFragment(outState, existingFragment.getClass().getName(), existingFragment);
            }
        }
        catch (final Exception e) {
            // Failures are logged and sent to Google Analytics as a non-fatal exception instead of
            // being thrown, so saving state does not end the activity.
            Log.e("MediumListViewPager", "Error onSaveInstanceState", e);
            EasyTracker.getInstance((Context) activity).send(MapBuilder.createException(new StandardExceptionParser(activity, null).getDescription(Thread.currentThread().getName(), e), false).build());
        }
    }
    
    /**
     * Refreshes all child fragment views.
     * Fills the fragments adapters with fresh data and connects the customized scroll listener.
     */
    public void refreshFragments() {
        Log.d("MediumListViewPager", "updateFragments");
        List items = null;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            final MediumBaseFragment fragment = (MediumBaseFragment) pagerAdapter.getItem(i);
            // The first fragment builds the item list once, and the same list goes to every
            // fragment, so both pages show identical data.
            if (items == null){
                // create items
                items = fragment.createListItems();
            }
            fragment.applyScrollListener();
            fragment.updateMediumList(items);
        }
        
        // force refresh the pager
        pager.invalidate();
        pager.refreshDrawableState();
    }
    
    /**
     * Sets the transformer of the view pager to the selected type.
     */
    public void applyPageTransformer() {
        final String transformer = AppSettings.viewPagerTransformer;

        if (transformer.equals(activity.getString(R.string.pref_value_pager_transformer_zoom))) {
            // The first argument true reverses the drawing order of the pages.
            pager.setPageTransformer(true, new ScalePageTransformer());
        } else if (transformer.equals(activity.getString(R.string.pref_value_pager_transformer_depth))){
            pager.setPageTransformer(true, new DepthPageTransformer());
        } else {
            // Any setting that matches neither resource value falls back to the default
            // transformer.
            pager.setPageTransformer(true, new DefaultPageTransformer());
        }
    }
}
