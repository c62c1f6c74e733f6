package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;

import util.ArrayStats;
import spectrum.SpectrumProcessor;
import spectrum.WindowFunction;

/**
 * Analyzes the recorded sound, generating a frequency spectrum
 * frame by frame and passing it to the listener.
 */
class AudioAnalyzer {
    /**
     * Callback for notifying a spectrum to the listener
     */
    interface AnalysisListener {
        /**
         * Called for each analyzed chunk
         * @param outputs the spectrum computed for the chunk
         * @param inputs the sound samples of the chunk
         */
        void onChunk(float[] outputs, float[] inputs);

        /**
         * Called upon termination of analysis.
         */
        void onFinished(AudioAnalyzer.AnalyzerException reason);

        /**
         * Called upon dropping a chunk that is not passed to onChunk().
         * @param inputs the sound samples of the dropped chunk
         */
        void onDroppedSamples(float[] inputs);
    }

    /**
     * Data for a sound spectrum frame, provided to onChunk()
     */
    private static class AnalysisChunk {
        final float[] inputs;  // Recorded PCM data
        final float[] outputs; // Spectrum data computed from inputs

        AnalysisChunk(float[] in, float[] out) {
            inputs = in;
            outputs = out;
        }
    }

    // Object pool for arrays in AnalysisChunk
    // Can safely use, as each arrays in AnalysisChunk
    // are constant (fixed-length)
    private static class FloatArrayPool {
        private static class TimestampedArray {
            final long timestamp;
            final float[] array;

            TimestampedArray(long t, float[] a) {
                timestamp = t;
                array = a;
            }
        }

        private final LinkedList<TimestampedArray> pool = new LinkedList<>();
        private final int maxAgeMillis;
        private int arrayCount = 0;
        private int totalLength = 0;

        FloatArrayPool(int maxAgeMS) {
            maxAgeMillis = maxAgeMS;
        }

        private void evictExpired() {
            long threshold = System.currentTimeMillis();

            while (!pool.isEmpty()) {
                TimestampedArray e = pool.getFirst();
                // Entries are added in timestamp order, so the first one that has not expired ends
                // the scan.
                if (e.timestamp + maxAgeMillis < threshold) {
                   pool.removeFirst();
                   --arrayCount;
                   totalLength -= e.array.length;
                   logStats(String.format(Locale.US, "- float[%4d]", e.array.length));
                } else {
                    break;
                }
            }
        }

        private void logStats(String op) {
            // The KB figure assumes 4 bytes per float, for example a total length of 4096 gives 16
            // KB.
            Log.d("FloatArrayPool",
                    String.format("%s >>> %2d arrays (total length=%5d %3.0fKB) on memory",
                            op, arrayCount, totalLength,
                            (float)(totalLength * 4) / 1024));
        }

        synchronized float[] acquire(int size) {
            // Searches from the newest entry, so recently returned arrays are reused first.
            for (int i = pool.size() - 1; i >= 0; --i) {
                TimestampedArray tsa = pool.get(i);
                if (tsa.array.length == size) {
                    // An array taken from the pool is still counted in arrayCount and totalLength,
                    // because those count allocated arrays, not pooled ones.
                    pool.remove(i);
                    return tsa.array;
                }
            }

            try {
                float[] a = new float[size];
                ++arrayCount;
                totalLength += size;
                logStats(String.format(Locale.US, "+ float[%4d]", size));
                return a;
            } catch (OutOfMemoryError e) {
                // The pool is dropped before rethrowing so its arrays can be collected; the
                // counters are not adjusted here.
                pool.clear();
                throw e;
            }
        }

        synchronized float[] copy(float[] src) {
            float[] a = acquire(src.length);
            System.arraycopy(src, 0, a, 0, src.length);
            return a;
        }

        synchronized void recycle(float[] array) {
            // Eviction happens only on recycle, so an idle pool keeps its arrays until the next
            // recycle.
            evictExpired();
            pool.add(new TimestampedArray(System.currentTimeMillis(), array));
        }
    }

    private static class AnalysisState {
        boolean running = false;
        Thread thread = null;
    }

    /**
     * When an error occurs in AudioAnalyzer or AudioSource.
     *
     * An instance of this class is passed to AnalysisListener.onFinished()
     * when analysis ends.
     */
    static class AnalyzerException extends Exception {
        AnalyzerException(String reason) {
            super("AnalyzerException" + reason);
        }

        static class OutOfMemoryException extends AnalyzerException {
            final OutOfMemoryError cause;

            OutOfMemoryException(OutOfMemoryError e) {
                super(".OutOfMemory");

                cause = e;
            }
        }

        static class RecorderReadException extends AnalyzerException {
            final AudioSource.SourceException cause;

            RecorderReadException(AudioSource.SourceException e) {
                super(": " + e.getMessage());

                cause = e;
            }
        }

        static class AnalyzerInterruptedException extends AnalyzerException {
            AnalyzerInterruptedException() {
                super(".Interrupted");
            }
        }

        static class AnalyzerUnknownException extends AnalyzerException {
            protected AnalyzerUnknownException() {
                // getMessage() of this exception reads "AnalyzerExceptionnull" because of the
                // string concatenation in the parent constructor.
                super(null);
            }
        }

        static class NotInitializedException extends AnalyzerException {
            NotInitializedException() { super(".NotInitialized"); }
        }
    }

    /**
     * Bound to the looper of the thread that builds the analyzer; onChunk, onDroppedSamples from
     * processNext, and onFinished all run there.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private final SpectrumProcessor processor;
    private final AudioSource audioRecorder;
    private final AnalysisListener listener;
    private final AnalysisState state = new AnalysisState();
    /**
     * Pooled arrays not reused within 10000 ms are dropped on the next recycle.
     */
    private final FloatArrayPool floatPool = new FloatArrayPool(10000);
    private final LinkedList<AnalysisChunk> pending = new LinkedList<>();
    // Length of the sound input array, which we receive from AudioSource
    private final int chunkSize;

    // Number of chunks left queued after each dispatch
    private int queueLimit = 0;

    // Posted to process the next queued chunk
    private final Runnable processRunnable = this::processNext;
    private long passCount = 0;
    private long discardCount = 0;
    private float discardRatio = Float.NaN;

    AudioAnalyzer(AudioSource source, float minFreq, float refreshRate, AnalysisListener l) {
        listener = l;
        // Throws if another analyzer is still registered, before any field is set.
        register(this);

        audioRecorder = source;
        int sampleRate = audioRecorder.getSampleRate();
        // Each chunk holds sampleRate / refreshRate mono samples, for example 44100 / 20 = 2205.
        chunkSize = (int)(sampleRate / refreshRate);

        // The analysis window spans roughly sampleRate / minFreq samples, and is rounded by
        // fftSize.
        processor = new SpectrumProcessor(createWindow(ArrayStats.fftSize(sampleRate / minFreq)));
    }

    /**
     * Shift buf down for discardedSamples samples, and fill its end
     * with samples downsampled from src.
     */
    private void shiftBuffer(float[] src, int sequentialReduction, float[] buf, int discardedSamples) {
        // When discardedSamples is at least buf.length, the whole buffer is replaced by the last
        // buf.length downsampled samples of src.
        int retainedSamples = buf.length - discardedSamples;

        if (retainedSamples > 0) {
            System.arraycopy(buf, discardedSamples, buf, 0, retainedSamples);
            downsample(src, 0, sequentialReduction, buf, retainedSamples, discardedSamples);
        } else {
            downsample(src, discardedSamples - buf.length, sequentialReduction, buf, 0, buf.length);
        }
    }

    //////////////////////// Start-stop control /////////////////////////////////////

    // Only one analyzer may exist at a time
    private static AudioAnalyzer instance = null;
    private static final Object lock = new Object();

    private static void register(AudioAnalyzer self) {
        synchronized (lock) {
            if (instance != null) {
                // A second constructor call before release() fails here.
                throw new RuntimeException(instance.toString() + " has not been released");
            }
            instance = self;
        }
    }

    private static void unregister(AudioAnalyzer self) {
        synchronized (lock) {
            if (self != instance) {
                throw new RuntimeException(self.toString() + " has already been released");
            }
            instance = null;
        }
    }

    final void release() {
        // Order matters: stop the thread before unregistering, and free the recorder and processor
        // only after that.
        stop();
        unregister(this);
        releaseResources();
    }

    final void start() throws AnalyzerException.NotInitializedException {
        synchronized (state) {
            if (state.running) {
                // Restarting stops the current thread first; stop() waits for it to finish while
                // state is held.
                stop();
            }

            if (!audioRecorder.isInitialized()) {
                throw sneakyThrow(new AnalyzerException.NotInitializedException());
            }

            state.running = true;
            startAnalysis();
        }
    }

    final void stop() {
        synchronized (state) {
            if (state.running) {
                state.running = false;
                stopAnalysis();
            }
        }
    }

    /**
     * Returns sampleRate / chunkSize, roughly the refresh rate.
     */
    float getRefreshRate() { return (float)audioRecorder.getSampleRate() / chunkSize; }
    int getSampleRate() { return audioRecorder.getSampleRate(); }
    WindowFunction getWindow() { return processor.window; }

    final boolean isRunning() {
        synchronized (state) {
            return state.running;
        }
    }

    //////////////////////////// Implementation details ///////////////////////////////////

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static WindowFunction createWindow(int length) {
        return new WindowFunction.BlackmanHarrisWindow(length, true);
    }

    /**
     * Average each group of reduce consecutive samples of src into one sample of dst
     * @param src    the source array
     * @param offset where to start in src
     * @param reduce the number of samples to merge together
     * @param dst    the destination array
     * @param dstOfs where to start in dst
     * @param dstLen how many samples to write into dst (starting from dstOfs)
     */
    private void downsample(float[] src, int offset, int reduce, float[] dst, int dstOfs, int dstLen) {
        // reduce must be at least 1, and src must hold offset + dstLen * reduce samples.
        if (reduce < 1) {
            throw new AssertionError();
        }

        if (reduce == 1) {
            // Same length, no merging
            System.arraycopy(src, offset, dst, dstOfs, dstLen);
        } else {

            final int dstOfsLimit = dstLen + dstOfs;

            for (; dstOfs < dstOfsLimit; dstOfs++) {
                float amplitude = 0f;

                for (int i = 0; i < reduce; i++) {
                    amplitude += src[offset++];
                }

                dst[dstOfs] = amplitude / reduce;
            }
        }
    }

    private void releaseResources() {
        synchronized (this) {
            audioRecorder.release();
            processor.reset();
        }
    }

    private void startAnalysis() {
        synchronized (state) {
            state.thread = new Thread() {
                @Override
                public void run() {
                    // pulseBuf holds interleaved samples from all channels; after mixing down,
                    // inputBuf holds chunkSize mono samples.
                    int channelCount = audioRecorder.getChannelCount();
                    // Work buffers, for local use only
                    final float[] pulseBuf = new float[chunkSize * channelCount];
                    final float[] inputBuf = new float[chunkSize];
                    final float[] procBuf = new float[processor.size];

                    AnalyzerException exception = null;

                    audioRecorder.startCapture();

                    for (;;) {
                        if (!isRunning()) {
                            exception = new AnalyzerException.AnalyzerInterruptedException();
                            break;
                        }

                        int recvd = 0;
                        // Blocks until a full pulseBuf is read; after a read error the loop exits
                        // with a partial count and the outer check ends the thread.
                        while (recvd < pulseBuf.length) {
                            try {
                                recvd += audioRecorder.read(pulseBuf, recvd, pulseBuf.length - recvd);
                            } catch (AudioSource.SourceException e) {
                                exception = new AnalyzerException.RecorderReadException(e);
                                break;
                            }
                        }

                        if (exception != null) {
                            break;
                        }

                        // Mix channels down to mono
                        int inputLen = recvd / channelCount;
                        shiftBuffer(pulseBuf, channelCount, inputBuf, inputLen);

                        // Append the newest samples to the processing buffer
                        inputLen = Math.min(inputLen, procBuf.length);
                        if (inputLen < procBuf.length) {
                            System.arraycopy(procBuf, inputLen, procBuf, 0, procBuf.length - inputLen);
                        }
                        System.arraycopy(inputBuf, inputBuf.length - inputLen, procBuf, procBuf.length - inputLen, inputLen);

                        processor.process(procBuf);

                        try {
                            // The spectrum and inputs are copied into pooled arrays, so the reused
                            // work buffers can be overwritten on the next pass.
                            enqueueChunk(processor.getSpectrum(), inputBuf);
                        } catch (OutOfMemoryError e) {
                            exception = new AnalyzerException.OutOfMemoryException(e);
                            break;
                        }
                    }

                    // Pending chunks are dropped without dispatch once analysis ends, before
                    // onFinished is posted.
                    handler.removeCallbacks(processRunnable);
                    drainQueue(0, false);
                    dispatchResult(exception);

                    synchronized (state) {
                        // The recorder is stopped here only if the loop ended by itself, such as
                        // on a read error; otherwise stopAnalysis stops it.
                        if (isRunning()) {
                            audioRecorder.stopRecording();
                        }
                        state.thread = null;
                        // Wakes stopAnalysis, which waits on state for the thread to finish.
                        state.notifyAll();
                    }

                    Log.i("AudioAnalyzer", "Analysis thread finished");
                }
            };

            state.thread.start();
        }
    }

    private void dispatchResult(AnalyzerException exc) {
        final Thread finished = Thread.currentThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the handler thread; stop() clears the running flag when the thread
                // ended by itself. A thread started since then is not stopped or reported on.
                synchronized (state) {
                    if (state.thread != null && state.thread != finished) return;
                }
                stop();
                listener.onFinished(exc);
            }
        });
    }

    private void stopAnalysis() {
        synchronized (state) {
            if (state.thread != null) {
                Log.i("AudioAnalyzer", "Stopping analysis...");
                // The interrupt is only a signal; the loop notices running is false at the top of
                // the next pass.
                state.thread.interrupt();
                try {
                    // Wait for notifyAll()
                    state.wait();
                } catch (InterruptedException e) {
                    Log.i("AudioAnalyzer", "Interrupted");
                }
                state.thread = null;
            }

            audioRecorder.stopRecording();

            Log.i("AudioAnalyzer", "Analysis stopped");
        }
    }

    private void updateDiscardRatio(int passCount, int discardCount) {
        long totalBefore = this.passCount + this.discardCount;

        this.passCount += passCount;
        this.discardCount += discardCount;

        // The average is refreshed each time the total crosses a multiple of 100, for example
        // going from 99 to 101.
        float total = totalBefore + (passCount + discardCount);
        if ((int)((float)totalBefore / 100) < (int)(total / 100)) {
            float ratio = this.discardCount / total;

            if (Float.isNaN(discardRatio)) {
                discardRatio = ratio;
            } else {
                // Exponential smoothing with weight 0.1 on each new ratio.
                discardRatio = discardRatio + (ratio - discardRatio) * 0.1f;
            }

            if (discardRatio > 0.01f) {
                Log.d(">>>",
                        String.format("%.1f%% of analysis results discarded", discardRatio * 100));
            }

            // Counters restart after each update, so each ratio covers only the recent window.
            this.passCount = 0;
            this.discardCount = 0;
        }
    }

    // Move to pending queue, then process
    private void enqueueChunk(float[] outputs, float[] inputs) {
        float[] out = floatPool.copy(outputs);
        float[] in = floatPool.copy(inputs);

        synchronized (pending) {
            AnalysisChunk chunk = new AnalysisChunk(in, out);
            pending.addLast(chunk);

            // Only one processNext is ever queued at a time; a burst of chunks is handled by one
            // call that drops the stale ones.
            handler.removeCallbacks(processRunnable);
            handler.post(processRunnable);
        }
    }

    private void drainQueue(int threshold, boolean dispatch) {
        AnalysisChunk chunk;
        synchronized (pending) {
            // Discards the oldest chunks until at most threshold remain; each counts as discarded,
            // and when dispatch is true its inputs still go to onDroppedSamples.
            while (pending.size() > threshold) {
                chunk = pending.removeFirst();
                if (dispatch) {
                    listener.onDroppedSamples(chunk.inputs);
                }
                floatPool.recycle(chunk.outputs);
                floatPool.recycle(chunk.inputs);
                updateDiscardRatio(0, 1);
            }
        }
    }

    private void processNext() {
        float[] inputs, outputs;

        if (!isRunning()) return;

        synchronized (pending) {
            // Drop stale chunks
            drainQueue(queueLimit + 1, true);

            // Fetch the oldest remaining chunk
            AnalysisChunk chunk = pending.pollFirst();
            if (chunk != null) {
                inputs = chunk.inputs;
                outputs = chunk.outputs;
            } else {
                return;
            }
        }

        try {
            listener.onChunk(outputs, inputs);
            updateDiscardRatio(1, 0);
        } finally {
            floatPool.recycle(outputs);
            floatPool.recycle(inputs);
        }
    }

}
