/*
 * Runs the photo editor from the command line under Robolectric and prints what each screen shows.
 * The sky-mask URL comes from the server property, or else from a local server started here on a
 * free port. The editor opens on the photo property, the choice property then picks a variant or
 * skips, and once the progress view hides, the photo data and default view are printed. With the
 * through property set, it keeps pressing Next or Accept until the activity finishes.
 */
package yo.app.start

import android.view.*
import android.widget.*
import androidx.core.view.children
import app.obrorio.*
import app.valdero.openEditor
import app.valdero.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import yo.app.R
import java.io.File

/** The editor on -Dphoto, sky-mask server -Dserver (else started here); -Dchoice=auto|manual|skip; -Dthrough. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorStart {
    @Test
    fun start() {
        ObroRioServer.url = System.getProperty("server") ?: SkyMaskServer.start(0).url()
        val activity = openEditor(File(checkNotNull(System.getProperty("photo")) { "-Dphoto=/path/to.jpg" }))
        println("Screen: " + texts(activity.findViewById(R.id.eraser_content)))
        // Without a choice the run ends after printing the first screen.
        val choice = System.getProperty("choice") ?: return
        if (choice == "skip") activity.findViewById<View>(R.id.left_link).performClick() else {
            // Any choice other than auto or skip picks the second variant.
            activity.findViewById<ViewGroup>(R.id.variants).getChildAt(if (choice == "auto") 0 else 1).performClick()
            activity.findViewById<View>(R.id.button).performClick()
        }
        waitUntil { activity.findViewById<View>(R.id.eraser_progress).visibility != View.VISIBLE }
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        ShadowDialog.getLatestDialog()?.let { println("Dialog: " + texts(it.window!!.decorView)) }
        val data = activity.photoData!!
        val view = data.landscape.manifest.defaultView
        println("Panel: ${activity.panel}; photo ${data.stage} (scale ${data.scale}); server mask: ${data.obroRio != null}")
        println("Name: ${data.landscape.manifest.name}, want sky: ${view.wantSky()}, auto-masked: ${view.wasSkyAutoMasked}, horizon level: ${view.horizonLevel}")
        // -Dthrough: Next (or Accept) on each later screen until the editor saves and closes.
        while (System.getProperty("through") != null) {
            waitUntil { activity.findViewById<View>(R.id.eraser_progress).visibility != View.VISIBLE }
            if (activity.isFinishing) break
            val screen = activity.supportFragmentManager.findFragmentById(R.id.eraser_content)!!.requireView()
            println("${activity.panel}: " + texts(screen))
            // first throws when no shown button reads Next or Accept, which ends the run with an
            // exception.
            buttons(screen).first { it.isShown && it.text in listOf("Next", "Accept") }.performClick()
            ShadowLooper.idleMainLooper()
        }
        if (activity.isFinishing) println("Saved: ${data.landscape.manifest.name}, horizon level ${view.horizonLevel}")
    }

    /**
     * Collects every Button in the tree depth first, in child order.
     */
    private fun buttons(v: View): List<Button> = if (v is ViewGroup) v.children.flatMap { buttons(it) }.toList() else listOfNotNull(v as? Button)

    /**
     * RadioButton is tested before Button, and Button before TextView, since each is a subclass of
     * the next; a view that is not visible drops its whole subtree.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is RadioButton -> listOf(if (v.isChecked) "(x)" else "( )")
        v is Button -> listOf("[${v.text}]")
        v is TextView -> listOfNotNull(v.text.toString().ifEmpty { null })
        v is ViewGroup -> v.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }
}
