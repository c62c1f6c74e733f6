/*
 * Finds peaks in each spectrum frame, follows them across frames by bin and exposes a ranked list
 * of PeakPoint results. process() picks local maxima sharp against their trough floor, keeps the
 * strongest well-spaced ones, matches them to tracks within one bin and ages the tracks. Tracks
 * old enough get a pooled peak refined by the window function, and the live peak list is then
 * sorted. SmoothedPeakTracker, the class create() builds, reorders by a moving average of rank so
 * the order shifts gradually. Peak objects are recycled through a static pool, so the lists handed
 * out change on the next process call.
 */
package jp.branotix.nobapp.soundanalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import spectrum.WindowFunction;

/**
 * スペクトルからピークを検出し、フレーム間で追跡するクラス。
 * 上位maxPeaks個のピークを表示対象とする。
 */
abstract class PitchTracker
{
    /**
     * Window function whose refinePeak turns a candidate bin into a frequency and magnitude.
     */
    private final WindowFunction source;
    private final int maxPeaks;
    /**
     * Live peak list in ranked order; it holds only PooledPeak objects, which amplitudeOrder casts
     * to.
     */
    private final List<PeakPoint> peaks = new ArrayList<>();
    /**
     * Blends the spacing test between ratio spacing at 1 and linear spacing at 0.
     */
    public float logScaleWeight = 1f;

    interface PeakPoint
    {
        float getAmplitude();
        float getFrequency();
        float getMagnitude();
    }

    /**
     * appDelayTime becomes the window size: track ages are capped at half of it, rounded up, and
     * it sets the rank smoothing rate.
     */
    static PitchTracker create(WindowFunction window, int maxPeaks, float appDelayTime)
    {
        return new TrackerBase.PeakTracker.SmoothedPeakTracker(window, maxPeaks, appDelayTime);
    }

    PitchTracker(WindowFunction source, int maxPeaks)
    {
        this.source = source;
        this.maxPeaks = maxPeaks;
    }

    final int getMaxPeaks()
    {
        return maxPeaks;
    }

    /**
     * A subList view of the live list, so its contents change after the next process call.
     */
    final List<PeakPoint> getTopPeaks()
    {
        return peaks.subList(0, Math.min(maxPeaks, peaks.size()));
    }

    final List<PeakPoint> getPeaks()
    {
        return peaks;
    }

    final WindowFunction getSource()
    {
        return source;
    }

    abstract void setProcessed(boolean dryRun);
    abstract boolean isProcessed();
    abstract void process(float[] logs, float minfreq, float maxfreq, float sampleRate, boolean dryRun);

    private static abstract class TrackerBase extends PitchTracker
    {
        /**
         * Strongest first; signum keeps small differences such as 0.4 from truncating to zero when
         * cast to int.
         */
        private static final Comparator<PeakPoint> amplitudeOrder = new Comparator<PeakPoint>()
        {
            @Override
            public int compare(PeakPoint o1, PeakPoint o2)
            {
                return (int)Math.signum(((PooledPeak)o2).strength - ((PooledPeak)o1).strength);
            }
        };
        private static final Comparator<Candidate> candidateOrder = new Comparator<Candidate>()
        {
            @Override
            public int compare(Candidate o1, Candidate o2)
            {
                return (int)Math.signum(o2.strength - o1.strength);
            }
        };

        private final int windowSize; // トラックの年齢の上限
        /**
         * Reused output of refinePeak: index 0 is the frequency, index 1 the magnitude.
         */
        private final float[] resultBuffer = new float[2];
        private boolean processed = false;
        private final List<ActiveTrack> tracks = new ArrayList<>();

        TrackerBase(WindowFunction source, int maxPeaks, float windowSize)
        {
            super(source, maxPeaks);
            // The given window is halved and rounded up, so 20 gives an age cap of 10.
            this.windowSize = (int)Math.ceil(0.5f * windowSize);
        }

        /**
         * Rejects a bin lying strictly inside the exclusion window around any accepted bin. For
         * minfreq 10, maxfreq 1000 and weight 1, minDist is 100^0.03 ≈ 1.148, so around bin 200
         * the window is about 174 to 230; with weight 0 it is 200 ± 29.7.
         */
        private boolean isSpacingClear(float peak, List<Candidate> peaks, float minfreq, float maxfreq)
        {
            final float distWidth = (maxfreq - minfreq) * 0.03f; // レンジの3%
            final float minDist = (float)Math.pow(maxfreq / minfreq, 0.03f);
            final float weight = logScaleWeight;
            // Interpolates each bound between the ratio window and the linear window, using
            // logScaleWeight as the weight.
            final float minRange = peak / minDist * weight + (peak - distWidth) * (1f - weight);
            final float maxRange = peak * minDist * weight + (peak + distWidth) * (1f - weight);
            for (Candidate prev: peaks)
                if (minRange < prev.bin && prev.bin < maxRange)
                    return false;
            return true;
        }

        private PooledPeak createPeak(float[] logs, Candidate peak, float sampleRate)
        {
            return refreshPeak(null, logs, peak, sampleRate);
        }

        private void removeTrack(int trackIdx)
        {
            ActiveTrack track = tracks.get(trackIdx);
            if (track != null)
                dropTrack(track);
        }

        /**
         * Returns the track's peak to the pool, takes it out of the live list and drops the track.
         */
        private void dropTrack(ActiveTrack track)
        {
            releasePeak(track.peak);
            tracks.remove(track);
        }

        /**
         * Accepts null, since tracks that are too young or failed refinement carry no peak.
         */
        private void releasePeak(PooledPeak removed)
        {
            if (removed != null)
            {
                getPeaks().remove(removed);
                PooledPeak.recycle(removed);
            }
        }

        protected void sortPeaks(List<PeakPoint> peaks, boolean dryRun)
        {
            Collections.sort(peaks, amplitudeOrder);
        }

        /**
         * A dry run rebuilds all tracks from the candidates at full age, so they show at once.
         * Otherwise every track loses 1 age per frame and a matched one gains 2, capped at
         * windowSize, net +1; new tracks start at age 0 and skip this frame's decrement; tracks
         * below 0 are removed.
         */
        private void updateTracks(List<Candidate> candidates, int windowSize, boolean dryRun)
        {
            if (dryRun)
            {
                for (int i = tracks.size() - 1; i >= 0; --i)
                    removeTrack(i);
                for (Candidate peak: candidates)
                    addTrack(peak, windowSize);
            }
            else
            {
                for (ActiveTrack track: tracks)
                {
                    --track.age;
                    track.candidate = null;
                }
                for (Candidate peak: candidates)
                {
                    ActiveTrack track = findTrack(peak.bin);
                    if (track == null)
                        addTrack(peak, 0);
                    else
                    {
                        track.age = Math.min(windowSize, track.age + 2);
                        track.candidate = peak;
                    }
                }
                for (int i = tracks.size() - 1; i >= 0; --i)
                {
                    ActiveTrack track = tracks.get(i);
                    if (track.age < 0)
                        removeTrack(i);
                    else if (track.age > windowSize)
                        track.age = windowSize;
                }
            }
        }

        /**
         * Returns null if refinement fails or the refined magnitude is under about 3.16 times the
         * candidate's floor. diff is the rise above the floor in dB, less 5, divided by 3: a ratio
         * of 100 is 20 dB, giving (20 - 5) / 3 = 5, which is then raised to the power 1 /
         * sampleRate. Reuses prev when given, otherwise takes a pooled peak and adds it to the
         * live list.
         */
        private PooledPeak refreshPeak(PooledPeak prev, float[] log, Candidate peak, float sampleRate)
        {
            if (getSource().refinePeak(log, peak.bin, resultBuffer))
            {
                final float realFreq = resultBuffer[0];
                final float realAmplitude = resultBuffer[1];
                final double diff = (Math.log10(realAmplitude / peak.floor) * 10 - 5.0) / 3;
                if (diff < 0.0)
                    return null;
                final float realStrength = (float)Math.pow(diff, 1.0 / sampleRate);
                if (prev == null)
                {
                    // Produce the result
                    PooledPeak ret = PooledPeak.obtain(realFreq, realAmplitude, realStrength);
                    getPeaks().add(ret);
                    return ret;
                }
                else
                {
                    prev.set(realFreq, realAmplitude, realStrength);
                    return prev;
                }
            }
            else
            {
                return null;
            }
        }

        @Override
        final void setProcessed(boolean processed)
        {
            this.processed = false;
        }

        @Override
        final boolean isProcessed()
        {
            return processed;
        }

        @Override
        protected void process(float[] log, float minfreq, float maxfreq,
                               float sampleRate, boolean dryRun)
        {
            List<Candidate> candidates = findCandidates(log, minfreq, maxfreq);

            // Strongest first, so the greedy spacing pass keeps the strongest of any close group.
            Collections.sort(candidates, candidateOrder);

            // Keeps at most twice maxPeaks spaced candidates, e.g. 10 for maxPeaks 5.
            final int maxPeak = getMaxPeaks() * 2;
            final List<Candidate> newpeakList = new ArrayList<>(maxPeak);
            for (Candidate peak: candidates)
            {
                if (isSpacingClear(peak.bin, newpeakList, minfreq, maxfreq))
                {
                    newpeakList.add(peak);
                    if (newpeakList.size() == maxPeak)
                        break;
                }
            }
            candidates.clear();

            updateTracks(newpeakList, windowSize, dryRun);

            // Update peaks of the tracks
            for (Iterator<ActiveTrack> it = tracks.iterator();it.hasNext();)
            {
                // A track gets a peak only if it was matched this frame and is old enough.
                ActiveTrack track = it.next();
                boolean active;
                if (track.candidate == null)
                    active = false;
                else
                {
                    // factor passes 0.3 at three tenths of windowSize; with windowSize 10, age 5
                    // scales strength by (0.5 - 0.3) × 0.7 = 0.14 and full age by 0.49.
                    final float factor = Math.min(1f, (float) track.age / windowSize);
                    if (factor >= 0.3f)
                    {
                        PooledPeak peak;
                        if (track.peak == null)
                        {
                            peak = createPeak(log, track.candidate, sampleRate);
                            track.peak = peak;
                        }
                        else
                            peak = refreshPeak(track.peak, log, track.candidate, sampleRate);
                        if (peak != null)
                        {
                            peak.strength *= (factor - 0.3f) * 0.7f;
                            active = true;
                        }
                        else
                            active = false;
                    }
                    else
                        active = false;
                }
                // Unmatched, young or failed tracks give up their peak, which leaves the live
                // list.
                if (!active)
                {
                    releasePeak(track.peak);
                    track.peak = null;
                }
            }

            // Runs after every track has been updated, so the ranking sees this frame's final
            // strengths.
            sortPeaks(getPeaks(), dryRun);

            processed = true;
        }

        /**
         * Relies on tracks being sorted by bin: it looks for tracks at bin - 1, bin and bin + 1,
         * stopping at the first higher one. An exact match wins and its neighbours are removed,
         * higher index first so the lower index stays valid; with only both neighbours the older
         * survives, the lower on a tie. The chosen track then moves to this bin.
         */
        protected ActiveTrack findTrack(int bin)
        {
            int total = tracks.size();
            int exactMatch = -1, lowMatch = -1, highMatch = -1;
            for (int i = 0;i < total;++i)
            {
                int diff = tracks.get(i).bin - bin;
                if (diff < -1)
                    continue;
                else if (diff == -1)
                    lowMatch = i;
                else if (diff == 0)
                    exactMatch = i;
                else if (diff == 1)
                {
                    highMatch = i;
                    break;
                }
                else
                    break;
            }
            ActiveTrack ret = null;
            if (exactMatch >= 0)
            {
                ret = tracks.get(exactMatch);
                if (highMatch >= 0)
                    removeTrack(highMatch);
                if (lowMatch >= 0)
                    removeTrack(lowMatch);
            }
            else if (lowMatch >= 0 && highMatch >= 0)
            {
                ret = tracks.get(lowMatch);
                ActiveTrack highTrack = tracks.get(highMatch);
                if (ret.age < highTrack.age)
                {
                    removeTrack(lowMatch);
                    ret = highTrack;
                }
                else
                    removeTrack(highMatch);
            }
            else if (lowMatch >= 0)
                ret = tracks.get(lowMatch);
            else if (highMatch >= 0)
                ret = tracks.get(highMatch);
            if (ret != null)
                ret.bin = bin;
            return ret;
        }

        /**
         * Inserts in bin order, keeping the sort findTrack depends on.
         */
        protected void addTrack(Candidate peak, int age)
        {
            ActiveTrack add = new ActiveTrack(peak.bin, age, peak);
            for (int i = 0, c = tracks.size();i < c;++i)
            {
                if (tracks.get(i).bin > peak.bin)
                {
                    tracks.add(i, add);
                    return;
                }
            }
            tracks.add(add);
        }

        protected abstract List<Candidate> findCandidates(float[] log, float minfreq, float maxfreq);

        public static class PeakTracker extends TrackerBase
        {
            public PeakTracker(WindowFunction source, int maxPeaks, float windowSize)
            {
                super(source, maxPeaks, windowSize);
            }

            /**
             * Widens each side from 10 bins while the value just past the edge is more than
             * 10^(width/10) times lower than the peak, i.e. 10 at width 10 and about 12.6 at 11.
             * Each side's floor is its minimum from the peak to that edge, clamped to the array;
             * the higher floor is returned, so the shallower side decides.
             */
            private float findTroughFloor(float[] data, int bin)
            {
                // find trough floor
                // 谷が十分深い間は左右10ビンから探索幅を広げる
                final int size = data.length;
                int left = 10, right = 10;
                int start, end;

                while (true)
                {
                    start = bin - left;
                    if (start - 1 < 0)
                        break;
                    if (!(data[bin] / data[start - 1] > Math.pow(10.0, 0.5f * left / 5.0)))
                        break;
                    ++left;
                }
                float leftFloor = data[bin];
                final int lowest = Math.max(start, 0);
                for (int i = bin - 1; lowest <= i; --i)
                    leftFloor = Math.min(leftFloor, data[i]);

                while (true)
                {
                    end = bin + right;
                    if (end + 1 >= size)
                        break;
                    if (!(data[bin] / data[end + 1] > Math.pow(10.0, 0.5f * right / 5.0)))
                        break;
                    ++right;
                }
                float rightFloor = data[bin];
                for (int i = bin + 1, highest = Math.min(end, size - 1); i <= highest; ++i)
                    rightFloor = Math.min(rightFloor, data[i]);

                return Math.max(leftFloor, rightFloor);
            }

            @Override
            protected List<Candidate> findCandidates(float[] data, float minfreq, float maxfreq)
            {
                final int size = data.length;

                // 凸度の閾値
                final float D = (float)Math.pow(10.0, 0.5) * 0.95f;

                // The sharpness threshold D is √10 × 0.95, about 3.0.
                final List<Candidate> ret = new ArrayList<>();
                // minfreq and maxfreq are used as bin indices; the scan starts no lower than bin 2
                // and stops one bin before maxBin so data[bin + 1] stays in range.
                final int minBin = Math.max(2, (int) Math.ceil(minfreq));
                final int maxBin = Math.min(size - 1, (int) Math.ceil(maxfreq));
                // base tracks the last local maximum and reference the start of the current rise;
                // a flat step leaves direction unchanged.
                int base = minBin;
                int reference = base;
                int direction = 0;
                for (int bin = minBin; bin < maxBin;)
                {
                    // Example: rising from bin 10, topping at 15, falling until 17 and rising
                    // again sets reference 10 and base 15, and at bin 17 the rise of 5 qualifies,
                    // so bin 15 is tested against its trough floor. A maximum is only reported
                    // when the next rise starts, so one still falling at maxBin is not.
                    int dir = (int)Math.signum(data[bin + 1] - data[bin]);
                    if (direction != dir)
                    {
                        // 極値→近いほかの極値ではピーク扱いしない
                        if (dir > 0)
                        {
                            // Upswing
                            if (direction < 0)
                            {
                                // 前の山が短すぎると除外
                                if (base - reference > 2 || bin - base > 2)
                                {
                                    // peak
                                    float floor = findTroughFloor(data, base);
                                    float sharpness = data[base] / floor;
                                    if (sharpness > D)
                                        ret.add(new Candidate(base, floor, sharpness));
                                }
                            }
                            reference = bin;
                            direction = 1;
                        }
                        else if (dir < 0)
                        {
                            if (direction > 0)
                                base = bin; // Downswing
                            direction = -1;
                        }
                    }
                    ++bin;
                }
                return ret;
            }

            public static final class SmoothedPeakTracker extends PeakTracker
            {
                private Map<PeakPoint, Float> levels = new HashMap<>();
                private final float decay;

                public SmoothedPeakTracker(WindowFunction source, int maxPeaks, float windowSize)
                {
                    super(source, maxPeaks, windowSize);
                    // decay is the weight given to the new rank each frame, set so an old level's
                    // weight halves after windowSize frames; windowSize 20 gives about 0.034.
                    this.decay = 1f - (float)Math.pow(0.5f, 1.0 / windowSize);
                }

                @Override
                protected void sortPeaks(List<PeakPoint> peaks, boolean dryRun)
                {
                    super.sortPeaks(peaks, dryRun);
                    if (dryRun)
                        levels.clear();
                    else
                    {
                        final Map<PeakPoint, Float> next = new HashMap<>();
                        // Unseen peaks start at the list size, behind every ranked peak; with 4
                        // peaks and decay 0.034, a new peak ranked first gets about 0.966 × 4 ≈
                        // 3.86.
                        float init = peaks.size();
                        int r = 0;
                        for (PeakPoint peak: peaks)
                        {
                            Float current = levels.get(peak);
                            if (current == null)
                                current = init;
                            // 順位の指数移動平均
                            next.put(peak, (1f - decay) * current + decay * r++);
                        }
                        // Only this frame's peaks keep a level, so a peak that left the list loses
                        // its history; keys are PooledPeak objects compared by identity.
                        levels = next;
                        // Final order is by smoothed rank, lowest first, so positions change
                        // gradually.
                        Collections.sort(peaks, new Comparator<PeakPoint>()
                        {
                            @Override
                            public int compare(PeakPoint o1, PeakPoint o2)
                            {
                                Float l1 = next.get(o1);
                                Float l2 = next.get(o2);
                                return (int)Math.signum(l1 - l2);
                            }
                        });
                    }
                }
            }
        }

        private static final class PooledPeak implements PeakPoint
        {
            /**
             * Shared by every tracker instance; peaks released by releasePeak are handed out again
             * by obtain.
             */
            private static final List<PooledPeak> pool = new ArrayList<>();
            private float freq, amplitude, strength;

            PooledPeak(float freq, float amplitude, float strength)
            {
                this.set(freq, amplitude, strength);
            }

            static PooledPeak obtain(float freq, float amplitude, float strength)
            {
                if (pool.isEmpty())
                    return new PooledPeak(freq, amplitude, strength);
                PooledPeak ret = pool.remove(pool.size() - 1);
                ret.set(freq, amplitude, strength);
                return ret;
            }

            static void recycle(PooledPeak peak)
            {
                pool.add(peak);
            }

            private void set(float freq, float amplitude, float strength)
            {
                this.freq = freq;
                this.amplitude = amplitude;
                this.strength = strength;
            }

            /**
             * Reports strength clamped to 1, while getMagnitude returns the refined magnitude.
             */
            @Override
            public float getAmplitude()
            {
                return Math.min(1f, this.strength);
            }

            @Override
            public float getFrequency()
            {
                return this.freq;
            }

            @Override
            public float getMagnitude()
            {
                return this.amplitude;
            }
        }

        /**
         * strength holds the peak-to-floor sharpness from findCandidates, and floor is the trough
         * floor refreshPeak measures against.
         */
        private static final class Candidate
        {
            final int bin;
            final float floor;
            final float strength;

            Candidate(int bin, float floor, float strength)
            {
                this.bin = bin;
                this.floor = floor;
                this.strength = strength;
            }
        }

        /**
         * bin is where the track last matched; age rises with matches up to windowSize; candidate
         * is this frame's match or null; peak is set only while the track is shown.
         */
        private static final class ActiveTrack
        {
            int bin;
            int age;
            Candidate candidate;
            PooledPeak peak = null;

            ActiveTrack(int bin, int age, Candidate candidate)
            {
                this.bin = bin;
                this.age = age;
                this.candidate = candidate;
            }
        }
    }
}
