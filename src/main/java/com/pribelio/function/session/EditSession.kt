/*
 * Holds the current selection in one volatile field, so a value written on one thread is seen by
 * readers on other threads; effectGroup is null unless that value is an EffectGroup.
 */
package com.pribelio.function.session

import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectGroup

/**
 * What the user is working on in the current edit. reset() runs before new media are loaded, so a
 * selection from the previous edit never carries over.
 */
object EditSession {

    @Volatile
    var currentEffect: EditState? = null

    // The music group being edited, when the current effect is one.
    fun effectGroup(): EffectGroup? = currentEffect as? EffectGroup

    fun reset() {
        currentEffect = null
    }
}
