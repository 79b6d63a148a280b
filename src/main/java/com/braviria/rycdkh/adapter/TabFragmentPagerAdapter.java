package com.braviria.rycdkh.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.braviria.rycdkh.base.BaseFragment;

/**
 * Pages come from a SparseArray in key order, so a position is an index into it, not a key.
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    private SparseArray<BaseFragment> mFragments;

    public TabFragmentPagerAdapter(FragmentManager fm, SparseArray<BaseFragment> mFragments) {
        super(fm);
        // The array is held by reference, so a change to it needs notifyDataSetChanged() before
        // the pager sees it.
        this.mFragments = mFragments;
    }

    @Override
    public Fragment getItem(int position) {
        // valueAt takes an index; an index of size() or more fails.
        return mFragments.valueAt(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public long getItemId(int position) {
        // The key is the item id, which FragmentPagerAdapter uses to find a fragment it has
        // already added, so each page's key must be unique and stable.
        return mFragments.keyAt(position);
    }

    /**
     * Instantiate the {@link Fragment} for the given page.
     * This will also call {@link Fragment#setMenuVisibility(boolean)} and
     * {@link Fragment#setUserVisibleHint(boolean)} with default values (but only
     * when appropriate).  If you override this method, you must
     * implement the same logic to correctly ensure correct values for these
     * properties; it is up to you call those methods correctly when advancing
     * to a new fragment as required by that logic.  The default implementation
     * adds the fragment to the container; if you override this method these
     * steps will need to be handled yourself.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For an id already in the FragmentManager the existing fragment is reattached, and
        // getItem is called only for ids not yet added.
        return super.instantiateItem(container, position);
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(ViewGroup, int)}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * Called to inform the adapter of which item is currently considered to
     * be the "primary", that is the one show to the user as the current page.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position that is now the primary.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(ViewGroup, int)}.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Always reports <code>POSITION_NONE</code>, so every page is recreated
     * when the data set changes.
     */
    @Override
    public int getItemPosition(Object object) {
        // Together with the id-based lookup, a page whose key is unchanged gets its old fragment
        // back after the refresh.
        return POSITION_NONE;
    }
}
