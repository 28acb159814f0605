package yo.eraser.viewmodel;

import java.io.File;

import rs.lib.mp.RsError;
import rs.lib.mp.task.ResultTask;
import yo.host.Host;
import yo.host.options.store.OptionsStore;
import yo.host.ui.landscape.LandscapeStorage;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Finds a free name for a new landscape: "Landscape N" for the first N after the stored counter
 * ("savedAuthorLandscapeCounter") whose archive is not in the MY folder yet.
 */
public class FindLandscapeNameTask extends ResultTask<String> {
    private String result;
    /**
     * Stays 0 until doRun finds a name.
     */
    private long landscapeCounter;

    @Override
    protected void doRun() {
        File folder = Host.getInstance().getLandscapeManager().getStorage().getFolder(LandscapeStorage.FolderType.MY);
        // Without the folder, taken names can't be checked, so the task ends with an error.
        if (folder == null) {
            errorFinish(new RsError("storage", "Storage folder missing"));
            return;
        }
        // Only read here; this task never stores the counter.
        long counter = OptionsStore.getLong("savedAuthorLandscapeCounter", 0);
        String name;
        do {
            // Stored counter 4 with "Landscape 5" taken gives "Landscape 6" and counter 6.
            counter++;
            name = "Landscape " + counter;
        } while (PhotoLandscapeHelper.getArchiveFile(folder, name).exists());
        result = name;
        landscapeCounter = counter;
    }

    @Override
    public String getResult() {
        return result;
    }

    /** The counter value the name was made from. */
    public long getLandscapeCounter() {
        return landscapeCounter;
    }
}
