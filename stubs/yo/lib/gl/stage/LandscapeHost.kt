// Stand-in for the landscape engine's host: the display object that shows one landscape (a plain
// one until another is selected) in its bounds, with the landscape's context.
package yo.lib.gl.stage

import landscape.context.LandscapeContext
import lib.android.ThreadController
import lib.android.signal.Signal
import rs.lib.mp.display.Container
import rs.lib.mp.event.Event
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest

class LandscapeHost(private val context: LandscapeContext) : Container() {
    @JvmField
    val onResize = Signal<Event>()
    private var landscape = Landscape().also {
        // The plain landscape's own info, whose horizon level the host's user sets.
        it.info = LandscapeInfo("#plain").apply { manifest = LandscapeManifest() }
        it.attach(this)
    }

    fun getContext() = context

    fun getLandscape() = landscape

    fun getThreadController(): ThreadController = context.renderer.getThreadController()

    fun selectLandscape(landscape: Landscape) {
        this.landscape.dispose()
        this.landscape = landscape
        landscape.attach(this)
    }

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        setX(x)
        setY(y)
        setSize(width, height)
        landscape.setSize(width, height)
        onResize.dispatch(Event("resize"))
    }

    override fun doDispose() {
        landscape.dispose()
        super.doDispose()
    }
}
