/*
 * Serves a fixed array of fragments to a ViewPager, using the array index as the page position.
 * Titles come from string resources for the list page at 0 and the tile page at 1.
 */
package de.belberel.android.moviecollection;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentManager;

import de.belberel.android.moviecollection.fragments.MediumBaseFragment;

public class MediumListPagerAdapter extends FragmentStatePagerAdapter {
    
    private final MediumListActivity activity;
    
    /**
     * The same instances are returned on every getItem call rather than created per call, so
     * callers can cast them and keep working with them.
     */
    private final MediumBaseFragment<?>[] fragments;
    
    /**
     * 
     * @param activity the activity
     * @param fragments  Array with fragments. The position in this array is the pager position.
     */
    public MediumListPagerAdapter(final FragmentManager fm, final MediumListActivity activity, final MediumBaseFragment<?> ... fragments) {
        super(fm);
        this.activity = activity;
        this.fragments = fragments;
    }
    
    @Override
    public Fragment getItem(final int position) {
        return fragments[position];
    }
    
    @Override
    public int getCount() {
        return fragments.length;
    }
    
    @Override
    public CharSequence getPageTitle(final int position) {
        String result = null;
        switch (position) {
            case 0:
                result = activity.getString(R.string.title_movie_list);
                break;
            case 1:
                result = activity.getString(R.string.title_movie_tiles);
                break;
            default:
                break;
        }
        // Positions other than 0 and 1 get a null title.
        return result;
    }
}
