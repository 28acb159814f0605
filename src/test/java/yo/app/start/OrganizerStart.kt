/*
 * Opens the landscape organizer for manual inspection. The photos property first saves each listed
 * file as a landscape named after the file. The run then waits until every thumbnail has a
 * non-empty drawable and prints the grid layout and each item. The tap property clicks that grid
 * position and builds the editor from the intent the organizer started.
 */
package yo.app.start

import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import app.valdero.EraserActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode
import yo.host.ui.landscape.organizer.*

/** Opens the organizer on the MY folder (-Dphotos=a.jpg,b.jpg saves those there first) and prints it; -Dtap=N opens landscape N. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class OrganizerStart {
    @Test
    fun start() {
        System.getProperty("photos")?.split(",")?.map { File(it).absoluteFile }?.forEach { saveLandscape(it.nameWithoutExtension, false, Uri.fromFile(it)) }
        val activity = open().get()
        waitFor { thumbs(activity).all { it.drawable.intrinsicWidth > 0 } }
        println("${activity.title}: ${activity.grid.numColumns} columns of ${activity.grid.requestedColumnWidth} px")
        activity.items.forEachIndexed { i, item -> println("${item.landscapeInfo.manifest.name}: ${thumbs(activity)[i].drawable.intrinsicWidth} px thumbnail of ${item.landscapeId}") }
        // -Dtap=N: taps landscape N and opens the editor it asks for
        val tap = System.getProperty("tap")?.toInt() ?: return
        // getChildAt gives null when N is past the shown children.
        activity.grid.performItemClick(activity.grid.getChildAt(tap), tap, tap.toLong())
        val editor = Robolectric.buildActivity(EraserActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        println("Editor: ${editor.title}, panel ${editor.panel ?: "preview"}, landscape ${editor.photoData?.landscape?.manifest?.name}")
    }
}
