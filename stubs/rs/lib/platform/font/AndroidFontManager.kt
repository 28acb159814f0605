// Stand-in for the GL engine's Android font manager.
package rs.lib.platform.font

import rs.lib.mp.gl.render.Renderer
import rs.lib.mp.pixi.font.FontManager

class AndroidFontManager(val renderer: Renderer) : FontManager()
