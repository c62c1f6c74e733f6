package jp.branotix.nobapp.soundanalyzer;

/**
 * 呼び出し時刻の間隔から、平滑化した発生頻度を求める。
 */
public class FrequencyMeter {
    /**
     * Ring buffer of the last size call times; size must be at least 1.
     */
    private final long[] timestamps;
    private final float alpha;
    private final float expectedRate;
    private long sampleCount = 0;
    private float rate;
    private float smoothedRate;
    private float stability = 0;

    /**
     * @param size          平滑化に使用するデータ数
     * @param decay         expectedRate 回更新したときに古い値が残る割合
     * @param expectedRate  期待する毎秒の発生回数
     */
    public FrequencyMeter(int size, float decay, float expectedRate) {
        this.timestamps = new long[size];
        this.expectedRate = expectedRate;
        rate = expectedRate;
        smoothedRate = expectedRate;
        // Per-update weight chosen so that after expectedRate updates the old value keeps a share
        // of decay, e.g. decay 0.5 and 60 updates gives alpha of about 0.0115.
        alpha = 1.0f - (float) Math.pow(decay, 1.0 / expectedRate);
    }

    public float getStability() {
        return stability;
    }

    /**
     * 呼び出し時刻を記録し、平滑化した発生頻度を返す
     *
     * @return 毎秒の発生回数
     */
    public float update() {
        float currentRate = 0;
        // Slot of the oldest timestamp once the buffer has wrapped; before that it holds 0.
        int slot = (int) (sampleCount % timestamps.length);
        long oldTime = timestamps[slot];

        timestamps[slot] = System.nanoTime();
        sampleCount += 1;
        if (sampleCount == 1) {
            // XXX: まだ時間差分の計算ができないので、適当な値
            currentRate = rate;
        } else if (sampleCount <= timestamps.length) {
            // バッファが埋まるまではこっち
            currentRate = (sampleCount - 1) * 1000000000.0f / (timestamps[slot] - timestamps[0]);
        } else {
            // タイムスタンプバッファが 1 周した際は、これで計算する
            currentRate = timestamps.length * 1000000000.0f / (timestamps[slot] - oldTime);
        }
        rate = rate + (currentRate - rate) * alpha;
        // The returned value moves toward the filtered rate but lags it by at most 0.05 per
        // second.
        if (smoothedRate < rate) {
            smoothedRate = Math.max(smoothedRate, rate - 0.05f);
        } else {
            smoothedRate = Math.min(smoothedRate, rate + 0.05f);
        }
        // Stability rises while the rate stays below 95% of the expected rate, and falls faster
        // when it recovers; it is clamped to 0..1.
        if (smoothedRate < expectedRate * 0.95f) {
            stability = Math.min(1.0f, stability + 2.0f / expectedRate);
        } else {
            stability = Math.max(0.0f, stability - 5.0f / expectedRate);
        }
        return smoothedRate;
    }
}
