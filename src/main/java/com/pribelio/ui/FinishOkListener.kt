/*
 * Wraps a Runnable as a no-argument function that runs it on each invoke.
 */
package com.pribelio.ui

class FinishOkListener(private val runnable: Runnable) : () -> Unit {

    override fun invoke() {
        runnable.run()
    }
}
