/*
 * Computes the thumbnail size in pixels for the organizer list. The default size is stretched or
 * shrunk so that a whole number of columns, plus at least a quarter of another, fits the available
 * side. computeColumnCount then divides the shorter screen side by that size.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.content.res.Configuration;

import lib.android.DeviceInfo;
import lib.android.display.DisplayUtil;

import yo.app.R;

public final class ThumbnailSizer {

    public static final ThumbnailSizer instance = new ThumbnailSizer();

    private ThumbnailSizer() {
    }

    /**
     * Examples with 1000 px available. Default 300: 3.33 columns, r 0.33, 1000/3.33 gives 300.
     * Default 330: 3.03 columns, r raised to 0.25, 1000/3.25 gives 308. Default 260: 3.85 columns,
     * r above 0.75, 1000/4.25 gives 235.
     */
    private final int fitSize(int sideAvailable, int defaultSize) {
        float columnCountF = sideAvailable / (float) defaultSize;
        float floor = (float) Math.floor(columnCountF);
        float r = columnCountF % 1.0f;

        int fittedSize = Math.round(sideAvailable / (floor + Math.max(r, 0.25f)));
        if (r > 0.75) {
            // more than 75% of another column fits, so make room for it
            fittedSize = Math.round(sideAvailable / (floor + 1 + 0.25f));
        }
        return fittedSize;
    }

    /**
     * Thumbnail size depends on the column count.
     */
    public final int computeItemSize(Context context) {
        int defaultSize = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int[] metrics = DisplayUtil.getScreenSize(context);
        int widthPixels = metrics[0];
        int heightPixels = metrics[1];
        int min = Math.min(widthPixels, heightPixels);
        // Margin on both sides is removed from the available length before fitting.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        if (DeviceInfo.isTablet) {
            // on tablets in landscape orientation the size is fitted to the screen width
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return fitSize(widthPixels - padding, defaultSize);
            }
        }
        return fitSize(min - padding, defaultSize);
    }

    public final int computeColumnCount(Context context) {
        int itemSize = computeItemSize(context);
        int[] metrics = DisplayUtil.getScreenSize(context);
        int widthPixels = metrics[0];
        int heightPixels = metrics[1];
        int min = Math.min(widthPixels, heightPixels);
        // Padding is not subtracted here; e.g. a shorter side of 1080 with an item size of 308
        // gives 3 columns.
        return min / itemSize;
    }
}
