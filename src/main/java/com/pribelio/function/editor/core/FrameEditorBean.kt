/*
 * Adds no state; copy only makes sure that copies keep the FrameEditorBean type.
 */
package com.pribelio.function.editor.core

/**
 * A frame (border) over a time range. The editor only tells it apart by type.
 */
class FrameEditorBean : EditState() {

    override fun copy() = copyTo(FrameEditorBean()) as FrameEditorBean
}
