package yo.valdero.core;

import android.content.Context;

import java.io.File;

// TEMPORARY (area C's) until area-C lands
public class PhotoLandscapeHelper {
    private final Context context;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    public String getThumbDirCacheDir() {
        File dir = new File(context.getCacheDir(), "thumbs");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
