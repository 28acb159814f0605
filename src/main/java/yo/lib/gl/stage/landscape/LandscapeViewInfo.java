package yo.lib.gl.stage.landscape;

/** A view of a landscape as the stage shows it. */
public class LandscapeViewInfo {
    /**
     * Holds the view manifest itself, so changes to it show through.
     */
    private final LandscapeViewManifest manifest;

    public LandscapeViewInfo(LandscapeViewManifest manifest) {
        this.manifest = manifest;
    }

    public LandscapeViewManifest getManifest() {
        return manifest;
    }
}
