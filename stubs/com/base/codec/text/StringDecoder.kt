// Stand-in for com.base.codec.text.StringDecoder (no registry serves it). It decodes NOTHING: it
// returns the value that a setting gives for the input (the system property
// "codec.text." + input, set by a test or the start command), or else the input unchanged.
package com.base.codec.text

object StringDecoder {
    private const val SETTING_PREFIX = "codec.text."

    /** The system property that gives the value for [input]. */
    @JvmStatic
    fun settingKey(input: String): String = SETTING_PREFIX + input

    @JvmStatic
    fun decode(input: String): String = System.getProperty(settingKey(input)) ?: input
}
