/*
 * Shows the photo being edited in one of four modes (preview, horizon level, crop or blur), with a
 * GL landscape stage drawn over the photo's area. initViews builds the GL view and starts a
 * composite task that holds a preload task and a bitmap task. The preload task is completed only
 * after the GL surface exists, a location is selected and a moment model is made. The bitmap task
 * is completed by the first onPreviewReady call. When the composite finishes, loadFinishListener
 * moves to the renderer thread to build the stage, and only after that are horizon changes from
 * the photo view pushed into the landscape. The mode picks labels, menus, buttons and back or
 * forward navigation, and viewDestroyed stops the asynchronous callbacks from running after
 * onDestroyView.
 */
package app.valdero.choice

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import landscape.context.LandscapeContext
import yo.lib.mp.gl.stage.TexturesRepoHolder
import app.obrorio.GlPreviewView
import app.valdero.loader.HorizonLevelLoader
import app.obrorio.util.EraserLog
import yo.eraser.viewmodel.EditorPanel
import app.obrorio.render.MaskRenderer
import app.valdero.ui.anim.ViewFader

import lib.android.AndroidEnvironment
import common.app.AppFlags
import lib.android.ThreadController as AndroidThreadController
import lib.android.ui.view.util.InsetsUtil
import lib.android.ui.view.util.ViewUtil

import rs.lib.mp.Analytics
import rs.lib.mp.Callback
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.i18n.Localization
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtil

import yo.app.R
import yo.host.Host
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.utils.BlurUtil
import yo.valdero.core.PhotoData
import yo.valdero.ui.view.PreviewPhotoView

/**
 * Subclasses give the log tag and can hook onPhotoApplied and onBeforeLeave. As the photo view's
 * horizon level listener, dragging the level updates both the manifest and the GL landscape.
 */
abstract class PreviewFragment protected constructor(tag: String) : BaseEraserFragment(tag), PreviewPhotoView.HorizonLevelListener {
    /**
     * createMomentModel adds the texture load task to this composite later on, so the composite
     * must still be running at that point.
     */
    private var loadingTasks: CompositeTask? = null
    /**
     * Completed on the main thread at the end of createMomentModel, which makes it the last step
     * of the surface, location and moment chain.
     */
    private var preloadTask: ManualTask? = null
    /**
     * Started at once in initViews but finished only by the first onPreviewReady call, so the
     * stage cannot be built before a preview has been handed over.
     */
    private var bitmapLoadTask: ManualTask? = null
    /**
     * Set in onDestroyView and cleared in onCreateView. Every hop of the surface, location and
     * load callbacks checks it before touching views or models.
     */
    private var viewDestroyed = false
    private var containerView: View? = null
    /**
     * True from initStage until onDestroyView. It decides whether landscapeHost exists for
     * disposal and whether the horizon loader may hide the splash.
     */
    private var stageLoaded = false
    /**
     * Owned here. A replaced bitmap is recycled in onPreviewReady, and releaseResources recycles
     * the current one.
     */
    var photoBitmap: Bitmap? = null
    private var blurUtil: BlurUtil? = null
    /**
     * Stays null when the manifest blur radius is NaN, and applyBlur then uses the mask unblurred.
     */
    private var blurParams: BlurParams? = null
    private val locationManager: LocationManager = Host.getInstance().getModel().getLocationManager()
    private var gestureDetector: GestureDetector? = null

    // Swipe distance that moves the preview time by one hour
    private var hourStepPx = 0f

    // Local hour shown in the preview, changed by swiping
    private var localHour = -1f
    /**
     * Cleared in initViews and set once the landscape host is on the stage. Horizon updates and
     * swipe lighting changes do nothing until it is set.
     */
    private var hostReady = false
    private lateinit var location: LocationModel
    private lateinit var momentModel: MomentModel
    private lateinit var landscapeContext: LandscapeContext
    protected lateinit var landscapeHost: LandscapeHost
    private var cropController: CropController? = null
    private lateinit var previewView: PreviewPhotoView
    private lateinit var splashView: View
    private lateinit var glView: GlPreviewView
    /**
     * Zero means no menu has been picked yet, so onCreateOptionsMenu falls back to the crop
     * controller's menu or the empty menu.
     */
    private var menuResId = 0

    /**
     * initViews, onViewCreated and onPhotoDataLoaded all branch on this value, so it has to be set
     * before the view is created.
     */
    var mode: Mode = Mode.MODE_PREVIEW
    private var actionButton: Button? = null
    /**
     * Set when back is pressed with unsaved horizon changes. It makes updateNavigation mark the
     * step canceled outside crop mode.
     */
    private var pendingForward = false
    /**
     * True while HorizonLevelLoader runs. It keeps onGlPreloadFinish from hiding the splash before
     * the loaded level is shown.
     */
    private var horizonLevelPending = false
    /**
     * Scratch array reused by getHorizonY for mapPoints, so no array is allocated on each horizon
     * update.
     */
    private val viewPoint = FloatArray(2)
    /**
     * Set by finishEditing. In crop mode it makes updateNavigation mark the step done even when
     * nothing is saved yet.
     */
    private var acceptPending = false

    enum class Mode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR
    }

    protected open fun onPhotoApplied() {
    }

    /**
     * Every drag step writes the level into the manifest, but the landscape info is invalidated
     * and applied only on the final event. Each step still moves the GL horizon.
     */
    override fun onHorizonLevelChanged(level: Float, isFinal: Boolean) {
        applyHorizonLevel(isFinal)
        updateSkyHorizon()
    }

    /**
     * The preview-space level is multiplied by photoData.scale to store it in photo-data space.
     * For example, level 300 with scale 2 is stored as 600. onPreviewReady and the horizon loader
     * divide by scale to go back. Nothing happens while photo data is not loaded.
     */
    private fun applyHorizonLevel(apply: Boolean) {
        val photoData = getPhotoData()
        if (photoData != null) {
            val landscapeInfo = photoData.landscapeInfo
            val view = landscapeInfo.getManifest().getDefaultView()
            view.setHorizonLevel(previewView.getHorizonLevel().times(photoData.scale).toInt())
            if (apply) {
                landscapeInfo.invalidateAll()
                landscapeInfo.apply()
            }
        }
    }

    /**
     * Crop mode marks the step canceled only while nothing is saved and no accept is pending.
     * Other modes mark it canceled only after a back press has set pendingForward. In every other
     * case it is marked done, and then the base class runs.
     */
    override fun updateNavigation() {
        if (mode == Mode.MODE_CROP) {
            val canGoBack = !isSaved() && !this.acceptPending
            if (canGoBack) {
                getNavigator().markCanceled()
            } else {
                getNavigator().markDone()
            }
        } else {
            if (this.pendingForward) {
                getNavigator().markCanceled()
            } else {
                getNavigator().markDone()
            }
        }
        super.updateNavigation()
    }

    /**
     * Runs once photo data arrives and sets up the screen for the current mode, then refreshes the
     * options menu and calls the onPhotoApplied hook.
     */
    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        EraserLog.debug(logTag, "onPhotoDataLoaded")
        val blurRadius = photoData.landscapeInfo.getDefaultView().getManifest().getMaskBlurRadius()
        if (!java.lang.Float.isNaN(blurRadius)) {
            val blurScale = photoData.landscapeInfo.getDefaultView().getManifest().getMaskBlurScale()
            // The manifest's blur radius is scaled into a pixel radius. For example, 0.5 gives 1 +
            // 0.5 * 24 = 13.
            blurParams = BlurParams(1.0f + blurRadius * 24.0f, blurScale)
        }
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val photo = photoData.photo
            val mask = photoData.mask
            // Horizon mode needs both photo and mask to be present here, since both are
            // dereferenced without a check.
            this.onPreviewReady(applyBlur(photo!!, mask!!, blurParams))
            showGuide(getGuideSection(), Localization.translate("Set horizon level"))
            updatePreviewMargins()
            updateHorizonThreshold()
            val view = getPhotoData()!!.landscapeInfo.getManifest().getDefaultView()
            // The next step is offered only when the sky can be edited and the default view wants
            // it; otherwise the button and menu accept.
            if (!getPhotoData()!!.isSkyEditable() || !view.wantSky()) {
                actionButton?.setText(Localization.acceptLabel())
                menuResId = R.menu.sky_eraser_accept
            } else {
                actionButton?.setText(Localization.translate("Next"))
                menuResId = R.menu.sky_eraser_forward
            }
        } else if (mode == Mode.MODE_BLUR) {
            if (photoData.isSkyEditable()) {
                actionButton?.setText(Localization.translate("Next"))
                menuResId = R.menu.sky_eraser_forward
            } else {
                actionButton?.setText(Localization.acceptLabel())
                menuResId = R.menu.sky_eraser_accept
            }
        } else if (mode == Mode.MODE_PREVIEW && this.isMaskReady()) {
            if (photoBitmap == null) {
                val photo = photoData.photo
                val mask = photoData.mask
                if (photo != null && mask != null) {
                    val previewBitmap = MaskRenderer.applyMask(photoData.landscapeInfo, photo, mask)
                    onPreviewReady(previewBitmap)
                }
            }
        } else if (mode == Mode.MODE_CROP) {
            var photo = photoData.photo
            var mask = photoData.mask
            val view = photoData.landscapeInfo.getManifest().getDefaultView()
            // The crop view is rebuilt when the sky is not wanted or when no preview exists yet
            // but photo and mask do.
            val skyNotWanted = !view.wantSky() && photo != null
            val previewMissing = photoBitmap == null && photo != null && mask != null
            if (skyNotWanted || previewMissing) {
                val wantSky = view.wantSky()
                glView.setVisibility(if (wantSky) View.VISIBLE else View.INVISIBLE)
                // One hour of swipe is a 24th of the crop container width. For example, 960 px
                // gives 40 px per hour.
                hourStepPx = getCropContainer().getWidth().toFloat() / 24
                // Passing null keeps any current bitmap but still finishes the bitmap task and
                // installs the layout callback.
                onPreviewReady(null)
                if (mask != null) {
                    // The photo is blurred with the mask only when a mask exists; otherwise the
                    // crop controller gets the raw photo.
                    photo = applyBlur(photo!!, mask, blurParams)
                }
                cropController?.setPhoto(photoData, photo)
                cropController?.setEditable(true)
                cropController?.setControlsVisible(true)
                actionButton?.setText(Localization.acceptLabel())
                previewView.setInCropMode(true)
            }
        }
        // The menu is rebuilt so that the menuResId chosen above takes effect.
        getActivity()?.invalidateOptionsMenu()
        onPhotoApplied()
    }

    /**
     * initStage runs on the renderer thread, so the guide is shown through the main thread queue.
     */
    private fun showSwipeHint() {
        AndroidEnvironment.instance().mainThread.enqueue {
            this@PreviewFragment.showGuide(this@PreviewFragment.getGuideSection(), Localization.translate("Swipe the screen to see weather changes over time"))
        }
    }

    /**
     * Runs on the renderer thread after the composite task finishes, and the renderer's stage must
     * already exist. It puts a new landscape host on the stage, sizes it and tracks resizes. The
     * resize listener is removed in onDestroyView only while stageLoaded is true. It ends by
     * pushing the current horizon into the landscape.
     */
    private fun initStage() {
        this.stageLoaded = true
        val stage = checkNotNull(glView.renderer.stage)
        landscapeContext = LandscapeContext(glView.renderer, momentModel, null)
        landscapeHost = LandscapeHost(this.landscapeContext)
        stage.addChild(landscapeHost)
        updateStageBounds()
        stage.onResize.add(this.stageResizeListener)
        hostReady = true
        if (mode == Mode.MODE_PREVIEW) {
            showSwipeHint()
        }
        applyHorizonPosition()
    }

    /**
     * In client mode the shared action button drives the blur step; otherwise the blur container's
     * right button does, with a Next or accept label. It returns without change when the view is
     * gone.
     */
    private fun setupBlurControls() {
        val isClient = this.isClientMode() && AppFlags.isClient
        val root: View = this.getView() ?: return
        val container: View = root.findViewById(R.id.blur_container)
        val button = checkNotNull(actionButton)
        val rightButton: Button = container.findViewById(R.id.right_button)
        ViewUtil.setVisible(button, isClient)
        ViewUtil.setVisible(rightButton, !isClient)
        val target: View
        if (!isClient) {
            val name: String = if (getPhotoData()!!.isSkyEditable()) {
                Localization.translate("Next")
            } else {
                Localization.acceptLabel()
            }
            rightButton.setText(name)
            target = rightButton
        } else {
            target = button
        }
        target.setOnClickListener { onNextClicked() }
    }

    /**
     * Called again on each configuration change, so the earlier button is hidden first, because
     * the one picked now may sit in a different container. In landscape horizon mode the button
     * inside the preview container is used; in all other cases the bottom container's button is
     * used.
     */
    private fun setupActionButton() {
        val orientation = resources.configuration.orientation
        val isLandscapeOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE
        val rootView: View = checkNotNull(getView())
        val previousButton = actionButton
        if (previousButton != null && (mode == Mode.MODE_HORIZON_LEVEL || mode == Mode.MODE_BLUR)) {
            ViewUtil.setVisible(previousButton, false)
        }
        val container: View =
            if (isLandscapeOrientation && mode == Mode.MODE_HORIZON_LEVEL)
                rootView.findViewById(R.id.preview_container)
            else
                rootView.findViewById(R.id.bottom_container)
        val button = container.findViewById<Button>(R.id.button)
        actionButton = button
        // The action button is visible only in horizon and blur modes, and every button picked
        // here routes to onNextClicked.
        ViewUtil.setVisible(button, (mode == Mode.MODE_HORIZON_LEVEL || mode == Mode.MODE_BLUR))
        button.setOnClickListener { onNextClicked() }
    }

    /**
     * When the guide fits above the photo, it is moved down so its bottom sits two margins above
     * the photo top. For example, photo top 400, guide height 100 and margin 16 give 400 - 100 -
     * 32 = 268. Otherwise it stays at 0.
     */
    private fun updateGuideOffset() {
        val rect = previewView.getPhotoRect()
        getGuideSection().measure(0, 0)
        val h = getGuideSection().getMeasuredHeight().toFloat()
        if (h < rect.top) {
            val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
            getGuideSection().setTranslationY(rect.top - h - margin * 2)
        } else {
            getGuideSection().setTranslationY(0f)
        }
    }

    /**
     * The preview view gets the guide's bottom edge plus one margin as its maximum horizon
     * threshold. For example, 268 + 16 + 100 = 384.
     */
    private fun updateHorizonThreshold() {
        val guideHeight = getGuideSection().getMeasuredHeight()
        val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        previewView.setMaxHorizonThreshold((getGuideSection().getTranslationY() + margin + guideHeight).toInt())
    }

    /**
     * Called on the renderer thread. The splash is hidden in preview or crop mode, or once a photo
     * exists with no horizon load pending. A pending horizon load leaves hiding the splash to its
     * onLoadFinished.
     */
    private fun onGlPreloadFinish() {
        EraserLog.debug(logTag, "glOnPreloadFinish")
        this.initStage()
        if (mode == Mode.MODE_PREVIEW ||
            mode == Mode.MODE_CROP ||
            (this.photoBitmap != null && !this.horizonLevelPending)
        ) {
            AndroidEnvironment.instance().mainThread.post r@{
                this@PreviewFragment.hideProgress()
                // Without a photo, every mode except crop closes the screen instead of revealing
                // an empty stage.
                if (this@PreviewFragment.photoBitmap == null && this@PreviewFragment.mode != Mode.MODE_CROP) {
                    if (!this@PreviewFragment.isDetached()) {
                        this@PreviewFragment.getNavigator().close()
                    }
                    return@r
                }
                this@PreviewFragment.hideSplashView()
            }
        }
    }

    /**
     * Without photo data the sky counts as wanted.
     */
    override fun isSkyWanted(): Boolean {
        return if (this.getPhotoData() != null) {
            this.getPhotoData()!!.landscapeInfo.getManifest().getDefaultView().wantSky()
        } else {
            true
        }
    }

    /**
     * In preview mode the sky can be edited only once the mask is ready; other modes defer to the
     * base class.
     */
    override fun canEditSky(): Boolean {
        return if (mode != Mode.MODE_PREVIEW) super.canEditSky() else this.isMaskReady()
    }

    /**
     * The stage and landscape may only be touched on the renderer thread, so the finish is posted
     * there unless the view is already gone.
     */
    private val loadFinishListener: Task.Callback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (this@PreviewFragment.viewDestroyed) {
                return
            }
            glView.renderer.getThreadController().post {
                this@PreviewFragment.onGlPreloadFinish()
                this@PreviewFragment.updateSkyHorizon()
            }
        }
    }

    /**
     * Crop mode always finishes. Other modes move forward only when the sky can be edited and is
     * wanted; otherwise they finish.
     */
    private fun onNextClicked() {
        val photoData = getPhotoData()
            ?: return
        if (mode == Mode.MODE_CROP) {
            finishEditing()
            return
        }
        val view = photoData.landscapeInfo.getManifest().getDefaultView()
        if (photoData.isSkyEditable() && view.wantSky()) {
            goForward()
        } else {
            finishEditing()
        }
    }

    /**
     * Keeps the landscape host's bounds equal to the stage size after each resize.
     */
    private val stageResizeListener: (Any?) -> Unit = {
        updateStageBounds()
    }

    /**
     * Button placement and preview margins depend on orientation, so they are rebuilt. Crop and
     * blur also refresh their own controls.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.setupActionButton()
        updatePreviewMargins()
        if (mode == Mode.MODE_CROP) {
            cropController?.onConfigurationChanged(newConfig)
        } else if (mode == Mode.MODE_BLUR) {
            setupBlurControls()
        }
    }

    /**
     * Sizes and moves the GL view to cover the photo's on-screen rectangle, which is found by
     * mapping the photo bounds through the photo-to-view matrix. It runs through the
     * preview-changed callback and skips until the preview has a width and a photo.
     */
    private fun layoutGlView() {
        if (previewView.getWidth() == 0) {
            return
        }
        var frameRect: RectF
        val photo: Bitmap = previewView.getPhoto() ?: return
        frameRect = RectF(0f, 0f, photo.getWidth().toFloat(), photo.getHeight().toFloat())
        val matrix = previewView.getPhotoToView()
        matrix.mapRect(frameRect)
        val lp = glView.getLayoutParams()
        val root: View? = this.getView()
        if (null == root) return
        root.findViewById<View>(R.id.main_content).setBackgroundColor(Color.BLACK)
        lp.height = root.getHeight()
        lp.width = root.getWidth()
        glView.setTranslationY(0f)
        glView.setTranslationX(0f)
        val plp = previewView.getLayoutParams()
        // The side margins are copied from the preview view, so both views start from the same
        // left edge.
        if (plp is ViewGroup.MarginLayoutParams && lp is ViewGroup.MarginLayoutParams) {
            lp.leftMargin = plp.leftMargin
            lp.rightMargin = plp.rightMargin
        }
        val frameWidth = frameRect.width()
        // A frame narrower than the preview is centred across the width. For example, a 600 px
        // frame in 1080 px is moved 240 px right. Otherwise it is centred down the height.
        if (frameWidth < previewView.getWidth()) {
            lp.height = frameRect.height().toInt()
            lp.width = frameRect.width().toInt()
            glView.setTranslationX((previewView.getWidth() - frameRect.width().toInt()).toFloat() / 2)
            glView.setTranslationY(0f)
        } else {
            glView.setTranslationX(0f)
            lp.width = frameRect.width().toInt()
            lp.height = frameRect.height().toInt()
            glView.setTranslationY((previewView.getHeight() - frameRect.height().toInt()).toFloat() / 2)
        }
        glView.setLayoutParams(lp)
        // In horizon mode the guide placement and threshold depend on the photo rectangle, so they
        // are recomputed after each layout.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateSkyHorizon()
            updateGuideOffset()
            updateHorizonThreshold()
        }
    }

    private fun hideSplashView() {
        if (!ViewUtil.isVisible(splashView)) {
            return
        }
        ViewFader.fadeOut(splashView)
    }

    /**
     * Order matters: the surface listener is attached before the GL view is added, and both manual
     * tasks join the composite before it starts. loadFinishListener is set before start so the
     * finish cannot be missed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(rootView: View) {
        hostReady = false
        this.splashView = rootView.findViewById(R.id.splash)
        EraserLog.debug(logTag, "init: mode=" + mode)
        val applicationContext = context?.applicationContext
        val task = CompositeTask()
        this.glView = GlPreviewView(applicationContext)
        this.glView.onSurfaceCreated.add(this.stageListener)
        val mainView = rootView.findViewById<ViewGroup>(R.id.main_content)
        if (mode == Mode.MODE_CROP) {
            // Crop mode insets the content by 5 mm on three sides and leaves room at the bottom
            // for the button plus two margins.
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, rootView.getContext().getResources().displayMetrics).toInt()
            val lp = mainView.getLayoutParams() as FrameLayout.LayoutParams
            lp.leftMargin = margin
            lp.rightMargin = margin
            lp.topMargin = margin
            lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.blue_button_heght) + resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
            mainView.setLayoutParams(lp)
        }
        mainView.addView(this.glView)
        this.preloadTask = ManualTask()
        task.add(preloadTask!!)
        containerView = rootView.findViewById(R.id.container)
        previewView = rootView.findViewById(R.id.preview_view)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the system insets go to the preview view and are then consumed.
            containerView?.setOnApplyWindowInsetsListener { _, insets ->
                val systemInsets = InsetsUtil.getInsets(insets)
                previewView.setInsets(systemInsets)
                InsetsUtil.consume(insets)
            }
        }
        bitmapLoadTask = ManualTask()
        bitmapLoadTask!!.setName("bitmapLoadTask")
        task.add(bitmapLoadTask!!)
        bitmapLoadTask!!.start()
        // A bitmap already set before the view was created is shown again, which also completes
        // the bitmap task.
        if (mode == Mode.MODE_PREVIEW) {
            val bitmap = this.photoBitmap
            if (bitmap != null) {
                this.onPreviewReady(bitmap)
            }
        }
        // Swiping to change the hour is only wired in preview and blur modes. The card's bottom
        // margin is removed there.
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
            this.gestureDetector = GestureDetector(applicationContext, this.gestureListener)
            containerView?.setOnTouchListener(this.touchListener)
            val card = rootView.findViewById<View>(R.id.card_view)
            val lp = card.getLayoutParams()
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0)
                card.setLayoutParams(lp)
            }
        }
        this.loadingTasks = task
        this.loadingTasks!!.onFinishCallback = this.loadFinishListener
        this.loadingTasks!!.start()
        this.setupActionButton()
    }

    /**
     * On surface creation a location model is made and a location is selected on the main thread.
     * Its callback then builds the moment model, which in the end completes the preload task. Each
     * hop stops if the view was destroyed meanwhile.
     */
    private val stageListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            EraserLog.debug(logTag, "onEvent: onSurfaceCreated")
            if (viewDestroyed) {
                return
            }
            location = LocationModel(locationManager, "valdeRoPreview")
            val locationId = "2640729"
            AndroidEnvironment.instance().mainThread.enqueue {
                if (viewDestroyed) {
                    return@enqueue
                }
                location.selectLocation(locationId, object : Callback {
                    override fun run() {
                        if (viewDestroyed) {
                            return
                        }
                        this@PreviewFragment.createMomentModel()
                    }
                })
            }
        }
    }

    /**
     * Bounds are skipped while the stage has no width yet; the resize listener applies them later.
     */
    private fun updateStageBounds() {
        val stage = glView.renderer.stage ?: return
        if (stage.getWidth() != 0f) {
            landscapeHost.setBounds(0.0f, 0.0f, stage.getWidth(), stage.getHeight())
        }
    }

    /**
     * A negative y means the mode has no horizon to show. The landscape is changed only on its own
     * thread, so calls from other threads are posted there.
     */
    private fun applyHorizonPosition() {
        val y = getHorizonY()
        if (y < 0) {
            return
        }
        val landscape = landscapeHost.getLandscape()
        if (!landscapeHost.getThreadController().isCurrentThread()) {
            landscapeHost.getThreadController().post { applyHorizon(landscape, y) }
            return
        }
        applyHorizon(landscape, y)
    }

    /**
     * Uses loader id 10 both to start and to destroy the loader, and shows progress while it runs.
     * When it finishes, the level is read back from the manifest's default view and scaled into
     * preview space.
     */
    private fun loadHorizonLevel() {
        EraserLog.info(logTag, "loadHorizonLevel:")
        val loaderManager = LoaderManager.getInstance(this)
        loaderManager.initLoader(10, null, object : LoaderManager.LoaderCallbacks<Any> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any> {
                this@PreviewFragment.showProgress()
                val loader = HorizonLevelLoader(getActivity())
                loader.setLandscapeId(getEditorModel().getLandscapeId())
                return loader
            }

            override fun onLoadFinished(loader: Loader<Any>, data: Any?) {
                EraserLog.info(logTag, "onHorizonLevelLoaded: ")
                val photoData = getPhotoData()!!
                val view = photoData.landscapeInfo.getManifest().getDefaultView()
                previewView.setHorizonLevel(view.getHorizonLevel().toFloat() / photoData.scale)
                updateSkyHorizon()
                loaderManager.destroyLoader(loader.id)
                horizonLevelPending = false
                // The splash is hidden here only if the stage is already built; otherwise
                // onGlPreloadFinish does it.
                if (stageLoaded) {
                    hideProgress()
                    hideSplashView()
                }
            }

            override fun onLoaderReset(loader: Loader<Any>) {
            }
        })
    }

    /**
     * Horizon mode moves the moment to local sunrise so the horizon is judged in morning light. If
     * there is no sunrise, it returns before the texture task is added and before preloadTask is
     * completed.
     */
    private fun createMomentModel() {
        momentModel = MomentModel(location, "Preview moment model")
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val solar = momentModel.getDayInfo()
            val sunriseTime = solar.getSunrise()?.getTime() ?: return
            val zone = TimeUtil.getTimeZoneOffset(momentModel.getMoment().getTimeZone())
            // The local time is the time zone offset in milliseconds added to the sunrise time.
            val localSunriseTime = TimeUtil.toMillis(zone) + sunriseTime
            momentModel.getMoment().setLocalTime(localSunriseTime)
            momentModel.getMoment().apply()
        }
        // The core texture load joins the running composite, so the stage waits for textures as
        // well.
        val repo = TexturesRepoHolder.getInstance().getCoreTexturesRepo()
        val task = repo.createLoadTask(glView.renderer)
        loadingTasks?.add(task)
        AndroidEnvironment.instance().mainThread.enqueue {
            preloadTask?.done()
        }
    }

    private fun updateSkyHorizon() {
        if (hostReady) {
            this.applyHorizonPosition()
        } else {
            EraserLog.debug(this.logTag, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    /**
     * Recycles the owned bitmap and releases the preview view and any crop controller.
     */
    override fun releaseResources() {
        photoBitmap?.recycle()
        photoBitmap = null
        previewView.release()
        cropController?.release()
        cropController = null
    }

    /**
     * viewDestroyed is set first so late callbacks stop. The GL view may not exist if initViews
     * never ran.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        previewView.setPreviewChanged(null)
        viewDestroyed = true
        blurUtil?.dispose()
        cropController?.onDestroyView()
        if (!this::glView.isInitialized) {
            return
        }
        val parent = glView.getParent() as ViewGroup
        parent.removeView(this.glView)
        (glView.renderer.getThreadController() as AndroidThreadController).setDisposed(true)
        // The host exists only once the stage has been initialised, which is why its disposal is
        // gated on stageLoaded; the location and moment models exist as soon as loading made them.
        if (stageLoaded) {
            glView.renderer.stage?.onResize?.remove(this.stageResizeListener)
            landscapeHost.dispose()
        }
        if (this::momentModel.isInitialized) momentModel.dispose()
        if (this::location.isInitialized) location.dispose()
        glView.dispose()
        stageLoaded = false
    }

    /**
     * Writes the horizon y into the landscape's default view, re-applies its info and lays it out
     * again. Each info step is skipped while info is null.
     */
    private fun applyHorizon(landscape: Landscape, y: Int) {
        if (landscape.info != null) {
            landscape.info!!.getManifest().getDefaultView().setHorizonLevel(y)
        }
        if (landscape.info != null) {
            landscape.info!!.invalidateAll()
        }
        if (landscape.info != null) {
            landscape.info!!.apply()
        }
        landscape.layout()
    }

    /**
     * Blur and crop modes inflate their own controls into the crop container. The crop button
     * reacts only once photo data has arrived.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initViews(view)
        val inflater = getLayoutInflater()
        if (mode == Mode.MODE_BLUR) {
            inflater.inflate(R.layout.blur_configuration_layout, this.getCropContainer(), true)
            setupBlurControls()
        } else if (mode == Mode.MODE_CROP) {
            if (getEditorOptions().trackEvents) Analytics.logEvent("dse_crop", null)
            inflater.inflate(R.layout.cut_frame_fragment, this.getCropContainer(), true)
            cropController = CropController(this)
            cropController?.setAnimated(false)
            cropController?.attach(this.getCropContainer())
            actionButton = getCropContainer().findViewById(R.id.button)
            actionButton?.setOnClickListener {
                if (getPhotoData() != null) {
                    onNextClicked()
                }
            }
        }
        setupToolbar()
        // applyBlur needs blurUtil, so the blur steps in onPhotoDataLoaded depend on this line
        // having run.
        blurUtil = BlurUtil(activity)
    }

    override fun getTitle(): String {
        return when (this.mode) {
            Mode.MODE_HORIZON_LEVEL -> Localization.translate("Horizon Level")
            Mode.MODE_CROP -> Localization.translate("Pan and Crop")
            // The blur title needs photo data to be loaded.
            Mode.MODE_BLUR -> if (this.getPhotoData()!!.isSkyEditable()) Localization.translate("Sky edge") else Localization.translate("Edit Landscape")
            else -> Localization.translate("Preview")
        }
    }

    /**
     * Preview mode maps the "horizonLevel" argument, which defaults to the photo's bottom, from
     * photo space into view space. Horizon mode uses the thumb's position. Other modes return -1,
     * which means no horizon.
     */
    private fun getHorizonY(): Int {
        var result: Float
        if (mode == Mode.MODE_PREVIEW) {
            viewPoint[0] = 0f
            viewPoint[1] = checkNotNull(getArguments()).getInt("horizonLevel", checkNotNull(photoBitmap).getHeight()).toFloat()
            previewView.getPhotoToView().mapPoints(viewPoint)
            result = viewPoint[1]
        } else {
            if (mode != Mode.MODE_HORIZON_LEVEL) {
                return -1
            }
            result = previewView.getThumbVerticalPosition()
        }
        return result.toInt()
    }

    /**
     * In landscape horizon mode each side reserves the button's width plus two margins. For
     * example, 200 + 2 * 16 = 232 px. Portrait gets zero margins.
     */
    private fun updatePreviewMargins() {
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            val orientation = resources.getConfiguration().orientation
            val isLandscapeOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE
            var sideMargin = 0
            if (isLandscapeOrientation) {
                val button = actionButton
                if (button != null) {
                    button.measure(0, 0)
                    val buttonWidth = button.getMeasuredWidth()
                    sideMargin = buttonWidth + resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
                }
            }
            val layoutParams = previewView.getLayoutParams()
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.leftMargin = sideMargin
                layoutParams.rightMargin = sideMargin
                previewView.setLayoutParams(layoutParams)
            }
        }
    }

    /**
     * Requires the fragment's view to exist.
     */
    private fun getCropContainer(): ViewGroup {
        val root: View = checkNotNull(getView())
        return root.findViewById(R.id.crop_view_container)
    }

    /**
     * Preview and crop modes use the preview guide section; horizon and blur use the other guide
     * section.
     */
    private fun getGuideSection(): ViewGroup {
        val root: View = checkNotNull(getView())
        val containerId = when (mode) {
            Mode.MODE_PREVIEW, Mode.MODE_CROP -> R.id.preview_guide_section
            else -> R.id.guide_section
        }
        return root.findViewById(containerId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()

        if (itemId == R.id.forward) {
            goForward()
            return true
        }
        if (itemId == R.id.accept) {
            finishEditing()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
    }

    /**
     * A chosen menuResId comes first, then the crop controller's menu in crop mode. Otherwise the
     * empty menu is used so no stale items remain.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu)
        } else if (mode == Mode.MODE_CROP) {
            val res = cropController?.getMenuResId() ?: 0
            if (res > 0) {
                inflater.inflate(res, menu)
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
        }
    }

    /**
     * The crop is applied first so that hasUnsavedChanges can see it. acceptPending is set before
     * exit so that updateNavigation in crop mode marks the step done.
     */
    private fun finishEditing() {
        cropController?.applyCrop()
        if (hasUnsavedChanges()) {
            onBeforeLeave()
        }
        acceptPending = true
        exit(false)
    }

    /**
     * Unsaved changes get the onBeforeLeave hook before the navigator opens the panel that matches
     * the mode. Preview mode opens nothing.
     */
    private fun goForward() {
        if (hasUnsavedChanges()) {
            onBeforeLeave()
        }
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            getNavigator().openPanel(EditorPanel.HORIZON_LEVEL)
        } else if (mode == Mode.MODE_CROP) {
            cropController?.applyCrop()
            getNavigator().openPanel(EditorPanel.CROP)
        } else if (mode == Mode.MODE_BLUR) {
            getNavigator().openPanel(EditorPanel.OUTLINE)
        }
    }

    /**
     * Hook for subclasses to keep changes before the screen is left; it does nothing here.
     */
    protected open fun onBeforeLeave() {
    }

    /**
     * Clears viewDestroyed so the callbacks work again for the recreated view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.preview_layout, container, false)
        this.viewDestroyed = false
        return view
    }

    /**
     * Asks for insets again so the preview view receives them after a restart.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            previewView.requestApplyInsets()
        }
    }

    /**
     * Blur with unsaved changes exits with saving when allowed. Crop first applies the crop and
     * saves if changed. Otherwise, for photos whose sky can be edited, it resets the manifest's
     * sky flag and name, then lets the default back behaviour run. Other modes save only preview
     * view changes of photos whose sky cannot be edited.
     */
    override fun handleBackPressed(): Boolean {
        if (super.handleBackPressed()) {
            return true
        }
        val photoData = getPhotoData()
        if (mode == Mode.MODE_BLUR && canSaveOnBack() && hasUnsavedChanges()) {
            onBeforeLeave()
            exit(true)
            return true
        }
        if (mode == Mode.MODE_CROP) {
            if (canSaveOnBack()) {
                cropController?.applyCrop()
                if (hasUnsavedChanges()) {
                    onBeforeLeave()
                    exit(true)
                    return true
                }
            }
            if (photoData != null && getPhotoData()!!.isSkyEditable()) {
                val manifest = photoData.landscapeInfo.getManifest()
                manifest.getDefaultView().setWantSky(true)
                manifest.setName("")
            }
            return false
        }
        if (photoData != null && !getPhotoData()!!.isSkyEditable()) {
            if (previewView.hasChanges() && canSaveOnBack()) {
                pendingForward = true
                exit(true)
                return true
            }
        }
        return false
    }

    /**
     * Crop mode asks only the crop controller and counts no changes when there is no controller.
     */
    override fun hasUnsavedChanges(): Boolean {
        return if (mode == Mode.MODE_CROP) {
            cropController?.hasChanges() ?: false
        } else {
            super.hasUnsavedChanges()
        }
    }

    /**
     * The current horizon level is committed to the manifest when horizon mode stops with photo
     * data present.
     */
    override fun onStop() {
        if (mode == Mode.MODE_HORIZON_LEVEL && getPhotoData() != null) {
            applyHorizonLevel(true)
            val view = getPhotoData()!!.landscapeInfo.getManifest().getDefaultView()
            EraserLog.debug(logTag, "onStop: level=%d", view.getHorizonLevel())
        }
        super.onStop()
    }

    /**
     * Installs the new preview and recycles the old one afterwards, only when it is a different
     * bitmap. It also sets the hour step from the bitmap width, for example 1200 px gives 50 px
     * per hour, and completes the bitmap task.
     */
    fun onPreviewReady(bitmap: Bitmap?) {
        EraserLog.info(logTag, "onPreviewReady")
        val recycle: Bitmap? = if (photoBitmap != null && photoBitmap != bitmap) photoBitmap else null
        previewView.setPreviewChanged(this::layoutGlView)
        if (bitmap != null) {
            photoBitmap = bitmap
            previewView.setPhoto(photoBitmap!!)
        }
        if (photoBitmap != null) {
            hourStepPx = photoBitmap!!.getWidth() / 24f
        }
        if (bitmapLoadTask != null && !bitmapLoadTask!!.isFinished()) {
            bitmapLoadTask!!.done()
        }
        recycle?.recycle()
        // If the horizon level was never set, it starts at half the photo height, for example 400
        // for 800 px. It is marked changed and the loader is started, which keeps the splash up
        // until the level arrives.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)
            val photoData = getPhotoData()!!
            val view = photoData.landscapeInfo.getManifest().getDefaultView()
            val horizonLevelSet: Boolean = view.isHorizonLevelSet()
            var level = view.getHorizonLevel().toFloat() / photoData.scale
            if (!horizonLevelSet) {
                level = (photoData.photo!!.getHeight() / 2).toFloat()
                previewView.setHorizonLevelChanged(true)
            }
            previewView.setHorizonLevel(level)
            if (!horizonLevelSet) {
                horizonLevelPending = true
                this.loadHorizonLevel()
            }
            if (stageLoaded) {
                hideProgress()
                this.hideSplashView()
            }
        }
    }

    /**
     * onDown returns true so that the detector goes on to deliver scroll events.
     */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            hideGuide()
            // Dragging right adds hours and the hour wraps into 0 to 24. For example, distanceX
            // -100 at 50 px per hour adds 2, and -0.5 wraps to 23.5.
            val dh = -distanceX / hourStepPx
            localHour += dh
            localHour = ((localHour % 24) + 24) % 24
            // Moment and lighting are changed on the landscape thread, and the resulting colour
            // filter is sent back to the UI thread to tint the preview view; before the stage is
            // ready there is none to change.
            if (!hostReady) return true
            landscapeHost.getThreadController().post {
                val context = landscapeHost.getContext()
                val moment = context.momentModel
                context.moment.setLocalRealHour(localHour)
                moment.apply()
                context.invalidate()
                val filter = context.lighting.getColor()
                activity?.runOnUiThread { previewView.setColorFilter(LightingColorFilter(filter, 0)) }
            }
            return true
        }
    }

    /**
     * Touches go to the gesture detector once it exists; without it they are not consumed.
     */
    private val touchListener = View.OnTouchListener { _, event ->
        gestureDetector?.onTouchEvent(event) ?: false
    }

    /**
     * Blurs the mask only when params are given, builds the masked preview, and then recycles only
     * the temporary blurred mask. The caller's mask is never recycled.
     */
    protected fun applyBlur(photo: Bitmap, mask: Bitmap, params: BlurParams?): Bitmap {
        val util = checkNotNull(blurUtil)
        val alphaMask = params?.let { util.blurWithSampling(mask, it.radius, it.scale) } ?: mask
        val previewBitmap = MaskRenderer.applyMask(this.getPhotoData()!!.landscapeInfo, photo, alphaMask)
        if (alphaMask != mask) {
            alphaMask.recycle()
        }
        return previewBitmap
    }

    /**
     * The radius is already in pixels, as computed in onPhotoDataLoaded. The scale is passed to
     * the sampled blur.
     */
    class BlurParams(var radius: Float, var scale: Float)
}
