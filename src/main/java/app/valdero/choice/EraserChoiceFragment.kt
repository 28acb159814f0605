/*
 * Lets the user pick automatic server sky detection or manual cutting, and plays a looping
 * tutorial video sized to a reference image while they choose. The forward action runs one of two
 * paths. The server path is a two-stage chain: PhotoTask prepares bytes from a URI or file source,
 * then MaskTask gets the mask, which is recolored, scaled to the stage size and stored in
 * photoData.obroRio before host.commitMask. The manual path goes straight to the eraser panel.
 * photoTask and maskTask each allow one run at a time: check(...) guards the start, the finish
 * handler clears the field, and onDestroy or back cancels it. variantViews and radioButtons are
 * parallel lists filled by populateVariants and kept in step by index.
 */
package app.valdero.choice

import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import app.obrorio.MaskTask
import app.obrorio.PhotoTask
import app.obrorio.util.EraserLog
import yo.eraser.viewmodel.EditorPanel
import app.obrorio.task.TaskParams
import lib.android.AppLog
import lib.android.DeviceInfo
import lib.android.ui.view.util.ViewUtil
import rs.lib.mp.Analytics
import rs.lib.mp.ErrorReporter
import rs.lib.mp.ExceptionUtil
import rs.lib.mp.i18n.Translations
import yo.app.R
import yo.valdero.core.PhotoData
import yo.valdero.core.source.FilePhotoSource
import yo.valdero.core.source.PhotoSource
import yo.valdero.core.source.UriPhotoSource
import java.io.IOException

class EraserChoiceFragment : BaseEraserFragment("NewEraserChoiceFragment") {
    private var toolbar: Toolbar? = null
    private var dialog: AlertDialog? = null
    /**
     * Set true by onStop only when a player exists, and back to false when a surface texture
     * becomes available; it gates setDataSource, prepareAsync, onVideoReady and the posted start.
     */
    private var stopped = false
    /**
     * Index into variantViews. It starts at 0, which equals VARIANT_UPLOAD_TO_SERVER, so the
     * automatic option is preselected; populateVariants re-clicks this index whenever the view is
     * rebuilt.
     */
    private var selectedVariant = 0
    private var player: MediaPlayer? = null

    private lateinit var surfaceView: TextureView
    private lateinit var imageBefore: ImageView
    private var photoTask: PhotoTask? = null
    /**
     * Parallel to variantViews by index only while every variant view contributes exactly one
     * radio button.
     */
    private val radioButtons = ArrayList<RadioButton>()
    private val variantViews = ArrayList<View>()
    /**
     * Non-null while a server mask request is in flight; onBackPressed and cancelMaskTask rely on
     * that.
     */
    private var maskTask: MaskTask? = null

    /**
     * Kept as one field instance because removeOnLayoutChangeListener in onStop needs the same
     * reference that fitVideoToImage added.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener {
        v, x,
            y,
            x2,
            y2,
            oldX,
            oldY,
            oldX2,
            oldY2 ->
        onLayoutChanged(
            v,
            x,
            y,
            x2,
            y2,
            oldX,
            oldY,
            oldX2,
            oldY2
        )
    }

    /**
     * Exceptions are swallowed so onStop always reaches super.onStop even if the player is in a
     * bad state.
     */
    private fun release(player: MediaPlayer?) {
        try {
            player?.release()
        } catch (_: Exception) {
        }
    }

    private fun reset(player: MediaPlayer?) {
        try {
            player?.reset()
        } catch (_: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    /**
     * Every server failure path reports through this single event name, with the failing step in
     * the cause property.
     */
    private fun logServerError(cause: String) {
        val properties = HashMap<String, String>().apply {
            put("cause", cause)
        }
        Analytics.logEvent("server_sky_inference_error", properties)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            onForwardClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the selection from the views, not the selectedVariant field. If nothing is selected,
     * indexOfFirst gives -1 and the manual eraser path runs.
     */
    private fun onForwardClick() {
        val selectedIndex = variantViews.indexOfFirst { it.isSelected }
        if (selectedIndex == VARIANT_UPLOAD_TO_SERVER) {
            Analytics.logEvent("server_sky_inference", null)
            runServerDetection()
        } else {
            proceedToEraser()
        }
    }

    private fun onLayoutChanged(
        v: View, x: Int, y: Int, x2: Int, y2: Int, oldX: Int, oldY: Int, oldX2: Int,
        oldY2: Int
    ) {
    }

    /**
     * checkNotNull throws if called before onCreateView or after the view is destroyed.
     */
    private fun getDetailsView(): TextView = checkNotNull(view).findViewById(R.id.details)

    /**
     * Returns silently when detached from the activity. The dialog is kept in a field so
     * onDestroyView can dismiss it. The empty cancel listener means a back press just closes it
     * without retrying or moving on. Both buttons dismiss before acting.
     */
    private fun showErrorDialog(onRetry: () -> Unit) {
        val activity = this.activity ?: return
        val dialogBuilder = AlertDialog.Builder(activity)
        val view = layoutInflater.inflate(R.layout.alert_dialog_with_vertical_layout, null, false)
        view.findViewById<TextView>(R.id.text).text = Translations.get("Error")
        val retryButton = view.findViewById<Button>(R.id.first_button)
        retryButton.text = Translations.get("Retry")
        val cutButton = view.findViewById<Button>(R.id.second_button)
        cutButton.text = Translations.get("Cut the sky yourself")
        dialogBuilder.setView(view)
        dialogBuilder.setOnCancelListener { }
        val result = dialogBuilder.create()
        retryButton.setOnClickListener {
            result.dismiss()
            onRetry()
        }
        cutButton.setOnClickListener {
            result.dismiss()
            proceedToEraser()
        }
        dialog = result
        result.show()
    }

    /**
     * An error with a detail string ends in a toast and no dialog: "sky_not_found" is translated,
     * any other detail is shown raw, for example "Error: timeout". Without a detail, the retry
     * depends on the kind: maskDownloadError retries only the mask step with the failed task's
     * params, skipping photo preparation, while other kinds restart the whole detection. When
     * those params are null, retry does nothing.
     */
    private fun handleMaskError(task: MaskTask) {
        val error = task.error
        val data = error?.detail()
        if (data != null) {
            var errorMessage = data
            logServerError("maskDownloadError - $data")
            if (data == "sky_not_found") {
                errorMessage = Translations.get("Sky not found")
            }
            val message = Translations.get("Error") + ": " + errorMessage
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            return
        }
        val onRetry: () -> Unit
        if ("maskDownloadError" == error?.kind()) {
            onRetry = {
                val params = task.result?.taskParams
                if (params != null) {
                    startServerMaskTask(params)
                }
            }
        } else {
            onRetry = { runServerDetection() }
        }
        showErrorDialog(onRetry)
    }

    /**
     * Clearing wasSkyAutoMasked means a later runServerDetection will not take its shortcut and
     * will request a fresh mask.
     */
    private fun proceedToEraser() {
        val view = photoData.landscape.manifest.defaultView
        view.wasSkyAutoMasked = false
        photoData.commit()
        view.resetMaskBlur()
        host.showPanel(EditorPanel.ERASER_CHOICE)
    }

    /**
     * The prepared callback can arrive after onStop, so the stopped check keeps it from resizing
     * views or starting playback.
     */
    private fun onVideoReady() {
        if (stopped) return
        fitVideoToImage()
    }

    /**
     * Second stage of the server chain. A null byte array means preparation failed, so progress is
     * hidden and the retry restarts from the photo.
     */
    private fun processPhoto(task: PhotoTask) {
        val bytes = task.bytes
        if (bytes == null) {
            hideProgress()
            logServerError("preparing_photo_for_inference_error")
            showErrorDialog { runServerDetection() }
            return
        }
        EraserLog.log(logTag, "onPreparingPhotoForInferenceFinished: starting server task")
        // Only one mask request may exist at a time. The finish handler clears the field first, so
        // a retry from handleMaskError can pass the same check in startServerMaskTask.
        check(maskTask == null)
        val task = MaskTask(bytes)
        this.maskTask = task
        task.onFinishSignal.add {
            maskTask = null
            // A cancelled task skips hideProgress here because cancelMaskTask already hides it.
            if (task.isCancelled) return@add
            hideProgress()
            val skyBytes = task.resultBytes
            if (skyBytes == null) {
                handleMaskError(task)
                return@add
            }
            applyServerMask(skyBytes)
        }
        task.start()
    }

    /**
     * Retry entry for the mask step only. It shows progress itself because the earlier finish
     * handler has already hidden it. Its finish handling matches processPhoto.
     */
    private fun startServerMaskTask(taskParams: TaskParams) {
        check(maskTask == null)
        showProgress()
        val task = MaskTask(taskParams)
        this.maskTask = task
        task.onFinishSignal.add {
            maskTask = null
            if (task.isCancelled) return@add
            hideProgress()
            val skyBytes = task.resultBytes
            if (skyBytes == null) {
                handleMaskError(task)
                return@add
            }
            applyServerMask(skyBytes)
        }
        task.start()
    }

    /**
     * A null bitmap means the bytes were not a decodable image; that is reported and the retry
     * reruns the full detection.
     */
    private fun applyServerMask(skyBytes: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(skyBytes, 0, skyBytes.size)
        if (bitmap == null) {
            logServerError("maskDecodeError")
            showErrorDialog { runServerDetection() }
            return
        }
        EraserLog.log(logTag, "onServerObroRioReceived: ${bitmap.width}x${bitmap.height}")

        // Repaint the received mask in a single opaque color
        val coloredMask = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val maskCanvas = Canvas(coloredMask)
        val paint = Paint().apply {
            // SRC_IN with a color filter keeps each source pixel's alpha and takes the color from
            // the filter.
            colorFilter = PorterDuffColorFilter(0xFFDC0000.toInt(), PorterDuff.Mode.SRC_IN)
        }
        maskCanvas.drawBitmap(bitmap, Matrix(), paint)
        // The decoded original is no longer needed once drawn; only the copy is used from here on.
        bitmap.recycle()

        // Stretched to the stage size without filtering, so edges stay hard; for example a 512x384
        // mask becomes exactly stage.width x stage.height whatever the aspect ratio.
        val mask = Bitmap.createScaledBitmap(
            coloredMask,
            photoData.stage.width,
            photoData.stage.height,
            false
        )
        coloredMask.recycle()

        val data = photoData
        val prevBitmap = data.obroRio
        // The old mask is freed before it is replaced, and the isRecycled guard avoids recycling
        // it twice.
        if (prevBitmap != null && !prevBitmap.isRecycled) {
            prevBitmap.recycle()
        }
        EraserLog.log(logTag, "onServerObroRioReceived: mask scaled to ${mask.width}x${mask.height}")
        data.obroRio = mask
        // This flag together with a non-null obroRio lets runServerDetection skip the network on
        // the next call.
        data.landscape.manifest.defaultView.wasSkyAutoMasked = true
        Analytics.logEvent("server_sky_inference_success", null)
        host.commitMask()
    }

    /**
     * Used by the Skip links; it bypasses both the eraser and the server and moves the host to its
     * next stage.
     */
    private fun applyPhotoDefaults() {
        applyPhotoSettings(photoData)
        host.goToNextStage()
    }

    private fun applyPhotoSettings(photoData: PhotoData) {
        val manifest = photoData.landscape.manifest
        val defaultView = manifest.defaultView
        if (!defaultView.isHorizonLevelSet) {
            // Integer division runs first: with a stage height of 1001 and scale 2, this gives 500
            // * 2 = 1000.
            defaultView.horizonLevel = photoData.stage.height / 2 * photoData.scale
        }
        photoData.commit()
        manifest.name = "landscape"
        defaultView.setWantSky(false)
        defaultView.setWasSkyAutoMasked(false)
        defaultView.resetMaskBlur()
    }

    /**
     * Both the radio button and the whole row select the same index, and each listener updates the
     * other list so the two stay in sync.
     */
    private fun setupVariantView(view: View) {
        val container = view.findViewById<ViewGroup>(R.id.radio_container)
        // Only the first RadioButton child counts. A row without one still joins variantViews,
        // which would shift radio indices against row indices.
        val radioButton = container.children.find { it is RadioButton }
        if (radioButton != null) {
            check(radioButton is RadioButton)
            radioButton.setOnClickListener {
                for ((index, value) in radioButtons.withIndex()) {
                    val checked = value === radioButton
                    value.isChecked = checked
                    if (checked) {
                        setSelectedVariant(index)
                    }
                }
                for (item in variantViews) {
                    item.isSelected = item === view
                }
            }
            radioButtons.add(radioButton)
        }
        view.setOnClickListener {
            // This local shadows the field and only records which row matched, so the radio loop
            // below can check the one at the same index.
            var selectedVariant = 0
            for ((index, value) in variantViews.withIndex()) {
                val selected = value === view
                value.isSelected = selected
                if (selected) {
                    selectedVariant = index
                    setSelectedVariant(index)
                }
            }
            for ((index, clickedRadioButton) in radioButtons.withIndex()) {
                clickedRadioButton.isChecked = selectedVariant == index
            }
        }
        variantViews.add(view)
    }

    /**
     * The privacy details text is visible only while the server option is selected.
     */
    private fun setSelectedVariant(index: Int) {
        selectedVariant = index
        ViewUtil.setShown(getDetailsView(), index == VARIANT_UPLOAD_TO_SERVER)
    }

    private fun runServerDetection() {
        EraserLog.log(logTag, "performServerSideObroRioDetection")
        val photoData = photoData
        // A mask that came from the server earlier is reused and committed directly, without a new
        // upload.
        if (photoData.obroRio != null &&
            photoData.landscape.getDefaultView().manifest.getWasSkyAutoMasked()
        ) {
            host.commitMask()
            return
        }
        showProgress()
        check(photoTask == null)
        val context = checkNotNull(this.context)
        // A content URI takes priority; otherwise the photo is read from a file named by the
        // landscape id.
        val photoSource: PhotoSource = if (photoData.photoUri != null) {
            UriPhotoSource(context, photoData.photoUri)
        } else {
            if (photoData.photoSource == null) {
                throw Error("NOT implemented")
            }
            FilePhotoSource(context, Uri.parse(photoData.photoSource.landscape.id), "photo.jpg")
        }
        val task = PhotoTask(photoSource, 1920)
        this.photoTask = task
        // addOnce means the handler runs a single time; the field is cleared before processPhoto
        // so the next detection can pass its null check.
        task.onFinishSignal.addOnce {
            photoTask = null
            processPhoto(task)
        }
        task.start()
    }

    /**
     * Builds the static UI. The video does not start here but once the TextureView reports its
     * surface.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val result = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false)
        if (settings.isFirstRun) {
            Analytics.logEvent("dse_erase_choice", emptyMap<String, String>())
        }

        imageBefore = result.findViewById(R.id.image_before)
        surfaceView = result.findViewById(R.id.surface_view)
        val contentContainer = result.findViewById<View>(R.id.images)
        ViewUtil.setVisible(contentContainer, shouldUseWideLayout())
        surfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = false

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                w: Int,
                h: Int
            ) {
            }

            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                w: Int,
                h: Int
            ) {
                // Resetting stopped lets the video restart after the fragment returns from onStop.
                stopped = false
                preparePlayer()
            }
        }
        val link = result.findViewById<TextView>(R.id.link)
        val linkText = Translations.get("Skip")
        val linkSpannableString = SpannableString(linkText)
        linkSpannableString.setSpan(UnderlineSpan(), 0, linkSpannableString.length, 0)
        link.text = linkSpannableString
        link.setOnClickListener {
            applyPhotoDefaults()
        }
        // The link view appears only on tablets; other devices get left_link instead, with the
        // same text and action.
        ViewUtil.setVisible(link, isTablet())
        if (!isTablet()) {
            val leftLink = result.findViewById<TextView>(R.id.left_link)
            leftLink.text = linkSpannableString
            leftLink.setOnClickListener {
                applyPhotoDefaults()
            }
            ViewUtil.setVisible(leftLink, true)
        }
        val label = result.findViewById<TextView>(R.id.label_prompt)
        label.text = Translations.get("Make the sky reflect the weather - cut the sky out")
        label.maxLines = if (isTablet()) 5 else 1
        val layoutParams = label.layoutParams
        layoutParams.width = if (isTablet()) {
            resources.getDimensionPixelSize(R.dimen.new_photo_welcome_prompt_text_width)
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        label.layoutParams = layoutParams
        // The options menu item and the Next button both lead to onForwardClick.
        setHasOptionsMenu(true)
        val button = result.findViewById<Button>(R.id.button)
        button.text = Translations.get("Next")
        button.setOnClickListener {
            onForwardClick()
        }
        toolbar = result.findViewById(R.id.toolbar)
        return result
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The wide-layout decision is recomputed so the images container follows the new
        // configuration.
        view?.findViewById<View>(R.id.images)?.let { ViewUtil.setVisible(it, shouldUseWideLayout()) }
    }

    private fun shouldUseWideLayout(): Boolean = isTablet() || DeviceInfo.isWideScreen


    /**
     * A new player is built each time the surface becomes available. It is prepared
     * asynchronously, and onVideoReady then sizes the surface and starts playback. If stopped is
     * already set, no data source is set and nothing is prepared, but the player is still stored
     * so onStop can release it.
     */
    private fun preparePlayer() {
        val player = MediaPlayer()

        var surface: Surface? = null
        surfaceView.surfaceTexture.let {
            surface = Surface(it)
        }

        player.setSurface(surface)
        player.setOnPreparedListener { onVideoReady() }

        var afd: AssetFileDescriptor? = null
        try {
            afd = context?.assets?.openFd("tutorial/paris_scroll.mp4")
        } catch (e: IOException) {
            AppLog.message(ExceptionUtil.toText(e))
            this.player = null
            return
        }
        // A null descriptor means there was no context, i.e. the fragment was detached.
        if (afd == null) return
        try {
            if (!stopped) player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        } catch (e: IOException) {
            AppLog.message(ExceptionUtil.toText(e))
            this.player = null
            return
        } finally {
            // The player keeps its own copy of the descriptor.
            afd.close()
        }
        if (!stopped) try {
            player.prepareAsync()
        } catch (e: Exception) {
            AppLog.exception(e)
            ErrorReporter.report(e)
        }
        this.player = player
    }

    /**
     * Sizes the video surface to the area the image actually covers under centre fit. For example,
     * a 1000x500 drawable in a 400x400 view gives a scale of 0.4, so the surface becomes 400x200.
     */
    private fun fitVideoToImage() {
        val image = imageBefore
        val imageDrawable = image.drawable
        val imageWidth = imageDrawable.intrinsicWidth
        val imageHeight = imageDrawable.intrinsicHeight
        val src = RectF()
        val dst = RectF()
        src.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        dst.set(0f, 0f, image.width.toFloat(), image.height.toFloat())
        val matrix = Matrix()
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
        val values = FloatArray(9)
        matrix.getValues(values)
        val layoutParams = surfaceView.layoutParams
        layoutParams.height = (imageHeight * values[Matrix.MSCALE_Y]).toInt()
        layoutParams.width = (imageWidth * values[Matrix.MSCALE_X]).toInt()
        // onStop removes this listener again.
        image.addOnLayoutChangeListener(layoutChangeListener)
        // Posting moves the layout change and playback start to after the current layout pass; the
        // player is checked again there because onStop may have run in between.
        contentView.post {
            surfaceView.layoutParams = layoutParams
            val player = player
            if (player != null && !stopped && !player.isPlaying) {
                player.isLooping = true
                player.start()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val detailsText = Translations.get("Your photo will be sent to YoWindow server to detect the sky.") +
                " " + Translations.get("The photo will NOT be kept on the server.")
        // The details text is filled before populateVariants, whose final click decides whether it
        // is shown.
        getDetailsView().text = detailsText
        populateVariants(view)
    }

    private fun populateVariants(view: View) {
        val variantsGroup = view.findViewById<ViewGroup>(R.id.variants)
        // Clearing the views and both lists prevents stale entries from piling up when the view is
        // recreated.
        variantsGroup.removeAllViews()
        variantViews.clear()
        radioButtons.clear()
        var variant = ViewUtil.inflaterOf(variantsGroup).inflate(
            R.layout.erasure_variant_layout_with_radio,
            variantsGroup,
            false
        )
        // The first row is index 0, the server option; the second row, index 1, is manual cutting.
        setVariantLabels(
            variant,
            Translations.get("Automatically"),
            Translations.get("May not be accurate")
        )
        setupVariantView(variant)
        variantsGroup.addView(variant)

        variant = ViewUtil.inflaterOf(variantsGroup).inflate(
            R.layout.erasure_variant_layout_with_radio,
            variantsGroup,
            false
        )
        setupVariantView(variant)
        setVariantLabels(
            variant,
            Translations.get("Manually"),
            Translations.get("Cut the sky yourself")
        )
        variantsGroup.addView(variant)

        val topTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size)
        val bottomTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size)
        // Only the server row gets the larger highlighted text sizes.
        val serverVariant = variantsGroup.getChildAt(VARIANT_UPLOAD_TO_SERVER)
        serverVariant.findViewById<TextView>(R.id.duration).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize.toFloat())
        serverVariant.findViewById<TextView>(R.id.summary).setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize.toFloat())
        // Clicking the remembered row runs its click listener, which marks the row selected,
        // checks its radio button and sets the details visibility.
        variantsGroup.getChildAt(selectedVariant).performClick()
    }

    private fun setVariantLabels(view: View, top: String, bottom: String) {
        val durationView = view.findViewById<TextView>(R.id.duration)
        durationView.text = top
        val messageView = view.findViewById<TextView>(R.id.summary)
        messageView.text = bottom
    }

    override fun getTitle(): String {
        val typeLabel = Translations.get("New landscape")
        return Translations.get("Sky") +
            " - " + typeLabel
    }

    /**
     * All of this runs only when a player exists, so without one stopped keeps its value. Reset
     * comes before release, and stopped is set last.
     */
    override fun onStop() {
        val player = this.player
        if (player != null) {
            imageBefore.removeOnLayoutChangeListener(layoutChangeListener)
            reset(player)
            release(player)
            stopped = true
        }
        super.onStop()
    }

    /**
     * Handlers are removed before cancelling, so no finish callback runs on a destroyed fragment.
     */
    override fun onDestroy() {
        cancelMaskTask()
        photoTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            photoTask = null
        }
        super.onDestroy()
    }

    /**
     * Progress is hidden here because the finish handler is removed and so cannot hide it.
     */
    private fun cancelMaskTask() {
        val task = maskTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        maskTask = null
        hideProgress()
    }

    /**
     * The dialog is dismissed together with the view so it does not outlive it.
     */
    override fun onDestroyView() {
        val dialog = this.dialog
        if (dialog != null) {
            dialog.dismiss()
            this.dialog = null
        }
        super.onDestroyView()
    }

    /**
     * While a mask request is in flight, back only cancels it and consumes the event. Otherwise a
     * photo loaded from photoSource is discarded before the default handling.
     */
    override fun onBackPressed(): Boolean {
        if (maskTask != null) {
            cancelMaskTask()
            return true
        }
        val photoData = host.photoData
        if (photoData?.photoSource != null) {
            host.discardPhoto()
        }
        return super.onBackPressed()
    }

    override fun onShownAgain() {
        super.onShownAgain()
        host.refresh()
    }

    override fun canNavigateBack(): Boolean = false

    companion object {
        /**
         * Position of the automatic server row in both variant lists.
         */
        private const val VARIANT_UPLOAD_TO_SERVER = 0
    }
}
