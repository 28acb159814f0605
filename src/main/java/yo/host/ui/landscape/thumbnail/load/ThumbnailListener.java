package yo.host.ui.landscape.thumbnail.load;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

/** The view a thumbnail is loaded into. */
public interface ThumbnailListener {
    void onStartLoading();

    /**
     * The view side starts the Picasso request, so it chooses the target.
     */
    void load(RequestCreator creator, Callback callback);

    void setPlaceholder(int res);
}
