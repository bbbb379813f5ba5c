package com.pribelio.app

import android.support.v7.app.AppCompatActivity

/**
 * The base of the app's screens: the support AppCompat line, so v7 dialogs and support fragments
 * work in every subclass.
 */
open class Base2Activity : AppCompatActivity()
