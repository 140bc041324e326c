/*
 * Accumulates timed intervals and reports their mean in milliseconds.
 */
package com.teltetix.utils;

/**
 * Averages the time between start() and stop() over all samples since the last reset. Several
 * threads start and stop the same prober, so every call is synchronized.
 */
public class TimeProber {
    /**
     * -1 means no interval is open; stop() ignores calls in that state.
     */
    private long startNanos = -1;
    private long totalNanos;
    private int samples;

    public synchronized void start() {
        // A second start() before stop() discards the first start time.
        startNanos = System.nanoTime();
    }

    public synchronized void stop() {
        if (startNanos >= 0) {
            totalNanos += System.nanoTime() - startNanos;
            samples++;
            startNanos = -1;
        }
    }

    public synchronized void reset() {
        startNanos = -1;
        totalNanos = 0;
        samples = 0;
    }

    /** Average interval in milliseconds; 0 before the first sample. */
    public synchronized double getAverageInterval() {
        // For 2 samples totalling 30,000,000 ns: 30,000,000 / 1e6 / 2 = 15 ms.
        return samples == 0 ? 0 : totalNanos / 1e6 / samples;
    }
}
