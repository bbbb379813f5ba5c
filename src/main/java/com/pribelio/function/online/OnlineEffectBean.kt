/*
 * Parses one entry of an online list from JSON into mutable fields, and a whole array into a list
 * of entries. Plain fields fall back to an empty string, 0 or false when missing. The optional
 * text fields stay null when absent or JSON null.
 */
package com.pribelio.function.online

import org.json.JSONArray
import org.json.JSONObject

/**
 * One entry of a list the back end serves (tutorials, themes, music, stickers, fonts). The JSON
 * keys are the field names.
 */
class OnlineEffectBean {
    var id = ""
    var type = 0
    var downloadUrl = ""
    var name = ""
    var smallImgUrlList: List<String>? = null
    var midImgUrlList: List<String>? = null
    var bigImgUrlList: List<String>? = null
    var title: String? = null
    var detailed: String? = null
    // An HTML colour such as "#FF8800".
    var color: String? = null
    // "<width>x<height>"
    var wh: String? = null
    var premium = false
    var isNew = false
    // Family name of a system font; such a font has no download.
    var fontName: String? = null
    // The IThemePlugin class inside a theme plugin file.
    var pluginClass: String? = null

    companion object {
        fun fromJson(json: JSONObject): OnlineEffectBean {
            val bean = OnlineEffectBean()
            // optString, optInt and optBoolean never throw: a missing id or name becomes an empty
            // string, and a missing type becomes 0.
            bean.id = json.optString("id")
            bean.type = json.optInt("type")
            bean.downloadUrl = json.optString("downloadUrl")
            bean.name = json.optString("name")
            bean.smallImgUrlList = stringList(json.optJSONArray("smallImgUrlList"))
            bean.midImgUrlList = stringList(json.optJSONArray("midImgUrlList"))
            bean.bigImgUrlList = stringList(json.optJSONArray("bigImgUrlList"))
            bean.title = optString(json, "title")
            bean.detailed = optString(json, "detailed")
            bean.color = optString(json, "color")
            bean.wh = optString(json, "wh")
            bean.premium = json.optBoolean("premium")
            bean.isNew = json.optBoolean("isNew")
            bean.fontName = optString(json, "fontName")
            bean.pluginClass = optString(json, "pluginClass")
            return bean
        }

        fun fromJsonArray(array: JSONArray?): List<OnlineEffectBean> {
            if (array == null) return emptyList()
            // Entries that aren't JSON objects are skipped, so the result can be shorter than the
            // array.
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { fromJson(it) }
        }

        // optString gives "" for a missing key; absent stays null here.
        private fun optString(json: JSONObject, key: String): String? =
            if (json.has(key) && !json.isNull(key)) json.optString(key) else null

        /**
         * Each element is turned into text with optString; a missing array stays null rather than
         * becoming empty.
         */
        private fun stringList(array: JSONArray?): List<String>? =
            array?.let { a -> (0 until a.length()).map { a.optString(it) } }
    }
}
