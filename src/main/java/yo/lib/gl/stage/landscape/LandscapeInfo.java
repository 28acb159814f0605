package yo.lib.gl.stage.landscape;

import android.net.Uri;

import lib.android.signal.Signal;

/**
 * A landscape: its id and manifest. The id is where the landscape lives: a file or content Uri
 * for a local landscape, an http(s) address for a remote one; "#temp" for an unsaved copy.
 */
public class LandscapeInfo {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public boolean isContentUrl(String id) {
            // These check prefixes of the raw string; a null id is never content, local or remote.
            return id != null && id.startsWith("content:");
        }

        public boolean isLocal(String id) {
            return id != null && (id.startsWith("file:") || isContentUrl(id));
        }

        public boolean isRemote(String id) {
            // Only http and https count; "#temp" is neither local nor remote.
            return id != null && (id.startsWith("http://") || id.startsWith("https://"));
        }
    }

    /** Dispatched by apply() after a change. */
    public final Signal<LandscapeInfo> onChange = new Signal<>();

    private final String id;
    private LandscapeManifest manifest;
    private boolean invalid;

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public LandscapeViewInfo getDefaultView() {
        // Needs a manifest to be set; each call makes a new wrapper around the default view.
        return new LandscapeViewInfo(manifest.getDefaultView());
    }

    public void invalidateAll() {
        invalid = true;
    }

    public void apply() {
        // Dispatches at most once per invalidateAll(); a second apply() does nothing.
        if (!invalid) return;
        invalid = false;
        onChange.dispatch(this);
    }

    public boolean isContentUri() {
        return Companion.isContentUrl(id);
    }

    /** The landscape file's path, for a landscape in a file. */
    public String getLocalPath() {
        return id != null && id.startsWith("file:") ? Uri.parse(id).getPath() : null;
    }

    public Uri getUri() {
        return Uri.parse(id);
    }
}
