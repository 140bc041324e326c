package com.actions.gallery3d.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the gallery library's thread pool (the library is a fork that no registry serves):
 * runs jobs on a few background threads and hands each result to its listener on the main looper.
 */
public class ThreadPool {
    public interface JobContext {
        boolean isCancelled();
    }

    public interface Job<T> {
        T run(JobContext jc);
    }

    /** For running a job on the calling thread; it is never cancelled. */
    public static final JobContext JOB_CONTEXT_STUB = new JobContext() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> Future<T> submit(final Job<T> job, final FutureListener<T> listener) {
        final Future<T> future = new Future<T>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!future.isCancelled()) {
                    future.setResult(job.run(future));
                }
                if (listener != null) {
                    // Listeners run on the main looper here; the library's pool calls onFutureDone
                    // on the worker thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFutureDone(future);
                        }
                    });
                }
            }
        });
        return future;
    }
}
