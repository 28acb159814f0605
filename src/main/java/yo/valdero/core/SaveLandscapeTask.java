package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;
import lib.android.ThreadController;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;

/**
 * Writes a landscape as one zip archive: "photo.jpg" (the source photo, JPEG), "mask.png" (the sky
 * mask at working size) and "manifest.json", each cut to the crop screen's frame when there is one. A new landscape (a name given) goes into the MY
 * folder; an edit of a saved one (no name) replaces the archive it was opened from. The files are
 * written on a background thread; the task finishes on the main thread.
 */
public class SaveLandscapeTask extends Task {
    private final PhotoData photoData;
    private final String name;
    private boolean isRemoveSource;

    public SaveLandscapeTask(PhotoData photoData, String name) {
        this.photoData = photoData;
        this.name = name;
    }

    /** Whether the photo file the landscape was made from is removed after a successful save. */
    public boolean isRemoveSource() {
        return isRemoveSource;
    }

    public void setRemoveSource(boolean removeSource) {
        isRemoveSource = removeSource;
    }

    @Override
    protected void doStart() {
        // The saved file is looked up even when a name is given, because readPhoto can still read
        // photo.jpg from it.
        File savedFile = findSavedFile(photoData);
        File target = savedFile;
        if (name != null) {
            File folder = Host.getInstance().getLandscapeManager().getStorage().getFolder(LandscapeStorage.FolderType.MY);
            if (folder == null) {
                errorFinish(new RsError("storage", "Storage folder missing"));
                return;
            }
            target = PhotoLandscapeHelper.getArchiveFile(folder, name);
        } else if (target == null) {
            errorFinish(new RsError("save", "No saved landscape to write to"));
            return;
        }
        // Everything the thread needs is read here, on the calling thread. The thread itself reads
        // no field of photoData.
        final File archive = target;
        final Context context = Platform.getContext();
        final Uri photoUri = photoData.photoUri;
        final Bitmap photo = photoData.photo;
        final Bitmap mask = photoData.mask;
        final Rect crop = cropRect(photoData);
        final int scale = photoData.scale;
        final String manifest = manifestJson(photoData, crop);
        new Thread(() -> {
            RsError error = null;
            try {
                byte[] jpeg = readPhoto(context, photoUri, savedFile, photo);
                Bitmap savedMask = mask;
                if (crop != null) {
                    // If decoding fails, a null bitmap leads to a RuntimeException, which is
                    // reported as a save error.
                    Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    // The crop is in working pixels; the source is scale times larger. With left
                    // 10 and scale 4, the source left is 40.
                    Rect sourceCrop = new Rect(crop.left * scale, crop.top * scale, crop.right * scale, crop.bottom * scale);
                    // This clamps the source rectangle to the decoded photo, so createBitmap gets
                    // no area outside it.
                    sourceCrop.intersect(0, 0, source.getWidth(), source.getHeight());
                    jpeg = toJpeg(Bitmap.createBitmap(source, sourceCrop.left, sourceCrop.top, sourceCrop.width(), sourceCrop.height()));
                    if (mask != null) {
                        // The mask stays at working size, so it is cut with the unscaled crop.
                        savedMask = Bitmap.createBitmap(mask, crop.left, crop.top, crop.width(), crop.height());
                    }
                }
                write(archive, jpeg, savedMask, manifest);
            } catch (IOException | RuntimeException e) {
                error = new RsError("save", String.valueOf(e));
            }
            final RsError result = error;
            // The task is finished on the main thread.
            ThreadController.Companion.getInstance().post(() -> {
                onWritten(context, photoUri, result);
                return Unit.INSTANCE;
            });
        }, "SaveLandscapeTask").start();
    }

    private void onWritten(Context context, Uri photoUri, RsError error) {
        // The archive is already written by now. Only removing the source and finishing are
        // skipped.
        if (isFinished()) return;
        if (error != null) {
            errorFinish(error);
            return;
        }
        // The source is removed only after a successful write.
        if (isRemoveSource && photoUri != null) {
            if ("file".equals(photoUri.getScheme())) {
                new File(photoUri.getPath()).delete();
            } else {
                context.getContentResolver().delete(photoUri, null, null);
            }
        }
        done();
    }

    /** The archive of the saved landscape that this photo, or a photo it was copied from, was opened from. */
    private static File findSavedFile(PhotoData data) {
        // The nearest entry in the chain with a photoSource decides, even when its path is null.
        for (PhotoData d = data; d != null; d = d.parent) {
            if (d.photoSource != null) {
                String path = d.photoSource.landscape.getLocalPath();
                return path == null ? null : new File(path);
            }
        }
        return null;
    }

    /** The frame the crop screen kept (working pixels, within the photo), or null for the whole photo. */
    private static Rect cropRect(PhotoData data) {
        Bundle info = data.cropInfo;
        if (info == null || data.stage == null) return null;
        // A missing key reads as 0.
        Rect crop = new Rect(Math.round(info.getFloat("left")), Math.round(info.getFloat("top")),
                Math.round(info.getFloat("right")), Math.round(info.getFloat("bottom")));
        Rect whole = new Rect(0, 0, data.stage.getWidth(), data.stage.getHeight());
        // This gives null when the crop misses the photo or covers all of it, so an uncropped save
        // is not re-encoded. intersect shrinks crop to the overlap.
        return !crop.intersect(whole) || crop.equals(whole) ? null : crop;
    }

    /** The manifest to store; the horizon levels (source pixels) move with a crop's top edge. */
    private static String manifestJson(PhotoData data, Rect crop) {
        JSONObject json = data.landscape.getManifest().toJson();
        JSONArray views = json.optJSONArray("views");
        if (crop != null && views != null) {
            try {
                for (int i = 0; i < views.length(); i++) {
                    JSONObject view = views.getJSONObject(i);
                    if (view.has("horizonLevel")) {
                        // For example, level 500, crop top 30 and scale 4 give 500 - 120 = 380.
                        view.put("horizonLevel", view.getInt("horizonLevel") - crop.top * data.scale);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return json.toString();
    }

    /** The source photo as JPEG: read from its Uri or from the saved archive, else the working photo. */
    private static byte[] readPhoto(Context context, Uri photoUri, File savedFile, Bitmap photo) throws IOException {
        byte[] bytes = null;
        if (photoUri != null) {
            try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
                bytes = readAll(in);
            }
        } else if (savedFile != null) {
            try (ZipFile zip = new ZipFile(savedFile)) {
                ZipEntry entry = zip.getEntry("photo.jpg");
                if (entry != null) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        bytes = readAll(in);
                    }
                }
            }
        }
        // Bytes starting with 0xFF 0xD8, the JPEG start marker, are stored unchanged. Anything
        // else is decoded and re-encoded.
        if (bytes != null && bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return bytes;
        }
        // The working photo is used only when neither the Uri nor the archive gave any bytes.
        // Bytes that fail to decode give the IOException.
        Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : photo;
        if (bitmap == null) throw new IOException("No photo");
        return toJpeg(bitmap);
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        // The loop ends when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Writes a temporary file first, so a saved archive being replaced is read whole. */
    private static void write(File archive, byte[] jpeg, Bitmap mask, String manifest) throws IOException {
        // The old archive has already been read by readPhoto. It is replaced only after the temp
        // file is complete.
        File temp = new File(archive.getPath() + ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            zip.write(jpeg);
            if (mask != null) {
                zip.putNextEntry(new ZipEntry("mask.png"));
                // PNG keeps the alpha that marks the sky. The quality value does not apply to PNG.
                mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        if (!temp.renameTo(archive)) {
            temp.delete();
            throw new IOException("Can't write " + archive);
        }
    }
}
