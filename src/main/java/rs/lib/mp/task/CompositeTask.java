package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.EventListener;

/**
 * Runs its children and finishes when all of them have finished. Children run together, except
 * those added as "successive", which start only when every child added before them has finished.
 * Children may be added while the task runs. A child's error, unless ignored, cancels the others
 * and becomes this task's error.
 */
public class CompositeTask extends Task {
    public static final String SUCCESSIVE = "successive";

    private final class Child implements EventListener<TaskEvent> {
        final Task task;
        final boolean ignoreError;
        final boolean successive;

        Child(Task task, boolean ignoreError, boolean successive) {
            this.task = task;
            this.ignoreError = ignoreError;
            this.successive = successive;
        }

        @Override
        public void onEvent(TaskEvent event) {
            onChildFinish(this);
        }
    }

    private final List<Child> children = new ArrayList<>();

    public void add(Task task) {
        add(task, false, null);
    }

    public void add(Task task, boolean ignoreError, String mode) {
        // Any mode other than SUCCESSIVE, null included, makes a child that runs with the others.
        Child child = new Child(task, ignoreError, SUCCESSIVE.equals(mode));
        children.add(child);
        // Listening starts before the child is started, so a child that finishes inside start() is
        // still seen.
        task.onFinishSignal.add(child);
        // Added while running, the child starts at once if its turn has come; added before start,
        // it waits for doStart().
        if (isRunning()) {
            startReady();
        }
    }

    @Override
    protected void doStart() {
        startReady();
    }

    private void startReady() {
        // Iterates over a copy: starting a child can finish it at once, and onChildFinish removes
        // it from the list.
        for (Child child : new ArrayList<>(children)) {
            // A child's failure can finish this task partway through the loop.
            if (!isRunning()) return;
            if (!children.contains(child)) continue;
            // A child that had already finished before it was added never signals; it is handled
            // here instead.
            if (child.task.isFinished()) {
                onChildFinish(child);
                continue;
            }
            if (child.task.isStarted()) continue;
            // A successive child waits until it is the oldest unfinished child.
            if (child.successive && children.get(0) != child) continue;
            child.task.start();
        }
        // With no children, the task finishes as soon as it starts.
        if (isRunning() && children.isEmpty()) {
            done();
        }
    }

    private void onChildFinish(Child child) {
        // Each child is handled once; a second call for it is ignored.
        if (!children.remove(child)) return;
        child.task.onFinishSignal.remove(child);
        if (!isRunning()) return;
        Task task = child.task;
        // A cancelled child counts as a failure unless its error is ignored: an error finishes
        // this task with that error, and a cancel cancels it.
        if (!child.ignoreError && (task.getError() != null || task.isCancelled())) {
            cancelChildren();
            if (task.getError() != null) {
                errorFinish(task.getError());
            } else {
                cancel();
            }
            return;
        }
        // Other children, such as the next successive one, may now start.
        startReady();
    }

    private void cancelChildren() {
        for (Child child : new ArrayList<>(children)) {
            children.remove(child);
            // The listener is removed before cancelling, so the child's finish does not come back
            // into onChildFinish. Children not yet started are only dropped.
            child.task.onFinishSignal.remove(child);
            if (child.task.isStarted()) child.task.cancel();
        }
    }

    @Override
    protected void doCancel() {
        cancelChildren();
    }
}
