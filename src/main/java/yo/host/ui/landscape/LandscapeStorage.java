package yo.host.ui.landscape;

import android.net.Uri;

import java.io.File;

import common.app.AppFlags;
import rs.lib.mp.Platform;
import yo.eraser.viewmodel.EraserViewModel;
import yo.host.options.store.OptionsStore;

/**
 * Where landscapes are stored: the storage folder the user chose (a file Uri),
 * or, when none is chosen and none is required, the app's own "landscapes" folder. Each folder
 * type is a subfolder of it.
 */
public class LandscapeStorage {
    public enum FolderType {
        /** Landscapes the user made. */
        MY("my");

        /**
         * The subfolder name under the storage root.
         */
        final String folderName;

        FolderType(String folderName) {
            this.folderName = folderName;
        }
    }

    /**
     * Read fresh on each call, so a newly chosen folder takes effect at once.
     */
    private File getRoot() {
        Uri uri = OptionsStore.getUri(EraserViewModel.STORAGE_FOLDER_OPTION);
        if (uri != null) {
            // A chosen Uri that is not a file Uri gives no root, even when no folder is required.
            return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        }
        // None chosen but one required: there is no root.
        if (AppFlags.requireStorageFolder) return null;
        File root = new File(Platform.getContext().getFilesDir(), "landscapes");
        // The mkdirs result is ignored; callers check isDirectory.
        root.mkdirs();
        return root;
    }

    /** The storage folder exists. */
    public boolean isAvailable() {
        File root = getRoot();
        return root != null && root.isDirectory();
    }

    /** The folder of this type, made if needed; null when the storage folder is missing. */
    public File getFolder(FolderType type) {
        File root = getRoot();
        if (root == null || !root.isDirectory()) return null;
        File folder = new File(root, type.folderName);
        // An existing folder, or one just made; a failed mkdirs gives null.
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }
}
