package yo.valdero.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * The photo being edited: its landscape, the photo and sky mask at working size, the server's
 * mask, and where it came from (a photo Uri, or the saved landscape it was opened from).
 */
public class PhotoData implements Parcelable {
    /** Read as landscape, info and landscapeInfo: one object. */
    public LandscapeInfo landscape;
    /** The copy this one was made from, if any. */
    public PhotoData parent;
    /** The saved landscape the photo was opened from; null for a new photo. */
    public PhotoData photoSource;
    public Uri photoUri;
    public Bitmap photo;
    /** The sky mask: its alpha marks the sky. */
    public Bitmap mask;
    /** The mask the sky-mask server made. */
    public Bitmap obroRio;
    public Bitmap backup;
    /**
     * The screens' edit state follows. cropInfo is read as the floats "left", "top", "right" and
     * "bottom", in working pixels.
     */
    public boolean requiresBackup;
    /** The working size of photo and mask. */
    public Size stage;
    /** How many source photo pixels one working pixel stands for. */
    public int scale = 1;
    public Bundle cropInfo;
    public Bundle rotationInfo;
    public Bundle outlineInfo;
    public Bundle horizonInfo;
    public Bundle eraserInfo;

    public PhotoData(LandscapeInfo landscape) {
        this(landscape, null);
    }

    /**
     * A copy shares only the source and the Uri. Bitmaps, stage, scale and edit bundles start
     * empty.
     */
    public PhotoData(LandscapeInfo landscape, PhotoData parent) {
        this.landscape = landscape;
        this.parent = parent;
        // A copy refers to the same source; its photo is loaded from there again.
        if (parent != null) {
            photoSource = parent.photoSource;
            photoUri = parent.photoUri;
        }
    }

    public LandscapeInfo getInfo() {
        return landscape;
    }

    public LandscapeInfo getLandscapeInfo() {
        return landscape;
    }

    /** Applies the edits made to the landscape's manifest. */
    public void commit() {
        landscape.invalidateAll();
        landscape.apply();
    }

    /** A new photo can have its sky edited; so can a copy made to edit a saved one again. */
    public boolean isSkyEditable() {
        return photoSource == null || parent != null;
    }

    /** A new photo is saved as a new landscape; one opened from a saved landscape is saved in place. */
    public boolean needsSourceCopy() {
        return photoSource == null;
    }

    /**
     * Only the first call copies. Later calls keep that first copy, even after the photo changes.
     */
    public void backupPhoto() {
        if (photo != null && backup == null) {
            backup = photo.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Frees the bitmaps; the photo must be loaded again to be edited. */
    public void release() {
        // Already recycled bitmaps are skipped, so calling release twice does no more.
        recycle(photo);
        recycle(mask);
        recycle(obroRio);
        recycle(backup);
        photo = null;
        mask = null;
        obroRio = null;
        backup = null;
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match PhotoData(Parcel) exactly.
        dest.writeString(landscape.getId());
        // A missing manifest is written as a null string and read back as none.
        dest.writeString(landscape.getManifest() == null ? null : landscape.getManifest().toJson().toString());
        // parent and photoSource are written whole, so the entire chain of copies goes into the
        // parcel.
        dest.writeParcelable(parent, flags);
        dest.writeParcelable(photoSource, flags);
        dest.writeParcelable(photoUri, flags);
        // The bitmaps are written into the parcel, so its size grows with them.
        dest.writeParcelable(photo, flags);
        dest.writeParcelable(mask, flags);
        dest.writeParcelable(obroRio, flags);
        dest.writeParcelable(backup, flags);
        dest.writeInt(requiresBackup ? 1 : 0);
        // A null stage is written as -1, -1. The reading side checks only the width.
        dest.writeInt(stage == null ? -1 : stage.getWidth());
        dest.writeInt(stage == null ? -1 : stage.getHeight());
        dest.writeInt(scale);
        dest.writeBundle(cropInfo);
        dest.writeBundle(rotationInfo);
        dest.writeBundle(outlineInfo);
        dest.writeBundle(horizonInfo);
        dest.writeBundle(eraserInfo);
    }

    protected PhotoData(Parcel in) {
        landscape = new LandscapeInfo(in.readString());
        String manifest = in.readString();
        if (manifest != null) {
            try {
                landscape.setManifest(LandscapeManifest.fromJson(new JSONObject(manifest)));
            } catch (JSONException e) {
                // A manifest that fails to parse stops unparcelling instead of leaving a landscape
                // without one.
                throw new IllegalStateException(e);
            }
        }
        // This loader is used for the nested PhotoData, the Uri, the bitmaps and the bundles.
        ClassLoader loader = getClass().getClassLoader();
        parent = in.readParcelable(loader);
        photoSource = in.readParcelable(loader);
        photoUri = in.readParcelable(loader);
        photo = in.readParcelable(loader);
        mask = in.readParcelable(loader);
        obroRio = in.readParcelable(loader);
        backup = in.readParcelable(loader);
        requiresBackup = in.readInt() == 1;
        int width = in.readInt();
        int height = in.readInt();
        stage = width < 0 ? null : new Size(width, height);
        scale = in.readInt();
        cropInfo = in.readBundle(loader);
        rotationInfo = in.readBundle(loader);
        outlineInfo = in.readBundle(loader);
        horizonInfo = in.readBundle(loader);
        eraserInfo = in.readBundle(loader);
    }

    public static final Creator<PhotoData> CREATOR = new Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };
}
