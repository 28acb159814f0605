package rs.lib.mp.math

object RsMath {
    /** Maps [v] linearly from [a1]..[b1] onto [a2]..[b2], without clamping. */
    @JvmStatic
    fun map(v: Float, a1: Float, b1: Float, a2: Float, b2: Float): Float = a2 + (v - a1) / (b1 - a1) * (b2 - a2)
}
