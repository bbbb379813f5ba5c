/*
 * Holds one downloadable effect or tutorial entry and builds it from an OnlineEffectBean. fromBean
 * takes the file name from the download URL and maps it through the manager's md5 name to a path
 * under ONLINE_EFFECT_DIR. It marks the entry visible only when that file already exists. An
 * unparseable color stays null and an unparseable size number becomes 0, and GuideTutorials treats
 * both values as missing.
 */
package com.pribelio.function.online

import android.graphics.Color
import com.pribelio.function.FunctionInitializer
import com.pribelio.utils.FileUtils
import java.io.File

class OnlineEffectInfo {
    var id = ""
    var type = 0
    var downloadUrl = ""
    var fileName = ""
    var md5FileName = ""
    var localPath = ""
    var dir = ""
    var name = ""
    var title: String? = null
    var detailed: String? = null
    var titleRes: Int? = null
    var detailedRes: Int? = null
    var color: Int? = null
    /**
     * The bean may set these lists to null, and the getters below return null for a null or empty
     * list.
     */
    var smallImgUrls: List<String>? = ArrayList()
    var midImgUrls: List<String>? = ArrayList()
    var bigImgUrls: List<String>? = ArrayList()
    var width = 576
    var height = 640
    var visible = false
    var iconRes = -1
    var imageRes = -1
    fun getFirstSmallImgUrl(): String? {
        return smallImgUrls?.getOrNull(0)
    }

    fun getFirstBigImgUrl(): String? {
        return bigImgUrls?.getOrNull(0)
    }

    companion object {
        fun fromBean(onlineEffectBean: OnlineEffectBean): OnlineEffectInfo {
            val info = OnlineEffectInfo()
            info.id = onlineEffectBean.id
            info.type = onlineEffectBean.type
            info.downloadUrl = onlineEffectBean.downloadUrl
            val fileName = FileUtils.getFileName(onlineEffectBean.downloadUrl)
            val md5FileName = OnlineDataManager.getInstance().getMd5FileName(fileName)
            info.dir = FunctionInitializer.ONLINE_EFFECT_DIR
            info.localPath = FunctionInitializer.ONLINE_EFFECT_DIR + File.separator + md5FileName
            info.fileName = fileName
            info.md5FileName = md5FileName
            info.name = onlineEffectBean.name
            info.visible = FileUtils.isFileExist(info.localPath)
            info.smallImgUrls = onlineEffectBean.smallImgUrlList
            info.midImgUrls = onlineEffectBean.midImgUrlList
            info.bigImgUrls = onlineEffectBean.bigImgUrlList
            info.title = onlineEffectBean.title
            info.detailed = onlineEffectBean.detailed
            val htmlColor = onlineEffectBean.color
            var color: Int? = null
            // If parseColor throws on a bad string, the exception is swallowed, so color stays
            // null just as when it is absent.
            if (!htmlColor.isNullOrEmpty()) {
                try {
                    color = Color.parseColor(htmlColor)
                } catch (ignored: Exception) {
                }
            }
            info.color = color
            val wh = onlineEffectBean.wh
            if (wh != null) {
                // Size is given as "<width>x<height>"
                val parts = wh.trim { it <= ' ' }
                    .split(Regex("\\s*x\\s*")).toTypedArray()
                if (parts.size == 2) {
                    info.width = parts[0].toIntOrNull() ?: 0
                    info.height = parts[1].toIntOrNull() ?: 0
                }
            }
            return info
        }
    }
}
