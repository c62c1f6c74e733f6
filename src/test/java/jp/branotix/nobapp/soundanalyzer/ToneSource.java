/*
 * Supplies microphone samples to Robolectric's ShadowAudioRecord, either a sine computed per
 * sample or a WAV data chunk decoded once to floats in [-1, 1). Each AudioRecord gets its own
 * source, created on its first read, which keeps a running sample position. It converts floats to
 * the recorder's encoding and sleeps on blocking reads so samples arrive no faster than the sample
 * rate.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The microphone for Robolectric's ShadowAudioRecord: a sine tone, or the samples of a 16-bit
 * mono WAV file (looped), delivered in real time in the format the app asked for.
 */
public final class ToneSource implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final double frequency;
    private final double amplitude;
    /**
     * When wav is null the source is a sine; otherwise frequency and amplitude are zero and not
     * used.
     */
    private final float[] wav;

    private ToneSource(double frequency, double amplitude, float[] wav) {
        this.frequency = frequency;
        this.amplitude = amplitude;
        this.wav = wav;
    }

    public static ToneSource sine(double frequency, double amplitude) {
        return new ToneSource(frequency, amplitude, null);
    }

    /** A 16-bit PCM mono WAV file: its data chunk is played in a loop. */
    public static ToneSource wav(File file) throws IOException {
        // Skips the 12-byte RIFF header and then walks the chunks. Each chunk is a 4-byte id and a
        // size that readInt reads big-endian, hence reverseBytes. The format chunk is not checked,
        // the file's sample rate is not used, and a file with no data chunk ends in EOFException.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            final byte[] header = new byte[12];
            in.readFully(header);
            final byte[] id = new byte[4];
            while (true) {
                in.readFully(id);
                final int size = Integer.reverseBytes(in.readInt());
                if (new String(id, "US-ASCII").equals("data")) {
                    final byte[] data = new byte[size];
                    in.readFully(data);
                    final ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    // An odd trailing byte is dropped. Dividing by 32768 maps, for example, 16384
                    // to 0.5 and -32768 to -1.
                    final float[] samples = new float[size / 2];
                    for (int i = 0; i < samples.length; i++) samples[i] = buf.getShort() / 32768f;
                    return new ToneSource(0, 0, samples);
                }
                // Odd-sized chunks carry one pad byte, which is skipped too.
                in.skipBytes(size + (size & 1));
            }
        }
    }

    /**
     * Weak keys let a recorder's entry go once the recorder is unreachable. get is synchronized
     * because reads may come from more than one thread.
     */
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new WeakHashMap<>();

    /** Robolectric asks for the source at each read: each recorder keeps its own. */
    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        return sources.computeIfAbsent(record, this::create);
    }

    private ShadowAudioRecord.AudioRecordSource create(AudioRecord record) {
        final int rate = record.getSampleRate();
        final int format = record.getAudioFormat();
        return new ShadowAudioRecord.AudioRecordSource() {
            // position counts samples across all reads, so the sine phase and the loop point carry
            // over between buffers. startNanos is set on the first read.
            private long position = 0;
            private long startNanos = 0;

            private float next() {
                final long n = position++;
                if (wav != null) return wav[(int) (n % wav.length)];
                // At 1000 Hz and 44100 Hz one period spans 44.1 samples.
                return (float) (amplitude * Math.sin(2 * Math.PI * frequency * n / rate));
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                if (startNanos == 0) startNanos = System.nanoTime();
                // The duplicate writes from the buffer's current position in native byte order
                // without moving the caller's buffer position.
                final ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                // Any encoding other than float or 8-bit is written as 16-bit.
                final int bytesPerSample = format == AudioFormat.ENCODING_PCM_FLOAT ? 4
                        : format == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
                // Bytes beyond whole samples are left unwritten. For example, 4097 bytes at 16-bit
                // give 2048 samples, and 4096 is returned.
                final int count = sizeInBytes / bytesPerSample;
                for (int i = 0; i < count; i++) {
                    final float v = next();
                    if (bytesPerSample == 4) out.putFloat(v);
                    else if (bytesPerSample == 1) out.put((byte) Math.round(v * 127));
                    else out.putShort((short) Math.round(v * 32767));
                }
                // A microphone delivers its samples no faster than they are recorded.
                final long dueNanos = startNanos + position * 1_000_000_000L / rate;
                // For example, after 4410 samples at 44100 Hz the data is due 100 ms after the
                // first read; if 60 ms have passed, the read sleeps 40 ms. Less than 1 ms rounds
                // down to no wait, and non-blocking reads never wait.
                final long waitMillis = (dueNanos - System.nanoTime()) / 1_000_000;
                if (isBlocking && waitMillis > 0) {
                    try {
                        Thread.sleep(waitMillis);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the reading thread can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
                return count * bytesPerSample;
            }
        };
    }
}
