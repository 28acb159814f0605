// Stand-in for the landscape engine's view, landscape parts and sprite tree.
package yo.lib.gl.stage.landscape

import rs.lib.android.pixi.Texture
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject

/** The landscape's display root; when rendered to a texture, that texture is made at its first size. */
open class LandscapeView(val landscape: Landscape) : Container() {
    val context get() = landscape.context
    val projector get() = landscape.projector
    var screenTextureObject: Texture? = null
        private set
    private val parallax = floatArrayOf(0f, 0f)
    private var vectorScale = 1f
    private var renderedToTexture = false
    private var textureScale = 1f

    fun setLandParallaxRadiusVector(x: Float, y: Float) {
        parallax[0] = x
        parallax[1] = y
    }

    fun setVectorScale(scale: Float) {
        vectorScale = scale
    }

    fun setRenderedToTexture(b: Boolean) {
        renderedToTexture = b
    }

    fun setRenderedTextureScale(scale: Float) {
        textureScale = scale
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        if (renderedToTexture && screenTextureObject == null && width > 0) {
            val size = { v: Float -> (v * textureScale).toInt() }
            screenTextureObject = Texture(landscape.renderer.textures, size(width), size(height), 4, 0, 0)
        }
    }

    override fun doDispose() {
        screenTextureObject?.dispose()
        super.doDispose()
    }
}

/** A part of a landscape with its own container; parts added to it attach with it. */
open class LandscapePart {
    val container = Container()
    lateinit var landscape: Landscape
        private set
    val view: LandscapeView get() = landscape.view
    private val children = ArrayList<LandscapePart>()
    var isAttached = false
        private set
    var isDisposed = false
        private set

    fun add(part: LandscapePart) {
        children.add(part)
        container.addChild(part.container)
        if (isAttached) part.attach(landscape)
    }

    fun attach(landscape: Landscape) {
        this.landscape = landscape
        isAttached = true
        doAttach()
        children.forEach { it.attach(landscape) }
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        children.forEach { it.dispose() }
        doDispose()
    }

    protected open fun doAttach() {
    }

    protected open fun doDispose() {
    }
}

/** Named sprites under one root. */
class SpriteTree(val root: Container) {
    fun findSprite(name: String): DisplayObject? = find(root, name)

    private fun find(o: DisplayObject, name: String): DisplayObject? {
        if (o.name == name) return o
        return (o as? Container)?.children?.firstNotNullOfOrNull { find(it, name) }
    }
}
