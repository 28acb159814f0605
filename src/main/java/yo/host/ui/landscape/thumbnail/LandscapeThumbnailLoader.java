/*
 * Narrows ThumbnailLoader to landscape list items. load passes the grid position, the item and the
 * target listener straight to requestThumbnail.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;

import yo.host.ui.landscape.thumbnail.load.ThumbnailListener;
import yo.host.ui.landscape.view.LandscapeViewItem;

/** The thumbnail loader of the landscape lists. */
public class LandscapeThumbnailLoader extends ThumbnailLoader {
    public LandscapeThumbnailLoader(Context context) {
        super(context);
    }

    public void load(int position, LandscapeViewItem item, ThumbnailListener listener) {
        requestThumbnail(position, item, listener);
    }
}
