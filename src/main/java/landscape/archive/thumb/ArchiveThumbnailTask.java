package landscape.archive.thumb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import lib.android.ThreadController;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.source.FilePhotoSource;

/**
 * Makes a landscape's thumbnail from its archive: the archive's photo.jpg, scaled and cropped to
 * the thumbnail size, written as a JPEG file in the cache folder. Works on its own thread and
 * finishes on the main thread.
 */
public class ArchiveThumbnailTask extends Task {
    private final Uri uri;
    private final String cacheDir;
    private final int width;
    private final int height;
    private final LandscapeInfo info;
    private File thumbFile;

    public ArchiveThumbnailTask(Uri uri, String cacheDir, int width, int height, LandscapeInfo info) {
        this.uri = uri;
        this.cacheDir = cacheDir;
        this.width = width;
        this.height = height;
        this.info = info;
    }

    /** Where the thumbnail of the landscape with this id is kept in the cache folder. */
    public static File getThumbFile(String cacheDir, String landscapeId) {
        // The id's last path segment, with every character but letters, digits, "_", "." and "-"
        // turned into "_", e.g. "a/b c" gives "b_c.jpg".
        String name = Uri.parse(landscapeId).getLastPathSegment().replaceAll("[^\\w.-]", "_");
        return new File(cacheDir, name + ".jpg");
    }

    /** The thumbnail written, or null until the task succeeds. */
    public File getThumbFile() {
        return thumbFile;
    }

    @Override
    protected void doStart() {
        new Thread(() -> {
            try {
                File file = writeThumb();
                // The file is set and done() called on the main thread, so getThumbFile() returns
                // it there only once the task has finished.
                ThreadController.Companion.getInstance().post(() -> {
                    thumbFile = file;
                    done();
                    return kotlin.Unit.INSTANCE;
                });
            } catch (IOException e) {
                // A read or write failure also finishes the task on the main thread, as an error
                // naming the uri.
                ThreadController.Companion.getInstance().post(() -> {
                    errorFinish(new RsError("error", "Thumbnail not made from " + uri, e.getMessage()));
                    return kotlin.Unit.INSTANCE;
                });
            }
        }, "ArchiveThumbnailTask").start();
    }

    private File writeThumb() throws IOException {
        byte[] photo = readPhoto();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the size, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
        // the largest halving that still covers the thumbnail
        int sample = 1;
        // Example: a 4000x3000 photo with a 500x500 thumbnail gives sample 4 (1000x750), since
        // 3000/8 = 375 falls short. A photo smaller than the thumbnail keeps sample 1.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // New options, so the bounds-only flag from the first decode is off.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
        if (bitmap == null) throw new IOException("photo.jpg can't be decoded");
        // Scales and centre-crops to exactly width x height; the decoded bitmap is recycled.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        File file = getThumbFile(cacheDir, info.getId());
        // The mkdirs result is not checked; a folder that is still missing makes the stream below
        // throw.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        thumb.recycle();
        return file;
    }

    private byte[] readPhoto() throws IOException {
        // The whole photo.jpg entry is held in memory, because it is decoded twice.
        try (InputStream in = new FilePhotoSource(Platform.getContext(), uri, "photo.jpg").openStream()) {
            return ByteStreamsKt.readBytes(in);
        }
    }
}
