/*
 * Probes which AudioRecord configurations the device accepts by building trial recorders and
 * releasing each one straight away. findAvailableParams tries audio sources with the preferred one
 * first, then sample rates, channel layouts and encodings, and returns the first combination that
 * initializes. getSupportedSampleRates then tests a fixed descending list of rates for that
 * source, channel and encoding triple and memoizes the result in a static map keyed by ParamSet.
 * Both paths go through isParamSetSupported, which sizes the buffer with getMinBufferSizeChecked
 * and alignBufferSize before constructing the recorder.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AudioUtils {
    /**
     * Identifies a recorder configuration without its sample rate, so one entry can serve as the
     * cache key under which all working rates for that source, channel layout and encoding are
     * stored.
     */
    public static class ParamSet {
        final int audioSource;
        final int channelConfig;
        final int encoding;
        ParamSet(final int audioSource, final int channelConfig, final int encoding) {
            this.audioSource = audioSource;
            this.channelConfig = channelConfig;
            this.encoding = encoding;
        }
        @Override
        public boolean equals(final Object obj) {
            // Two sets are equal when all three fields match; a non-ParamSet argument falls
            // through to Object identity comparison, which cannot match because obj is not a
            // ParamSet.
            if (obj instanceof ParamSet) {
                return audioSource == ((ParamSet)obj).audioSource &&
                        channelConfig == ((ParamSet)obj).channelConfig &&
                        encoding == ((ParamSet)obj).encoding;
            } else {
                return super.equals(obj);
            }
        }
        @Override
        public int hashCode() {
            // Multiplication and addition bind tighter than <<, so this is (channelConfig <<
            // encoding*16) << (audioSource + 8), and Java uses only the low five bits of each int
            // shift distance. For example, with CHANNEL_IN_MONO (16), ENCODING_PCM_16BIT (2) and
            // MIC (1), 2*16 = 32 masks to 0, and then 16 << 9 gives 8192. Equal sets always hash
            // alike, which is what HashMap requires.
            return channelConfig << encoding * 16 << audioSource + 8;
        }
    }

    /**
     * These are fallback sources, tried in this order after the caller's preferred source.
     */
    private static final int[] audioSources = new int[] {
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    /**
     * Rates are listed in preference order for findAvailableParams. Only the first rate that works
     * with a source matters, so 44100 is chosen whenever it initializes.
     */
    private static final int[] sampleRates = new int[] {
            44100,
            48000,
            32000,
            8000
    };

    /**
     * This list and the encodings list each have a single entry, so the nested search in
     * findAvailableParams effectively varies only source and rate. Adding entries here widens the
     * search with no other change.
     */
    private static final int[] channelConfigs = new int[] {
            AudioFormat.CHANNEL_IN_MONO
    };

    private static final int[] encodings = new int[] {
            AudioFormat.ENCODING_PCM_16BIT
    };

    /**
     * Candidate rates for getSupportedSampleRates; the static block orders them descending, so
     * cached arrays list the highest rate first.
     */
    private static final int[] sortedSampleRates;
    static {
        sortedSampleRates = new int[] {
                44100, 22050, 11025, 5512,
                192000, 96000, 48000,
                40000, 32000, 24000, 16000, 12000, 8000, 6000, 4000
        };
        int sampleRatesSize = sortedSampleRates.length;
        // Arrays.sort gives ascending order, and the swap loop below mirrors it. The 15 entries
        // run 4000 to 192000 and end up 192000 to 4000, with the middle element (index 7, 22050)
        // left in place.
        Arrays.sort(sortedSampleRates);
        // Reverse into descending order
        for (int i = 0, j = sampleRatesSize - 1; i < sampleRatesSize / 2; ++i, --j) {
            final int temp = sortedSampleRates[i];
            sortedSampleRates[i] = sortedSampleRates[j];
            sortedSampleRates[j] = temp;
        }
    }

    /**
     * Maps each scanned ParamSet to its supported rates. Only scanSampleRates fills it, and
     * entries are never removed, so a configuration is scanned again only while it is absent.
     */
    private static final Map<ParamSet, int[]> paramCache = new HashMap<>();

    /**
     * Returns the first configuration that initializes, or null when every combination fails. A
     * preferred source that is already in audioSources is not tried twice, and one outside the
     * array is still tried first. The rate that succeeded is only logged, because ParamSet carries
     * no rate; callers get rates from getSupportedSampleRates.
     */
    public static ParamSet findAvailableParams(final int preferredAudioSource) {
        Log.i("AudioUtils", "Finding available parameter set for AudioRecord -----------------------");
        // This local list shadows the static field, which is why the loop below names
        // AudioUtils.audioSources explicitly.
        final List<Integer> audioSources = new ArrayList<>();
        audioSources.add(preferredAudioSource);
        for (final int audioSource : AudioUtils.audioSources) {
            if (audioSource != preferredAudioSource) {
                audioSources.add(audioSource);
            }
        }
        // Find the best parameters
        for (final int audioSource : audioSources) {
            for (final int sampleRate : sampleRates) {
                for (final int channelConfig : channelConfigs) {
                    for (final int encoding : encodings) {
                        if (isParamSetSupported(audioSource, sampleRate, channelConfig, encoding)) {
                            Log.d("AudioUtils", String.format(Locale.US,
                                    "Valid parameter: audioFormat=%s, SampleRate=%d, ChannelConfig=%s, AudioFormat=%s",
                                    audioSourceName(audioSource), sampleRate, channelConfigName(channelConfig), encodingName(encoding)));
                            return new ParamSet(audioSource, channelConfig, encoding);
                        }
                    }
                }
            }
        }
        // None is available
        return null;
    }

    /**
     * Scans on the first request for a given set and returns the cached array afterwards, in
     * descending order. The array is empty if no rate initializes. The same stored array is
     * returned on every call, so a caller that modifies it changes the cache.
     */
    public static int[] getSupportedSampleRates(final ParamSet paramSet) {
        if (!paramCache.containsKey(paramSet)) {
            scanSampleRates(paramSet);
        }
        return paramCache.get(paramSet);
    }

    private static String audioSourceName(final int audioSource) {
        switch (audioSource) {
            case MediaRecorder.AudioSource.DEFAULT:
                return "Default";
            case MediaRecorder.AudioSource.MIC:
                return "Mic";
            case MediaRecorder.AudioSource.CAMCORDER:
                return "Camcorder";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return "VoiceCommunication";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                return "VoiceRecognition";
            default:
                return String.format(Locale.US, "Other(%d)", audioSource);
        }
    }

    private static String channelConfigName(final int channelConfig) {
        switch (channelConfig) {
            case AudioFormat.CHANNEL_IN_DEFAULT:
                return "Default";
            case AudioFormat.CHANNEL_IN_MONO:
                return "Mono";
            default:
                return String.format(Locale.US, "Other(%d)", channelConfig);
        }
    }

    /**
     * Maps the negative codes that getMinBufferSize can return to their constant names for error
     * messages.
     */
    private static String minBufferErrorName(final int errorCode) {
        switch (errorCode) {
            case AudioRecord.ERROR:
                return "ERROR";
            case AudioRecord.ERROR_BAD_VALUE:
                return "ERROR_BAD_VALUE";
            case AudioRecord.ERROR_DEAD_OBJECT:
                return "ERROR_DEAD_OBJECT";
            case AudioRecord.ERROR_INVALID_OPERATION:
                return "ERROR_INVALID_OPERATION";
            default:
                return "Unknown error";
        }
    }

    private static String encodingName(final int audioFormat) {
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_16BIT:
                return "PCM 16bit";
            case AudioFormat.ENCODING_PCM_8BIT:
                return "PCM 8bit";
            case AudioFormat.ENCODING_PCM_FLOAT:
                return "PCM Float";
            default:
                return String.format(Locale.US, "Other(%d)", audioFormat);
        }
    }

    /**
     * Counts one bits using an unsigned shift, so negative inputs still reach zero within 32
     * iterations. For CHANNEL_IN_MONO, a mask with one bit set, the result is 1, which
     * alignBufferSize uses as the channel count.
     */
    public static int countSetBits(int i) {
        int count = 0;
        while (i != 0) {
            count += i & 1;
            i = i >>> 1;
        }
        return count;
    }

    /**
     * Any other encoding throws IllegalArgumentException; isParamSetSupported catches it and
     * treats the set as unsupported.
     */
    public static int bytesPerSample(final int encoding) {
        switch (encoding) {
            // 8bit is 1byte (1sample / byte)
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            // 16bit is 2bytes (1sample / 2bytes)
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            // Float is 4bytes (1 sample / 4bytes)
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Unsupported audio format: %d", encoding));
        }
    }

    /**
     * Turns a negative result from AudioRecord.getMinBufferSize into an AssertionError that
     * carries the error name and the parameters. isParamSetSupported catches Throwable, so inside
     * a probe this only marks the set as unsupported.
     */
    public static int getMinBufferSizeChecked(final int sampleRate, final int channelConfig, final int encoding) {
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (bufferSize < 0) {
            throw new AssertionError(String.format(Locale.US,
                    "AudioRecord.%s: sampleRate=%d, channelConfig=%s, audioFormat=%s",
                    minBufferErrorName(bufferSize), sampleRate,
                    channelConfigName(channelConfig),
                    encodingName(encoding)));
        }
        return bufferSize;
    }

    public static int alignBufferSize(final int bufferSize, final int channelConfig, final int encoding) {
        final int numChannels = countSetBits(channelConfig);
        final int frameSize = numChannels * bytesPerSample(encoding);
        // Rounds up to a whole number of frames. With mono 16-bit PCM the frame is 1*2 = 2 bytes,
        // so 3529 becomes ceil(1764.5)*2 = 3530, and an even size stays unchanged.
        return (int) Math.ceil((float)bufferSize / frameSize) * frameSize; // ceil
    }

    /**
     * Reports whether a recorder built with these arguments reaches STATE_INITIALIZED. Any
     * throwable from sizing or construction counts as failure: it is passed to
     * CrashLogger.recordException and its message is logged. The recorder is released in finally
     * whether or not it initialized, so no probe recorder stays open.
     */
    @SuppressLint("MissingPermission")
    private static boolean isParamSetSupported(final int audioSource, final int sampleRate, final int channelConfig, final int encoding) {
        AudioRecord audioRecord = null;
        String cause = null;
        try {
            final int bufferSize = alignBufferSize(getMinBufferSizeChecked(sampleRate, channelConfig, encoding), channelConfig, encoding);
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, encoding, bufferSize);
            // Check the state
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // A recorder can be constructed without throwing and still be uninitialized; that
                // state also counts as failure.
                cause = "Not available";
            }
        } catch (final Throwable e) {
            cause = e.getMessage();
            CrashLogger.recordException(e);
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        Log.i("AudioUtils", String.format(Locale.US,
                "Testing audio parameters: audioSource=%s, channelConfig=%s, audioFormat=%s, sampleRate=%d ------> %s",
                audioSourceName(audioSource), channelConfigName(channelConfig), encodingName(encoding), sampleRate,
                cause != null ? cause : "OK"));
        return cause == null;
    }

    /**
     * Tests every rate in sortedSampleRates for the set and stores the ones that pass, highest
     * first, as a new int array in paramCache. An empty result is stored too, so a set with no
     * working rate is not scanned again.
     */
    private static void scanSampleRates(final ParamSet paramSet) {
        Log.d("AudioUtils", "Scanning sample rates for AudioRecord -----------------------");
        final List<Integer> sampleRates = new ArrayList<>();
        for (final int sampleRate : sortedSampleRates) {
            if (isParamSetSupported(paramSet.audioSource, sampleRate, paramSet.channelConfig, paramSet.encoding)) {
                sampleRates.add(sampleRate);
            }
        }
        // Store to cache
        final int numSampleRates = sampleRates.size();
        final int[] t = new int[numSampleRates];
        for (int i = 0; i < numSampleRates; ++i) {
            t[i] = sampleRates.get(i);
        }
        paramCache.put(paramSet, t);
    }
}
