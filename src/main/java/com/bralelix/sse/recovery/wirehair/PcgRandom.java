/*
 * Generates 32-bit values from a 64-bit linear congruential state: next advances the state and
 * outputs an xor-shifted, rotated form of the previous state.
 */
package com.bralelix.sse.recovery.wirehair;

final class PcgRandom {
    private long state;
    private long inc;

    PcgRandom(final long initSeq, final long initState) {
        seed(initSeq, initState);
    }

    int next() {
        final long oldState = state;
        state = 6364136223846793005L * oldState + inc;
        final int xorShifted = (int) (((oldState >>> 18) ^ oldState) >>> 27);
        final int rot = (int) (oldState >>> 59);
        return Integer.rotateRight(xorShifted, rot);
    }

    long nextUnsigned() {
        return ((long) next()) & 0xFFFFFFFFL;
    }

    void seed(final long initSeq, final long initState) {
        state = 0;
        // Setting the low bit keeps the increment odd.
        inc = (initSeq << 1) | 1;
        next();
        state += initState;
        next();
    }
}
