/*
 * Tracks one task's lifecycle with four flags and reports its end once: first to the callback,
 * then to the function, then to the signal. start() marks the task started and running, then calls
 * doStart(). By default doStart() runs doRun() and then calls done(), unless the work has already
 * ended the task. cancel() also works before start, and it ends the task itself if doCancel() did
 * not. Every way of ending goes through finish(), which ignores a second end.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import lib.android.signal.Signal;
import rs.lib.mp.RsError;

/**
 * A unit of work that is started once and finishes once: with success, with an error, or
 * cancelled. A plain task runs doRun() synchronously and finishes; others override doStart() and
 * call done() or errorFinish() later.
 */
public class Task {
    public interface Callback {
        void onFinish(TaskEvent event);
    }

    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    public Callback onFinishCallback;
    public Function1<? super TaskEvent, Unit> onFinishCallbackFun;

    private String name;
    private RsError error;
    private boolean isStarted;
    private boolean isRunning;
    private boolean isFinished;
    private boolean isCancelled;

    public void start() {
        // A second start throws. A task cancelled before it started counts as started, so it
        // cannot be started afterwards.
        if (isStarted) {
            throw new IllegalStateException("Task already started, name=" + name);
        }
        isStarted = true;
        isRunning = true;
        doStart();
    }

    protected void doStart() {
        doRun();
        // If doRun() has already called done(), errorFinish() or cancel(), isRunning is false and
        // no second finish is attempted.
        if (isRunning) {
            done();
        }
    }

    protected void doRun() {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    public void cancel() {
        if (isFinished || isCancelled) return;
        isCancelled = true;
        if (!isStarted) {
            isStarted = true;
            isRunning = true;
        }
        doCancel();
        if (!isFinished) {
            finish();
        }
    }

    /** Finishes the task successfully, unless it has already finished. */
    public void done() {
        if (isFinished) return;
        finish();
    }

    public void errorFinish(RsError e) {
        if (isFinished) return;
        // The first end wins: after done(), a later error is not recorded.
        error = e;
        finish();
    }

    protected void finish() {
        if (isFinished) return;
        // The task is marked finished before any listener runs, so a done() or cancel() call from
        // a listener does nothing.
        isFinished = true;
        isRunning = false;
        doFinish();
        TaskEvent event = new TaskEvent("finish", this);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        if (onFinishCallbackFun != null) onFinishCallbackFun.invoke(event);
        onFinishSignal.dispatch(event);
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isSuccess() {
        // A cancelled task is not a success, even when it has no error.
        return isFinished && !isCancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name == null ? "" : "(" + name + ")");
    }
}
