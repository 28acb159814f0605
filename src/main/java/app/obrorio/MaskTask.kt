package app.obrorio

import app.obrorio.task.MaskResponse
import app.obrorio.task.TaskParams
import app.obrorio.task.TaskResult
import app.obrorio.task.TaskSubmission
import app.obrorio.util.EraserLog
import lib.android.ThreadController
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.network.HttpClientProvider
import rs.lib.mp.task.Task
import kotlin.concurrent.thread

/**
 * Gets a photo's sky mask from the sky-mask server: uploads the photo, waits the server's
 * estimate, then asks for the mask until it is ready. Works off the main thread and finishes on
 * it, with [resultBytes] (the mask image) or an error whose kind names the failed step and whose
 * detail is the server's error text, if it gave one.
 */
class MaskTask private constructor(private val photoBytes: ByteArray?, taskParams: TaskParams?) : Task() {
    constructor(photoBytes: ByteArray) : this(photoBytes, null)

    /** Only asks for the mask of a server task that already has the photo (a retry). */
    constructor(taskParams: TaskParams) : this(null, taskParams)

    /** The server task: the upload's answer, or the task given (asked at once). */
    var result: TaskSubmission? = taskParams?.let { TaskSubmission(0, it) }
        private set
    var resultBytes: ByteArray? = null
        private set

    // Set by cancel(), read by the worker thread.
    @Volatile
    private var stopped = false

    override fun doStart() {
        val startTime = System.currentTimeMillis()
        // Upload, waits and requests all block, so they run on this thread; the outcome is handed
        // to the main thread at the end.
        thread(name = "MaskTask") {
            var submission = result
            var mask: ByteArray? = null
            var error: RsError? = null
            // Once cancelled, the thread ends here without posting anything.
            if (stopped) return@thread
            // A retry already has the server task and skips the upload.
            if (submission == null) {
                val upload = PhotoUploadTask(checkNotNull(photoBytes))
                upload.start()
                submission = upload.result
            }
            if (submission == null) {
                error = RsError("photoUploadError", "Photo upload failed")
            } else {
                // Each pass sleeps the server's latest estimate before asking, so the server sets
                // the polling pace.
                var wait = submission.estimatedProcessingTime
                // Ends only on a mask or an error. An answer that is a task state without an error
                // just updates the wait and asks again.
                while (mask == null && error == null) {
                    Thread.sleep(wait)
                    // Checked after the sleep, so a cancel during the wait skips the request.
                    if (stopped) return@thread
                    val response = requestMask(submission.taskParams)
                    val task = response?.task
                    mask = response?.maskBytes
                    if (response == null) {
                        error = RsError("maskDownloadError", "Mask download failed")
                    } else if (task?.error != null) {
                        error = RsError("maskDownloadError", "Server error", task.error)
                    } else if (task != null) {
                        wait = task.estimatedProcessingTime
                    }
                }
            }
            ThreadController.instance.post {
                // A task already finished on the main thread (cancelled) keeps its state; the late
                // result is dropped.
                if (isFinished) return@post
                // Kept on error too, so its taskParams can start a later ask-only task for the
                // same server task.
                result = submission
                resultBytes = mask
                if (error != null) {
                    errorFinish(error)
                } else {
                    // Reported only on success, from start to mask, including upload and every
                    // wait.
                    ObroRioReporter.reportTime(System.currentTimeMillis() - startTime)
                    done()
                }
            }
        }
    }

    override fun doCancel() {
        // Read by the worker thread after each wait; @Volatile makes the write visible there.
        stopped = true
    }

    /** One asking step: the mask, or the task's state; null (reported) when the request failed. */
    private fun requestMask(params: TaskParams): MaskResponse? {
        val url = "${ObroRioServer.url}/q_sky_mask_result".toHttpUrl().newBuilder()
            .addQueryParameter("file_id", params.fileId)
            .addQueryParameter("task_id", params.taskId.toString())
            .build()
        try {
            HttpClientProvider.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    ObroRioReporter.reportError("maskDownloadHttpError")
                    return null
                }
                // The content type decides the answer: an image is the mask, JSON is the task's
                // state, and anything else counts as a parse failure.
                val type = response.body?.contentType()?.toString().orEmpty()
                val bytes = response.body?.bytes()
                val result = MaskResponse()
                if (bytes != null && type.startsWith("image/")) {
                    result.maskBytes = bytes
                } else if (bytes != null && type.contains("json")) {
                    result.task = TaskResult.Companion.parse(JsonUtil.parse(String(bytes)))
                }
                if (result.maskBytes == null && result.task == null) {
                    ObroRioReporter.reportError("maskDownloadParseError")
                    return null
                }
                return result
            }
        } catch (e: Exception) {
            EraserLog.logException(e)
            ObroRioReporter.reportError("maskDownloadIOError")
            return null
        }
    }
}
