/*
 * Defines the five output ratios the editor offers, all kept in a private list in the companion,
 * which is the only place instances are made.
 */
package com.pribelio.function

import com.pribelio.R

/**
 * An output frame ratio, width:height. value is the "w:h" text that theme plugins name; label is
 * what the ratio menu and the undo tips show.
 */
class AspectRatio private constructor(val width: Int, val height: Int) {

    /**
     * Width 16 and height 9 give "16:9", which is also the label.
     */
    val value: String = "$width:$height"
    val label: String = value
    val iconRes: Int = R.drawable.icon_edit_ratio

    override fun toString() = label

    companion object {
        private val RATIOS = listOf(
            AspectRatio(16, 9),
            AspectRatio(9, 16),
            AspectRatio(1, 1),
            AspectRatio(4, 3),
            AspectRatio(3, 4)
        )

        /**
         * 16:9, the first entry in the list.
         */
        fun getDefault(): AspectRatio = RATIOS[0]

        // In menu order.
        fun allRatios(): List<AspectRatio> = RATIOS

        // Compared by value, so a ratio restored from undo matches the menu's instance.
        fun isSameRatio(a: AspectRatio?, b: AspectRatio?): Boolean {
            // A null on either side, even on both, counts as a different ratio.
            return a != null && b != null && a.value == b.value
        }
    }
}
