/*
 * Per-item task given to ListUtil.forEach: it parses each string item as a URI and invalidates
 * that URI in the held Picasso instance, so the next load of it is fetched again.
 */
package yo.host.ui.landscape.thumbnail;

import android.net.Uri;

import com.squareup.picasso.Picasso;

import lib.android.collection.ListUtil;

public final class InvalidateTask extends ListUtil.ItemTask<String> {
    final Picasso picasso;

    InvalidateTask(Picasso picasso) {
        super();
        this.picasso = picasso;
    }

    @Override
    public void run() {
        this.picasso.invalidate(Uri.parse(getItem()));
    }
}
