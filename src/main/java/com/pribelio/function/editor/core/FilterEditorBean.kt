/*
 * Adds no state; copy only makes sure that copies keep the FilterEditorBean type.
 */
package com.pribelio.function.editor.core

/**
 * A filter over a time range. The editor only tells it apart by type.
 */
class FilterEditorBean : EditState() {

    override fun copy() = copyTo(FilterEditorBean()) as FilterEditorBean
}
