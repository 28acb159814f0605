// Stand-in for the GL engine's stage base: the root container of a renderer, with its size, ticker,
// key listeners, UI and font managers; the current stage holds the core textures repository.
package yo.lib.mp.gl.stage

import lib.android.signal.Signal
import rs.lib.android.pixi.Texture
import rs.lib.mp.display.Container
import rs.lib.mp.event.Event
import rs.lib.mp.gl.render.Renderer
import rs.lib.mp.pixi.StageRegistry
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.font.FontManager
import rs.lib.mp.task.Task
import rs.lib.mp.time.Ticker
import rs.lib.mp.ui.core.UiManager
import rs.lib.platform.KeyEventData

abstract class TexturesRepoHolder(val renderer: StageRenderer) : Container() {
    @JvmField
    val onResize = Signal<Event>()

    @JvmField
    val onKey = Signal<KeyEventData>()

    /** Scripts of the stage's actors run on it; the frame loop ticks it. */
    val ticker = Ticker()
    val uiManager: UiManager by lazy { doCreateUiManager() }
    val fontManager: FontManager by lazy { doCreateFontManager() }
    private val coreTexturesRepo = TexturesRepo(listOf("core/sky.png", "core/clouds.png"))

    init {
        renderer.stage = this
        StageRegistry.current = this
        setStage(this)
    }

    fun getCoreTexturesRepo() = coreTexturesRepo

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        onResize.dispatch(Event("resize"))
    }

    protected abstract fun doCreateFontManager(): FontManager

    protected abstract fun doCreateUiManager(): UiManager

    override fun doDispose() {
        super.doDispose()
        if (StageRegistry.current === this) StageRegistry.current = null
    }

    companion object {
        @JvmStatic
        fun getInstance(): TexturesRepoHolder = checkNotNull(StageRegistry.current)
    }
}

/** Textures by path; its load task loads those not loaded yet. */
class TexturesRepo(private val paths: List<String>) {
    val textures = HashMap<String, Texture>()

    fun createLoadTask(renderer: Renderer): Task = object : Task() {
        override fun doStart() {
            val left = paths.filter { it !in textures }.toMutableSet()
            if (left.isEmpty()) done()
            for (path in left.toList()) {
                renderer.textures.load(path, 0) {
                    textures[path] = it
                    left.remove(path)
                    if (left.isEmpty()) done()
                }
            }
        }
    }
}
