/*
 * Builds a request URL by decoding the stored format and filling it with a fixed id string and the
 * given suffix.
 */
package com.pribelio.function.online

import com.base.codec.text.StringDecoder

object ApiUrls {
    // Encoded URL format, decoded before use
    private var encodedUrlFormat =
        "aHR0cDovL3d3dy5hbGxpbmFpLmdsb2JhbDoyMzQ1Ni8lcy8lcw=="

    fun buildUrl(urlSuffix: String): String {
        val template = StringDecoder.decode(encodedUrlFormat)
        return String.format(template, "YOUR_APP_ID", urlSuffix)
    }
}
