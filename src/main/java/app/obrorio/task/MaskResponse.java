/*
 * Mutable holder pairing downloaded mask bytes with the TaskResult they belong to; both fields
 * stay null until set.
 */
package app.obrorio.task;

public final class MaskResponse {
    private byte[] maskBytes;
    private TaskResult task;

    public final byte[] getMaskBytes() {
        return this.maskBytes;
    }

    public final TaskResult getTask() {
        return this.task;
    }

    public final void setMaskBytes(byte[] maskBytes) {
        this.maskBytes = maskBytes;
    }

    public final void setTask(TaskResult taskResult) {
        this.task = taskResult;
    }
}
