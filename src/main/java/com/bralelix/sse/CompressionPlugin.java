package com.bralelix.sse;

/** Marks an optional compression stage that a plugin adds to the ENC pipeline. */
public interface CompressionPlugin {
}
