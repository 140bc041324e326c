package com.actions.gallery3d.util;

/** STAND-IN (see ThreadPool): the result of a submitted job, which may be cancelled. */
public class Future<T> implements ThreadPool.JobContext {
    private volatile boolean cancelled;
    private volatile boolean done;
    private T result;

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done;
    }

    synchronized void setResult(T result) {
        this.result = result;
        done = true;
        notifyAll();
    }

    /** Waits for the job; null when it was cancelled. */
    public synchronized T get() {
        // Returns at once on cancel or interrupt here; the library's future keeps waiting until
        // the job ends and then gives its result.
        while (!done && !cancelled) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return cancelled ? null : result;
    }
}
