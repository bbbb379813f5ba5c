/*
 * Pages through a list of thumbnails with one PreviewFragment per page, backed by
 * FragmentStatePagerAdapter. getItem builds a bare fragment with the current callback, and
 * instantiateItem then sets the thumbnail for its position. This happens whether super returns a
 * new fragment or an existing one.
 */
package com.pribelio.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup
import com.pribelio.ui.bean.ThumbnailBean

class ThumbnailPagerAdapter(fragmentManager: FragmentManager, data: List<ThumbnailBean>) : FragmentStatePagerAdapter(fragmentManager) {
    private var callback: PreviewFragment.PreviewCallback? = null
    private var thumbnails: List<ThumbnailBean>? = data

    /**
     * Only fragments created after this call get the new callback; pages already built keep the
     * old one.
     */
    fun setCallback(callback: PreviewFragment.PreviewCallback?) {
        this.callback = callback
    }

    override fun getItem(position: Int): Fragment {
        val fragment = PreviewFragment()
        fragment.setPreviewCallback(callback)
        return fragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (fragment is PreviewFragment) {
            val items = thumbnails

            // An out-of-range position leaves the fragment without a thumbnail instead of
            // throwing; with 3 items, position 3 is skipped.
            if (items != null &&
                    position in IntRange(0, items.size - 1)) {
                fragment.setThumbnail(items[position])
            }
        }
        return fragment
    }

    override fun getCount(): Int {
        val items = thumbnails
        // A null list counts as zero pages.
        return items?.count() ?: 0
    }
}
