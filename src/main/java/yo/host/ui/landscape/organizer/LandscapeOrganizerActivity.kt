/*
 * Shows the archives in the MY storage folder as a grid of square thumbnails and opens
 * EraserActivity on them. onCreate sizes the cells, sets up the loader, reads the items once and
 * wires up the grid. A tap opens the editor with no action. A long press starts an action mode
 * whose menu shares the landscape or opens the editor with an action extra. The adapter asks the
 * loader for every bound cell, and thumbReadySignal rebinds a visible cell once its thumbnail is
 * made.
 */
package yo.host.ui.landscape.organizer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import app.valdero.EraserActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import landscape.archive.thumb.ArchiveThumbnailTask
import lib.android.geometry.FloatSize
import rs.lib.mp.i18n.Translations
import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.LandscapeStorage
import yo.host.ui.landscape.organizer.actionmode.ActionModeState
import yo.host.ui.landscape.thumbnail.ActionMenuBuilder
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader
import yo.host.ui.landscape.thumbnail.ShareIntentHelper
import yo.host.ui.landscape.thumbnail.ThumbnailSizer
import yo.host.ui.landscape.thumbnail.load.ThumbnailListener
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.valdero.core.PhotoLandscapeHelper

/** The user's saved landscapes as thumbnails; a tap previews one, a long press offers its actions. */
class LandscapeOrganizerActivity : AppCompatActivity() {
    lateinit var loader: LandscapeThumbnailLoader
        private set
    val items = ArrayList<LandscapeViewItem>()
    /**
     * Cleared by onDestroyActionMode, so it is non-null only while a mode is open.
     */
    var actionMode: ActionMode? = null
        private set
    private lateinit var grid: GridView
    /**
     * Cell side in pixels, shared by the column width, each cell's layout and the thumbnail size.
     */
    private var itemSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.landscape_organizer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = Translations.get("My landscapes")
        itemSize = ThumbnailSizer.instance.computeItemSize(this)
        loader = LandscapeThumbnailLoader(this)
        loader.setThumbnailSize(FloatSize(itemSize.toFloat(), itemSize.toFloat()))
        // Items are read before the adapter is set, so the grid's first layout already counts
        // them.
        loadItems()
        grid = findViewById(R.id.grid)!!
        grid.numColumns = ThumbnailSizer.instance.computeColumnCount(this)
        grid.columnWidth = itemSize
        grid.adapter = adapter
        // the item's thumbnail was made from its archive: load it again
        loader.thumbReadySignal.add { e ->
            grid.getChildAt(e.index - grid.firstVisiblePosition)?.let { adapter.getView(e.index, it, grid) }
        }
        grid.setOnItemClickListener { _, _, position, _ -> openEditor(items[position], null) }
        // Returning true consumes the long press, so no item click follows it.
        grid.setOnItemLongClickListener { _, _, position, _ ->
            actionMode?.finish()
            // The previous mode is finished first, so at most one mode is open; its state is built
            // from the pressed item.
            actionMode = startSupportActionMode(ActionModeCallback(ActionModeState(items[position])))
            true
        }
    }

    override fun onDestroy() {
        loader.dispose(false)
        loader.startDisposeTimer()
        super.onDestroy()
    }

    private fun loadItems() {
        // Without a usable MY folder the list stays empty.
        val folder = Host.getInstance().landscapeManager.storage.getFolder(LandscapeStorage.FolderType.MY) ?: return
        val thumbDir = PhotoLandscapeHelper(this).getThumbDirCacheDir()
        // Sorted by file name as text, so for example "Landscape 10" comes before "Landscape 2".
        for (file in folder.listFiles()!!.filter { it.name.endsWith(PhotoLandscapeHelper.ARCHIVE_EXTENSION) }.sortedBy { it.name }) {
            val id = Uri.fromFile(file).toString()
            val item = LandscapeViewItem(id)
            // An unreadable archive gets a null manifest instead of failing the whole list.
            item.landscapeInfo = LandscapeInfo(id).apply { manifest = readManifest(file) }
            item.thumbnailUrl = "file://" + ArchiveThumbnailTask.getThumbFile(thumbDir, id).absolutePath
            items.add(item)
        }
    }

    /**
     * IO and JSON errors, and an archive without manifest.json, all give null.
     */
    private fun readManifest(file: java.io.File): LandscapeManifest? = try {
        LandscapeManifest.readArchive(file.path)
    } catch (e: Exception) {
        null
    }

    private fun openEditor(item: LandscapeViewItem, action: String?) {
        val intent = Intent(this, EraserActivity::class.java).putExtra(EraserActivity.EXTRA_LANDSCAPE_ID, item.landscapeId)
        if (action != null) intent.putExtra(EraserActivity.EXTRA_ACTION, action)
        startActivity(intent)
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled ImageView is reused; a new one gets the square itemSize layout.
            val view = convertView as? ImageView ?: ImageView(this@LandscapeOrganizerActivity).apply {
                layoutParams = AbsListView.LayoutParams(itemSize, itemSize)
            }
            // thumbReadySignal calls getView again with the same cell, which repeats this request
            // once the thumbnail exists.
            loader.load(position, items[position], ThumbView(view))
            return view
        }
    }

    /**
     * Adapts a grid cell to the loader's listener: Picasso loads into the ImageView, and
     * placeholders are set as drawable resources.
     */
    class ThumbView(val view: ImageView) : ThumbnailListener {
        // Picasso shows the placeholder while it loads.
        override fun onStartLoading() {
        }

        override fun load(creator: RequestCreator, callback: Callback) = creator.into(view, callback)

        override fun setPlaceholder(res: Int) = view.setImageResource(res)
    }

    private inner class ActionModeCallback(val state: ActionModeState) : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            ActionMenuBuilder.instance.populate(this@LandscapeOrganizerActivity, menu, state)
            // Share comes after the builder's items and stays visible in the bar.
            menu.add(0, R.id.action_share, 0, Translations.get("Share")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }

        /**
         * false reports that the menu was not updated.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
            val item = state.item
            if (menuItem.itemId == R.id.action_share) {
                startActivity(ShareIntentHelper.createShareIntent(ShareIntentHelper.createStreamBundle(this@LandscapeOrganizerActivity, item.landscapeInfo)))
            } else {
                // An id absent from EDITOR_ACTIONS returns false: the click goes unhandled and the
                // mode stays open.
                openEditor(item, EDITOR_ACTIONS[menuItem.itemId] ?: return false)
            }
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
        }
    }

    companion object {
        /** The editor's "action" extra of each action-mode item. */
        private val EDITOR_ACTIONS = mapOf(
            ActionModeState.OUTLINE to "outline",
            ActionModeState.EDIT to "edit",
            ActionModeState.HORIZON_LEVEL to "horizon",
            ActionModeState.CROP to "crop"
        )
    }
}
