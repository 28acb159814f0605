/*
 * Uploads a JPEG photo to the server's sky-mask endpoint and turns the JSON reply into a
 * TaskSubmission holding the file and task ids. doRun builds a multipart form, executes it on the
 * shared HTTP client and stores the parsed submission through setResult, which getResult then
 * returns. Every failure reports a distinct cause through ObroRioReporter and leaves the result
 * null, so callers must check getResult for null after the run.
 */
package app.obrorio;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.core.model.options.general.ClientInfo;
import app.obrorio.task.TaskSubmission;
import app.obrorio.util.EraserLog;

import kotlin.io.ByteStreamsKt;

import kotlinx.serialization.json.JsonElement;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.network.HttpClientProvider;
import rs.lib.mp.task.ResultTask;

final class PhotoUploadTask extends ResultTask<TaskSubmission> {
    private final byte[] photoBytes;
    /**
     * Null until doRun parses a valid reply; doRun does not clear it first.
     */
    private TaskSubmission result;

    public PhotoUploadTask(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    @Override
    public TaskSubmission getResult() {
        return this.result;
    }

    public void setResult(TaskSubmission result) {
        this.result = result;
    }

    @Override
    public void doRun() {
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), this.photoBytes)).addFormDataPart("k_blur", "1").addFormDataPart("s_blur", "1").build();
        String query = "cid=" + ClientInfo.INSTANCE.getClientId();
        Request request = new Request.Builder().url(ObroRioServer.url + "/q_sky_mask?" + query).post(requestBody).build();
        // Runs synchronously, so doRun must not be called on a thread that cannot block on
        // network I/O. The response, and with it the connection, is closed on every path.
        try (Response response = HttpClientProvider.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                ObroRioReporter.reportError("photoUploadHttpError");
                return;
            }
            ResponseBody body = response.body();
            InputStream stream = body == null ? null : body.byteStream();
            byte[] bytes = stream == null ? null : ByteStreamsKt.readBytes(stream);
            // Each step tolerates a missing body or content type, ending with null bytes or an
            // empty type string.
            MediaType mediaType = body == null ? null : body.contentType();
            String contentType = mediaType == null ? null : mediaType.toString();
            if (contentType == null) {
                contentType = "";
            }
            // A type such as application/json; charset=utf-8 passes the substring test; a non-JSON
            // reply falls through with no result.
            if (bytes != null && contentType.contains("json")) {
                String json = new String(bytes, StandardCharsets.UTF_8);
                JsonElement element = JsonUtil.parse(json);
                TaskSubmission submission = TaskSubmission.Companion.parse(element);
                if (submission == null) {
                    ObroRioReporter.reportError("photoUploadJsonParseError");
                    return;
                }
                setResult(submission);
            }
        } catch (Exception e) {
            EraserLog.logException(e);
            ObroRioReporter.reportError("photoUploadIOError");
            return;
        }
        // Reached after a successful response that was not JSON or had no body; the error paths
        // above return early, so each failure is reported once.
        if (getResult() == null) {
            ObroRioReporter.reportError("photoUploadError");
        }
    }
}
