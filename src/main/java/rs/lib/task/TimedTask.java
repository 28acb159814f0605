/*
 * Races a wrapped task against a one-shot Timer of timeoutMs. If the timer fires first, the task's
 * finish listeners are removed so its cancellation is not reported as done, the task is cancelled,
 * and this task fails with a "timeout" RsError. If the task finishes first, its error or success
 * is passed on. doFinish disposes the timer so it cannot fire once the race is decided.
 */
package rs.lib.task;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;

/**
 * Runs its task and stops waiting for it after the given time: then the task is cancelled and
 * this one finishes with a "timeout" error.
 */
public class TimedTask extends Task {
    private final long timeoutMs;
    private final Task task;
    private Timer timer;

    public TimedTask(long timeoutMs, Task task) {
        this.timeoutMs = timeoutMs;
        this.task = task;
    }

    @Override
    protected void doStart() {
        timer = new Timer(timeoutMs, 1);
        timer.onTick.add((Event e) -> {
            task.onFinishSignal.removeAll();
            task.cancel();
            errorFinish(new RsError("timeout", "Timed out after " + timeoutMs + " ms"));
            return kotlin.Unit.INSTANCE;
        });
        timer.start();
        task.onFinishSignal.add((TaskEvent e) -> {
            if (task.getError() != null) {
                errorFinish(task.getError());
            } else {
                done();
            }
            return kotlin.Unit.INSTANCE;
        });
        task.start();
    }

    @Override
    protected void doCancel() {
        if (!task.isFinished()) task.cancel();
    }

    @Override
    protected void doFinish() {
        // Null when finishing without having started.
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
    }
}
