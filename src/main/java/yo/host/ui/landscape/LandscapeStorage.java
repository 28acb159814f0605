package yo.host.ui.landscape;

import java.io.File;

import rs.lib.mp.Platform;

// TEMPORARY (area C's) until area-C lands
public class LandscapeStorage {
    public enum FolderType {
        MY("my");

        final String folderName;

        FolderType(String folderName) {
            this.folderName = folderName;
        }
    }

    public File getFolder(FolderType type) {
        File folder = new File(new File(Platform.getContext().getFilesDir(), "landscapes"), type.folderName);
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }
}
