/*
 * Runs sky-mask detection end to end under Robolectric against a local SkyMaskServer, started
 * before each test and stopped after. The tests build JPEGs with a sky band of chosen height, read
 * them through a PhotoSource into a PhotoTask at 200, then send the bytes with a MaskTask. finish
 * pumps the main looper until a task ends. The tests cover the mask's size and sky rows, error
 * kinds and details for each failing step, a retry of the result step from saved task params,
 * cancellation, and parsing of submission and result JSON.
 */
package app.obrorio

import android.net.Uri
import android.os.Looper
import app.obrorio.task.TaskResult
import app.obrorio.task.TaskSubmission
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.Analytics
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import yo.valdero.core.source.FilePhotoSource
import yo.valdero.core.source.PhotoSource
import yo.valdero.core.source.UriPhotoSource

@RunWith(RobolectricTestRunner::class)
class SkyMaskTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: SkyMaskServer
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = SkyMaskServer.start(0)
        // Points the tasks at this test's server.
        ObroRioServer.url = server.url()
        // Cleared so the event assertions see only this test's events.
        Analytics.events.clear()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each time so work posted to
     * it runs. assertTrue fails the test if time runs out.
     */
    private fun <T : Task> finish(task: T): T {
        task.start()
        val end = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isFinished)
        return task
    }

    /** A 300x180 JPEG: blue sky over the top [skyRows] rows, brown ground below. */
    private fun jpeg(skyRows: Int): ByteArray {
        val image = BufferedImage(300, 180, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 180) for (x in 0 until 300) image.setRGB(x, y, if (y < skyRows) 0x5A96E6 else 0x785028)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * The `!!` throws if the PhotoTask ended without bytes, so a failed read shows up here rather
     * than in the MaskTask.
     */
    private fun detect(source: PhotoSource): MaskTask = finish(MaskTask(finish(PhotoTask(source, 200)).bytes!!))

    @Test
    fun savedLandscapePhotoWithSkyComesBackAsItsSkyMask() {
        val archive = tmp.newFile("landscape.zip")
        // The archive holds only the photo entry, which is enough for FilePhotoSource to scan to
        // it by name.
        ZipOutputStream(archive.outputStream()).use {
            it.putNextEntry(ZipEntry("photo.jpg"))
            it.write(jpeg(90))
        }
        val task = detect(FilePhotoSource(context, Uri.fromFile(archive), "photo.jpg"))
        val mask = ImageIO.read(task.resultBytes!!.inputStream())
        // Scaled to 200 on the longer side; the upper half is sky.
        assertEquals(200, mask.width)
        // 180 * 200 / 300 = 120, and the 90 sky rows become 60.
        assertEquals(120, mask.height)
        // Rows 0 to 55 must have some alpha and rows 65 to 119 none; rows near the edge at 60 are
        // left unchecked.
        for (y in listOf(0, 30, 55)) assertTrue(mask.getRGB(100, y) ushr 24 > 0)
        for (y in listOf(65, 90, 119)) assertEquals(0, mask.getRGB(100, y) ushr 24)
        assertTrue(Analytics.events.any { it.name == "server_sky_inference_ms" })
    }

    @Test
    fun serverErrorsEndWithTheirStepAndDetail() {
        // With no sky rows, the server's sky_not_found is expected to end the task as a mask
        // download error carrying that detail.
        val noSky = File(tmp.root, "ground.jpg").apply { writeBytes(jpeg(0)) }
        val task = detect(UriPhotoSource(context, Uri.fromFile(noSky)))
        assertEquals("maskDownloadError", task.error?.kind())
        assertEquals("sky_not_found", task.error?.detail())

        // A refused upload fails at the upload step with no detail, and its cause is recorded in
        // analytics.
        server.refuseUpload = true
        val refused = finish(MaskTask(jpeg(90)))
        assertEquals("photoUploadError", refused.error?.kind())
        assertNull(refused.error?.detail())
        assertTrue(Analytics.events.any { it.params?.get("cause") == "photoUploadHttpError" })
    }

    @Test
    fun failedAskingStepIsRetriedWithoutNewUpload() {
        server.failResult = true
        val failed = finish(MaskTask(jpeg(90)))
        assertEquals("maskDownloadError", failed.error?.kind())
        assertNull(failed.error?.detail())
        assertTrue(Analytics.events.any { it.params?.get("cause") == "maskDownloadHttpError" })

        server.failResult = false
        // The retry reuses the file and task ids from the failed result; the upload count of 1
        // shows nothing was uploaded again.
        val retry = finish(MaskTask(failed.result!!.taskParams))
        assertTrue(retry.resultBytes!!.isNotEmpty())
        assertEquals(1, server.uploads.get())
    }

    @Test
    fun cancelledTaskEndsWithNoResult() {
        val task = MaskTask(jpeg(90))
        task.start()
        // Cancelled right after start; the 300 ms sleep lets the background work run before the
        // posted callbacks are idled.
        task.cancel()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isCancelled)
        assertNull(task.resultBytes)
        assertTrue(Analytics.events.none { it.name == "server_sky_inference_ms" })
    }

    @Test
    fun parsersNeedFileAndTaskIdsAndDefaultTheEstimate() {
        val submission = TaskSubmission.Companion
        // A submission needs both file_id and a non-negative task_id, and the estimate defaults to
        // 1000 when absent.
        assertNull(submission.parse(JsonUtil.parse("""{"task_id":3}""")))
        assertNull(submission.parse(JsonUtil.parse("""{"file_id":"f","task_id":-1}""")))
        val parsed = submission.parse(JsonUtil.parse("""{"file_id":"f","task_id":3}"""))!!
        assertEquals(1000, parsed.estimatedProcessingTime)
        assertEquals("f", parsed.taskParams.fileId)
        assertEquals(3, parsed.taskParams.taskId)

        val result = TaskResult.Companion
        // A result also needs both ids; its error string is kept and the estimate defaults to 1000
        // as well.
        assertNull(result.parse(JsonUtil.parse("""{"task_id":3,"error":"x"}""")))
        assertNull(result.parse(JsonUtil.parse("""{"file_id":"f","error":"x"}""")))
        val failed = result.parse(JsonUtil.parse("""{"file_id":"f","task_id":3,"error":"sky_not_found"}"""))!!
        assertEquals("sky_not_found", failed.error)
        assertEquals(1000, failed.estimatedProcessingTime)
    }
}
