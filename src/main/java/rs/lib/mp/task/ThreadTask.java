/*
 * Builds a child task on the controller's thread and passes its outcome on. doStart posts a job
 * that, unless this task was already cancelled, builds the child, keeps it for doCancel, listens
 * for its finish and starts it. The child's error, cancellation or success becomes errorFinish,
 * cancel or done here.
 */
package rs.lib.mp.task;

import lib.android.ThreadController;

/** Builds its task on the given thread and runs it there; finishes as that task finishes. */
public class ThreadTask extends Task {
    private final ThreadController threadController;
    private final TaskBuilder builder;
    private Task task;

    public ThreadTask(ThreadController threadController, TaskBuilder builder) {
        this.threadController = threadController;
        this.builder = builder;
    }

    @Override
    protected void doStart() {
        threadController.post(() -> {
            if (isCancelled()) return kotlin.Unit.INSTANCE;
            Task t = builder.build();
            task = t;
            t.onFinishSignal.add(event -> {
                if (t.getError() != null) {
                    errorFinish(t.getError());
                } else if (t.isCancelled()) {
                    cancel();
                } else {
                    done();
                }
                return kotlin.Unit.INSTANCE;
            });
            t.start();
            return kotlin.Unit.INSTANCE;
        });
    }

    @Override
    protected void doCancel() {
        Task t = task;
        // Before the posted job has run there is no child; the job's own isCancelled check covers
        // that case.
        if (t != null && !t.isFinished()) t.cancel();
    }
}
