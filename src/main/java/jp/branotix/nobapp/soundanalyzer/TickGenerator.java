/*
 * Produces axis tick marks. A caller passes a maximum density and a range to setRange, then calls
 * nextTick with a reusable Tick until it returns false. Each tick gets a value, a 0-to-1 position
 * along the axis and a label flag. The linear generator picks one step of the form 10^level /
 * resolution. The log generator divides each power-of-ten decade on its own so that its narrowest
 * gap fits the density. The musical generator works in cents and emits groups at fixed cent
 * spacings.
 */
package jp.branotix.nobapp.soundanalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class TickGenerator {
    // scale types
    static LogTickGenerator createLog() {
        // On the log scale these resolutions divide a decade into 1, 2, 4, 10, 20, 40, 100 and so
        // on.
        return new LogTickGenerator(new int[]{1, 2, 4});
    }

    static LogTickGenerator createLog(int[] resolutions) {
        return new LogTickGenerator(resolutions);
    }

    static LinearTickGenerator createLinear() {
        // Resolutions 1, 2, 4 give steps of 1, 0.5 and 0.25 times a power of ten.
        return new LinearTickGenerator(new int[]{1, 2, 4});
    }

    static LinearTickGenerator createLinear(int[] resolutions) {
        return new LinearTickGenerator(resolutions);
    }

    static MusicalTickGenerator createMusical() {
        return new MusicalTickGenerator();
    }

    // members
    static class Tick {
        /**
         * fraction is 0 at start and 1 at end; value is in the generator's unit, which is cents
         * for the musical one.
         */
        double value;
        double fraction;
        boolean labelled;
    }

    abstract void setRange(double maxDensity, double start, double end);

    abstract boolean nextTick(Tick dest);

    static class LinearTickGenerator extends TickGenerator {
        private final int[] resolutions;
        private double start;
        private double end;
        /**
         * level and index pick the step 10^level / resolutions[index]; firstIndex is the running
         * tick index, counted in multiples of that step, up to lastIndex.
         */
        private int level;
        private int index;
        private int firstIndex;
        private int lastIndex;

        private LinearTickGenerator(int[] resolutions) {
            // check sequence: positive, less than 10
            for (int r : resolutions) {
                if (r > 0 && r < 10) continue;
                throw new IllegalArgumentException(
                        String.format("resolution must be a positive integer less than 10, but %d", r));
            }
            this.resolutions = Arrays.copyOf(resolutions, resolutions.length);
        }

        /**
         * Returns the number of steps across the range, (end - start) / step, keeping every power
         * of ten positive; a range of 10 with step 0.5 gives 20.
         */
        private double currentDensity() {
            double result;
            if (level > 0) {
                result = (end - start) * resolutions[index] / Math.pow(10.0, level);
            } else {
                result = (end - start) * resolutions[index] * Math.pow(10.0, -level);
            }
            if (result > 0.0) {
                // OK
            } else {
                throw new TickException(String.format("%s: density=%f (range=%f..%f, level=%d, resolution=%d)",
                        LinearTickGenerator.class.getSimpleName(),
                        result, start, end, level, resolutions[index]));
            }
            return result;
        }

        private double currentValue() {
            double dividend;
            double divisor;
            // Dividing by a positive power of ten keeps decimal ticks as close as possible: 3 /
            // 10.0 is 0.3, while 3 * 0.1 is 0.30000000000000004.
            if (level > 0) {
                dividend = firstIndex * Math.pow(10.0, level);
                divisor = resolutions[index];
            } else {
                dividend = firstIndex;
                divisor = Math.pow(10.0, -level) * resolutions[index];
            }
            return dividend / divisor;
        }

        private double previous() {
            // Coarser step, crossing into the next decade up: with resolutions 1, 2, 4, resolution
            // 1 at level 0 becomes 4 at level 1, a step of 2.5.
            index -= 1;
            if (index < 0) {
                index = resolutions.length - 1;
                level += 1;
            }
            return currentDensity();
        }

        private double next() {
            // Finer step: resolution 4 at level 0 (step 0.25) becomes 1 at level -1 (step 0.1).
            index += 1;
            if (index >= resolutions.length) {
                index = 0;
                level -= 1;
            }
            return currentDensity();
        }

        private boolean isLabelled(int resolution, int count) {
            // 1 では 5 おき、4 の倍数では半分おきにラベルを付ける
            if (resolution == 1) {
                resolution = 5;
            } else if (resolution % 4 == 0) {
                resolution = resolution / 2;
            }
            return count % resolution == 0;
        }

        // Overrides
        @Override
        void setRange(double maxDensity, double start, double end) {
            if (!(0.0 < maxDensity)) {
                throw new IllegalArgumentException(
                        String.format("maxDensity(%f) must be greater than 0", maxDensity));
            }
            if (!(start < end)) {
                throw new IllegalArgumentException(
                        String.format("end(%f) must be greater than start(%f)", end, start));
            }
            this.start = start;
            this.end = end;
            level = 0;
            index = 0;
            // Refine until the density reaches maxDensity, then coarsen until it no longer exceeds
            // it. With 1, 2, 4, range 0 to 10 and maxDensity 25, the densities run 10, 20, 40 and
            // back to 20, giving step 0.5.
            double density = currentDensity();
            while (density < maxDensity) {
                density = next();
            }
            while (density > maxDensity) {
                density = previous();
            }
            if (level > 0) {
                int resolution = resolutions[index];
                double denominator = Math.pow(10.0, level);
                // Indices of the first and last step multiples inside [start, end]: 0 and 20 in
                // that example, so 21 ticks from 0 to 10.
                firstIndex = (int) Math.ceil(resolution * start / denominator);
                lastIndex = (int) Math.floor(resolution * end / denominator);
            } else {
                int resolution = resolutions[index];
                double denominator = Math.pow(10.0, -level);
                firstIndex = (int) Math.ceil(resolution * start * denominator);
                lastIndex = (int) Math.floor(resolution * end * denominator);
            }
        }

        @Override
        boolean nextTick(TickGenerator.Tick dest) {
            if (firstIndex > lastIndex) {
                return false;
            }
            double value = currentValue();
            dest.value = value;
            dest.fraction = (value - start) / (end - start);
            dest.labelled = isLabelled(resolutions[index], firstIndex);
            firstIndex += 1;
            return true;
        }
    }

    static class LogTickGenerator extends TickGenerator {
        private double maxDensity;
        private double start;
        private double end;
        private int level; /* 10^n のブロックの分割数 */
        private int exponent; /* 10の乗数 */
        /**
         * The tick value is 10^exponent * mantissa / level, running from just above
         * 10^(exponent-1) up to 10^exponent.
         */
        private int mantissa;
        private int maxExponent;
        private final StepTable table;

        private LogTickGenerator(int[] resolutions) {
            table = new StepTable(resolutions);
        }

        private static class StepTable {
            private final int[] table = new int[10];

            private StepTable(int[] resolutions) {
                // Resolutions must rise strictly within 1 to 9; each maps to the next and the last
                // to ten times the first, so 1, 2, 4 gives 1 to 2, 2 to 4 and 4 to 10.
                for (int i = 0; i < resolutions.length - 1; i++) {
                    int a = resolutions[i], b = resolutions[i+1];
                    if (!(1 <= a && a < b && b < 10)) {
                        throw new AssertionError();
                    }
                    this.table[a] = b;
                }
                this.table[resolutions[resolutions.length - 1]] = resolutions[0] * 10;
            }

            private int lookup(int value) {
                // 10^n を底とした対数上での次の分割数を返す
                if (!(value >= 1)) {
                    throw new AssertionError();
                }
                if (value < 10) {
                    if (!(table[value] > 0)) {
                        throw new AssertionError();
                    }
                    return table[value];
                } else {
                    return 10 * lookup(value / 10); /* 12　とか 120 はここに来る */
                }
            }
        }

        private int findBaseResolution() {
            // Climbs the division sequence from 1 and stops before the first division that exceeds
            // maxDensity in the current decade; 1 itself is never checked.
            int resolution = 1;
            while (true) {
                int nextResolution = table.lookup(resolution);
                if (densityAt(nextResolution) > maxDensity) {
                    return resolution;
                }
                resolution = nextResolution;
            }
        }

        private double currentValue() {
            if (!(mantissa > level / 10.0)) {
                throw new AssertionError();
            }
            return Math.pow(10.0, exponent) * mantissa / level;
        }

        /**
         * Measures the decade's last step, ending at min(10^exponent, end), as a share of the log
         * axis and returns its reciprocal. On a log scale, equal linear steps shrink toward the
         * top of a decade, so this is the tightest gap there.
         */
        private double densityAt(int resolution) {
            final double block = Math.pow(10.0, exponent);
            final double minimum = block / 10;

            final double endValue = Math.min(block, end);
            final double startValue = Math.max(endValue - block / resolution, minimum);
            double result = 1.0 / (Math.log(endValue / start) / Math.log(end / start) - Math.log(startValue / start) / Math.log(end / start));
            if (result >= 0) {
                // OK
            } else {
                throw new TickException(String.format("%s: density=%f (range=%f..%f, block=%f..%f, resolution=%d)",
                        LogTickGenerator.class.getSimpleName(),
                        result, start, end, minimum, block, resolution));
            }
            return result;
        }

        private void advance() {
            // A new decade gets its own division count, and mantissa starts just above the
            // previous decade's top: level 20 starts at 3, that is 1.5 * 10^(exponent-1). A decade
            // starting beyond end loops on until exponent passes maxExponent.
            do {
                exponent += 1;
                if (exponent > maxExponent) {
                    return;
                }
                this.level = findBaseResolution();
                mantissa = 1 + (int) Math.floor((double) level / 10);
            } while (currentValue() > end);
        }

        private static boolean isLabelled(int level, int position) {
            while (level > 10) {
                // 先頭の桁だけを使う
                level = level / 10;
            }
            int stride;
            if (level == 10) {
                // 10: 5 おきに
                stride = 5;
            } else if (level % 4 == 0) {
                // 4 の倍数: 半分おきに
                stride = level / 2;
            } else {
                // それ以外: そのまま
                stride = level;
            }
            // With level 20 the even mantissas, which are the whole multiples of 10^(exponent-1),
            // get labels; with level 10 only 5 and 10 times it do.
            return position % stride == 0;
        }

        // Overrides
        @Override
        void setRange(double maxDensity, double start, double end) {
            if (!(start < end)) {
                throw new IllegalArgumentException(
                        String.format("end(%f) must be greater than start(%f)", end, start));
            }
            this.maxDensity = maxDensity;
            this.start = start;
            this.end = end;
            // exponent is the first decade top at or above start; the logarithms need start > 0.
            // Start 20 and end 5000 give exponent 2 and maxExponent 4.
            exponent = (int) Math.ceil(Math.log10(start));
            maxExponent = (int) Math.ceil(Math.log10(end));
            level = findBaseResolution();
            final double block = Math.pow(10.0, exponent);
            // First mantissa whose value reaches start, kept above level/10; with start 20, block
            // 100 and level 10 it is 2, so the first tick is 20.
            mantissa = (int) Math.ceil(Math.max(start / (block / level), level / 10.0));
        }

        @Override
        boolean nextTick(Tick dest) {
            if (!(exponent <= maxExponent)) {
                return false;
            }
            double value = currentValue();
            if (value > end) {
                exponent = maxExponent + 1;
                return false;
            }
            dest.value = value;
            dest.fraction = Math.log(value / start) / Math.log(end / start);
            dest.labelled = isLabelled(level, mantissa);
            mantissa += 1;
            if (mantissa > level) {
                advance();
            }
            return true;
        }
    }

    static class MusicalTickGenerator extends TickGenerator {
        /**
         * Spacings in cents, coarse to fine: four, two and one octave, half an octave, and a
         * semitone.
         */
        private static final int[] ANCHORS = new int[]{4800, 2400, 1200, 600, 100};
        private static final double LN_2 = Math.log(2.0);

        private double referenceHz = 440.0;
        /**
         * One list per accepted spacing, in ANCHORS order; null until setRange runs.
         */
        private List<List<MusicalTick>> ticks;
        private int groupIndex;
        private int itemIndex;

        // helper
        static class MusicalTick {
            boolean major;
            int position;
            double fraction;
        }

        // Overridden
        @Override
        boolean nextTick(Tick dest) {
            // skip empty items until a tick mark is found
            if (groupIndex >= ticks.size()) {
                return false;
            }
            // A used-up group moves on to the next non-empty one, resetting itemIndex; running
            // past the last group ends the sequence.
            if (itemIndex >= ticks.get(groupIndex).size()) {
                itemIndex = 0;
                do {
                    groupIndex += 1;
                    if (groupIndex >= ticks.size()) {
                        return false;
                    }
                } while (ticks.get(groupIndex).size() == 0);
            }
            MusicalTick item = ticks.get(groupIndex).get(itemIndex);
            dest.labelled = item.major;
            dest.fraction = item.fraction;
            dest.value = item.position;
            itemIndex++;
            return true;
        }

        public void setReferenceHz(double referenceHz) {
            this.referenceHz = referenceHz;
        }

        @Override
        void setRange(double maxDensity, double start, double end) {
            // 基準音を 1200 * 4 + 900 セントとする
            double start_cent = Math.log(start / referenceHz) / LN_2 * 1200 + 1200 * 4 + 900;
            double end_cent = Math.log(end / referenceHz) / LN_2 * 1200 + 1200 * 4 + 900;
            ticks = new ArrayList<>();
            for (int base : ANCHORS) {
                // Spacings go coarse to fine, so the first one with too many ticks stops the loop.
                // For 100 to 1000 Hz, about 3135 to 7121 cents, with maxDensity 10, spacings 4800
                // to 600 pass (about 0.8 to 6.6 ticks) while 100 (about 40) does not.
                if ((end_cent - start_cent) / base > maxDensity) {
                    break;
                }
                List<MusicalTick> array = new ArrayList<>();
                ticks.add(array);
                // First multiple of base at or above start_cent; end_cent itself is excluded. Each
                // group is independent, so a common multiple appears once per group.
                int position = (int) Math.ceil(start_cent / base) * base;
                while (position < end_cent) {
                    MusicalTick item = new MusicalTick();
                    // Only octave ticks are marked major, and only they get labels.
                    item.major = base == 1200;
                    item.position = position;
                    item.fraction = (position - start_cent) / (end_cent - start_cent);
                    array.add(item);
                    position += base;
                }
            }
            groupIndex = 0;
            itemIndex = 0;
        }
    }

    static class TickException extends RuntimeException {
        TickException(String message) {
            super(message);
        }
    }
}
