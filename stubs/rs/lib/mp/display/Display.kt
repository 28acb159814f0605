// Stand-in for the display engine's geometry and pointer types.
package rs.lib.mp.display

import rs.lib.mp.event.Event

class Point(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f)

class Rectangle(@JvmField var x: Float, @JvmField var y: Float, @JvmField var width: Float, @JvmField var height: Float)

/** A pointer event in stage coordinates; action 0 is down, 1 is up. */
class MotionEvent(val action: Int, val x: Float, val y: Float) : Event("motion")
