// Stand-in for the GL display engine's font manager.
package rs.lib.mp.pixi.font

abstract class FontManager
