/*
 * ThemeManager's two applyTheme paths each report once through it.
 */
package com.pribelio.function.overlay.theme

interface ThemeLoadListener {
    // done: the theme's files are ready.
    fun onLoadResult(done: Boolean)
}
