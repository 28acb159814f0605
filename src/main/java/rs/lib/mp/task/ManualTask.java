package rs.lib.mp.task;

/** Runs until done() is called. */
public class ManualTask extends Task {
    @Override
    protected void doStart() {
    }
}
