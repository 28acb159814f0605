/*
 * Immutable pair of server file id and task id identifying one processing task; its compact
 * toString is embedded by TaskResult and TaskSubmission.
 */
package app.obrorio.task;

public final class TaskParams {
    private final String fileId;
    private final long taskId;

    public TaskParams(String fileId, long taskId) {
        this.fileId = fileId;
        this.taskId = taskId;
    }

    public final String getFileId() {
        return this.fileId;
    }

    public final long getTaskId() {
        return this.taskId;
    }

    @Override
    public String toString() {
        return "f=" + this.fileId + ", t=" + this.taskId;
    }
}
