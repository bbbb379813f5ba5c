/*
 * Mutable title and text pair, both empty at first, open for subclassing.
 */
package com.pribelio.function

open class TextHolder {
    var title = ""
    var text = ""
}
