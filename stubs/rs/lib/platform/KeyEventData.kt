// Stand-in for the GL engine's key event: an Android key event with its time.
package rs.lib.platform

import android.view.KeyEvent
import rs.lib.mp.event.Event

class KeyEventData(val event: KeyEvent, val time: Long) : Event("key")
