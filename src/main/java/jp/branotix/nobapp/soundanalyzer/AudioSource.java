/*
 * Wraps an audio capture device as a source of float samples and keeps one process-wide current
 * source. start() registers the source, releasing and logging any other source still registered,
 * then records whether initialize() succeeded; startCapture() requires that success; read() fills
 * float arrays; release() stops recording, frees resources if initialized and unregisters.
 * AudioRecordSource implements this with AudioRecord, converting 8-bit, 16-bit or float PCM to
 * floats and mapping each read error code to a SourceException subtype.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

abstract class AudioSource
{
    /**
     * Recorded when a new source becomes current while an older one was never released.
     */
    static class ReleasedSourceException extends RuntimeException
    {
        ReleasedSourceException(AudioSource obj)
        {
            super(String.format("AudioGenerator(%s) has been not released", obj.toString()));
        }
    }

    /**
     * LOCK guards current, the single source registered by start() across all instances.
     */
    private static final Object LOCK = new Object();
    private static AudioSource current;
    private boolean initialized = false;

    AudioSource()
    {
    }

    /**
     * When a different source is still current, it is reported through CrashLogger and released
     * first; its release() calls clearCurrent, which re-enters LOCK on the same thread and sets
     * current to null before next replaces it.
     */
    private static void setCurrent(AudioSource next)
    {
        synchronized (LOCK)
        {
            if (current != null && current != next)
            {
                CrashLogger.recordException(new ReleasedSourceException(current));
                current.release();
            }
            current = next;
        }
    }

    /**
     * Clears current only if it is still this source, so releasing an older source does not
     * unregister a newer one.
     */
    private static void clearCurrent(AudioSource next)
    {
        synchronized (LOCK)
        {
            if (current == next)
                current = null;
        }
    }

    /**
     * Registers before initializing so any previous source has been released first; the result is
     * cached for isInitialized and startCapture.
     */
    boolean start()
    {
        setCurrent(this);
        initialized = initialize();
        return initialized;
    }

    final boolean isInitialized()
    {
        return initialized;
    }

    /**
     * stopRecording runs unconditionally, while releaseResources runs only after a successful
     * start.
     */
    final void release()
    {
        stopRecording();
        if (isInitialized())
            releaseResources();
        clearCurrent(this);
    }

    /**
     * Throws IllegalStateException unless start() returned true.
     */
    final void startCapture()
    {
        if (!initialized)
            throw new IllegalStateException("Not initialized");
        startRecording();
    }

    abstract boolean initialize();
    protected abstract void releaseResources();
    abstract void startRecording();
    abstract int read(float[] buffer, int offset, int length) throws SourceException;
    abstract void stopRecording();
    abstract int getChannelCount();
    abstract int getSampleRate();

    static class AudioRecordSource extends AudioSource
    {
        private final AudioRecord recorder;
        private ByteBuffer buffer;

        /**
         * Lint's permission check is suppressed here, so the caller must already hold the audio
         * recording permission before constructing.
         */
        @SuppressLint("MissingPermission")
        AudioRecordSource(int audioSource, int sampleRateHz, int channelConfig,
                          int audioFormat, int bufferSizeInFrames)
        {
            // Only 8-bit, 16-bit and float PCM are accepted because read() converts just these
            // three encodings.
            if (audioFormat != AudioFormat.ENCODING_PCM_8BIT && audioFormat != AudioFormat.ENCODING_PCM_16BIT
                    && audioFormat != AudioFormat.ENCODING_PCM_FLOAT)
                throw new IllegalArgumentException("Invalid audio format: " + audioFormat);
            // 内部バッファはバイト数なのでバイト数に変換
            final int minSize = AudioUtils.getMinBufferSizeChecked(sampleRateHz, channelConfig, audioFormat);
            // The recorder buffer is the larger of half again the minimum size (aligned) and the
            // requested frames in bytes, counting one mask bit per channel; 1024 frames of 16-bit
            // stereo gives 1024 × 2 × 2 = 4096 bytes.
            int sizes = AudioUtils.alignBufferSize((minSize * 3) / 2, channelConfig, audioFormat);
            int frameSize = bufferSizeInFrames * AudioUtils.bytesPerSample(audioFormat)
                    * AudioUtils.countSetBits(channelConfig);
            this.recorder = new AudioRecord(audioSource, sampleRateHz,
                    channelConfig, audioFormat, Math.max(frameSize, sizes));
        }

        @Override
        boolean initialize()
        {
            // The recorder's state decides usability, since construction can leave it
            // uninitialized.
            return recorder.getState() == AudioRecord.STATE_INITIALIZED;
        }

        @Override
        protected synchronized void releaseResources()
        {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                recorder.release();
            buffer = null;
        }

        @Override
        void startRecording()
        {
            recorder.startRecording();
        }

        @Override
        int getChannelCount()
        {
            return recorder.getChannelCount();
        }

        @Override
        int getSampleRate()
        {
            return recorder.getSampleRate();
        }

        @Override
        @SneakyThrows
        synchronized int read(float[] buffer, int offset, int length)
        {
            // length arrives as a sample count over all channels and becomes a byte count; 512
            // samples of 16-bit audio ask for 1024 bytes.
            length *= getBytesPerSample();
            // The direct buffer is reused and only reallocated when too small; native byte order
            // matches how AudioRecord writes PCM into a ByteBuffer.
            if (this.buffer == null || this.buffer.capacity() < length)
            {
                this.buffer = ByteBuffer.allocateDirect(length);
                this.buffer.order(ByteOrder.nativeOrder());
            }
            else
                this.buffer.clear();
            // Gives the bytes read, or a negative AudioRecord error code; zero is also treated as
            // a failure and reported as unknown.
            int delta = recorder.read(this.buffer, length);
            if (delta <= 0)
            {
                if (delta == AudioRecord.ERROR_DEAD_OBJECT)
                    throw new SourceException.DeadObjectException();
                else if (delta == AudioRecord.ERROR_INVALID_OPERATION)
                    throw new SourceException.NotInitializedException();
                else if (delta == AudioRecord.ERROR_BAD_VALUE)
                    throw new SourceException.BadValueException();
                else if (delta == AudioRecord.ERROR)
                    throw new SourceException.GenericErrorException();
                else
                    throw new SourceException.UnknownErrorException(String.valueOf(delta));
            }
            // The limit marks this read's valid bytes for onRawData; the hook may move the
            // position but must leave the limit, which is checked.
            this.buffer.limit(delta);
            onRawData(this.buffer);
            if (this.buffer.limit() != delta)
                throw new AssertionError("ByteBuffer.limit illegally updated in onRawData()");
            this.buffer.rewind();
            // Bytes of a trailing partial sample are dropped by integer division; 1001 bytes of
            // 16-bit data yield 500 samples.
            delta /= getBytesPerSample();
            switch (recorder.getAudioFormat())
            {
                case AudioFormat.ENCODING_PCM_8BIT:
                    // 8-bit PCM is unsigned around 128: 0x00 becomes -1.0, 0x80 becomes 0 and 0xFF
                    // becomes 127/128.
                    for (int i = 0; i < delta; ++i)
                        buffer[offset + i] = ((this.buffer.get() & 0xFF) - 128) / (float) (1 << 7);
                    break;
                case AudioFormat.ENCODING_PCM_16BIT:
                    // 16-bit values are divided by 32768, giving the range [-1, 1).
                    for (int i = 0; i < delta; ++i)
                        buffer[offset + i] = this.buffer.getShort() / (float) (1 << 15);
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    for (int i = 0; i < delta; ++i)
                        buffer[offset + i] = this.buffer.getFloat();
                    break;
            }
            this.buffer.rewind();
            // Returns the number of floats written from offset onward, never more than the
            // requested length.
            return delta;
        }

        @Override
        void stopRecording()
        {
            // Skips stop() when already stopped, since release() calls this whether or not capture
            // was started.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
                recorder.stop();
        }

        int getBytesPerSample() {return AudioUtils.bytesPerSample(recorder.getAudioFormat());}
        /**
         * Hook receiving each read's raw bytes before conversion; it does nothing by default.
         */
        void onRawData(ByteBuffer buffer)
        {
        }
    }

    /**
     * Checked failure of read(); each subclass stands for one AudioRecord error code, and
     * UnknownErrorException carries any other value, including zero.
     */
    static class SourceException extends Exception
    {
        SourceException(String message)
        {
            super(message);
        }

        static class UnknownErrorException extends SourceException
        {
            UnknownErrorException(String message)
            {
                super("Unknown error: " + message);
            }
        }

        static class BadValueException extends SourceException
        {
            BadValueException()
            {
                super("Bad value");
            }
        }

        static class DeadObjectException extends SourceException
        {
            DeadObjectException()
            {
                super("Dead object");
            }
        }

        static class NotInitializedException extends SourceException
        {
            NotInitializedException()
            {
                super("Invalid operation (Not initialized)");
            }
        }

        static class GenericErrorException extends SourceException
        {
            GenericErrorException()
            {
                super("Error");
            }
        }
    }
}
