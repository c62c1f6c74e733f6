/*
 * Lets the user resize this linear layout's children by dragging ResizerView children placed
 * between them. A drag arrives as resizeBy, which copies each visible non-resizer child's current
 * size along the orientation axis and caps the drag at what one side can shrink and the other can
 * grow. It then spreads the change outward from the resizer, one child at a time, and writes the
 * results back. Children with a fixed pixel size get the new size; weighted children get new
 * weights in proportion to their new sizes. Each measure pass first hides resizers that have no
 * visible view to separate.
 */
package jp.branotix.nobapp.soundanalyzer.view.resizeable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import jp.branotix.nobapp.soundanalyzer.free.R;

public class ResizeableLinearLayout extends LinearLayoutCompat {
    /**
     * Pixels per dp, used to turn the 24dp default minimum into pixels.
     */
    private final float density;

    /**
     * Fallback minimum for children whose own minimum is 0, e.g. 48px at density 2.
     */
    private final int minChildSize;


    public static class ResizeableLayoutParams extends LinearLayoutCompat.LayoutParams {
        /**
         * Upper limit in pixels along the main axis, from the layout_maxSize attribute; 0 or less
         * means unlimited (see getMaxSize).
         */
        int maxSize;

        public ResizeableLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ResizeableLayout);
            maxSize = a.getDimensionPixelSize(R.styleable.ResizeableLayout_layout_maxSize, 0);
            a.recycle();
        }
        public ResizeableLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }


    public ResizeableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = getResources().getDisplayMetrics().density;
        minChildSize = (int)Math.ceil(density * 24);
    }
    private int getLayoutSizeAt(int index){
        return getLayoutSize(getChildAt(index));
    }

    private int getMainSizeAt(int index) {
        return getMainSize(getChildAt(index));
    }
    private float getWeightAt(int index){
        return getWeight(getChildAt(index));
    }

    /**
     * Resizers report 0 so they neither limit nor absorb a resize. A child with no minimum gets
     * minChildSize, capped by its maximum so the minimum never exceeds the maximum.
     */
    private int getMinSizeAt(int index) {
        if (isResizer(index)) {
            return 0;
        }
        View view = getChildAt(index);
        int size = isVertical() ? view.getMinimumHeight() : view.getMinimumWidth();
        if (size == 0) {
            return Math.min(minChildSize, getMaxSize(view));
        }
        return size;
    }

    private int getMaxSizeAt(int index) {
        if (isResizer(index)) {
            return 0;
        }
        return getMaxSize(getChildAt(index));
    }
    private int getMaxSize(View view){
        var maxSize = getResizeableParams(view).maxSize;
        if (maxSize <= 0) {
            maxSize = Integer.MAX_VALUE;
        }
        return maxSize;
    }

    private ResizeableLayoutParams getResizeableParams(View view){
        return (ResizeableLayoutParams)view.getLayoutParams();
    }

    private boolean isResizer(int index){
        return getChildAt(index) instanceof ResizerView;
    }
    private boolean isSized(int index){
        return getLayoutSizeAt(index) > 0;
    }
    private boolean isGone(int index){
        return index < 0 || getChildCount() <= index || getChildAt(index).getVisibility() == GONE;
    }

    /**
     * The min check comes first, so if min is above max the result is min.
     */
    private int clampTo(int value, int min, int max) {
        if (value <= min) {
            return min;
        }
        return Math.min(value, max);
    }


    // startIndexからdirectionの向きにあるViewを、最小サイズまで縮められる量の合計を返す。
    private int getShrinkSpace(int startIndex, int direction) {
        if (startIndex < 0 || getChildCount() <= startIndex) {
            return 0;
        }
        // Resizers and gone views contribute nothing but do not stop the walk.
        if (isResizer(startIndex) || isGone(startIndex)) {
            return getShrinkSpace(startIndex + direction, direction);
        }
        int min = getMinSizeAt(startIndex);
        int following = getShrinkSpace(startIndex + direction, direction);

        // For example, children of 100px and 80px with minimums of 48px give 52 + 32 = 84.
        return getMainSizeAt(startIndex) - min + following;
    }
    // startIndexからdirectionの向きにあるViewを、最大サイズまで広げられる量の合計を返す。上限がない場合はInteger.MAX_VALUE。
    private int getGrowSpace(int startIndex, int direction){
        if (startIndex < 0 || getChildCount() <= startIndex){
            return 0;
        }
        if (isResizer(startIndex) || isGone(startIndex)) {
            return getGrowSpace(startIndex + direction, direction);
        }
        if (isGone(startIndex)) {
            return 0;
        }
        // A single unbounded child makes the whole side unbounded, so the walk stops there without
        // adding.
        int result = getMaxSizeAt(startIndex);
        if (result == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int following = getGrowSpace(startIndex + direction, direction);
        if (following == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return result - getMainSizeAt(startIndex) + following;
        }
    }

    private void setSizeAt(int index, int size){
        setLayoutSize(getChildAt(index), size);
    }
    private void setChildWeight(int index, float weight){
        setWeight(getChildAt(index), weight);
    }

    // Resizerは、直前のResizer以降に表示中のViewがある場合のみ表示する。
    // 末尾まで表示中のViewがなければ、最後に表示したResizerを非表示にする。
    private void updateVisibility(int startIndex, boolean hasVisibleView, int lastResizerIndex) {
        // Example: children [A, R1, B(gone), R2, C] keep R1 visible and hide R2, because only the
        // gone B follows R1. With [A, R1, B(gone)], the walk ends with nothing visible, so R1 is
        // hidden at the end.
        if (startIndex < getChildCount()) {
            View child = getChildAt(startIndex);
            if (isResizer(startIndex)) {
                child.setVisibility(hasVisibleView ? View.VISIBLE : View.GONE);
                // The flag is reset so the next resizer needs a visible view after this one;
                // lastResizerIndex only moves to resizers that were shown.
                updateVisibility(startIndex + 1, false, hasVisibleView ? startIndex : lastResizerIndex);
            } else {
                updateVisibility(startIndex + 1,
                        hasVisibleView || child.getVisibility() != GONE, lastResizerIndex);
            }
        } else if (!hasVisibleView && lastResizerIndex >= 0){
            getChildAt(lastResizerIndex).setVisibility(View.GONE);
        }
    }


    // 指定の差分を、startIndexからdirectionの向きに順に各Viewへ分散させる。
    // 最小・最大サイズで吸収しきれなかった分は、さらに先のViewへ持ち越す。
    private void distributeDelta(int[] mainSizes, int startIndex, int direction, int delta) {
        if (delta == 0) {
            return;
        }

        if (startIndex < 0 || mainSizes.length <= startIndex){
            return;
        }
        // Entries are the sizes copied in resizeBy, so the array index matches the child index.
        int prev = mainSizes[startIndex];
        // -1は対象外のView（非表示またはResizer）なので、スキップする。
        if (prev < 0) {
            distributeDelta(mainSizes, startIndex + direction, direction, delta);
            return;
        }
        int next = prev + delta;
        // Example: size 100, delta -30, minimum 80 gives 80; the remaining -10 is carried to the
        // next child.
        next = clampTo(next, getMinSizeAt(startIndex), getMaxSizeAt(startIndex));
        mainSizes[startIndex] = next;
        delta -= next - prev;

        distributeDelta(mainSizes, startIndex + direction, direction, delta);
    }

    protected void resizeBy(ResizerView resizerView, float deltaX, float deltaY) {
        // Only the component along the layout's orientation moves the boundary.
        int delta = Math.round(isVertical() ? deltaY : deltaX);
        if (delta == 0) {
            return;
        }

        int[] mainSizes = new int[getChildCount()];
        for (int i = 0; i < mainSizes.length; i++) {
            // -1 marks entries that distributeDelta and the write-back loops skip.
            mainSizes[i] = isGone(i) || isResizer(i) ? -1 : getMainSizeAt(i);
        }
        int index = indexOfChild(resizerView);

        int direction = delta < 0 ? -1 : 1;

        if (direction < 0) {
            // resizerより前（インデックスが小さい側）のViewが縮小する場合
            int shrinkSize = getShrinkSpace(index, -1);
            int growSize = getGrowSpace(index, 1);
            // Capping delta at both spaces keeps the two sides equal, so the total size of the
            // children is unchanged.
            delta = Math.min(Math.abs(delta), Math.min(shrinkSize, growSize));
            distributeDelta(mainSizes, index, -1, -delta);
            distributeDelta(mainSizes, index, 1, delta);
        } else {
            // resizerより後（インデックスが大きい側）のViewが縮小する場合
            int growSize = getGrowSpace(index, -1);
            int shrinkSize = getShrinkSpace(index, 1);
            delta = Math.min(Math.abs(delta), Math.min(shrinkSize, growSize));
            distributeDelta(mainSizes, index, -1, delta);
            distributeDelta(mainSizes, index, 1, -delta);
        }

        float weightSum = 0;
        int mainSizeSum = 0;
        for (int i = 0; i < mainSizes.length; i++) {
            final var mainSize = mainSizes[i];
            if (mainSize < 0) {
                continue;
            }
            // A positive layout size marks a child with a fixed pixel size. A size of 0,
            // match_parent or wrap_content counts as weighted.
            if (isSized(i)) {
                setSizeAt(i, mainSize);
            } else {
                mainSizeSum += mainSize;
                weightSum += getWeightAt(i);
            }
        }
        for (int i = 0; i < mainSizes.length; i++) {
            final var mainSize = mainSizes[i];
            if (mainSize < 0) {
                continue;
            }
            if (! isSized(i)) {
                // The weights keep their old total but follow the new sizes. For example, two
                // children with weight 1 each and new sizes 100 and 300 get 2*100/400 = 0.5 and
                // 1.5.
                setChildWeight(i, mainSize * weightSum / mainSizeSum);
            }
        }
    }

    protected boolean isVertical(){
        return getOrientation() == LinearLayout.VERTICAL;
    }
    private int getMainSize(View view){
        return isVertical() ? view.getHeight() : view.getWidth();
    }
    public void setWeight(View child, float weight){
        LinearLayout.LayoutParams lp = (ResizeableLayoutParams)child.getLayoutParams();

        lp.weight = weight;
        if (isVertical()) {
            // A zero main-axis dimension lets the weight alone decide the child's size.
            lp.height = 0;
        } else {
            lp.width = 0;
        }
        child.setLayoutParams(lp);
    }

    public void setLayoutSize(View child, int size){
        if (child instanceof ResizerView){
            return;
        }
        LinearLayout.LayoutParams lp = getResizeableParams(child);
        if (isVertical()){
            lp.height = size;
        } else {
            lp.width = size;
        }
        // Clearing the weight stops the layout from handing the child extra space beyond the fixed
        // size.
        lp.weight = 0;

        child.setLayoutParams(lp);
    }
    public float getWeight(View child){
        ResizeableLayoutParams lp = getResizeableParams(child);
        return lp.weight;
    }
    public int getLayoutSize(View child){
        ResizeableLayoutParams lp = getResizeableParams(child);
        return isVertical() ? lp.height : lp.width;
    }

    /**
     * All three generators return ResizeableLayoutParams, so the casts in getResizeableParams and
     * setWeight succeed for any child.
     */
    @Override
    protected LinearLayoutCompat.LayoutParams generateDefaultLayoutParams() {
        return new ResizeableLayoutParams(super.generateDefaultLayoutParams());
    }
    @Override
    public LinearLayoutCompat.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ResizeableLayoutParams(getContext(), attrs);
    }

    @Override
    protected LinearLayoutCompat.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ResizeableLayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before measuring, so hidden resizers take no space in this same pass.
        updateVisibility(0, false, -1);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
