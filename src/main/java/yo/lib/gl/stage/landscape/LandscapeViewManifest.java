/*
 * Holds one view's settings, using -1 for an unset horizonLevel and NaN for unset mask blur
 * values. toJson leaves out unset values. When a key is missing, readJson restores the unset
 * marker, so a round trip keeps those values unset. A missing wantSky reads as true, matching the
 * field's initial value.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

/** One view of a landscape: its sky, horizon level, sky-edge blur and rotation. */
public class LandscapeViewManifest {
    private boolean wantSky = true;
    private boolean wasSkyAutoMasked;
    /** -1 while not set. */
    private int horizonLevel = -1;
    /**
     * NaN marks unset; resetMaskBlur returns both blur values to it.
     */
    private float maskBlurRadius = Float.NaN;
    private float maskBlurScale = Float.NaN;
    private int rotation;

    public LandscapeViewManifest(LandscapeManifest manifest) {
    }

    public boolean wantSky() {
        return wantSky;
    }

    public void setWantSky(boolean wantSky) {
        this.wantSky = wantSky;
    }

    public boolean getWasSkyAutoMasked() {
        return wasSkyAutoMasked;
    }

    public void setWasSkyAutoMasked(boolean wasSkyAutoMasked) {
        this.wasSkyAutoMasked = wasSkyAutoMasked;
    }

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int horizonLevel) {
        this.horizonLevel = horizonLevel;
    }

    public boolean isHorizonLevelSet() {
        // Example: level 0 counts as set; only negative levels read as unset.
        return horizonLevel >= 0;
    }

    /** NaN when the sky edge is not blurred. */
    public float getMaskBlurRadius() {
        return maskBlurRadius;
    }

    public void setMaskBlurRadius(float maskBlurRadius) {
        this.maskBlurRadius = maskBlurRadius;
    }

    public float getMaskBlurScale() {
        return maskBlurScale;
    }

    public void setMaskBlurScale(float maskBlurScale) {
        this.maskBlurScale = maskBlurScale;
    }

    public void resetMaskBlur() {
        maskBlurRadius = Float.NaN;
        maskBlurScale = Float.NaN;
    }

    public int getRotation() {
        return rotation;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("wantSky", wantSky);
        json.put("wasSkyAutoMasked", wasSkyAutoMasked);
        if (isHorizonLevelSet()) json.put("horizonLevel", horizonLevel);
        if (!Float.isNaN(maskBlurRadius)) json.put("maskBlurRadius", maskBlurRadius);
        if (!Float.isNaN(maskBlurScale)) json.put("maskBlurScale", maskBlurScale);
        // Rotation has no setter; readJson is the only place in this class that assigns it.
        json.put("rotation", rotation);
        return json;
    }

    void readJson(JSONObject json) {
        wantSky = json.optBoolean("wantSky", true);
        wasSkyAutoMasked = json.optBoolean("wasSkyAutoMasked", false);
        // Example: a stored horizonLevel of 120 reads as 120; with no key it reads as -1, so
        // isHorizonLevelSet stays false.
        horizonLevel = json.optInt("horizonLevel", -1);
        // optDouble gives NaN for a missing key, and the cast to float keeps it NaN, so the blur
        // stays unset.
        maskBlurRadius = (float) json.optDouble("maskBlurRadius", Double.NaN);
        maskBlurScale = (float) json.optDouble("maskBlurScale", Double.NaN);
        rotation = json.optInt("rotation", 0);
    }
}
