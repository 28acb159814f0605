package rs.lib.script

import app.script.ParallelScript
import app.script.Script

/** A parallel script kept alive: each added script starts at once and runs beside the others. */
class ScriptQueue : ParallelScript() {
    init {
        // Set at creation, before any script is added.
        setKeepAlive(true)
    }

    fun add(script: Script) = addChild(script)
}
