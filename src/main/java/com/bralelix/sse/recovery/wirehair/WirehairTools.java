/*
 * Static helpers that look up per-order-count parameters in WirehairTables and build pseudo-random
 * row column patterns. Dense counts come from a table, linear interpolation or a binary search
 * over (x, y) points, and the seeds come from tables unless a sorted fixup list overrides them.
 * PeelRowParameters draws a weight and start/step pairs from a PcgRandom seeded by generator and
 * row, then expands them into column indices through iterateNextColumn. nextPrime16 finds primes
 * by trial division with floorSquareRoot16 as the divisor limit, and unbiasedShuffleDeck permutes
 * indices using uniformBelow.
 */
package com.bralelix.sse.recovery.wirehair;

abstract class WirehairTools {

    /** Returns the dense count for {@code orderCount}. */
    static int getDenseCount(int orderCount) {
        // The interpolation endpoints (x0, y0) and (x1, y1) are set by one of the branches below;
        // the tiny branch returns before they are used.
        int x0;
        int y0;
        int x1;
        int y1;
        // The search treats DENSE_POINTS as (x, y) pairs with ascending x and stops when the
        // bounds are adjacent, leaving option at the last pair whose x is below orderCount; the
        // reads below then use that pair and the next one.
        if (orderCount >= 2048) {
            int option = 0;
            int option2 = 63;
            while (true) {
                int optionX = (option2 + option) / 2;
                if (optionX == option) {
                    break;
                }
                if (orderCount > WirehairTables.DENSE_POINTS[optionX * 2]) {
                    option = optionX;
                } else {
                    option2 = optionX;
                }
            }
            x0 = WirehairTables.DENSE_POINTS[option * 2];
            y0 = WirehairTables.DENSE_POINTS[(option * 2) + 1];
            x1 = WirehairTables.DENSE_POINTS[(option * 2) + 2];
            y1 = WirehairTables.DENSE_POINTS[(option * 2) + 3];
        } else if (orderCount < 65) {
            // Negative order counts would index outside this table.
            return WirehairTables.TINY_DENSE_COUNTS[orderCount];
        } else if (orderCount <= 500) {
            // Fixed segments: 64..500 maps to 26..35, 500..1000 to 35..48, and 1000..2048 to
            // 48..62.
            y0 = 26;
            x0 = 64;
            x1 = 500;
            y1 = 35;
        } else if (orderCount <= 1000) {
            y0 = 35;
            x0 = 500;
            x1 = 1000;
            y1 = 48;
        } else {
            y0 = 48;
            x0 = 1000;
            x1 = 2048;
            y1 = 62;
        }

        // Interpolate
        int result = interpolateDenseCount(x0, x1, y0, y1, orderCount);
        // Residue 0 adds 2, residue 1 adds 1 and residue 3 adds 3, so a non-negative result always
        // ends congruent to 2 mod 4 and never shrinks; for example orderCount 282 interpolates to
        // 26 + 218*9/436 = 30, which stays 30, while 33 would become 34.
        switch(result % 4) {
        case 0:
            result += 2;
            break;

        case 1:
            result += 1;
            break;

        case 3:
            result += 3;
            break;
        }
        return result;
    }

    private static int interpolateDenseCount(int x0, int x1, int y0, int y1, int x) {
        // The product is taken in long so that large offsets times the y span cannot overflow int,
        // and the division truncates; x1 must differ from x0.
        return (int)(y0 + (((long)x - x0) * (y1 - y0)) / (x1 - x0));
    }

    /**
     * Below 65 the seed is a direct index, below 2048 the index is offset by 65, and above that
     * one seed covers each group of four dense counts.
     */
    static int getDenseSeedPreFixup(int orderCount, int denseCount) {
        if (orderCount < 65) {
            return WirehairTables.TINY_DENSE_SEEDS[orderCount];
        } else if (orderCount < 2048) {
            return WirehairTables.SMALL_DENSE_SEEDS[orderCount - 65];
        } else {
            return WirehairTables.DENSE_SEEDS[denseCount / 4];
        }
    }

    /**
     * Returns the dense seed for {@code orderCount}. A non-negative fixup entry takes
     * precedence only when {@code denseCount} is the matching dense count for
     * {@code orderCount}. Otherwise the pre-fixup seed is returned.
     */
    static int getDenseSeed(int orderCount, int denseCount) {
        // findFixup returns -1 when no entry exists, so the >= 0 test also checks that an entry is
        // present.
        int fixupSeed = findFixup(WirehairTables.DENSE_SEED_FIXUPS, orderCount);
        if ((fixupSeed >= 0) && (denseCount == getDenseCount(orderCount))) {
            return fixupSeed;
        }
        return getDenseSeedPreFixup(orderCount, denseCount);
    }

    static int getPeelSeedPreFixup(int orderCount) {
        if (orderCount < 2048) {
            return WirehairTables.SMALL_PEEL_SEEDS[orderCount];
        }
        // Above 2048 the table is reused cyclically through the remainder.
        return WirehairTables.PEEL_SEEDS[orderCount % 2048];
    }

    /** Returns the peel seed for {@code orderCount}. A non-negative fixup entry takes precedence. */
    static int getPeelSeed(int orderCount) {
        int fixupSeed = findFixup(WirehairTables.PEEL_SEED_FIXUPS, orderCount);
        if (fixupSeed >= 0) {
            return fixupSeed;
        }
        return getPeelSeedPreFixup(orderCount);
    }

    /**
     * Lower-bound binary search over (id, value) pairs sorted by id, then an exact-match check;
     * for pairs {5,9, 8,4}, target 8 lands on pair 1 and returns 4, while target 6 also lands on
     * pair 1 but returns -1 because 8 differs from 6.
     */
    private static int findFixup(int[] fixupValues, int targetId) {
        int recordCount = fixupValues.length / 2;
        int lowerBoundary = 0;
        int upperBoundary = recordCount;
        while (lowerBoundary < upperBoundary) {
            int lowerBoundaryX = (lowerBoundary + upperBoundary) >>> 1;
            if (fixupValues[lowerBoundaryX * 2] < targetId) {
                lowerBoundary = lowerBoundaryX + 1;
            } else {
                upperBoundary = lowerBoundaryX;
            }
        }
        if ((lowerBoundary < recordCount) && (fixupValues[lowerBoundary * 2] == targetId)) {
            return fixupValues[(lowerBoundary * 2) + 1];
        }
        return -1;
    }

    /** Returns a uniformly chosen value in {@code [0, boundExclusive)}. Values {@code <= 1} return 0. */
    static int uniformBelow(PcgRandom rng, int boundExclusive) {
        if (boundExclusive <= 1) {
            return 0;
        }
        // The 32-bit draw times the bound keeps the result in the high half; rejecting low halves
        // below 2^32 mod bound makes every output equally likely, so bound 3 gives threshold 1 and
        // only a low half of 0 retries.
        long bound = boundExclusive & 0xFFFFFFFFL;
        long threshold = (0x100000000L - bound) % bound;
        while (true) {
            long value = rng.nextUnsigned() * bound;
            if ((value & 0xffffffffL) >= threshold) {
                return (int)(value >>> 32);
            }
        }
    }

    /**
     * The masked draw is compared against the cumulative thresholds, and weight w is returned for
     * the first index w-1 whose threshold is at least the draw; for order counts up to 2048 the
     * lowest 33554431 draws give weight 1 and the remaining draws are shifted down first.
     */
    static int generatePeelRowWeight(long randomInt, int orderCount) {
        randomInt &= 0xFFFFFFFFL;

        final long[] dist = WirehairTables.PEEL_COUNT_DISTRIBUTION;

        if (orderCount <= 2048) {
            if (randomInt < 33554431L) {
                return 1;
            } else {
                randomInt -= 33554431L;
            }
        }
        if (randomInt <= dist[1]) {
            return 2;
        }
        if (randomInt <= dist[2]) {
            return 3;
        }

        // The top byte picks a starting index so the linear scan is short; the scan relies on some
        // later threshold covering the draw.
        int boundary = WirehairTables.PEEL_WEIGHT_FIRST_BY_TOP_BYTE[(int) (randomInt >>> 24)];
        while (randomInt > dist[boundary]) {
            ++boundary;
        }
        return boundary + 1;
    }

    /** Returns the next prime for {@code value}, accepted inputs are in the range {@code [0, 65535]}. */
    static int nextPrime16(int value) {
        // Out-of-range inputs wrap through the 16-bit mask, and values 0 and 1 both yield 1.
        value &= 0xFFFF;

        switch(value) {
        case 0:
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
        case 5:
            return 5;
        case 6:
        case 7:
            return 7;
        }

        final int[] primes = WirehairTables.PRIMES_UNDER256_FROM11;

        // Return a prime already in the table
        int largestPrime = primes[49];
        if (value <= largestPrime) {
            // A lower-bound search over the 50 ascending table entries returns the smallest entry
            // that is at least value.
            int i = 0;
            int j = 50;
            while (i < j) {
                int k = (j + i) >>> 1;
                if (primes[k] < value) {
                    i = k + 1;
                } else {
                    j = k;
                }
            }
            return primes[i];
        }

        // No 16-bit prime lies above 65521
        if (value > 65521) {
            // Zero marks that no result fits in 16 bits.
            return 0;
        }

        // Step to the first candidate using the mod-210 sieve table
        final int[] sieve = WirehairTables.SIEVE_TABLE;
        // sieve[i] is used as the distance from i to the next candidate; nextIndex points just
        // past the current candidate so each later step continues from it.
        int sieveIndex = value % 210;
        int skip = sieve[sieveIndex];
        int nextIndex = sieveIndex + (skip + 1);
        int trial = value + skip;
        // A composite trial has a factor no larger than its floor square root, and square is
        // tracked so the limit can rise as trial grows.
        int sqrtLimit = floorSquareRoot16(trial);
        int square = sqrtLimit * sqrtLimit;

        // Trial division; on a hit, move to the next sieve candidate and start over
        int ii = 0;
        while (ii < 50) {
            int currentPrime = primes[ii];
            if (currentPrime > sqrtLimit) {
                break;
            }
            if (trial % currentPrime == 0) {
                if (nextIndex >= 210) {
                    nextIndex -= 210;
                }
                int step = sieve[nextIndex] + 1;
                nextIndex += step;
                trial += step;
                if (square < trial) {
                    ++sqrtLimit;
                    square = sqrtLimit * sqrtLimit;
                }
                // Resetting ii restarts division from the first table entry for the new candidate.
                ii = 0;
            } else {
                ++ii;
            }
        }

        // Reached once no table entry up to the limit divides trial.
        return trial;
    }

    /** Returns the floor of the square root for {@code value}. */
    static int floorSquareRoot16(int value) {
        value &= 0xFFFF;
        int boundary = value < 256 ? 6 : (31 - Integer.numberOfLeadingZeros(value));
        // Rounding the shift down to an even amount keeps the table index below 256; value 1000
        // gives boundary 9, shift 2, index 250 and a final right shift of 3.
        int shift = (boundary - 6) & 0xFE;
        int rightShift = (15 - boundary) / 2;
        int v = WirehairTables.SQUARE_ROOT_TABLE[(value >> shift)];
        v >>= rightShift;
        if (v * v > value) {
            --v;
        }
        return v;
    }

    static int iterateNextColumn(int column, int diagonalDenseCount, int rowLength, int prime) {
        column += prime;
        if (column >= rowLength) {
            column -= rowLength;
        }

        // A column at or past diagonalDenseCount is replaced by where repeated prime steps would
        // first land after wrapping past rowLength, which is k*prime - gap for the smallest k with
        // k*prime >= gap: the value is prime - gap when one step suffices, otherwise it is (-gap)
        // mod prime computed through the positive multiple prime << 16; rowLength 20,
        // diagonalDenseCount 8, column 6 and prime 3 reach 9, giving gap 11 and result 1.
        if (column >= diagonalDenseCount) {
            final int gap = rowLength - column;

            if (prime >= gap) {
                column = prime - gap;
            } else {
                column = (int)((((long)prime << 16) - gap) % prime);
            }
        }

        return column;
    }

    static void unbiasedShuffleDeck(PcgRandom rng, int[] values, int elementCount) {
        // The permutation is built inside out: each new index takes a uniformly chosen earlier
        // slot, never its own, and that slot's old value moves to position index; values needs at
        // least one element even when elementCount is 0.
        values[0] = 0;
        for (int index = 1; index < elementCount; ++index) {
            int query = uniformBelow(rng, index);
            values[index] = values[query];
            values[query] = index;
        }
    }

    /**
     * Fields are zero until initialize runs, so it must precede sourceColumns and mixColumns.
     */
    static final class PeelRowParameters {
        int peelCount;
        int peelFirst;
        int peelAdd;
        int mixFirst;
        int mixAdd;

        void initialize(
            long generator,
            long row,
            int diagonalDenseCount,
            int highDenseCount) {
            final PcgRandom rng = new PcgRandom(generator & 0xffffffffL, row & 0xffffffffL);

            peelCount = generatePeelRowWeight(rng.nextUnsigned(), diagonalDenseCount);
            // The weight is capped at half the diagonal count, so 7 columns allow at most 3.
            if(peelCount > (diagonalDenseCount / 2)) {
                peelCount = diagonalDenseCount / 2;
            }

            int firstValue = rng.next();
            // The low 16 bits give a step from 1 to diagonalDenseCount-1, never 0, and the high 16
            // bits give the start; diagonalDenseCount must be at least 2 to avoid dividing by
            // zero.
            peelAdd = ((firstValue & 0xFFFF) % (diagonalDenseCount - 1)) + 1;
            peelFirst = ((firstValue >>> 16) & 0xffff) % diagonalDenseCount;

            firstValue = rng.next();
            // The same split applies here, so highDenseCount must also be at least 2.
            mixAdd = ((firstValue & 0xFFFF) % (highDenseCount - 1)) + 1;
            mixFirst = ((firstValue >>> 16) & 0xffff) % highDenseCount;
        }

        /**
         * Writes from offset and returns the index after the last column written; peelFirst is
         * written even when peelCount is 0 or less, so the array needs room for at least one
         * column.
         */
        int sourceColumns(
            int diagonalDenseCount,
            int rowLength,
            int[] columns,
            int offset) {
            int column = peelFirst;
            int next = offset;
            columns[next] = column;
            ++next;
            for (int i = peelCount - 1; i > 0; --i) {
                column = iterateNextColumn(column,
                    diagonalDenseCount,
                    rowLength,
                    peelAdd);
                columns[next] = column;
                ++next;
            }
            return next;
        }

        /**
         * Always writes exactly three columns and returns offset + 3.
         */
        int mixColumns(
            int diagonalDenseCount,
            int rowLength,
            int[] columns,
            int offset) {
            int column = mixFirst;
            int next = offset;
            columns[next] = column;
            ++next;
            for (int i = 1; i < 3; ++i) {
                column = iterateNextColumn(column,
                    diagonalDenseCount,
                    rowLength,
                    mixAdd);
                columns[next] = column;
                ++next;
            }
            return next;
        }
    }
}
