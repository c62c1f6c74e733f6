/*
 * Shows help over part of the screen: create attaches a hidden FrameLayout overlay filling the
 * given parent, addTip and attachTip chain in labels or ready-made tip views, show fades it in,
 * and a tap, hide or dismissCurrent removes it. On layout the overlay places each label beside its
 * target's window rectangle, and an ArrowView child draws a triangle at each target on the label's
 * side. Only a weak reference to the overlay is kept, so most calls stop acting once it has been
 * collected. A static current instance is tracked, and showing one hides the previous one at once.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.branotix.nobapp.soundanalyzer.free.R;

public class HelpTips {
    /**
     * show passes the target views that are still reachable right after starting the fade-in, and
     * hide(false) calls onHidden after detaching the overlay.
     */
    interface OverlayListener {
        void onHidden();
        void onShown(List<View> targetViews);
    }

    /**
     * Weak, so this reference alone does not keep the overlay alive; the parent holds it until
     * hide detaches it, and afterwards get() may return null, which turns most methods into
     * no-ops.
     */
    private final WeakReference<OverlayLayout> overlay_ref;

    private HelpTips(Context context, ViewGroup parent) {
        OverlayLayout overlay = createOverlay(context, parent);
        overlay_ref = new WeakReference<>(overlay);
    }

    static public HelpTips create(Context context, ViewGroup parent) {
        return new HelpTips(context, parent);
    }

    /**
     * The overlay starts GONE with 10 px padding and is appended to parent; the params that
     * addView generated for that parent are widened to MATCH_PARENT both ways and set again so the
     * new size applies. Setting a click listener also makes the overlay clickable, so it takes the
     * taps that land on it.
     */
    private OverlayLayout createOverlay(Context context, ViewGroup parent) {
        final OverlayLayout overlay = new OverlayLayout(context);
        overlay.setPadding(10, 10, 10, 10);
        overlay.setVisibility(View.GONE);
        overlay.setBackgroundColor(ContextCompat.getColor(context, R.color.help_background));
        parent.addView(overlay);
        ViewGroup.LayoutParams params = overlay.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        overlay.setLayoutParams(params);
        overlay.setOnClickListener(view -> onOverlayClicked(overlay, view));
        return overlay;
    }

    /**
     * Both positions are window coordinates, read one after the other into the same array, and the
     * difference is written back; a view at (300, 500) inside a header at (0, 200) yields (300,
     * 300).
     */
    static private void relativeLocation(View view, View header, int[] location) {
        view.getLocationInWindow(location);
        int view_x = location[0];
        int view_y = location[1];
        header.getLocationInWindow(location);
        int header_x = location[0];
        int header_y = location[1];
        location[0] = view_x - header_x;
        location[1] = view_y - header_y;
    }

    /** 表示されている説明を非表示にする。 */
    static public synchronized void dismissCurrentNoAnimation() {
        dismissCurrent(false);
    }

    /** アニメーションの有無を指定して表示されている説明を非表示にする。 */
    static public synchronized void dismissCurrent(boolean animating) {
        if (current != null) {
            current.hide(animating);
        }
    }

    /**
     * False if the view or any ancestor View is not VISIBLE or has alpha 0; the walk returns true
     * at the first parent that is not a View, so a detached view that is itself visible also
     * counts as shown.
     */
    static private boolean isShown(View view) {
        if (view == null) {
            return false;
        }
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return false;
        }
        final ViewParent parent = view.getParent();
        if (parent instanceof View) {
            return isShown((View)parent);
        }
        return true;
    }

    /**
     * Aligns view within the overlay's padded area by a fraction of the free space, 0 for the
     * start and 1 for the end, then adds the offset. With 980 px available and a view 200 px wide,
     * 780 px are free, so align_x 0.5 and offset_x 20 give 410. The result is clamped to [0, free
     * space]; when the view is larger than the area, the negative upper bound wins.
     */
    static private void positionTarget(OverlayLayout overlay, View view, float align_x, int offset_x, float align_y, int offset_y) {
        final int available_width = overlay.getWidth() - overlay.getPaddingLeft() - overlay.getPaddingRight();
        final int available_height = overlay.getHeight() - overlay.getPaddingTop() - overlay.getPaddingBottom();
        // 水平方向・垂直方向の位置を決める。
        final int x = Math.round((available_width - view.getWidth()) * align_x) + offset_x;
        final int y = Math.round((available_height - view.getHeight()) * align_y) + offset_y;
        final int left = Math.min(Math.max(x, 0), available_width - view.getWidth());
        final int top = Math.min(Math.max(y, 0), available_height - view.getHeight());
        // Params set here before with the same margins are kept: new ones request another layout
        // pass, which would call this again without end.
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (current.gravity == (Gravity.LEFT | Gravity.TOP) && current.leftMargin == left && current.topMargin == top) return;
        }
        final FrameLayout.LayoutParams layout_params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.LEFT | Gravity.TOP);
        layout_params.leftMargin = left;
        layout_params.topMargin = top;
        view.setLayoutParams(layout_params);
    }

    private void onTipClicked(View view) {
        hide(true);
    }

    private void onOverlayClicked(OverlayLayout overlay, View view) {
        // 後のviewサブクラスのclickedトリガを防ぐ為、Overlay側のリスナーを無効化する。
        overlay.setOnClickListener(null);
        // 表示されている情報を消去
        hide(true);
    }


    private OverlayLayout getOverlay() {
        return overlay_ref.get();
    }

    private ViewGroup getOverlayParent() {
        OverlayLayout overlay = getOverlay();
        if (overlay != null) {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                return (ViewGroup)parent;
            }
        }
        return null;
    }

    static private HelpTips current = null;

    /**
     * Hides the previous instance without animation before taking its place, so only one instance
     * is registered at a time.
     */
    static private synchronized void setCurrent(HelpTips current) {
        if (HelpTips.current != null) {
            HelpTips.current.hide(false);
        }
        HelpTips.current = current;
    }

    /**
     * Clears only when tips is still the registered one, so an instance hidden after a newer one
     * was shown leaves the newer registration alone.
     */
    static private synchronized void clearCurrent(HelpTips tips) {
        if (current == tips) {
            current = null;
        }
    }

    public HelpTips addTipAt(View target, Side side, int msg_id) {
        return addTip(target, side, 0, 0, msg_id);
    }

    /**
     * Targets failing isShown are dropped without notice, so they get no label and no arrow; this
     * is returned for chaining either way.
     */
    public HelpTips addTip(View target, Side side, int offset_x, int offset_y, int msg_id) {
        final OverlayLayout overlay = getOverlay();
        if (overlay != null) {
            overlay.addTarget(target, side, offset_x, offset_y, msg_id);
        }
        return this;
    }

    public HelpTips attachTip(View tip, float align_x, float align_y, int offset_x, int offset_y) {
        return attachTipWithOptions(tip,align_x, align_y, offset_x, offset_y, false);
    }

    /**
     * Adds a ready-made tip view placed by fractions of the free space (see positionTarget). With
     * closeable, overlay taps no longer dismiss, and only a tap on this tip starts the fade-out.
     */
    public HelpTips attachTipWithOptions(View tip, float align_x, float align_y, int offset_x, int offset_y, boolean closeable) {
        final OverlayLayout overlay = getOverlay();
        if (overlay != null) {
            // Repositions the tip on every layout pass, since its size is only known after
            // measurement; hide removes the listener.
            tipLayoutListener = () -> positionTarget(overlay, tip, align_x, offset_x, align_y, offset_y);
            tip.getViewTreeObserver().addOnGlobalLayoutListener(tipLayoutListener);
            overlay.addView(tip);
            if (closeable) {
                // Clearing the listener leaves the overlay clickable, so taps outside the tip are
                // still taken by it but do nothing.
                overlay.setOnClickListener(null);
                tip.setOnClickListener(view -> onTipClicked(view));
            }
        }
        return this;
    }

    /**
     * With animating, fades the overlay to alpha 0 over 300 ms and runs hide(false) when the fade
     * ends. Without it, this instance is unregistered if it is current, the overlay is detached
     * from its parent and the listener gets onHidden.
     */
    public void hide(boolean animating) {
        final OverlayLayout overlay = getOverlay();
        if (overlay == null) return;
        if (animating) {
            ViewCompat.animate(overlay)
                    .setDuration(300)
                    .alpha(0.0f)
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            hide(false);
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                        }

                    })
                    .start();
        } else {
            clearCurrent(this);
            final ViewGroup overlay_parent = getOverlayParent();
            if (overlay_parent != null) {
                overlay_parent.getViewTreeObserver().removeOnGlobalLayoutListener(tipLayoutListener);
                overlay_parent.removeView(overlay);
            }
            if (listener != null) {
                listener.onHidden();
            }
        }
    }

    private HelpTips.OverlayListener listener = null;
    private ViewTreeObserver.OnGlobalLayoutListener tipLayoutListener = null;
    /**
     * Registers this instance as current, hiding any other, then fades the overlay from alpha 0 to
     * 1 over 300 ms and passes the live target views to the listener without waiting for the fade.
     * setListener(null) drops an end listener left on this view's animator by an earlier animated
     * hide, which would otherwise detach the overlay when this fade ends.
     */
    public void show(HelpTips.OverlayListener listener) {
        setCurrent(this);
        final OverlayLayout overlay = getOverlay();
        if (overlay == null) return;
        this.listener = listener;
        overlay.setAlpha(0);
        overlay.setVisibility(View.VISIBLE);
        ViewCompat.animate(overlay)
                .setDuration(300)
                .alpha(1.0f)
                .setListener(null)
                .start();
        if (listener != null) {
            listener.onShown(overlay.getTargetViews());
        }
    }

    static private class OverlayLayout extends FrameLayout {
        private final List<HelpTarget> targets = new ArrayList<>();
        private ArrowView arrow;

        public OverlayLayout(Context context) {
            super(context);
            setup(context);
        }

        /**
         * The themed context applies the AnalyzerHelpTip style. Inserting at targets.size(), read
         * before the target is added, keeps the labels as the first children in add order, ahead
         * of the arrow and attached tip views, which therefore draw over them.
         */
        private TextView createTipText(int msg_id) {
            final AppCompatTextView view = new AppCompatTextView(new ContextThemeWrapper(getContext(), R.style.AnalyzerHelpTip));
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setText(msg_id);
            addView(view, targets.size());
            return view;
        }

        private void setup(Context context) {
            // オーバーレイ表示が有効になるよう描画を許可する
            setWillNotDraw(false);
            // アクションボタンの矢印を表示するインスタンスをsubViewへ追加
            arrow = new ArrowView(context, null, 0);
            addView(arrow);
        }

        /**
         * Places the label in the overlay's padded coordinates: Right puts its left edge on the
         * target's right edge, Left puts its right edge on the target's left edge, and any other
         * side centers it; Bottom, Top and the rest work the same way vertically. For a target
         * spanning x 100 to 150 and a label 80 px wide, Right gives 150, Left gives 20 and
         * centering gives round(170 / 2.0) = 85. A collected target hides its label instead.
         */
        private void layoutTip(HelpTarget tip) {
            View target = tip.getView();
            View label = tip.label;
            if (target == null) {
                label.setVisibility(GONE);
                return;
            }
            final int[] relative_xy = new int[2];
            relativeLocation(target, this, relative_xy);
            final int target_left = relative_xy[0] - getPaddingLeft();
            final int target_top = relative_xy[1] - getPaddingTop();
            final int target_right = target_left + target.getWidth();
            final int target_bottom = target_top + target.getHeight();
            final int label_width = label.getWidth();
            final int label_height = label.getHeight();
            final int layout_width = getWidth() - getPaddingLeft() - getPaddingRight();
            final int layout_height = getHeight() - getPaddingTop() - getPaddingBottom();
            // 水平方向・垂直方向の位置を決める。
            int x, y;
            switch (tip.side) {
                case Right: // 右側にTIPS（ターゲットの右端の位置をベース）。
                    x = target_right;
                    break;
                case Left: // 左側にTIPS（ターゲットの左端の位置-TIPSの幅をベース）。
                    x = target_left - label_width;
                    break;
                default: // 左右中央は、ターゲットとTIPSの重心をベースにする。
                    x = Math.round(((target_left + target_right) - label_width) / 2.0f);
                    break;
            }
            // The offset is added before clamping to [0, layout_width - label_width], so it cannot
            // push the label past the left edge; a label wider than the area gets the negative
            // bound.
            final int left = Math.min(Math.max(x + tip.offset_x, 0), layout_width - label_width);
            switch (tip.side) {
                case Bottom: // 下側にTIPS（ターゲットの下端の位置をベース）。
                    y = target_bottom;
                    break;
                case Top: // 上側にTIPS（ターゲットの上端の位置-TIPSの高さをベース）。
                    y = target_top - label_height;
                    break;
                default: // 上下中央は、ターゲットとTIPSの重心をベースにする。
                    y = Math.round(((target_top + target_bottom) - label_height) / 2.0f);
                    break;
            }
            final int top = Math.min(Math.max(y + tip.offset_y, 0), layout_height - label_height);
            // 設定
            final LayoutParams layout_params =
                    new LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.LEFT | Gravity.TOP);
            layout_params.leftMargin = left;
            layout_params.topMargin = top;
            label.setLayoutParams(layout_params);
        }

        public void addTarget(View target, Side side, int offset_x, int offset_y, int msg_id) {
            if (!HelpTips.isShown(target)) return;
            final TextView label = createTipText(msg_id);
            final HelpTarget helpTarget = new HelpTarget(target, side, offset_x, offset_y, label);
            targets.add(helpTarget);
            arrow.addTarget(helpTarget);
        }

        /**
         * Returns a new list in add order; collected targets are left out, so it can be shorter
         * than the number of tips added.
         */
        public List<View> getTargetViews() {
            List<View> views = new ArrayList<>();
            for (HelpTarget target : targets) {
                View view = target.getView();
                if (view != null) {
                    views.add(view);
                }
            }
            return views;
        }

        /**
         * Labels are repositioned only when the overlay's own frame changed, so the layout
         * requested by their new params does not repeat layoutTip while the size stays the same.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // レイアウトが変更された場合、アクションボタンを説明するテキストの
            // レイアウトサイズ・位置を変更します。
            if (changed) {
                for (HelpTarget tip : targets) {
                    layoutTip(tip);
                }
            }
            // シェブロンを最前面（一番上の z-order）に配置。（表示を可能にする。）
            arrow.bringToFront();
        }
    }

    static private class ArrowView extends View {
        /**
         * Shared with onDraw under the list's own monitor; addTarget refuses a duplicate by
         * reference, since HelpTarget keeps Object equality.
         */
        private final List<HelpTarget> targets = new ArrayList<>();
        private final Paint paint = new Paint();
        private final Path path = new Path();
        private final Matrix matrix = new Matrix();
        private final int[] relative_xy = new int[2];
        public ArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
        /**
         * The triangle's point sits 35 px inside the target's edge on the label's side, centered
         * along that edge, with its body reaching out toward the label. A Right target at x 100
         * and 200 px wide puts the point at x 265; after translation the body spans x 268.5 to
         * 310.5, 15.75 px above and below the target's vertical center.
         */
        private void drawArrow(HelpTarget tip, Canvas canvas) {
            if (tip.side == Side.Center) return; // no need to draw an arrow
            View view = tip.getView();
            if (view == null) return;
            // 配置するviewの座標と保持。オーバーレイ内の座標に変換。
            relativeLocation(view, this, relative_xy);
            int target_x = relative_xy[0];
            int target_y = relative_xy[1];
            // 水平方向・垂直方向に応じ目標の中心からオフセットする。
            // アンカーからターゲットの方向に向くようにする。
            switch (tip.side) {
                case Left:
                    target_x += 35;
                    break;
                case Right:
                    target_x += view.getWidth() - 35;
                    break;
                case Top:
                case Bottom:
                    target_x += view.getWidth() / 2;
                    break;
            }
            // Left and Right arrows shift only by offset_x, and Top and Bottom arrows only by
            // offset_y, along the axis on which the label sits.
            if (tip.side.horizontal) {
                target_x += tip.offset_x;
            }
            switch(tip.side) {
                case Top:
                    target_y += 35;
                    break;
                case Bottom:
                    target_y += view.getHeight() - 35;
                    break;
                case Left:
                case Right:
                    target_y += view.getHeight() / 2;
                    break;
            }
            if (tip.side.vertical) {
                target_y += tip.offset_y;
            }
            // 先端を原点付近に置いた右向きの三角形
            path.reset();
            // Before rotation the point is at (3.5, 0) and the 31.5 px base is at x 45.5, so the
            // body lies to the right of the point.
            path.moveTo(3.5f, 0);
            path.lineTo(45.5f, -15.75f);
            path.lineTo(45.5f, 15.75f);
            path.close();

            // The angle turns the body toward the label: 0 keeps it on the right for Right, 180
            // sends it left, and with y growing downward 90 sends it down for Bottom and 270 up
            // for Top.
            final float angle;
            switch (tip.side) {
                case Left:
                    angle = 180.0f;
                    break;
                case Top:
                    angle = 270.0f;
                    break;
                case Right:
                    angle = 0.0f;
                    break;
                case Bottom:
                    angle = 90.0f;
                    break;
                default:
                    angle = 0.0f;
                    break;
            }
            matrix.reset();
            matrix.setRotate(angle);
            // Rotation about the origin happens before the translation, so the point stays next to
            // (target_x, target_y) for every angle.
            matrix.postTranslate(target_x, target_y);
            path.transform(matrix);
            paint.reset();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(180, 40, 50));

            canvas.drawPath(path, paint);
        }

        public void addTarget(HelpTarget helpTarget) {
            synchronized (targets) {
                if (!targets.contains(helpTarget)) {
                    targets.add(helpTarget);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            synchronized (targets) {
                for (HelpTarget tip : targets) {
                    drawArrow(tip, canvas);
                }
            }
        }
    }

    /**
     * Fields are fixed at construction; the target is held weakly so the overlay does not keep it
     * alive, and once it is collected the label is hidden, the arrow is skipped and the view is
     * left out of getTargetViews.
     */
    static private class HelpTarget {
        final WeakReference<View> view_ref;
        final Side side;
        final int offset_x;
        final int offset_y;
        final View label;
        HelpTarget(View view, Side side, int offset_x, int offset_y, View label) {
            this.view_ref = new WeakReference<>(view);
            this.side = side;
            this.offset_x = offset_x;
            this.offset_y = offset_y;
            this.label = label;
        }
        public View getView() {
            return view_ref.get();
        }
    }

    /**
     * dRow and dColumn give the row and column direction of the side; Center has neither.
     */
    enum Side {
        Top(-1, 0),
        Left(0, -1),
        Right(0, 1),
        Bottom(1, 0),
        Center(0, 0);

        final int dRow;
        final int dColumn;
        /**
         * horizontal is true only for Left and Right, vertical only for Top and Bottom, and both
         * are false for Center; drawArrow uses them to choose which offset moves the arrow.
         */
        final boolean horizontal;
        final boolean vertical;

        Side(int dRow, int dColumn) {
            this.dRow = dRow;
            this.dColumn = dColumn;
            this.horizontal = (dColumn != 0);
            this.vertical = (dRow != 0);
        }
    }
}
