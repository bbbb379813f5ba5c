package com.pribelio.app

import android.support.v4.app.Fragment

/**
 * The base of the app's fragments, on the support line so they live in a Base2Activity's
 * supportFragmentManager.
 */
open class BaseFragment : Fragment()
