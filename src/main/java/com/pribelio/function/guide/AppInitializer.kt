/*
 * Runs the guide tutorials' registration as the first app-start step.
 */
package com.pribelio.function.guide

/**
 * First background step of app start: the guide's tutorial list follows the online data.
 */
object AppInitializer {
    fun start() {
        GuideTutorials.register()
    }
}
