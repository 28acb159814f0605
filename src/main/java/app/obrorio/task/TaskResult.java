/*
 * Describes a server task's state as returned in JSON: its ids, estimated processing time, status
 * and error text. The nested Parser is reachable only through the single Companion instance and
 * builds a TaskResult from a JsonElement, rejecting replies without ids.
 */
package app.obrorio.task;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonUtil;

public final class TaskResult {
    public static final Parser Companion = new Parser();
    private final String error;
    private final long estimatedProcessingTime;
    private final TaskParams taskParams;
    private final String status;

    public static final class Parser {
        private Parser() {
        }

        /** Returns null when the response lacks a file id or a task id. */
        public final TaskResult parse(JsonElement json) {
            // A missing estimate defaults to 1000 ms.
            long estimatedTime = JsonUtil.getLong(json, "estimated_processing_time_in_milliseconds", 1000);
            String fileId = JsonUtil.getString(json, "file_id");
            if (fileId == null) {
                return null;
            }
            long taskId = JsonUtil.getLong(json, "task_id", -1);
            // -1 is the missing marker, so a reply whose task_id really is -1 is also rejected.
            if (taskId == -1) {
                return null;
            }
            // Status and error are optional and may stay null.
            String status = JsonUtil.getString(json, "status");
            String error = JsonUtil.getString(json, "error");
            return new TaskResult(estimatedTime, new TaskParams(fileId, taskId), error, status);
        }
    }

    public TaskResult(long estimatedProcessingTime, TaskParams taskParams, String error, String status) {
        this.estimatedProcessingTime = estimatedProcessingTime;
        this.taskParams = taskParams;
        this.error = error;
        this.status = status;
    }

    public final String getError() {
        return this.error;
    }

    public final long getEstimatedProcessingTime() {
        return this.estimatedProcessingTime;
    }

    public final TaskParams getTaskParams() {
        return this.taskParams;
    }

    @Override
    public String toString() {
        return "t=" + this.estimatedProcessingTime + ", " + this.taskParams + ", e=" + this.error + ", s=" + this.status;
    }
}
