/*
 * Turns a theme plugin into timed overlays and looping music for an editing timeline. Assigning
 * `plugin` runs `applyPlugin`, which reads the ratio string, reloads recycled head and tail
 * styles, builds their text beans, resolves the transition style and builds a music group.
 * `layoutTransitions` places head, tail and transition beans on the timeline. Each frame, `apply`
 * and `onApply` feed the music a looped time, gather the beans active at that time and give them
 * to a shared `BeanDrawer` on the target's `EffectContainerLayout`. `onFinish` destroys every
 * style and the plugin and clears all state.
 */
package com.pribelio.function.editor.core

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import com.android.absbase.AppContext
import com.android.absbase.utils.DebugUtils
import com.pribelio.function.AspectRatio
import com.pribelio.function.music.SongInfo
import com.pribelio.function.overlay.BuiltinTransitions
import com.pribelio.function.overlay.TextOverlayBean
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IDynamicBean
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.plugins.theme.Style
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import com.pribelio.ui.widget.gesture.GestureTarget

class ThemeEffect : EditState() {

    /**
     * Every assignment re-runs applyPlugin, but a null value makes it return at once.
     */
    var plugin: IThemePlugin? = null
        set(value) {
            field = value
            applyPlugin()
        }
    var ratioCode: Int? = null
        private set
    var aspectRatio: AspectRatio? = null
        private set

    var head: Style? = null
        private set(value) {
            field = value
            headEnabled = value != null
        }
    /**
     * Set whenever head is assigned, but it can be switched off on its own; collectActiveBeans and
     * headDelay then ignore the head.
     */
    var headEnabled = false
    var tail: Style? = null
        private set(value) {
            field = value
            tailEnabled = value != null
        }
    var tailEnabled = false
    var transitionStyle: Style? = null
        set(value) {
            field = value
            transitionStyleEnabled = value != null
        }
    var transitionStyleEnabled = false

    var transition: Style? = null
        private set
    var music: EffectGroup? = null
        private set

    private var audioStyle: AudioStyle? = null

    private var transitionType: String? = null
    /**
     * Kept from the last layoutTransitions call; transitionOffsets holds one start time per entry
     * at the same index.
     */
    private var transitionBeans: ArrayList<TransitionBean>? = null
    /**
     * At least 1 once music is built, so the modulo in apply and onApply never divides by zero.
     */
    private var loopDuration = 0L

    private val transitionOffsets = arrayListOf<Long>()
    private val beanDrawer = BeanDrawer()

    /**
     * Zero when the head is disabled or missing, so callers need not check both.
     */
    val headDelay: Long
        get() = if (headEnabled) head?.delay ?: 0L else 0L

    val tailDelay: Long
        get() = if (tailEnabled) tail?.delay ?: 0L else 0L

    fun applyPlugin() {
        val plugin = plugin ?: return
        val ratioStr = plugin.ratio
        if (ratioStr.isNotEmpty()) {
            // With limit 2, "1:16:9" splits into "1" and "16:9". The first part chooses the frame
            // or crop mode, and the rest is matched against the AspectRatio values. Any other
            // first number leaves ratioCode as it was.
            val ratios = ratioStr.split(":", limit = 2)
            if (ratios.isNotEmpty() && ratios.size > 0) {
                when (ratios[0].toIntOrNull()) {
                    1 -> ratioCode = CustomGestureFrameLayout.RATIO_TYPE_FRAME
                    2 -> ratioCode = CustomGestureFrameLayout.RATIO_TYPE_CROP
                }
                if (ratios.size > 1) {
                    aspectRatio = AspectRatio.allRatios().firstOrNull { it.value == ratios[1] }
                }
            }
        }
        val resources = plugin.resources
        var head = plugin.head
        if (head != null) {
            // A recycled style has released its content, so it is loaded again and read back from
            // the plugin before use.
            if (head.isRecycled) {
                plugin.load(IThemePlugin.LOAD_HEAD)
                head = plugin.head
            }
            // The text bean is built only once; a later applyPlugin keeps the bean that already
            // exists.
            if (head.textBean == null && head.textConfig != null) {
                head.textBean = TextOverlayBean(resources, head.textConfig)
            }
        }
        this.head = head
        var tail = plugin.tail
        if (tail != null) {
            if (tail.isRecycled) {
                plugin.load(IThemePlugin.LOAD_TAIL)
                tail = plugin.tail
            }
            if (tail.textBean == null && tail.textConfig != null) {
                tail.textBean = TextOverlayBean(resources, tail.textConfig)
            }
        }
        this.tail = tail
        applyTransition()
        val style = plugin.audioStyle
        if (style.name == null) {
            style.name = plugin.name
        }
        if (style.smallImgCachePath == null) {
            style.smallImgCachePath = plugin.themeConfig?.smallImg?.firstOrNull()
        }
        audioStyle = style
        // Music is built only on the first successful call, so re-applying the plugin keeps the
        // current music group and loopDuration.
        if (music == null) {
            val cachePath = plugin.audioStyle.cachePath
            if (cachePath != null) {
                val music = SongInfo.CREATOR.fromPath(cachePath)
                if (music != null) {
                    this.music = EffectGroup.fromSong(music)
                    // anchorTime becomes the loop length for music playback; a zero anchor is
                    // replaced by 1.
                    loopDuration = this.music?.anchorTime ?: 0L
                    if (loopDuration == 0L) loopDuration = 1
                }
            }
        }
    }

    fun applyTransition() {
        val plugin = plugin ?: return
        val resources = plugin.resources
        var transition = plugin.transition
        if (transition != null) {
            if (transition.isRecycled) {
                plugin.load(IThemePlugin.LOAD_TRANSITION)
                transition = plugin.transition
            }
            transitionType = transition.styleType
            if (transition.textBean == null && transition.textConfig != null) {
                transition.textBean = TextOverlayBean(resources, transition.textConfig)
            }
        }
        this.transition = transition
        // A transition with no bean of its own but with a type is replaced by the shared built-in
        // style of that type, which is reloaded if onFinish cleared it. If no built-in matches,
        // transitionStyle becomes null and transitions are disabled.
        var style = this.transition
        if (style != null) {
            if (style.bean == null) {
                if (style.styleType.isNotEmpty()) {
                    val builtIn = BuiltinTransitions.findTransition(style.styleType)
                    if (builtIn != null && builtIn.style == null) {
                        BuiltinTransitions.reloadStyle(builtIn)
                    }
                    style = builtIn?.style
                }
            }
        }
        transitionStyle = style
    }

    fun layoutTransitions(
        endTimeMS: Long,
        transitionBeans: ArrayList<TransitionBean>,
        transitionTimes: ArrayList<Long>,
    ) {
        // The head starts at 0, and the tail is placed to end at endTimeMS. For example, endTimeMS
        // 10000 and a tail lasting 2000 give a tail start of 8000.
        head?.bean?.let {
            it.startTime = 0L
            head?.textBean?.startTime = it.startTime
        }
        tail?.bean?.let {
            it.startTime = endTimeMS - (tail?.bean?.totalDuration ?: 0L)
            tail?.textBean?.startTime = it.startTime
        }
        //re-layout transition's time offsets
        if (DebugUtils.isDebug() && transitionBeans.size != transitionTimes.size) {
            throw RuntimeException("transition beans != times")
        }
        // transitionTimes must have an entry for each bean index. Entries with no style of their
        // own take the theme's transitionStyle.
        transitionOffsets.clear()
        this.transitionBeans = transitionBeans
        transitionBeans.forEachIndexed { index, bean ->
            bean.style = bean.style ?: this.transitionStyle
            val originTimeMS = bean.style?.bean?.totalDuration ?: 0L
            // Centres the transition on its time. For example, time 5000 and duration 1000 give
            // offset 4500, so it runs from 4500 to 5500.
            val diff = transitionTimes[index] - originTimeMS / 2
            transitionOffsets.add(diff)
        }
    }

    override fun apply(timeMS: Long, target: GestureTarget?, propertyChanged: Boolean) {
        // At time zero the music first copies its state to the target, then applies the looped
        // time.
        if (timeMS == 0L) {
            this.music?.copyTo(target)
        }
        this.music?.apply(timeMS % this.loopDuration, target, propertyChanged)
        onApply(timeMS, target, propertyChanged)
    }

    override fun copyTo(output: GestureTarget?) {
        super.copyTo(output)
        this.music?.copyTo(output)
    }

    /**
     * Returns head, tail and transition beans in that order, for drawing. Each bean has its
     * current offset set to timeMS.
     */
    fun collectActiveBeans(timeMS: Long): List<IDynamicBean> {
        val activeBeans = ArrayList<IDynamicBean>()
        if (this.headEnabled) {
            head?.apply {
                bean?.let {
                    if (it.inTimeLine(timeMS)) {
                        it.setCurrentTimeOffset(timeMS)
                        activeBeans.add(it)
                    }
                }
                textBean?.let {
                    if (it.inTimeLine(timeMS)) {
                        it.setCurrentTimeOffset(timeMS)
                        activeBeans.add(it)
                    }
                }
            }
        }
        if (this.tailEnabled) {
            tail?.apply {
                bean?.let {
                    if (it.inTimeLine(timeMS)) {
                        it.setCurrentTimeOffset(timeMS)
                        activeBeans.add(it)
                    }
                }
                textBean?.let {
                    if (it.inTimeLine(timeMS)) {
                        it.setCurrentTimeOffset(timeMS)
                        activeBeans.add(it)
                    }
                }
            }
        }
        if (this.transitionStyleEnabled) {
            transitionBeans?.forEachIndexed { index, transitionBean ->
                val bean = transitionBean.style?.bean
                val offset = transitionOffsets[index]
                if (bean != null) {
                    // Many entries can share one style, and so one bean, so startTime is rewritten
                    // from this entry's offset before the timeline test.
                    bean.startTime = offset
                    if (bean.inTimeLine(timeMS)) {
                        bean.setCurrentTimeOffset(timeMS)
                        activeBeans.add(bean)
                    }
                }
                val textBean = transitionBean.style?.textBean
                textBean?.startTime = offset
                if (textBean != null && textBean.inTimeLine(timeMS)) {
                    textBean.setCurrentTimeOffset(timeMS)
                    activeBeans.add(textBean)
                }
            }
        }
        return activeBeans
    }

    override fun onApply(timeMS: Long, target: GestureTarget?, propertyChanged: Boolean) {
        // The music runs its own onApply only for plain time updates, not for property changes.
        if (!propertyChanged) {
            this.music?.onApply(timeMS % this.loopDuration, target, propertyChanged)
        }
        ((target?.getView(this)) as? EffectContainerLayout)?.apply {
            val activeBeans = collectActiveBeans(timeMS)
            // With no active beans the drawer is removed and emptied. postInvalidate still runs,
            // so the overlays drawn before are cleared.
            if (activeBeans.size > 0) {
                beanDrawer.setBeans(activeBeans)
                setOnAssistDrawListener(beanDrawer)
                postInvalidate()
            } else {
                setOnAssistDrawListener(null)
                beanDrawer.setBeans(null)
                postInvalidate()
            }
        }
    }

    override fun onFinish() {
        super.onFinish()
        head?.destroy()
        tail?.destroy()
        transitionStyle?.destroy()
        // A built-in style is shared: its entry is cleared too, so the next use reloads it.
        BuiltinTransitions.findTransition(transitionStyle?.styleType ?: "")?.takeIf { it.style === transitionStyle }?.style = null
        music?.clearListeners()
        plugin?.destroy()
        head = null
        tail = null
        transitionStyle = null
        music = null
        // Assigning null runs the plugin setter, whose applyPlugin returns early.
        plugin = null
        ratioCode = null
        aspectRatio = null
    }

    override fun clearListeners() {
        super.clearListeners()
        // Clearing listeners also tears down the whole theme through onFinish.
        onFinish()
    }

    override fun isIdleSelected(): Boolean {
        // True only in mode 0 while the plugin still needs buying.
        return mode == 0 && plugin?.needBuy() == true
    }

    /**
     * Reused across frames; onApply swaps its bean list in before each redraw.
     */
    class BeanDrawer internal constructor() : EffectContainerLayout.OnAssistDrawListener {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val drawFilter = PaintFlagsDrawFilter(
            0,
            Paint.FILTER_BITMAP_FLAG
        )
        private var beans: List<IDynamicBean>? = null
        private val srcRect = Rect()
        private val dstRect = Rect()

        init {
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
        }

        fun setBeans(beans: List<IDynamicBean>?) {
            this.beans = beans
        }

        override fun onDraw(canvas: Canvas?, width: Int, height: Int, tag: Any?) {
            // Beans are drawn in list order with the same paint. Bitmap filtering is added through
            // the draw filter for each bean, and the canvas's previous filter is restored
            // afterwards.
            if (null != canvas && null != beans) {
                beans?.forEach { bean ->
                    val state = canvas.drawFilter
                    canvas.drawFilter = drawFilter
                    bean.draw(canvas, paint, width, height, tag)
                    canvas.drawFilter = state
                }
            }
        }

        override fun onPreDraw(canvas: Canvas?, width: Int, height: Int, tag: Any?) {
        }

    }

    companion object {

        /**
         * Returns an empty effect; the caller must assign plugin to load a theme.
         */
        fun createInstance(): ThemeEffect {
            val ret = ThemeEffect()
            val resource = AppContext.getApplication().resources
            return ret
        }
    }


}
