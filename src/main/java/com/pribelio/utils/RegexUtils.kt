/*
 * Splits trimmed text on a regular expression, either into non-empty strings or into Ints with a
 * fallback for parts that don't parse.
 */
package com.pribelio.utils

object RegexUtils {

    /**
     * The parts of text between matches of regex, without empty parts, so a blank text gives an
     * empty list.
     */
    @JvmStatic
    fun split(text: String, regex: String): List<String> {
        return text.trim().split(Regex(regex)).filter { it.isNotEmpty() }
    }

    /**
     * Every part of text as an Int; an empty or non-numeric part becomes default, so "10-" split
     * on "-" gives [10, default] and keeps its open end. A blank text gives an empty list.
     */
    @JvmStatic
    fun splitToInts(text: String, regex: String, default: Int): List<Int> {
        val trimmed = text.trim()
        // Without this check a blank text would split into one empty part and give [default].
        if (trimmed.isEmpty()) return emptyList()
        // Each part is trimmed before parsing, so "3, 4" split on "," gives [3, 4].
        return trimmed.split(Regex(regex)).map { it.trim().toIntOrNull() ?: default }
    }
}
