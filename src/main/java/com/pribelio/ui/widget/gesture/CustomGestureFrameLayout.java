/*
 * Lays out a ratio-shaped video area (container) centred in this layout and keeps one TextView or
 * ImageView in it for each text or sticker effect, keyed by the effect's identity. Each overlay's
 * place is a Transform: its centre as a fraction of the area, its scale and its rotation.
 * applyTransform turns that into the view's translation, scale and rotation, so a relayout or an
 * undo only has to change the Transform. Touches are taken from the children and handled here.
 * DOWN picks the delete mark or the topmost overlay, MOVE drags or pinches it, and UP selects,
 * deletes or records a MoveAction through the action listener. setTime shows overlays by time, and
 * drawOverlays paints the same views into an export frame.
 */
package com.pribelio.ui.widget.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.function.AspectRatio;
import com.pribelio.function.editor.EditorListener;
import com.pribelio.function.editor.OnEffectSelectListener;
import com.pribelio.function.editor.Timeline;
import com.pribelio.function.editor.action.ActionHistory;
import com.pribelio.function.editor.action.ActionType;
import com.pribelio.function.editor.action.BaseAction;
import com.pribelio.function.editor.action.MoveAction;
import com.pribelio.function.editor.action.PayloadAction;
import com.pribelio.function.editor.core.EditState;
import com.pribelio.function.editor.core.OpacityEditorBean;
import com.pribelio.function.editor.core.StickerEditorBean;
import com.pribelio.function.editor.core.ThemeEffect;
import com.pribelio.ui.dialog.TextInputShade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The editor's preview: a video area (the frame the manager renders, plus the theme's overlays)
 * with the text and sticker overlays on it. The selected overlay is moved with one finger and
 * scaled and rotated with two; each finished gesture is reported as a MoveAction.
 * Java, because callers use both the property and the getter forms (ratio, currentEditorBean).
 */
public class CustomGestureFrameLayout extends FrameLayout implements GestureTarget {

    /**
     * Values for ratioType. applyRatio switches the container into crop mode only for
     * RATIO_TYPE_CROP.
     */
    public static final int RATIO_TYPE_FRAME = 0;
    public static final int RATIO_TYPE_CROP = 1;

    /** Where an overlay sits: its centre as a fraction of the video area, its scale and rotation. */
    static final class Transform {
        /**
         * The defaults put a new overlay at the area's centre, unscaled and unrotated.
         */
        float cx = 0.5f;
        float cy = 0.5f;
        float scale = 1f;
        float rotation = 0f;
    }

    private final EffectContainerLayout container;
    /**
     * Overlays in the order they were added. hitTest walks the list backwards, so where two
     * overlap the later one wins the touch.
     */
    private final List<EditState> targets = new ArrayList<>();
    /**
     * Maps an effect's identity to its view. A key here is also the test for whether an effect is
     * already shown.
     */
    private final Map<Integer, View> targetViews = new HashMap<>();
    /**
     * Entries are kept after removeTarget, so an overlay that returns, as after an undone delete,
     * comes back where it was.
     */
    private final Map<Integer, Transform> transforms = new HashMap<>();
    /**
     * Computed from the ratio in onMeasure, then overwritten with the container's real bounds in
     * onLayout.
     */
    private final Rect videoRect = new Rect();
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * How far a single finger must travel before a drag starts, so a tap with slight jitter still
     * counts as a tap.
     */
    private final float touchSlop;

    private ActionHistory.ActionListener addActionListener;
    private Listener preparedListener;
    private OnEffectSelectListener effectSelectListener;
    private EditorListener effectEditListener;

    private EditState currentEditorBean;
    private boolean prohibitEditing;
    private int ratioType = RATIO_TYPE_FRAME;
    private AspectRatio ratio = AspectRatio.Companion.getDefault();
    private Timeline subTrack;
    /**
     * The time last passed to setTime. addTarget and refresh use it to decide whether a view
     * starts visible.
     */
    private long currentTime;

    // Touch state of one gesture.
    private EditState touchTarget;
    private boolean deleteTouched;
    private boolean moved;
    private float downX, downY;
    /**
     * The target's Transform when the gesture began. MOVE uses it as the base, and recordMove uses
     * it as the old state.
     */
    private float startCx, startCy, startScale, startRotation;
    private float startDistance, startAngle;
    private boolean twoFingers;

    public CustomGestureFrameLayout(Context context) {
        this(context, null);
    }

    public CustomGestureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        container = new EffectContainerLayout(context);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(Color.WHITE);
        selectPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                getResources().getDisplayMetrics()));
        deletePaint.setColor(Color.RED);
    }

    // ---- listeners

    public void setOnAddActionListener(ActionHistory.ActionListener l) {
        addActionListener = l;
    }

    public void setOnVideoPreparedListener(Listener l) {
        preparedListener = l;
    }

    public void setOnEffectSelectListener(OnEffectSelectListener l) {
        effectSelectListener = l;
    }

    public void setOnEffectEditListener(EditorListener l) {
        effectEditListener = l;
    }

    // ---- GestureTarget

    @Override
    public View getView(EditState effect) {
        // A null or unknown effect falls back to the container, so callers always get a view.
        View view = effect == null ? null : targetViews.get(effect.getIdentity());
        return view != null ? view : container;
    }

    @Override
    public void setTime(long timeMs) {
        currentTime = timeMs;
        for (EditState target : targets) {
            View view = targetViews.get(target.getIdentity());
            if (view != null) {
                // INVISIBLE rather than GONE keeps the view laid out at its place while hidden.
                // hitTest and selectionBox skip it while it is hidden.
                view.setVisibility(target.containsTime(timeMs) ? VISIBLE : INVISIBLE);
            }
        }
        invalidate();
    }

    /**
     * May run on the exporter's thread, so it changes no view state: it only draws the overlays
     * whose effect covers timeMs, each at its place, scaled from the video area to the frame.
     */
    @Override
    public void drawOverlays(Canvas canvas, long timeMs, int width, int height) {
        int cw = container.getWidth();
        int ch = container.getHeight();
        // Before the first layout the area has no size, and nothing is drawn.
        if (cw <= 0 || ch <= 0) return;
        int save = canvas.save();
        // Converts container pixels to frame pixels: for example, a 500 x 500 area drawn into a
        // 1000 x 1000 frame doubles everything, overlays included.
        canvas.scale(width / (float) cw, height / (float) ch);
        // Walks a copy of targets taken at the start rather than the live list.
        for (EditState target : new ArrayList<>(targets)) {
            View view = targetViews.get(target.getIdentity());
            if (view == null || !target.containsTime(timeMs)) continue;
            int s = canvas.save();
            // Repeats what the view system does for a child: move to its layout position, then
            // apply its matrix of translation, scale and rotation about its pivot.
            canvas.translate(view.getLeft(), view.getTop());
            canvas.concat(view.getMatrix());
            view.draw(canvas);
            canvas.restoreToCount(s);
        }
        canvas.restoreToCount(save);
    }

    // ---- effects

    public EditState getCurrentEditorBean() {
        return currentEditorBean;
    }

    /**
     * Selects (or with null clears) the effect under edit; setting the same one again redraws it.
     */
    public void setCurrentEditorBean(EditState bean) {
        currentEditorBean = bean;
        // Only text and sticker effects get a view. Any other effect is stored as current without
        // one.
        if (bean != null && isOverlay(bean)) {
            addTarget(bean);
            refreshEffect(bean);
        }
        invalidate();
    }

    /** Makes an overlay effect (text or sticker) show and answer touch. */
    public void addTarget(EditState effect) {
        // An effect that is already shown is ignored, so repeated calls from refresh and
        // setCurrentEditorBean never add a second view.
        if (effect == null || targetViews.containsKey(effect.getIdentity())) return;
        View view;
        // A text effect gets a centred TextView, and any other effect gets an ImageView, which
        // bindContent fills.
        if (effect instanceof OpacityEditorBean) {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
            view = textView;
        } else {
            view = new ImageView(getContext());
        }
        targets.add(effect);
        targetViews.put(effect.getIdentity(), view);
        // A Transform left over from an earlier removal is kept, so the overlay reappears where it
        // was.
        if (!transforms.containsKey(effect.getIdentity())) {
            transforms.put(effect.getIdentity(), new Transform());
        }
        // Centred in the area, so a Transform centre of 0.5, 0.5 means zero translation.
        container.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        bindContent(effect, view);
        applyTransform(effect);
        // Shown only when the effect covers the current time, the same rule setTime applies.
        view.setVisibility(effect.containsTime(currentTime) ? VISIBLE : INVISIBLE);
    }

    /** Redraws one effect after its properties changed. */
    public void refreshEffect(EditState effect) {
        if (effect == null) return;
        View view = targetViews.get(effect.getIdentity());
        if (view != null) {
            bindContent(effect, view);
            applyTransform(effect);
        }
        container.invalidate();
        invalidate();
    }

    /**
     * Drops overlays that left the sub track (an undone add) and adds those that came back
     * (an undone delete), then redraws.
     */
    public void refresh() {
        // Without a sub track nothing is added or removed, but the existing overlays are still
        // rebound and redrawn.
        if (subTrack != null) {
            List<EditState> effects = subTrack.getEffects();
            // Matching is by identity, so an effect whose identity is still in the track keeps its
            // existing view.
            List<Integer> ids = new ArrayList<>();
            for (EditState e : effects) {
                ids.add(e.getIdentity());
            }
            // Loops over a copy because removeTarget changes targets.
            for (EditState target : new ArrayList<>(targets)) {
                if (!ids.contains(target.getIdentity())) {
                    removeTarget(target);
                }
            }
            for (EditState e : effects) {
                if (isOverlay(e)) addTarget(e);
            }
        }
        // Drops a selection whose overlay was just removed, so text editing and the delete mark no
        // longer act on it.
        if (currentEditorBean != null && isOverlay(currentEditorBean)
                && !targetViews.containsKey(currentEditorBean.getIdentity())) {
            currentEditorBean = null;
        }
        for (EditState target : targets) {
            refreshEffect(target);
        }
        // Reapplies the time-based visibility to every overlay, including the ones just added.
        setTime(currentTime);
    }

    private void removeTarget(EditState target) {
        // The effect's Transform stays in transforms.
        View view = targetViews.remove(target.getIdentity());
        if (view != null) container.removeView(view);
        targets.remove(target);
    }

    /** After an undo or redo: a MoveAction puts its target back where the action says. */
    public void onActionApplied(BaseAction action) {
        // Only the fields the action carries are applied; a null field leaves that part of the
        // Transform as it is.
        if (action instanceof MoveAction) {
            MoveAction move = (MoveAction) action;
            // Lookup is by identity among the shown overlays. An action for an overlay that isn't
            // shown returns before the refresh below.
            EditState target = findTarget(move.getTarget());
            if (target == null) return;
            Transform t = transformOf(target);
            if (move.getEndX() != null) t.cx = move.getEndX();
            if (move.getEndY() != null) t.cy = move.getEndY();
            // One value serves both axes, because applyTransform always scales evenly.
            if (move.getScaleX() != null) t.scale = move.getScaleX();
            if (move.getRotation() != null) t.rotation = move.getRotation();
            applyTransform(target);
        } else if (action instanceof PayloadAction && action.getType() == ActionType.TYPE_TEXT_INPUT) {
            PayloadAction payload = (PayloadAction) action;
            // The applied text is written back to the bean, and the refresh below rebinds the
            // TextView with it.
            if (payload.getTarget() instanceof OpacityEditorBean && payload.getAppliedValue() != null) {
                ((OpacityEditorBean) payload.getTarget()).setText(payload.getAppliedValue().toString());
            }
        }
        // Runs after every action, so the overlays also follow the sub track after an undone add
        // or delete.
        refresh();
    }

    public boolean getProhibitEditing() {
        return prohibitEditing;
    }

    public void setProhibitEditing(boolean prohibit) {
        prohibitEditing = prohibit;
        // The selection box is hidden while editing is blocked.
        invalidate();
    }

    // ---- ratio and frame

    public int getRatioType() {
        return ratioType;
    }

    public AspectRatio getRatio() {
        return ratio;
    }

    public void applyRatio(int ratioType) {
        // Switches between frame and crop but keeps the current ratio.
        applyRatio(ratioType, ratio);
    }

    /** Frame (0) fits the whole clip into the ratio's box, crop (1) fills the box. */
    public void applyRatio(int ratioType, AspectRatio ratio) {
        this.ratioType = ratioType;
        this.ratio = ratio;
        // The container's crop mode follows the type. The new ratio reaches the layout through
        // onMeasure, which requestLayout triggers.
        container.setCropFrame(ratioType == RATIO_TYPE_CROP);
        requestLayout();
        invalidate();
    }

    /**
     * A theme's framing: ratio type [ratioType] (0 frame, 1 crop, the theme's ratioCode) with
     * [ratio] (null keeps the current one), faded in when [animate].
     */
    public void setFrame(int ratioType, AspectRatio ratio, boolean animate) {
        // A null ratio keeps the current one.
        applyRatio(ratioType, ratio != null ? ratio : this.ratio);
        if (animate) {
            container.setAlpha(0f);
            // The container starts fully transparent, so the whole area, overlays included, fades
            // in over 200 ms.
            container.animate().alpha(1f).setDuration(200L).start();
        }
    }

    /** The overlays come from the sub track; the clips reach the preview through rendering. */
    public void setTracks(Timeline main, Timeline sub) {
        subTrack = sub;
        refresh();
        if (preparedListener != null) {
            // The listener hears only after refresh, so the overlays of the new sub track are
            // already in place.
            preparedListener.onTimelineChanged();
        }
    }

    /** Draws the theme's overlays for the current time at once (its music is left alone). */
    public void setThemeBean(ThemeEffect theme) {
        if (theme != null) {
            // Passes this layout as the GestureTarget, with true as the third argument, and the
            // current time from the last setTime.
            theme.onApply(currentTime, this, true);
        }
        container.invalidate();
    }

    /** The video area inside this layout. */
    public Rect getVideoRect() {
        // Returns a copy, so callers can't change the stored rect.
        return new Rect(videoRect);
    }

    /** Opens the text input on the selected text; the new text is recorded as TYPE_TEXT_INPUT. */
    public void startTextEdit() {
        if (!(currentEditorBean instanceof OpacityEditorBean)) return;
        final OpacityEditorBean bean = (OpacityEditorBean) currentEditorBean;
        // The old text is taken before the dialog opens and becomes the action's old value. A null
        // text counts as empty.
        final CharSequence before = bean.getText();
        new TextInputShade().show(getContext(), before == null ? "" : before.toString(),
                new TextInputShade.TextInputListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(String newText, Object tag) {
                        // The text is applied and shown first, then recorded, so the action
                        // describes a change already on screen.
                        bean.setText(newText);
                        refreshEffect(bean);
                        PayloadAction action = new PayloadAction(bean);
                        action.setType(ActionType.TYPE_TEXT_INPUT);
                        action.setOldValue(before == null ? "" : before.toString());
                        action.setNewValue(newText);
                        if (addActionListener != null) addActionListener.onAction(action);
                    }
                }, bean);
    }

    // ---- layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The video area is the ratio's box inside this layout; the overlays live in it.
        computeVideoRect(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec),
                ratio, videoRect);
        // Setting the container's LayoutParams before super.onMeasure makes FrameLayout measure it
        // at exactly the ratio box, centred.
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.width = videoRect.width();
        lp.height = videoRect.height();
        lp.gravity = Gravity.CENTER;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After layout the stored rect holds the container's real bounds. Every overlay's
        // translation is then recomputed, because it scales with the container's size.
        videoRect.set(container.getLeft(), container.getTop(), container.getRight(), container.getBottom());
        for (EditState target : targets) {
            applyTransform(target);
        }
    }

    /**
     * The largest box of the ratio's shape centred in w x h; the whole area without a ratio.
     * E.g. 16:9 in 1000x1000 gives 1000x562 at y 219.
     */
    static void computeVideoRect(int w, int h, AspectRatio ratio, Rect out) {
        // With no ratio, a ratio with a zero side, or a zero or negative size, the result is the
        // whole area, with negative sizes floored at 0.
        if (ratio == null || ratio.getWidth() <= 0 || ratio.getHeight() <= 0 || w <= 0 || h <= 0) {
            out.set(0, 0, Math.max(w, 0), Math.max(h, 0));
            return;
        }
        float r = ratio.getWidth() / (float) ratio.getHeight();
        int vw = w;
        // Fits the width first, and fits the height instead if that box is too tall. For example,
        // 9:16 in 1000x1000 gives 1000 / 0.5625 = 1777, which is over 1000, so the box becomes
        // 562x1000 at x 219.
        int vh = (int) (w / r);
        if (vh > h) {
            vh = h;
            vw = (int) (h * r);
        }
        // Integer halving, so an odd leftover puts the extra pixel on the right or at the bottom.
        int l = (w - vw) / 2;
        int t = (h - vh) / 2;
        out.set(l, t, l + vw, t + vh);
    }

    // ---- drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the box and the mark sit over every overlay.
        super.dispatchDraw(canvas);
        RectF box = selectionBox();
        if (box != null) {
            canvas.drawRect(box, selectPaint);
            // The delete mark at the box's top-left corner.
            float r = deleteRadius();
            canvas.drawCircle(box.left, box.top, r, deletePaint);
            float d = r / 2f;
            // The cross uses selectPaint, so it is the box's white stroke drawn over the red disc.
            canvas.drawLine(box.left - d, box.top - d, box.left + d, box.top + d, selectPaint);
            canvas.drawLine(box.left - d, box.top + d, box.left + d, box.top - d, selectPaint);
        }
    }

    /** The selected overlay's bounds on screen, or null when nothing editable is selected. */
    private RectF selectionBox() {
        View view = currentEditorBean == null ? null : targetViews.get(currentEditorBean.getIdentity());
        if (view == null || view.getVisibility() != VISIBLE || prohibitEditing) return null;
        RectF box = new RectF(0, 0, view.getWidth(), view.getHeight());
        // Maps the view's own bounds through its scale and rotation, so a rotated overlay gets its
        // axis-aligned bounding box. The offset then moves that box into this layout's
        // coordinates.
        view.getMatrix().mapRect(box);
        box.offset(container.getLeft() + view.getLeft(), container.getTop() + view.getTop());
        return box;
    }

    private float deleteRadius() {
        // 10 dp in pixels.
        return 10 * getResources().getDisplayMetrics().density;
    }

    private boolean onDeleteMark(float x, float y) {
        RectF box = selectionBox();
        // The touch area is 1.5 times the drawn radius, about 15 dp from the box's top-left
        // corner.
        return box != null && Math.hypot(x - box.left, y - box.top) <= deleteRadius() * 1.5f;
    }

    // ---- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While editing is allowed every gesture is intercepted, so the overlay views never get
        // touches and all input arrives in onTouchEvent here. While it is prohibited the children
        // get the touches and onTouchEvent declines.
        return !prohibitEditing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (prohibitEditing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                twoFingers = false;
                // The delete mark is checked first, so touching it never starts a drag of the
                // overlay underneath.
                deleteTouched = onDeleteMark(downX, downY);
                touchTarget = deleteTouched ? null : hitTest(downX, downY);
                // With no target the gesture can only end as a tap, and a tap on empty space
                // clears the selection.
                if (touchTarget != null) rememberStart(touchTarget);
                // Every DOWN is claimed, even on empty space, so the matching UP arrives here.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The first finger may have landed outside every overlay. The pinch then acts on
                // the selected overlay.
                if (touchTarget == null && currentEditorBean != null && isOverlay(currentEditorBean)) {
                    touchTarget = currentEditorBean;
                }
                if (touchTarget != null && event.getPointerCount() >= 2) {
                    rememberStart(touchTarget);
                    Transform t = transformOf(touchTarget);
                    // Restart from the current place so the first finger's drag is kept.
                    startCx = t.cx;
                    startCy = t.cy;
                    // The spread and angle between the first two pointers. Later MOVEs scale and
                    // rotate relative to these.
                    startDistance = distance(event);
                    startAngle = angle(event);
                    twoFingers = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchTarget == null) return true;
                // Once a second finger has joined, MOVEs with only one finger left do nothing, so
                // lifting one finger doesn't turn the pinch into a jump.
                if (twoFingers && event.getPointerCount() >= 2) {
                    Transform t = transformOf(touchTarget);
                    float d = distance(event);
                    if (startDistance > 0f) {
                        // Scale follows the ratio of the finger spreads, kept between 0.2 and 5.
                        // For example, scale 1 with fingers 100 px then 250 px apart gives 2.5. A
                        // zero starting spread leaves the scale alone.
                        t.scale = clamp(startScale * d / startDistance, 0.2f, 5f);
                    }
                    // Adds the change in the fingers' angle, in degrees, with no limit.
                    t.rotation = startRotation + angle(event) - startAngle;
                    moved = true;
                    applyTransform(touchTarget);
                } else if (!twoFingers) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // Under the touch slop the gesture is still a tap. Once past it, moved stays
                    // true for the rest of the gesture.
                    if (!moved && Math.hypot(dx, dy) < touchSlop) return true;
                    moved = true;
                    Transform t = transformOf(touchTarget);
                    // Measured from the DOWN point, not the last MOVE, so rounding doesn't build
                    // up.
                    float[] c = moveCentre(startCx, startCy, dx, dy, videoRect.width(), videoRect.height());
                    t.cx = c[0];
                    t.cy = c[1];
                    applyTransform(touchTarget);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Deletion fires on UP however far the finger moved after touching the mark.
                if (deleteTouched) {
                    deleteTouched = false;
                    onDeleteTap();
                } else if (moved && touchTarget != null) {
                    recordMove(touchTarget);
                    // Dragging an overlay also selects it.
                    if (touchTarget != currentEditorBean) onTap(touchTarget);
                } else {
                    // Covers a tap with no movement. A tap on empty space reaches onTap as null
                    // and clears the selection.
                    onTap(touchTarget);
                }
                touchTarget = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still records a move that is already on screen, but it
                // changes no selection.
                if (moved && touchTarget != null) recordMove(touchTarget);
                touchTarget = null;
                return true;
            default:
                return true;
        }
    }

    /**
     * Selects the hit effect, or clears the selection when the tap hit nothing. With nothing
     * selected, an empty tap does nothing.
     */
    private void onTap(EditState hit) {
        if (hit != null) {
            setCurrentEditorBean(hit);
            if (effectSelectListener != null) effectSelectListener.onEffectSelected(hit);
        } else if (currentEditorBean != null) {
            setCurrentEditorBean(null);
            if (effectSelectListener != null) effectSelectListener.clearSelection();
        }
    }

    /** The delete mark: the selected overlay goes (the activity removes it from the project). */
    private void onDeleteTap() {
        EditState bean = currentEditorBean;
        if (bean == null) return;
        // The selection is cleared before the listeners run, so the effect no longer counts as
        // selected while it is being removed.
        setCurrentEditorBean(null);
        if (effectEditListener != null) effectEditListener.removeEffect(bean);
        if (effectSelectListener != null) effectSelectListener.clearSelection();
    }

    private void rememberStart(EditState target) {
        Transform t = transformOf(target);
        startCx = t.cx;
        startCy = t.cy;
        startScale = t.scale;
        startRotation = t.rotation;
    }

    /**
     * One MoveAction with the new place; its parent holds the old one, which an undo puts back.
     */
    private void recordMove(EditState target) {
        Transform t = transformOf(target);
        // Any change in scale or rotation makes the action a rotate; a pure drag makes it a move.
        boolean turned = t.scale != startScale || t.rotation != startRotation;
        // The parent is the reverse action: start and end swapped, carrying the old scale and
        // rotation. For example, a drag from cx 0.5 to 0.6 gives an action ending at 0.6 and a
        // parent ending at 0.5, which onActionApplied puts back.
        MoveAction old = new MoveAction();
        old.setTarget(target);
        old.setType(turned ? ActionType.TYPE_ROTATE : ActionType.TYPE_MOVE);
        old.setStartX(t.cx);
        old.setStartY(t.cy);
        old.setEndX(startCx);
        old.setEndY(startCy);
        old.setScaleX(startScale);
        old.setRotation(startRotation);
        MoveAction action = new MoveAction();
        action.setTarget(target);
        action.setType(old.getType());
        action.setStartX(startCx);
        action.setStartY(startCy);
        action.setEndX(t.cx);
        action.setEndY(t.cy);
        action.setScaleX(t.scale);
        action.setRotation(t.rotation);
        action.setParent(old);
        if (addActionListener != null) addActionListener.onAction(action);
    }

    /** The topmost visible overlay under (x, y), in this layout's coordinates. */
    private EditState hitTest(float x, float y) {
        // Newest first, which matches the drawing order in which later children sit on top.
        for (int i = targets.size() - 1; i >= 0; i--) {
            EditState target = targets.get(i);
            View view = targetViews.get(target.getIdentity());
            if (view == null || view.getVisibility() != VISIBLE) continue;
            // Brings the point into the view's own frame: subtract the container and view offsets,
            // then undo the view's matrix. A matrix that can't be inverted is skipped.
            float[] p = {x - container.getLeft() - view.getLeft(), y - container.getTop() - view.getTop()};
            Matrix inverse = new Matrix();
            if (!view.getMatrix().invert(inverse)) continue;
            inverse.mapPoints(p);
            // The edges count as inside.
            if (p[0] >= 0 && p[1] >= 0 && p[0] <= view.getWidth() && p[1] <= view.getHeight()) {
                return target;
            }
        }
        return null;
    }

    /**
     * The centre moved by (dx, dy) pixels, as fractions of the video area, kept inside it.
     * E.g. from 0.5 by 100 px in a 1000 px wide area gives 0.6.
     */
    static float[] moveCentre(float cx, float cy, float dx, float dy, int w, int h) {
        // An axis of zero size stays unchanged. For example, 0.5 + 700 / 1000 = 1.2 is clamped to
        // 1, the area's edge.
        float nx = w > 0 ? cx + dx / w : cx;
        float ny = h > 0 ? cy + dy / h : cy;
        return new float[]{clamp(nx, 0f, 1f), clamp(ny, 0f, 1f)};
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float distance(MotionEvent e) {
        // Uses only pointers 0 and 1, so a third finger has no effect.
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private static float angle(MotionEvent e) {
        // Degrees between -180 and 180, measured from pointer 0 to pointer 1.
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    // ---- helpers

    private static boolean isOverlay(EditState effect) {
        return effect instanceof OpacityEditorBean || effect instanceof StickerEditorBean;
    }

    private EditState findTarget(EditState effect) {
        if (effect == null) return null;
        for (EditState target : targets) {
            // Returns the shown object with that identity, which may be a different object from
            // the one the action holds.
            if (target.getIdentity() == effect.getIdentity()) return target;
        }
        return null;
    }

    private Transform transformOf(EditState effect) {
        // Creates and stores a default Transform on first use, so this never returns null.
        Transform t = transforms.get(effect.getIdentity());
        if (t == null) {
            t = new Transform();
            transforms.put(effect.getIdentity(), t);
        }
        return t;
    }

    private void applyTransform(EditState effect) {
        View view = targetViews.get(effect.getIdentity());
        if (view == null) return;
        Transform t = transformOf(effect);
        // A centre of 0.5 means no shift. For example, cx 0.6 in a 1000 px wide area moves the
        // view 100 px right of centre.
        view.setTranslationX((t.cx - 0.5f) * container.getWidth());
        view.setTranslationY((t.cy - 0.5f) * container.getHeight());
        view.setScaleX(t.scale);
        view.setScaleY(t.scale);
        view.setRotation(t.rotation);
        // Invalidates this layout as well, so the selection box follows the overlay.
        invalidate();
    }

    /** Shows what the bean holds: its text, colour and opacity, or its sticker bitmap. */
    private void bindContent(EditState effect, View view) {
        if (effect instanceof OpacityEditorBean && view instanceof TextView) {
            OpacityEditorBean bean = (OpacityEditorBean) effect;
            TextView textView = (TextView) view;
            textView.setText(bean.getText());
            textView.setTextColor(bean.getColor());
            // Opacity is treated as a percentage: for example, 40 gives alpha 0.4.
            textView.setAlpha(bean.getOpacity() / 100f);
            // An align of 0 is taken as centre. Any other value is passed on as Gravity flags.
            textView.setGravity(bean.getTextAlign() == 0 ? Gravity.CENTER : bean.getTextAlign());
            // A downloaded font's file, else a system family, else the default (so undo restores it).
            String fontKey = bean.getFontKey();
            String fontName = bean.getFontName();
            // The font key is used as a file path whenever a file exists at that path.
            if (!fontKey.isEmpty() && new File(fontKey).isFile()) {
                textView.setTypeface(Typeface.createFromFile(fontKey));
            } else {
                textView.setTypeface(fontName.isEmpty() ? Typeface.DEFAULT : Typeface.create(fontName, Typeface.NORMAL));
            }
        } else if (effect instanceof StickerEditorBean && view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(((StickerEditorBean) effect).getBitmap());
        }
    }

    /** Told when the tracks are set, so the activity can drop its loading state. */
    public interface Listener {
        void onTimelineChanged();
    }
}
