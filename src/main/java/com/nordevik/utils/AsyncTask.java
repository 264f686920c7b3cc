/*
 * Wraps doInBackground in a FutureTask that runs on the chosen executor and posts its result to a
 * main-thread Handler, where isCancelled decides between onPostExecute and onCancelled. mStarted
 * lets a task execute once. mInvoked tells done() whether the work ever began. mCancelled is
 * checked again on the main thread because cancel can come at any time.
 */
package com.nordevik.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own background task: onPreExecute runs on the calling thread, doInBackground on a
 * worker, and onProgressUpdate, onPostExecute or onCancelled on the main thread. A task runs
 * once. execute() runs tasks one after another; executeOnExecutor(THREAD_POOL_EXECUTOR) runs them
 * side by side.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    private static final String TAG = "AsyncTask";

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG + " #" + mCount.getAndIncrement());
            // Daemon threads do not keep the process alive on their own.
            t.setDaemon(true);
            return t;
        }
    };

    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(sThreadFactory);
    /**
     * A single thread gives execute() its one-at-a-time run, in submission order.
     */
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(sThreadFactory);

    private static Handler sHandler;

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mStarted = new AtomicBoolean();
    private final AtomicBoolean mInvoked = new AtomicBoolean();
    private volatile Params[] mParams;
    private final FutureTask<Result> mFuture;

    public AsyncTask() {
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                mInvoked.set(true);
                Result result = doInBackground(mParams);
                // The finish is posted from the worker as soon as the work returns; done() only
                // covers a task that never ran.
                postFinish(result);
                return result;
            }
        }) {
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | CancellationException e) {
                    // cancelled: finished below if the work never ran
                } catch (ExecutionException e) {
                    // An exception from doInBackground is rethrown on the worker thread that ran
                    // it; mInvoked is already set, so no finish is posted and neither
                    // onPostExecute nor onCancelled runs.
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                }
                // A task cancelled before an executor started it never set mInvoked, so a null
                // finish is posted here and onCancelled still runs exactly once.
                if (!mInvoked.get()) {
                    postFinish(null);
                }
            }
        };
    }

    /**
     * Synchronized so that two workers finishing at once create only one Handler.
     */
    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    private void postFinish(final Result result) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread because cancel may land after the worker has posted
                // its result.
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    /** Called on the main thread, instead of onPostExecute, once a cancelled task ends. */
    protected void onCancelled() {
    }

    /** Delivers values to onProgressUpdate on the main thread, unless the task is cancelled. */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (isCancelled()) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel can come between posting and delivery.
                if (!isCancelled()) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Marks the task cancelled: onPostExecute will not be called. A task not yet started never
     * runs doInBackground; a running one is interrupted if mayInterruptIfRunning.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled so that a finish already posted sees it;
        // the return is false when the future had already completed or been cancelled.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // compareAndSet lets exactly one of two racing callers through, and a second call throws
        // even after the first run has finished.
        if (!mStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        onPreExecute();
        // The volatile write comes before the submit, so the worker's call reads these params.
        mParams = params;
        exec.execute(mFuture);
        return this;
    }
}
