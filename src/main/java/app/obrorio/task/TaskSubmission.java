/*
 * Holds the server's acknowledgement of an uploaded photo: the file and task ids plus the
 * estimated processing time, parsed by PhotoUploadTask from the upload reply. Parsing matches
 * TaskResult's parser but reads no status or error fields.
 */
package app.obrorio.task;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonUtil;

public final class TaskSubmission {
    public static final Parser Companion = new Parser();
    private final long estimatedProcessingTime;
    private final TaskParams taskParams;

    public static final class Parser {
        private Parser() {
        }

        /** Returns null when the response lacks a file id or a task id. */
        public final TaskSubmission parse(JsonElement json) {
            // Defaults to 1000 ms when the reply omits the estimate.
            long estimatedTime = JsonUtil.getLong(json, "estimated_processing_time_in_milliseconds", 1000);
            String fileId = JsonUtil.getString(json, "file_id");
            if (fileId == null) {
                return null;
            }
            // A task_id of -1, whether missing or actually sent, makes parse return null.
            long taskId = JsonUtil.getLong(json, "task_id", -1);
            if (taskId == -1) {
                return null;
            }
            return new TaskSubmission(estimatedTime, new TaskParams(fileId, taskId));
        }
    }

    public TaskSubmission(long estimatedProcessingTime, TaskParams taskParams) {
        this.estimatedProcessingTime = estimatedProcessingTime;
        this.taskParams = taskParams;
    }

    public final long getEstimatedProcessingTime() {
        return this.estimatedProcessingTime;
    }

    public final TaskParams getTaskParams() {
        return this.taskParams;
    }

    @Override
    public String toString() {
        return "t=" + this.estimatedProcessingTime + ", " + this.taskParams;
    }
}
