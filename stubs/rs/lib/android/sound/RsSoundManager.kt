// Stand-in for the device's sound manager: it keeps the sounds loaded and the loops alive; nothing
// is heard.
package rs.lib.android.sound

import rs.lib.audio.LoopSound

class RsSoundManager {
    val loaded = LinkedHashSet<String>()
    val loops = ArrayList<LoopSound>()

    fun load(path: String) {
        loaded.add(path)
    }
}
