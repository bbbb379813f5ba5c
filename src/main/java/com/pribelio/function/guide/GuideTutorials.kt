/*
 * Builds the list of guide tutorials by joining entries loaded by OnlineDataManager with seven
 * built-in entries keyed by id. register adds this object as a listener and builds the list at
 * once. refreshTutorials, the listener method, rebuilds the list from scratch on each call. Loaded
 * entries come first in their own order, and each has its gaps filled from the built-in with the
 * same id. Built-ins with no loaded match are appended after them. The tutorials property hands
 * out the same list that each refresh clears and refills.
 */
package com.pribelio.function.guide

import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineEffectInfo

object GuideTutorials : OnlineDataManager.OnlineDataListener {
    // Tutorial IDs
    private var THEME_ID = "206"
    private var CROP_ID = "207"
    private var TRIM_ID = "201"
    private var MUSIC_ID = "202"
    private var FORMAT_ID = "203"
    private var STICKER_ID = "204"
    private var TEXT_ID = "205"

    // Tutorial definitions
    private val sThemeTutorial = OnlineEffectInfo().apply {
        // The id is the only key that refreshTutorials and mergeTutorial use to match a loaded
        // entry.
        id = THEME_ID
        type = 9
        titleRes = R.string.guide_theme_title
        detailedRes = R.string.guide_theme_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_theme)
        iconRes = R.drawable.icon_edit_theme
        imageRes = R.drawable.guide_img_theme
        width = 576
        height = 640
    }

    private val sCropTutorial = OnlineEffectInfo().apply {
        id = CROP_ID
        type = 9
        titleRes = R.string.guide_crop_title
        detailedRes = R.string.guide_crop_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_crop)
        iconRes = R.drawable.icon_edit_size
        imageRes = R.drawable.guide_img_crop
        width = 576
        height = 640
    }

    private val sTrimTutorial = OnlineEffectInfo().apply {
        id = TRIM_ID
        type = 9
        titleRes = R.string.guide_trim_title
        detailedRes = R.string.guide_trim_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_trim)
        iconRes = R.drawable.icon_edit_trim
        imageRes = R.drawable.guide_img_trim
        width = 576
        height = 640
    }

    private val sMusicTutorial = OnlineEffectInfo().apply {
        id = MUSIC_ID
        type = 9
        titleRes = R.string.guide_music_title
        detailedRes = R.string.guide_music_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_music)
        iconRes = R.drawable.icon_edit_music
        imageRes = R.drawable.guide_img_music
        width = 576
        height = 640
    }

    private val sFormatTutorial = OnlineEffectInfo().apply {
        id = FORMAT_ID
        type = 9
        titleRes = R.string.guide_format_title
        detailedRes = R.string.guide_format_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_format)
        iconRes = R.drawable.icon_edit_size
        imageRes = R.drawable.guide_img_frame
        width = 576
        height = 640
    }

    private val sStickerTutorial = OnlineEffectInfo().apply {
        id = STICKER_ID
        type = 9
        titleRes = R.string.guide_sticker_title
        detailedRes = R.string.guide_sticker_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_sticker)
        iconRes = R.drawable.icon_edit_sticker
        imageRes = R.drawable.guide_img_stiker
        width = 576
        height = 640
    }

    private val sTextTutorial = OnlineEffectInfo().apply {
        id = TEXT_ID
        type = 9
        titleRes = R.string.guide_text_title
        detailedRes = R.string.guide_text_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_text)
        iconRes = R.drawable.icon_edit_font
        imageRes = R.drawable.guide_img_text
        width = 576
        height = 640
    }

    /**
     * This order, not the numeric ids, decides where missing built-ins are appended, so theme 206
     * comes before trim 201.
     */
    private val sDefault = listOf(
        sThemeTutorial,
        sCropTutorial,
        sTrimTutorial,
        sMusicTutorial,
        sFormatTutorial,
        sStickerTutorial,
        sTextTutorial
    )

    // Final Tutorial list
    private val sTutorials: MutableList<OnlineEffectInfo> = ArrayList()
    /**
     * Returns the backing list itself, so a caller holding it sees it emptied and refilled by each
     * refresh.
     */
    val tutorials: List<OnlineEffectInfo>
        get() = sTutorials

    fun register() {
        // The listener is registered first, and then the list is built once right away rather than
        // waiting for a callback.
        OnlineDataManager.getInstance().registerListener(this)
        refreshTutorials()
    }

    /**
     * Fill missing fields of a loaded tutorial from the built-in one with the same id
     */
    private fun mergeTutorial(
        loaded: OnlineEffectInfo,
        builtIn: OnlineEffectInfo
    ) {
        if (loaded.id != builtIn.id) {
            return
        }

        // Text counts as missing when it is null or empty, while resource ids and color count as
        // missing only when null.
        if (loaded.title.isNullOrEmpty()) {
            loaded.title = builtIn.title
        }
        if (loaded.detailed.isNullOrEmpty()) {
            loaded.detailed = builtIn.detailed
        }
        if (loaded.titleRes == null) {
            loaded.titleRes = builtIn.titleRes
        }
        if (loaded.detailedRes == null) {
            loaded.detailedRes = builtIn.detailedRes
        }
        if (loaded.color == null) {
            loaded.color = builtIn.color
        }
        // Only a missing (non-positive) loaded size is filled in, so the server's "wh" wins over
        // the built-in 576x640.
        if (loaded.width <= 0) {
            loaded.width = builtIn.width
        }
        if (loaded.height <= 0) {
            loaded.height = builtIn.height
        }
        // Icon and image always come from the built-in, so a loaded entry never keeps its own
        // values, even when they are set.
        loaded.iconRes = builtIn.iconRes
        loaded.imageRes = builtIn.imageRes
    }

    override fun refreshTutorials() {
        // Starting from an empty list stops entries from an earlier refresh from staying or being
        // duplicated.
        sTutorials.clear()

        // Get the tutorial list loaded by the data manager
        val remoteList: MutableList<OnlineEffectInfo>
        val manager = OnlineDataManager.getInstance()
        val remote = manager.tutorialList
        // toList takes a shallow copy, so the loop works on its own list, but mergeTutorial still
        // changes the same entry objects the manager holds.
        val remoteSnapshot = remote.toList()
        remoteList = remoteSnapshot.toMutableList()
        // With nothing loaded, the result is just the seven built-ins in sDefault order.
        if (remoteList.isNotEmpty()) {
            sTutorials.addAll(remoteList)
        }

        // Merge with default tutorial list
        for (tutorial in sDefault) {
            // Only the first loaded entry with a given id is merged. For example, loaded ids [202,
            // 999] give 202 merged with music and 999 kept as it is, then 206, 207, 201, 203, 204
            // and 205 appended, for eight entries.
            val exist = sTutorials.firstOrNull { it.id == tutorial.id }
            if (exist != null) {
                // Fill missing fields from the default tutorial
                mergeTutorial(exist, tutorial)
            } else {
                // Add default tutorial if not in the loaded list
                sTutorials.add(tutorial)
            }
        }
    }
}
