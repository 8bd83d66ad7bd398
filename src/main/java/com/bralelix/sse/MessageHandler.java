package com.bralelix.sse;

/** Forwards log lines, progress and cancellation between an ENC operation and its caller. */
public final class MessageHandler {

    /** The caller's side. */
    public interface Callback {
        boolean cancelled();

        void log(String text);

        void progress(int percent);
    }

    private final Callback callback;
    private long inputFileSize;
    private int lastPercent = -1;

    public MessageHandler(Callback callback) {
        this.callback = callback;
    }

    /** Size of the input, the base of the percentages. */
    public void setInputFileSize(long size) {
        inputFileSize = size;
    }

    boolean cancelled() {
        return callback.cancelled();
    }

    void log(String text) {
        callback.log(text);
    }

    /** Reports {@code done} input bytes as a percentage, once per change. */
    void progress(long done) {
        int percent = inputFileSize <= 0 ? 0 : (int) Math.min(100, done * 100 / inputFileSize);
        if (percent != lastPercent) {
            lastPercent = percent;
            callback.progress(percent);
        }
    }
}
