/*
 * Each instance runs once: execute moves it from PENDING to RUNNING, calls onPreExecute on the
 * calling thread and queues doInBackground on one shared thread. The result is posted to the main
 * looper, where status becomes FINISHED just before onPostExecute. Because there is one worker
 * thread, a slow task delays every task queued after it.
 */
package app.feed.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on the worker thread that all tasks share, one task after another, between
 * onPreExecute and onPostExecute, which run on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BackgroundTask");
        // A daemon thread does not keep the process alive on its own account.
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile TaskStatus status = TaskStatus.PENDING;

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A second execute throws, whether the task is still running or already finished.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs once");
        }
        status = TaskStatus.RUNNING;
        // Runs on whatever thread calls execute, which is the main thread only when execute is
        // called there.
        onPreExecute();
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                status = TaskStatus.FINISHED;
                onPostExecute(result);
            });
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
