package yo.host.ui.landscape.view;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/** One landscape as a list shows it. */
public class LandscapeViewItem {
    /**
     * In the organizer, the archive's file Uri, equal to landscapeInfo's id.
     */
    public String landscapeId;
    public String thumbnailUrl;
    public LandscapeInfo landscapeInfo;

    public LandscapeViewItem(String landscapeId) {
        this.landscapeId = landscapeId;
    }
}
