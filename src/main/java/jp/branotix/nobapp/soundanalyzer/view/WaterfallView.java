/*
 * Draws a spectrogram that scrolls down one row per spectrum. pushSpectrum copies each spectrum,
 * counts the frame and queues updateWaterfall on a single-thread executor. That update shifts the
 * pixel history down a row, maps bins to columns on a blend of linear and log frequency, colors
 * them by level within the shifted decibel range, and writes the bitmap. onDraw stretches the
 * bitmap by rowHeight beside a label strip and adds a time grid and a cached decibel scale.
 * Buffers and frameCount are shared across threads under the view's lock.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import capture.CaptureAwareView;
import jp.branotix.nobapp.soundanalyzer.free.R;

/**
 * スペクトグラムを滝状(ウォーターフォール)に降下させて表示します。
 */
public class WaterfallView extends View implements CaptureAwareView {

    /**
     * ログスケールの比率
     */
    private float logScaleRatio = 1.0f;

    /**
     * 表示する周波数帯 (全帯域に対する比率)
     */
    public float[] range = {0.0f, 1.0f};

    /**
     * デシベル範囲
     */
    private final DecibelRange decibelRange = new DecibelRange(-50, -10) {
        // Runs on each real change of min, max or shift, on whichever thread made it. It
        // re-renders the label cache when needed, then notifies the listener.
        @Override
        protected void onChanged() {
            // 非同期で表示更新
            refreshLabels();
            rangeChangeListener.onRangeChanged();
        }
    };

    /**
     * この時刻(ミリ秒)まで表示更新を抑制します
     */
    private long holdUntil;

    /**
     * ラベル表示用のデシベルシフト量
     */
    private float decibelShiftForLabel;
    /**
     * Frames per second, used only to turn frame counts into seconds on the time axis; e.g. 45
     * frames make 1 s.
     */
    private float expectedFrameRate = 45.0f;

    /**
     * Never null: both the constructor and setOnDecibelRangeChangeListener substitute an empty
     * listener.
     */
    private OnDecibelRangeChangeListener rangeChangeListener;

    /**
     * ジェスチャー検出
     */
    private final GestureDetectorCompat gestureDetector;

    /**
     * This is set in a field initializer, so it is ready before the constructor body reads it for
     * the default of labelTextSize.
     */
    final float density = getResources().getDisplayMetrics().density;

    /**
     * ラベル文字の基準サイズ(ピクセル)
     */
    private final float labelTextSize;

    /**
     * 1行の高さ (ピクセル)
     */
    private float rowHeight = toPixels(2.0f);

    /**
     * ラベルの大きさの倍率
     */
    private float textSizeRatio = 1.0f;

    /**
     * 時間軸の目盛の候補          (秒)
     */
    private static final float[] STEPS = {1, 5, 10, 30, 60};  // 1秒, 5秒, 10秒, 30秒, 1分

    /**
     * カラーマップ
     */
    private ColorMap colorMap = ColorMap.defaultMap;

    /**
     * 追加のカラーマップを使用する場合に true
     */
    boolean optionalColorMapsEnabled = false;

    /**
     * ダブルタップでカラーマップを変更する場合に真
     */
    boolean toggleColorMapByDoubleTap = false;

    /**
     * 表示更新用のハンドラ(メインスレッド以外から描画更新する場合に使用)
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 最新のスペクトル
     *                          null は未設定を示します
     */
    private float[] spectrum = null;

    /**
     * 描画更新用のスレッド
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 表示開始からのフレーム数
     */
    private int frameCount = 0;

    /**
     * ウォーターフォール表示用Bitmap
     */
    private Bitmap bitmap = null;

    /**
     * bitmap のピクセル値
     */
    private int[] pixels = null;

    /**
     * 計算中のスペクトル
     */
    private float[] columnValues = null;

    /**
     * Bitmap の高さ変更を待ち始めた時刻
     */
    private Long pendingSince = null;

    // 変数定義 ------------------------------------------------------------------------------------

    /**
     * 左端に表示するラベル領域の基準幅(ピクセル)
     */
    private final int labelWidth;

    /**
     * Cached labels
     */
    private final AxisLabelCache labelCache = new AxisLabelCache();
    /**
     * 拡大・シフト用行列
     */
    private final Matrix matrix = new Matrix();

    /**
     * 描画に使用するペイント要素
     */
    private final Paint linePaint = new Paint();

    /**
     * 描画に使用するペイント要素
     */
    private final Paint textPaint;

    // -------------------------------------------------------------------------------------------

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     *
     */
    public WaterfallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Uses translucent white (alpha 0x40) one-pixel lines, so a line drawn twice at the same y
        // looks brighter.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.0f);
        linePaint.setColor(0x40FFFFFF);

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.MONOSPACE);
        // Right alignment lets drawGrid place each time label by its right edge.
        textPaint.setTextAlign(Paint.Align.RIGHT);

        // Long.MIN_VALUE means no hold is active, so updateWaterfall is never held back until
        // setCaptureTime is called.
        holdUntil = Long.MIN_VALUE;
        decibelShiftForLabel = 0.0f;

        // GestureListener reads density and the label width from this view; density is already set
        // because field initializers run before this body.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener(this));
        rangeChangeListener = () -> {};

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaterfallView, defStyle, 0);
        // A label width of 0 leaves the whole view to the waterfall.
        labelWidth = a.getDimensionPixelSize(R.styleable.WaterfallView_labelWidth, 0);    // デフォルトは0
        labelTextSize = a.getDimension(R.styleable.WaterfallView_labelTextSize, density * 12);  // デフォルトは12 dp
        // Both values are final once read here, and the TypedArray is recycled right after.
        a.recycle();
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
    public WaterfallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Waterfall表示エリアを除いた、左端に表示するラベルの幅(ピクセル)を返します。
     * @return コンストラクタで設定された labelWidth にラベルの大きさの係数をかけて算出した幅
     */
    final int getScaledLabelWidth() {
        // E.g. labelWidth 60 px at ratio 1.5 gives 90 px. This width is also taken off the
        // waterfall bitmap's width.
        return Math.round(labelWidth * textSizeRatio);
    }

    /**
     * 新しくBitmap領域を用意する必要があるかどうか判断します。
     *   ・画面幅が変わったら新しい領域が必要
     *   ・高さだけが変わった場合は一定時間待ってから新しい領域を用意します
     * @return 新しくBitmap領域が必要かどうか
     */
    private boolean needsReallocation(Bitmap bitmap, int width, int height) {
        // The first allocation, or a width change, needs new storage at once and cancels any
        // pending height wait.
        if (bitmap == null || bitmap.getWidth() != width) {
            pendingSince = null; // Reset the pending resize
            return true;
        }
        // Here height is a row count, not pixels.
        if (bitmap.getHeight() == height) {
            pendingSince = null; // Reset the pending resize
            return false;
        }
        // So there are different heights, i.e. heights are changing.
        final long nowMs = System.currentTimeMillis();
        // The first mismatching call only starts the timer; the old bitmap is kept and drawn until
        // the wait ends.
        if (pendingSince == null) {
            pendingSince = nowMs; // delay the waterfall resizing
            return false;
        }
        // Wait longer when the waterfall height is shrinking than when it is growing bigger
        final long waitMs = bitmap.getHeight() < height ? 500 : 5000;
        // E.g. rows growing from 100 to 150 reallocate on the first frame at least 500 ms after
        // the change was seen, while shrinking waits 5000 ms. If the height returns to the old
        // value in the meantime, the equal-height branch resets the timer.
        if (nowMs - pendingSince < waitMs) {
            return false; // it is still time to wait, let's wait...
        }
        pendingSince = null;
        return true;
    }

    /**
     * 画面を埋めるのに必要な行数を返します。
     * @return 画面を埋めるのに必要な行数
     */
    private int getRowCount() {
        // Rounds up so a partial row covers the bottom edge; e.g. 900 px at 6 px per row gives 150
        // rows, and 901 px gives 151.
        return (int) Math.ceil(getHeight() / rowHeight);
    }

    /**
     * 時間軸ラベルの縦幅を返します。
     * @return 時間軸ラベルの縦幅
     */
    private float getTextSize() {
        return labelTextSize * textSizeRatio;
    }

    /**
     * ウォーターフォールのBitmap領域を更新します。
     */
    private void updateWaterfall() {
        // Holds the view's lock for the whole update, so clear, pushSpectrum, remapColors, the
        // color transition and drawForCapture never see half-updated buffers.
        synchronized (this) {
            // The bitmap has one pixel per column to the right of the label strip and one per row;
            // drawForCapture stretches rows to rowHeight.
            final int width = getWidth() - getScaledLabelWidth();
            int height = getRowCount();
            // Also catches a label strip wider than the view, which makes width negative; clear
            // then drops the buffers.
            if (width*height <= 0) {
                clear();
                return;  // 幅または高さが0の場合は何もしない
            }
            if (needsReallocation(bitmap, width, height)) {
                final int[] newPixels = new int[width * height];
                // Old rows are copied one row down, which keeps the history and leaves row 0 for
                // the new spectrum; rows beyond the new height are dropped. E.g. width 100 growing
                // from 50 to 80 rows copies 5000 values to offset 100. After a width change, the
                // history starts as all-zero, transparent pixels.
                if (bitmap != null && bitmap.getWidth() == width) {
                    // Bitmap幅が一致している場合のみ既存データをコピー
                    System.arraycopy(pixels, 0, newPixels, width, Math.min(newPixels.length - width, pixels.length));
                }
                pixels = newPixels;
                columnValues = new float[width];
                // The old bitmap is recycled before its replacement is made; drawForCapture, which
                // takes the same lock, cannot draw it in between.
                if (bitmap != null) { bitmap.recycle(); }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                // 既存の行を1行ずらす
                height = bitmap.getHeight();
                // An overlapping arraycopy moves every row down one and drops the bottom row; row
                // 0 is overwritten below. height comes from the bitmap because during a pending
                // resize it can differ from the row count.
                System.arraycopy(pixels, 0, pixels, width, pixels.length - width);
            }
            // 新規行スペクトラム算出
            int targetStart, targetEnd = 0;
            // targetEnd is the column reached by the previous bin; column 0 starts at 0 as the
            // base of the first ramp.
            columnValues[targetEnd] = 0;
            for (int sourceIndex = 0; sourceIndex < spectrum.length; sourceIndex++) {
                // A bin's display position blends its linear fraction with log(index)/log(length):
                // ratio 0 is linear and 1 is logarithmic. E.g. with 1024 bins, index 32 has linear
                // 0.03125 and log 0.5, and ratio 0.5 gives 0.266. Bin 0 sits at −1 on the log
                // side, so with any positive ratio it falls before the band.
                final double sourceFrac = sourceIndex / (double) spectrum.length;
                final double sourceLog = sourceIndex == 0 ? -1.0d : Math.log(sourceIndex) / Math.log(spectrum.length);
                final double sourcePosition = sourceFrac + logScaleRatio * (sourceLog - sourceFrac);
                // Maps the position into the chosen band; e.g. band 0.2–0.6 and position 0.4 give
                // 0.5.
                final double targetPosition = sourcePosition - range[0];
                final double targetDenominator = range[1] - range[0];
                final double normalized = targetPosition / targetDenominator;
                // For ratios between 0 and 1, positions grow with the index, which is why the
                // first bin past the band can end the loop.
                if (normalized < 0.0d) {
                    continue; // 対象範囲外はスキップ
                } else if (normalized >= 1.0d) {
                    break;    // 対象範囲を超えたので終了
                }
                targetStart = targetEnd;
                // E.g. width 400 and normalized 0.5 give column 200.
                targetEnd = (int) Math.floor(width * normalized);
                float baseAmplitude = columnValues[targetStart];
                float sourceAmplitude = spectrum[sourceIndex];
                // When a bin jumps several columns, those columns ramp linearly from the previous
                // column's value. E.g. start 10 holding 2.0 and end 14 with amplitude 6.0 fill
                // columns 11 to 14 with 3, 4, 5 and 6. Bins landing on the same column keep the
                // largest amplitude.
                if (targetStart < targetEnd) {
                    // 対象範囲を埋める(線形補間)
                    for (int i = targetStart + 1; i <= targetEnd; i++) {
                        columnValues[i] = (sourceAmplitude - baseAmplitude) * (i - targetStart) / (targetEnd - targetStart) + baseAmplitude;
                    }
                } else {
                    // 同じ列に複数の値が入る場合は大きい方を採用
                    columnValues[targetEnd] = Math.max(baseAmplitude, sourceAmplitude);
                }
            }

            // 最小値～最大値間のレンジと比較した色づけ
            final float log10Factor = 5.0f;      // log10 の値に掛ける係数
            // Levels are compared with the range including its shift, so moving the shift recolors
            // only rows computed afterwards.
            final float minDb = decibelRange.getMin(true);
            final float maxDb = decibelRange.getMax(true);

            for (int i = 0; i < width; i++) {
                // The level is 5·log10 of the column value: e.g. 1e-6 gives −30, which normalizes
                // to 0.5 in −50..−10. A value of 0 gives −infinity and the lowest color.
                final float shifted = (float) Math.log10(columnValues[i]) * log10Factor;
                pixels[i] = colorMap.colorFor(shifted, minDb, maxDb);
            }

            // During a hold, the row is still computed and shifted into pixels, but the bitmap
            // stays frozen. The first update after holdUntil writes every row gathered meanwhile.
            if (System.currentTimeMillis() < holdUntil) {
                return;
            }

            // This runs on the executor thread, so the redraw is posted to the main thread.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            handler.post(this::invalidate);
        }
    }

    /**
     * Update the label bitmap
     */
    private void refreshLabels() {
        // Renders on the calling thread, but only when the strip size, color map, shifted range or
        // label shift differs from what the cache last drew.
        if (labelCache.needsRedraw(this)) {
            labelCache.render(this);
            // 非同期で表示更新
            handler.post(this::invalidate);
        }
    }

    /**
     * 古いカラーマップから新しいカラーマップに色を変換します。
     * @param oldMap 古いカラーマップ
     * @param newMap 新しいカラーマップ
     */
    private synchronized void remapColors(ColorMap oldMap, ColorMap newMap) {
        if (bitmap == null) {
            return;
        }

        // 元のピクセル値のコピーを取得
        final int[] pixelsCopy = Arrays.copyOf(pixels, pixels.length);
        // The pixels, width and frameCount are snapshotted under the lock so the conversion can
        // run without it; frameCount later tells how many rows moved in the meantime.
        final int widthCopy = bitmap.getWidth();
        final long frameCountCopy = frameCount;  // フレームカウント
        // Inverting every pixel through the old map runs on a new thread, off the caller's thread.
        new Thread(() -> applyColorMapTransition(pixelsCopy, oldMap, newMap, widthCopy, frameCountCopy)).start();
    }

    /**
     * 指定の値を画面密度に応じたピクセル数に変換します。
     *
     * @param dp            変換する値
     * @return 変換結果のピクセル数
     */
    private float toPixels(float dp) {
        // Scales by the vertical dpi over 160, then divides by 3: at 480 dpi one unit is one
        // pixel, at 240 dpi half a pixel.
        return dp * (
                (getResources().getDisplayMetrics().ydpi / 160.0f) / 3.0f
        );
    }

    /**
     * Draw cached label.
     */
    private void drawLabels(Canvas canvas) {
        // Draws the cache's bitmap as it is; it stays null until the first successful render.
        final Bitmap labelBitmap = labelCache.bitmap;
        if (labelBitmap != null) {
            canvas.drawBitmap(labelBitmap, 0, 0, null);
        }
    }

    /**
     * 時間軸のラインを引きます。
     */
    private void drawGrid(Canvas canvas) {
        // There is nothing to mark before the first spectrum after a reset.
        if (frameCount <= 0) {
            return;
        }

        int viewHeight = getHeight();
        int viewWidth = getWidth();

        // ------------------------------------
        // 横線
        // ------------------------------------
        final float minScrollStep = 10.0f * density;

        // Finds the seconds between lines that keep them at least 10 dp apart, since one second
        // spans rowHeight × frameRate pixels. E.g. density 3, rowHeight 2 and 45 fps give 30/90 =
        // 0.33 s, so index 0 (1 s). Up to three step sizes from there are drawn, and coarser marks
        // land on finer ones and stack brighter.
        int begin = indexForStep(minScrollStep / (rowHeight * expectedFrameRate));
        for (int i = begin; i < Math.min(begin + 3, STEPS.length); i++) {
            float frameGridStep = STEPS[i] * expectedFrameRate;
            // Takes the oldest frame still on screen (row k from the top shows frame frameCount −
            // k). It is rounded up to a multiple of the step, so lines mark whole multiples
            // counted from the last reset.
            float frameGridBegin = (frameCount - viewHeight / rowHeight);
            frameGridBegin = (float) Math.ceil(frameGridBegin / frameGridStep) * frameGridStep;
            for (float j = frameGridBegin; j < frameCount; j += frameGridStep) {
                // Adding 0.5 puts the one-pixel stroke on a single pixel row instead of across
                // two.
                float y = Math.round((frameCount - j) * rowHeight) + 0.5f;
                canvas.drawLine(getScaledLabelWidth(), y,
                        viewWidth, y, linePaint);
            }
        }

        // ------------------------------------
        // 縦軸ラベル
        // ------------------------------------
        final float textSize = getTextSize();

        textPaint.setTextSize(textSize);

        Rect bounds = new Rect();
        textPaint.getTextBounds("0", 0, 1, bounds);
        // Keeps labels at least 5 s and four digit heights apart. E.g. a 30 px digit, rowHeight 2
        // and 45 fps give 120/90 = 1.33, so 5 s is used: index 1, every 225 frames.
        final float minVerticalScrollStep = Math.max(
                5.0f, bounds.height() * 4 / (rowHeight * expectedFrameRate)
        );

        begin = indexForStep(minVerticalScrollStep);
        final float labelStep = STEPS[begin] * expectedFrameRate;

        // Includes marks up to one text height below the bottom edge, so a label cut by the edge
        // is still drawn.
        float labelBegin = (frameCount - (viewHeight + textSize) / rowHeight);
        labelBegin = (float) Math.ceil(labelBegin / labelStep) * labelStep;

        // No labels are drawn before frame 0.
        labelBegin = Math.max(0, labelBegin);

        for (float j = labelBegin; j < frameCount; j += labelStep) {
            // Centers the digits vertically on the mark using the bounds of "0".
            final float y = (frameCount - j) * rowHeight - (bounds.top + bounds.bottom) / 2.0f;
            final float x = viewWidth - 0.2f * textSize;
            final int sec  = Math.round(j / expectedFrameRate);
            // Under a minute shows plain seconds; longer times show minutes and two-digit seconds,
            // e.g. 125 s becomes 2′05.
            final String axisLabel = sec < 60
                    ? String.format(Locale.US, "%d", sec)
                    : String.format(Locale.US, "%d′%02d", sec / 60, sec % 60);
            // A thick, translucent black stroke goes first and white fill on top, which keeps the
            // text readable over any waterfall color.
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setStrokeWidth(8);
            textPaint.setColor(Color.argb(0x80, 0, 0, 0));
            canvas.drawText(axisLabel, x, y, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(axisLabel, x, y, textPaint);

        }
    }

    /**
     * step 値を取得
     * @param stepCursor step 値        (秒)
     * @return step 値
     */
    private int indexForStep(float stepCursor) {
        // Picks the first step at least as large as asked, e.g. 7 s gives index 2 (10 s); anything
        // above 60 s stays at the last entry.
        for (int i = 0; i < STEPS.length; i++) {
            if (stepCursor <= STEPS[i]) {
                return i;
            }
        }
        return STEPS.length-1;
    }

    /**
     * 新しいカラーマップを既存の色に適用します。
     *
     * @param pixels 色変換前のピクセルデータ
     * @param oldMap 古いカラーマップ
     * @param newMap 新しいカラーマップ
     */
    private void applyColorMapTransition(
            int[] pixels,  // ピクセルのコピー
            ColorMap oldMap,
            ColorMap newMap,
            int width,
            long frameCount) {
        // ピクセルの色を変換
        ColorMap.ColorMapper.apply(pixels, oldMap, newMap);

        // The conversion above ran on a private copy without the lock; only the write-back is
        // locked.
        synchronized (this) {
            final int oldWidth = bitmap == null ? 0 : bitmap.getWidth();

            // ピクセルを書き換え不能の場合は何もしない
            if (bitmap == null || oldWidth != width) {
                return;
            }
            // 変換中に進んだフレーム数だけずらしてコピー
            final int copyStart = (int) (this.frameCount - frameCount) * width;
            // Rows pushed during the conversion moved the old content down, so the result is
            // written that many rows lower; e.g. 3 frames at width 200 start at 600. If more rows
            // passed than the buffer holds, nothing is copied.
            final int copyLength = Math.min(pixels.length, this.pixels.length - copyStart);
            if (copyLength > 0) {
                System.arraycopy(pixels, 0, this.pixels, copyStart, copyLength);
                // Writes at most as many rows as both the buffer and the bitmap have.
                bitmap.setPixels(this.pixels, 0, width, 0, 0, width, Math.min(this.pixels.length / width, bitmap.getHeight()));
                // 非同期で表示更新
                handler.post(this::invalidate);
            }
        }
    }

    /**
     * 表示をクリアします。
     */
    public synchronized void clear() {
        // Drops both buffers, so the next update reallocates through needsReallocation and starts
        // with an empty history.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        pixels = null;
        columnValues = null;
        // Also called on the executor thread.
        postInvalidate();
    }

    /**
     * 以降の表示をリセットします。
     */
    public void resetFrameCount() {
        // Only the time axis restarts at zero; the pixel history stays, and drawGrid draws nothing
        // until the next spectrum.
        frameCount = 0;
    }

    /**
     * 表示する周波数帯を指定します。
     * @param start 表示する最小の周波数を示す全帯域の比率 ( >= 0)
     * @param end 表示する最大の周波数を示す全帯域の比率 ( <= 1)
     * @throws IllegalArgumentException 引数違反
     *   <ul>
     *       <li>0 > start
     *       <li>end > 1
     *       <li>start >= end
     *   </ul>
     */
    public void setRange(float start, float end) {
        // Rejects bounds outside 0..1 and empty bands; the new band applies to rows computed after
        // this call.
        if (start < 0) {
            throw new IllegalArgumentException(String.format("start(=%f) < 0", start));
        }
        if (end > 1.0f) {
            throw new IllegalArgumentException(String.format("end(=%f) > 1", end));
        }
        if (start >= end) {
            throw new IllegalArgumentException(String.format("start(%f) >= end(%f)", start, end));
        }
        range[0] = start;
        range[1] = end;
    }

    /**
     * Wraps around after the last map; has no effect unless optional color maps are enabled.
     */
    public void cycleColorMap() {
        setColorMap(colorMap.next());
    }

    /**
     * 新しいスペクトラムを描画します。
     * @param values 新しく描画するスペクトラム
     */
    public synchronized void pushSpectrum(float[] values) {
        // A hidden or zero-sized view drops its history instead of computing rows.
        if (getVisibility() != View.VISIBLE
            || getWidth() * getHeight() <= 0
        ) {
            clear();
            return;
        }

        // The values are copied so the caller may reuse its array, and the buffer is reused when
        // the length matches. The lock keeps this copy from overlapping a running updateWaterfall,
        // and a queued update uses whichever spectrum is current when it runs.
        if (spectrum == null
                || spectrum.length != values.length ) {
            spectrum = values.clone();
        } else {
            System.arraycopy(values, 0, spectrum, 0, values.length);
        }
        // Counted once per pushed spectrum; drawGrid and the color transition use it as the row
        // clock.
        this.frameCount++;
        // 非同期で表示更新
        executor.execute(this::updateWaterfall);
    }

    /**
     * Waterfall(グラフ)の表示更新を一定時間抑制します。
     * @param duration 抑制する時間(msec)
     */
    @Override
    public void setCaptureTime(long duration) {
        // A zero or negative duration leaves any current hold untouched.
        if (duration > 0) {
            this.holdUntil = System.currentTimeMillis() + duration;
        }
    }

    /**
     * ビュー全体を canvas に描画します。
     */
    @Override
    public synchronized void drawForCapture(Canvas canvas) {
        // Shared by onDraw and screen capture; drawing is clipped to the view bounds.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // A bitmap whose width no longer fits the space beside the labels, e.g. after a text size
        // change, is skipped rather than stretched.
        if (bitmap != null && bitmap.getWidth() == getWidth() - getScaledLabelWidth()) {
            // ラベル幅だけずらし、縦方向を行の高さに拡大
            matrix.setTranslate(getScaledLabelWidth(), 0);
            // postScale after setTranslate leaves x unchanged and makes each bitmap row rowHeight
            // pixels tall.
            matrix.postScale(1.0f, rowHeight);
            canvas.drawBitmap(bitmap, matrix, null);
        }
        // The grid and labels are drawn over the waterfall, labels last.
        drawGrid(canvas);
        drawLabels(canvas);
        canvas.restore();
    }

    /**
     * Returns the color map used to draw the waterfall.
     * @return current color map
     */
    public ColorMap getColorMap() {
        return colorMap;
    }

    /**
     * 波形描画します。
     * @param canvas 描画対象の canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawForCapture(canvas);
    }

    @Override
    public boolean getWatermarkBounds(Rect rect) {
        // Reports no watermark area and leaves rect unchanged.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is not attached again once its screen is gone, so its thread ends here.
        executor.shutdown();
        super.onDetachedFromWindow();
    }

    /**
     * @param w    サイズ変更後の幅(ピクセル）
     * @param h    サイズ変更後の高さ(ピクセル）
     * @param oldw サイズ変更前の幅(ピクセル）
     * @param oldh サイズ変更前の高さ(ピクセル）
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the label bitmap follows the new size here; the waterfall bitmap is resized by
        // needsReallocation on later frames.
        refreshLabels();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        // What the listener returns for the down event decides whether the rest of the gesture
        // reaches this view.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible restarts the time axis from zero.
        if (visibility == View.VISIBLE) {
            resetFrameCount();
        }
    }

    /**
     * カラーマップを設定します。
     * @param map カラーマップ
     */
    public void setColorMap(ColorMap map) {
        // Ignored when optional maps are off or the map is unchanged. The remap snapshot is taken
        // while the old map is still set, and the label cache notices the new map by identity.
        if (optionalColorMapsEnabled && map != colorMap) {
            remapColors(colorMap, map);
            colorMap = map;
            refreshLabels();
        }
    }

    /**
     * ラベル表示に際しての表示時デシベル補正値を指定します。
     * @param shift 分析用デシベルレンジに対する目盛用のシフト量
     */
    public void setDecibelShiftForLabel(float shift) {
        // Changes only the printed label values, not how rows are colored.
        decibelShiftForLabel = shift;
        refreshLabels();
    }

    /**
     * @param frameRate  想定フレームレート(時間軸の目盛の計算用)
     */
    public void setExpectedFrameRate(float frameRate) {
        expectedFrameRate = frameRate;
    }

    /**
     * ログスケールの比率を指定します。
     * @param ratio ログスケール倍率(0-1)
     */
    public void setLogScaleRatio(float ratio) {
        // Applies to rows computed afterwards; rows already drawn keep their layout.
        this.logScaleRatio = ratio;
    }

    /**
     * デシベルレンジの変化を通知するListenerを設定します。
     * 
     * @param listener デシベルレンジ変化時のリスナー
     */
    public void setOnDecibelRangeChangeListener(OnDecibelRangeChangeListener listener) {
        this.rangeChangeListener = listener == null ? () -> {} : listener;
    }

    /**
     * 追加のカラーマップの有効無効を指定します。
     * @param enables true:有効
     */
    public void setOptionalColorMapsEnabled(boolean enables) {
        this.optionalColorMapsEnabled = enables;
    }

    /**
     * 表示速度(1行あたりの高さ)を指定します。
     * @param heightPerRow 1行あたりの高さ
     */
    public void setSpeed(float heightPerRow) {
        // A non-positive row height is rejected with an AssertionError.
        if (heightPerRow <= 0) {
            throw new AssertionError();
        }
        // A new row height changes the row count, so the bitmap height follows through the delayed
        // reallocation.
        this.rowHeight = toPixels(heightPerRow);
        invalidate();
    }

    /**
     * ラベルの大きさを、コンストラクタで設定された大きさに対する
     * 比率で指定します。
     * @param ratio コンストラクタで設定されたラベルの大きさに対する倍率
     */
    public void setTextSizeRatio(float ratio) {
        // This also scales the label strip width, which changes the waterfall width; on the next
        // frame the bitmap is reallocated with a blank history.
        this.textSizeRatio = ratio;
        refreshLabels();
    }

    /**
     * Toggles ColorMap by DoubleTap
     * @param enabled true: enabled
     */
    public void setToggleColorMapByDoubleTap(boolean enabled) {
        this.toggleColorMapByDoubleTap = enabled;
    }

    public DecibelRange getDecibelRange() {
        // Returns the live range that GestureListener and FlingTask change; every real change
        // reaches onChanged.
        return decibelRange;
    }

    // -------------------------------------------------------------------------------------------
    // inner classes
    // -------------------------------------------------------------------------------------------

    /**
     * Configurable color map definition.
     */
    public static class ColorMap {

        /**
         * Indicates color map blending stops.
         */
        static class ColorStop {
            /**
             * A position on the 0..1 scale; colorAt expects stops in rising order.
             */
            final float position;
            final int color;

            ColorStop(float position, int color) {
                this.position = position;
                this.color = color;
            }
        }

        public final String name;
        private final ColorStop[] stops;

        /**
         * Scales to 0..1 and clamps; e.g. −30 in −50..−10 gives 0.5, values below lower give 0 and
         * values above upper give 1.
         */
        private float normalize(float value, float lower, float upper) {
            final float normalized = (value - lower) / (upper - lower);
            if (normalized <= 0.0f) {
                return 0.0f;
            }
            return Math.min(normalized, 1.0f);
        }

        private ColorMap(String name, ColorStop... definedStops) {
            this.name = name;
            // Needs at least one stop. When the first stop is above 0, a fully transparent copy of
            // its color is placed at 0, so low levels fade in. E.g. the green map fades from
            // transparent at 0 to 80% opaque green at 0.6.
            final ColorStop first = definedStops[0];
            if (first.position <= 0.0f) {
                stops = definedStops;
            } else {
                ColorStop backGround = new ColorStop(0.0f, toTransparent(first.color));
                this.stops = new ColorStop[definedStops.length + 1];
                this.stops[0] = backGround;
                System.arraycopy(definedStops, 0, this.stops, 1, definedStops.length);
            }
        }

        /**
         * Components are fractions 0..1 scaled to 0..255, e.g. alpha 0.8 becomes 204.
         */
        static ColorStop createStop(float position, float alpha, float red, float green, float blue) {
            int color = Color.argb(
                    Math.round(0xFF * alpha),
                    Math.round(0xFF * red),
                    Math.round(0xFF * green),
                    Math.round(0xFF * blue)
            );
            return new ColorStop(position, color);
        }

        private int toTransparent(int color) {
            return Color.argb(0x00, Color.red(color), Color.green(color), Color.blue(color));
        }

        /**
         * For each pixel, recovers the position the old map would have colored it from and
         * recolors it from the new map at that position; pixels the old map cannot produce become
         * transparent.
         */
        private static class ColorMapper {

            /**
             * Holds the unpacked channels of one color; instances are reused across pixels so
             * nothing is allocated per pixel.
             */
            private static class ArgbSample {
                int argb;
                int alpha = 0;
                int red = 0;
                int green = 0;
                int blue = 0;

                void setArgb(int argb) {
                    this.argb = argb;
                    alpha = Color.alpha(argb);
                    red = Color.red(argb);
                    green = Color.green(argb);
                    blue = Color.blue(argb);
                }
            }
            final ColorMap from;
            final ColorMap to;
            private final ArgbSample start = new ArgbSample();
            private final ArgbSample mid = new ArgbSample();
            private final ArgbSample end = new ArgbSample();

            /**
             * The running interval of possible blend fractions, narrowed channel by channel.
             */
            private final float[] bounds = new float[2]; // [min, max]

            ColorMapper(ColorMap from, ColorMap to) {
                this.from = from;
                this.to = to;
            }

            static void apply(int[] pixels, ColorMap from, ColorMap to) {
                final ColorMapper mapper = new ColorMapper(from, to);
                mapper.mapPixels(pixels);
            }

            /**
             * The first argument is the pixel; the other two are the lower and upper stop colors
             * of one segment. Each channel narrows the interval. The fraction is the midpoint of
             * what remains, or NaN when some channel rules out every fraction.
             */
            private float solveFraction(ArgbSample start, ArgbSample color, ArgbSample end) {
                bounds[0] = 0.0f;
                bounds[1] = 1.0f;
                boolean success;
                if (start.alpha == 0) { // 完全に透明な場合はアルファ値のみ比較
                    success = narrowRange(start.alpha, color.alpha, end.alpha, bounds);
                } else {
                    success = narrowRange(start.alpha, color.alpha, end.alpha, bounds)
                            && narrowRange(start.red, color.red, end.red, bounds)
                            && narrowRange(start.green, color.green, end.green, bounds)
                            && narrowRange(start.blue, color.blue, end.blue, bounds);
                }
                if (success) {
                    return (bounds[0] + bounds[1]) / 2.0f;
                }

                return Float.NaN;
            }

            private float sampleAt(int color, ColorMap source) {
                final ColorStop[] sourceStops = source.stops;

                start.setArgb(color);

                // Segments are tried from the lowest stop up, and the first whose blend can
                // produce the color wins. Its fraction becomes a position, e.g. 0.5 on the 0–0.6
                // segment gives 0.3.
                for (int i = 1; i < sourceStops.length; i++) {
                    final ColorStop current = sourceStops[i];
                    final ColorStop previous = sourceStops[i - 1];
                    mid.setArgb(previous.color);
                    end.setArgb(current.color);

                    final float fraction = solveFraction(start, mid, end);
                    if (Float.isFinite(fraction)) {
                        return previous.position + (current.position - previous.position) * fraction;
                    }
                }

                return Float.NaN;
            }

            /**
             * blendColors truncates, so a channel value c comes from fractions f with c ≤ a + (b −
             * a)f < c + 1. For b > a that is [(c − a)/(b − a), (c − a + 1)/(b − a)), with the ends
             * swapped when b < a. E.g. a 0, b 255 and c 102 give 0.400 to 0.404. Equal ends match
             * only the same value.
             */
            private boolean narrowRange(int src, int start, int end, float[] bounds) {
                if (start == end) {
                    return src == start;
                }

                float min, max;
                if (end - start < 0) {
                    min = (src - start + 1) / (float) (end - start);
                    max = (src - start) / (float) (end - start);
                } else {
                    min = (src - start) / (float) (end - start);
                    max = (src - start + 1) / (float) (end - start);
                }
                bounds[0] = Math.max(bounds[0], min);
                bounds[1] = Math.min(bounds[1], max);
                return bounds[0] <= bounds[1];
            }

            /**
             * Converts the array in place; a NaN position yields a transparent pixel.
             */
            void mapPixels(int[] pixels) {
                for (int i = 0; i < pixels.length; i++) {
                    final float fraction = sampleAt(pixels[i], from);
                    pixels[i] = Float.isFinite(fraction) ? to.colorAt(fraction) : Color.TRANSPARENT;
                }
            }
        }

        public int colorFor(float value, float minEdge, float maxEdge) {
            return colorAt(normalize(value, minEdge, maxEdge));
        }

        public int colorAt(float normalized) {
            // Finds the first stop above the value and blends from the stop before it. E.g. the
            // green map at 0.8, with stops at 0, 0.6 and 1.0, lands halfway between the last two.
            // Values at or beyond the last stop take its color.
            for (int i = 1; i < this.stops.length; i++) {
                ColorStop next = this.stops[i];
                if (normalized < next.position) {
                    ColorStop prev = this.stops[i - 1];
                    float f = normalize(normalized, prev.position, next.position);
                    return blendColors(prev.color, next.color, f);
                }
            }
            return this.stops[this.stops.length - 1].color;
        }

        /**
         * Each channel is interpolated linearly and truncated toward zero.
         */
        private static int blendColors(int color1, int color2, float fraction) {
            int a1 = Color.alpha(color1);
            int a2 = Color.alpha(color2);
            int r1 = Color.red(color1);
            int r2 = Color.red(color2);
            int g1 = Color.green(color1);
            int g2 = Color.green(color2);
            int b1 = Color.blue(color1);
            int b2 = Color.blue(color2);
            return Color.argb((int)(a1 + (a2 - a1) * fraction),
                    (int)(r1 + (r2 - r1) * fraction),
                    (int)(g1 + (g2 - g1) * fraction),
                    (int)(b1 + (b2 - b1) * fraction));
        }

        public static ColorMap defaultMap;

        /**
         * defaultMap is assigned inside this initializer, so it is the same instance as values[0].
         */
        public static ColorMap[] values = {
                defaultMap = new ColorMap(
                    "green",
                    createStop(0.6f, 0.8f, 0.0f, 1.0f, 0.0f),
                    createStop(1.0f, 1.0f, 0.7f, 1.0f, 0.7f)
                ),
                new ColorMap(
                        "blue",
                        createStop(0.4f, 1.0f, 0.0f, 0.2f, 1.0f),
                        createStop(0.6f, 1.0f, 0.0f, 0.5f, 1.0f),
                        createStop(1.0f, 1.0f, 0.8f, 0.9f, 1.0f)
                ),
                new ColorMap(
                        "pink",
                        createStop(0.4f, 0.8f, 0.7f, 0.0f, 0.6f),
                        createStop(0.7f, 1.0f, 1.0f, 0.5f, 0.5f),
                        createStop(1.0f, 1.0f, 1.0f, 0.8f, 0.5f)
                ),
                new ColorMap(
                        "gold",
                        createStop(0.6f, 1.0f, 1.0f, 0.5f, 0.0f),
                        createStop(1.0f, 1.0f, 1.0f, 0.85f, 0.7f)
                ),
                new ColorMap(
                        "blueToRed",
                        createStop(0.3f, 1.0f, 0.0f, 0.0f, 1.0f),
                        createStop(0.45f, 1.0f, 0.0f, 0.6f, 0.7f),
                        createStop(0.55f, 1.0f, 0.0f, 0.9f, 0.1f),
                        createStop(0.7f, 1.0f, 0.9f, 0.8f, 0.0f),
                        createStop(0.85f, 1.0f, 1.0f, 0.3f, 0.3f),
                        createStop(1.0f, 1.0f, 0.8f, 0.0f, 0.0f)
                )
        };

        /**
         * An unknown name falls back to defaultMap.
         */
        public static ColorMap fromName(String name) {
            for (ColorMap value : values) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            return defaultMap;
        }

        /**
         * Compares by identity and wraps to the first map after the last; a map not in the list
         * gives defaultMap.
         */
        static ColorMap nextMap(ColorMap from) {
            for (int i = 0; i < values.length; i++) {
                if (from == values[i]) {
                    return i+1 < values.length ? values[i + 1] : values[0];
                }
            }
            return defaultMap;
        }

        ColorMap next() {
            return nextMap(this);
        }

    }

    /**
     * Dealing with decibel range of the waterfall.
     * Shift moves both of max and min by the specified amount.
     */
    public static abstract class DecibelRange {
        private float min;
        private float max;

        /**
         * extra amount which will be added to both of max and min values
         * for screen scrolling
         */
        private float shift = 0.0f;

        DecibelRange(float min, float max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Only the shift is clamped to −20..20, e.g. 25 becomes 20; min and max are stored as
         * given. onChanged runs only when a value really differs, so pushing against a limit does
         * not redraw labels again.
         */
        private void setClamped(float min, float max, float shift) {
            if (shift < -20) shift = -20;
            if (shift > 20)  shift = 20;
            if (min != this.min || max != this.max || shift != this.shift) {
                this.min = min;
                this.max = max;
                this.shift = shift;
                onChanged();
            }
        }

        protected abstract void onChanged();

        public float getMax(boolean withShift) {
            // E.g. max −10 with shift 5 gives −5.
            return max + (withShift ? shift : 0);
        }

        public float getMin(boolean withShift) {
            return min + (withShift ? shift : 0);
        }

        /**
         * Returns the signed room left on the side of the velocity's sign, e.g. shift 15 with a
         * positive velocity gives 5; 0 means the shift is pinned at that end. A zero velocity
         * throws.
         */
        public float getShiftLimit(float velocityY) {
            if (velocityY < 0) {
                return -20 - shift;
            }
            if (velocityY > 0) {
                return 20 - shift;
            }
            throw new IllegalArgumentException();
        }

        public float getShift() {
            return shift;
        }

        public float getSpan() {
            // With the defaults (-50, -10) that gives 40.
            return max - min;
        }

        public void setRange(float min, float max) {
            // Keeps the current shift.
            setClamped(min, max, shift);
        }

        public void setShift(float shift) {
            setClamped(min, max, shift);
        }
    }

    /**
     * Notifies that the decibel range has changed.
     */
    public interface OnDecibelRangeChangeListener {
        void onRangeChanged();
    }

    /**
     * Cached bitmap to draw labels on waterfall.
     */
    private static class AxisLabelCache {

        /**
         * Cached label bitmap
         */
        Bitmap bitmap = null;

        /**
         * Markers are drawn only when this is true; it starts false.
         */
        boolean showMarkers = false;
        private ColorMap colorMap = ColorMap.defaultMap;
        /**
         * These are cache keys: lastMin and lastMax hold the shifted range, and lastShift holds
         * the label shift from setDecibelShiftForLabel.
         */
        private float lastMin = -50;
        private float lastMax = -10;
        private float lastShift = 0.0f;
        private final Paint labelPaint;

        /**
         * 新しい Cached label Bitmap を作成する
         */
        private AxisLabelCache() {
            labelPaint = new Paint();
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setTypeface(Typeface.MONOSPACE);
            labelPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * 引数のステップに該当する値 (Shiftの影響があります)を返します。
         *   注意：
         *   表示範囲の上下を1ステップずつ超えた値も含みます。
         * @param step ステップ
         * @return ステップに該当する値
         */
        private float[] getTickValues(final float step) {
            // Includes one tick beyond each end of the label-shifted range; e.g. −50..−10 with
            // step 10 gives the seven values −60 through 0.
            final int minTickNumber = (int) Math.ceil((lastMin + lastShift) / step) - 1;
            final int maxTickNumber = (int) Math.floor((lastMax + lastShift) / step) + 1;

            final float[] result = new float[maxTickNumber - minTickNumber + 1];
            for (int i = minTickNumber; i <= maxTickNumber; i++) {
                result[i - minTickNumber] = i * step;
            }
            return result;
        }

        /**
         * Bitmap の更新が必要な場合に真
         * @return  Bitmap の更新要否
         */
        private boolean needsRedraw(WaterfallView cached) {
            // Any change in strip size, color map (by identity), shifted range or label shift
            // forces a new render.
            return this.bitmap == null
                    || this.bitmap.getWidth() != cached.getScaledLabelWidth()
                    || this.bitmap.getHeight() != cached.getHeight()
                    || this.colorMap != cached.colorMap
                    || this.lastMin != cached.decibelRange.getMin(true)
                    || this.lastMax != cached.decibelRange.getMax(true)
                    || this.lastShift != cached.decibelShiftForLabel;
        }

        /**
         * ラベル用のBitmapを描画します。
         */
        private void render(WaterfallView cached) {
            final int width = cached.getScaledLabelWidth();
            final int height = cached.getHeight();
            final int length = width * height;
            // For an empty size, the old bitmap and cache keys stay as they were.
            if (length <= 0) {
                return; // 画像サイズに問題
            }

            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            colorMap = cached.colorMap;
            lastMin = cached.decibelRange.getMin(true);
            lastMax = cached.decibelRange.getMax(true);
            lastShift = cached.decibelShiftForLabel;

            labelPaint.setTextSize(cached.getTextSize());
            final Rect bounds = new Rect();
            labelPaint.getTextBounds("0", 0, 1, bounds);
            final int labelHeight = bounds.height();
            final int[] pixels = new int[length];
            // Fills the background with the whole map as a gradient: the top row shows position 1
            // and the bottom row 0.
            for (int y = 0; y < height; y++) {
                int color = colorMap.colorAt(1.0f - y/(float)(height-1));
                Arrays.fill(pixels, width * y, width * y + width, color);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            final Canvas canvas = new Canvas(bitmap);

            if (showMarkers) {
                final Path triangle = new Path();
                triangle.moveTo(0, 0);
                triangle.lineTo(1, 1);
                triangle.lineTo(-1, 1);
                triangle.close();
                final Paint triangleBrush = new Paint();
                triangleBrush.setStyle(Paint.Style.FILL);
                final Matrix triangleMatrix = new Matrix();
                // Scales a unit triangle pointing up to an eighth of the strip width, centered, 2
                // dp below the top.
                triangleMatrix.setScale(width / 8.0f, width / 8.0f);
                triangleMatrix.postTranslate(width / 2.0f, 2.0f * cached.density);
                triangle.transform(triangleMatrix);

                if (cached.getDecibelRange().getShift() < +20.0f) { // 範囲外の場合はインジケータを出さない
                    triangleBrush.setColor(0xA0000000); // top, transparent black
                    canvas.drawPath(triangle, triangleBrush);
                }

                if (cached.getDecibelRange().getShift() > -20.0f) { // 範囲外の場合はインジケータを出さない
                    // The transform applies to the already placed triangle: mirrored and moved
                    // down by height, it points down near the bottom edge.
                    triangleMatrix.setScale(1, -1);
                    triangleMatrix.postTranslate(0, height);
                    triangle.transform(triangleMatrix);
                    triangleBrush.setColor(0xA0FFFFFF); // bottom, transparent white
                    canvas.drawPath(triangle, triangleBrush);
                }
            }

            // Candidate decibel steps, smallest first.
            float[] labelSteps = new float[] { 1, 2, 5, 10, 20, 25, 50 };

            for (float labelStep : labelSteps) {
                // Uses the smallest step whose spacing exceeds 2.5 digit heights. E.g. 600 px over
                // 40 dB with 20 px digits: steps 1 and 2 give 15 and 30 px, while 5 gives 75 px
                // and is chosen. If no step qualifies, no labels are drawn.
                final float labelPadding = labelStep * height / (lastMax - lastMin);
                if (labelPadding > labelHeight * 2.5f) {  // ラベル間隔が十分な最小のステップで表示
                    for (float labelValue : getTickValues(labelStep)) {
                        final float x = cached.getScaledLabelWidth()/2.0f;
                        // Removing the label shift maps the printed value back onto the shifted
                        // range, measured from the bottom. E.g. −30 in −50..−10 on 600 px sits at
                        // y 300 before the digits are centered.
                        final float y = height * (1.0f - ((labelValue - lastShift) - lastMin) / (lastMax - lastMin)) - (bounds.top + bounds.bottom) / 2.0f;
                        final String axisLabel = String.format(Locale.US,  "%4.0f", labelValue);

                        // The background color under the label decides its text color.
                        final int color = colorMap.colorAt((labelValue - lastShift - lastMin) / (lastMax - lastMin));
                        // Computes a weighted brightness scaled by alpha. The weights 0.6, 1.8 and
                        // 0.6 sum to 3, so dividing by 765 = 3 × 255 gives 0..1. Opaque pure green
                        // gives 0.6 and black text; transparent gives 0 and white.
                        final float lum = Color.alpha(color) / 255.0f
                                * (Color.red(color) * 0.6f
                                + Color.green(color) * 1.8f
                                + Color.blue(color) * 0.6f
                        ) / 765.0f;
                        labelPaint.setColor(lum < 0.5 ? Color.WHITE : Color.BLACK);
                        // %4.0f pads to at least four characters, and the substring keeps the last
                        // four.
                        canvas.drawText(axisLabel.substring(axisLabel.length() - 4), x, y, labelPaint);
                    }

                    break;
                }
            }
        }
    }

}
