// Stand-in for the sound engine's looping sound and one-shot sound player: they keep what is set
// (play, volume, pan); nothing is heard.
package rs.lib.audio

import rs.lib.android.sound.RsSoundManager

class LoopSound(val manager: RsSoundManager, val path: String) {
    private var play = false
    private var level = 1f
    val isPlay get() = play
    val volume get() = level

    init {
        manager.loops.add(this)
    }

    fun setPlay(play: Boolean) {
        this.play = play
    }

    fun setVolume(volume: Float) {
        level = volume
    }

    fun dispose() {
        play = false
        manager.loops.remove(this)
    }
}

class SoundPlayer(val manager: RsSoundManager) {
    class Played(val path: String, val volume: Float, val pan: Float)

    val played = ArrayList<Played>()

    /** Pan runs from -1 (left) to 1 (right). */
    fun play(path: String, volume: Float, pan: Float) {
        played.add(Played(path, volume, pan))
    }
}
