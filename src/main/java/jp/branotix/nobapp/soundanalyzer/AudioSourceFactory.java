/*
 * Holds one set of AudioRecord settings and builds a new AudioRecordSource from them on every
 * createSource call, so a released source can be replaced by an identically configured one.
 */
package jp.branotix.nobapp.soundanalyzer;

abstract class AudioSourceFactory
{
    abstract AudioSource createSource();

    static AudioSourceFactory create(final int audioSource, final int sampleRateHz, final int channelConfig,
                                     final int audioFormat, final int bufferSizeInFrames)
    {
        return new AudioSourceFactory()
        {
            @Override
            AudioSource createSource()
            {
                return new AudioSource.AudioRecordSource(audioSource, sampleRateHz, channelConfig, audioFormat, bufferSizeInFrames);
            }
        };
    }
}
