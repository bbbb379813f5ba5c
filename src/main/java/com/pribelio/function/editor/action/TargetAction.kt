/*
 * The base for actions bound to one optional edit state, which is fixed at construction.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.core.EditState

open class TargetAction(val target: EditState? = null) : BaseAction()
