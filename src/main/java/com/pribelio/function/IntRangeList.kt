/*
 * Holds a list of inclusive integer ranges parsed from comma-separated text and answers whether a
 * number falls in any of them. parse builds each range as a two-element list of start and end,
 * which contains and toString then read by position 0 and 1.
 */
package com.pribelio.function

import com.pribelio.utils.RegexUtils

class IntRangeList {

    private val ranges = mutableListOf<ArrayList<Int>>()

    operator fun contains(index: Int): Boolean {
        // Bounds are inclusive, so the range 2-4 contains 2, 3 and 4.
        return ranges.any { range ->
            (range[0] <= index) && (range[1] >= index)
        }
    }

    override fun toString(): String {
        return ranges.joinToString(transform = { range ->
            "${range[0]}-${range[1]}"
        })
    }

    companion object {
        fun parse(text: String): IntRangeList {
            val list = IntRangeList()
            val trimmed = RegexUtils.split(text, "\\s*,\\s*").toMutableList()
            // With no segments, one placeholder segment is still parsed, so parse always adds at
            // least one range.
            if (trimmed.isEmpty()) {
                trimmed.add("-")
            }
            trimmed.map { segment ->
                val segs = RegexUtils.splitToInts(segment, "\\s*-\\s*", -1)
                val first: Int
                var second: Int

                // Two or more numbers use the first two as start and end; one number gives a
                // single-value range such as 5-5; none gives 0 to Int.MAX_VALUE.
                when {
                    segs.size >= 2 -> {
                        first = segs[0]
                        second = segs[1]
                    }
                    segs.size == 1 -> {
                        first = segs[0]
                        second = segs[0]
                    }
                    else -> {
                        first = 0
                        second = Int.MAX_VALUE
                    }
                }

                // An end of -1 leaves the range open
                if (second == -1) {
                    second = Int.MAX_VALUE
                }
                // A reversed pair collapses to its start, so 7-3 becomes 7-7.
                if (second < first) {
                    second = first
                }

                list.ranges.add(arrayListOf(first, second))

            }
            return list
        }
    }
}
