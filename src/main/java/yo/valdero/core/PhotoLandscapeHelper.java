package yo.valdero.core;

import android.content.Context;

import java.io.File;

/** Where photo landscapes and their thumbnails are kept. */
public class PhotoLandscapeHelper {
    /** The saved landscape archive's file name ending. */
    public static final String ARCHIVE_EXTENSION = ".zip";

    private final Context context;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    /** The thumbnails folder in the cache dir, made if needed. */
    public String getThumbDirCacheDir() {
        File dir = new File(context.getCacheDir(), "thumbs");
        // The path is returned whether or not mkdirs could make the folder.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The archive of the landscape with this name: the name with other than letters, digits, "-" and "_" made "_". */
    public static File getArchiveFile(File folder, String name) {
        // Different names can give the same file. For example, "a b" and "a_b" both give
        // "a_b.zip".
        return new File(folder, name.replaceAll("[^A-Za-z0-9_-]", "_") + ARCHIVE_EXTENSION);
    }
}
