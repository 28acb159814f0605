/*
 * Keeps a landscape's manifest in memory and converts it to and from JSON, reading it from a zip
 * archive's manifest.json when asked. A new manifest starts with one default view. fromJson
 * replaces that view only with a non-empty "views" array, so a manifest built by these paths has a
 * view at index 0 for getDefaultView. Orientation infos are keyed by integer in memory and by the
 * same number as a string in JSON.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.io.ByteStreamsKt;

/** A landscape's name, type, views (the first is the default) and per-orientation infos. */
public class LandscapeManifest {
    private String name;
    private String type;
    private final ArrayList<LandscapeViewManifest> views = new ArrayList<>();
    /**
     * A repeated orientation replaces the earlier info; the TreeMap keeps keys sorted.
     */
    private final Map<Integer, JSONObject> orientationInfos = new TreeMap<>();

    public LandscapeManifest() {
        views.add(new LandscapeViewManifest(this));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<LandscapeViewManifest> getViews() {
        return views;
    }

    public LandscapeViewManifest getDefaultView() {
        return views.get(0);
    }

    public JSONObject getOrientationInfo(int orientation) {
        return orientationInfos.get(orientation);
    }

    public void setOrientationInfo(int orientation, JSONObject info) {
        orientationInfos.put(orientation, info);
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // put with a null value leaves the key out, and fromJson's optString fallback reads it
            // back as null.
            json.put("name", name);
            json.put("type", type);
            JSONArray viewArray = new JSONArray();
            for (LandscapeViewManifest view : views) {
                viewArray.put(view.toJson());
            }
            json.put("views", viewArray);
            JSONObject orientations = new JSONObject();
            for (Map.Entry<Integer, JSONObject> entry : orientationInfos.entrySet()) {
                // JSON keys are strings: orientation 2 is written under "2" and parsed back to 2
                // by fromJson.
                orientations.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            json.put("orientationInfos", orientations);
            return json;
        } catch (JSONException e) {
            // Rethrown unchecked, so toJson declares no exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The manifest.json of a saved landscape's archive at the path; null when it has none. */
    public static LandscapeManifest readArchive(String path) throws IOException, JSONException {
        // try-with-resources closes the entry stream and the zip, also when parsing throws.
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                // The entry is read whole and decoded as UTF-8; malformed JSON throws
                // JSONException to the caller.
                return fromJson(new JSONObject(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8)));
            }
        }
    }

    public static LandscapeManifest fromJson(JSONObject json) {
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.name = json.optString("name", null);
        manifest.type = json.optString("type", null);
        JSONArray viewArray = json.optJSONArray("views");
        // A missing or empty "views" array keeps the constructor's default view.
        if (viewArray != null && viewArray.length() > 0) {
            manifest.views.clear();
            for (int i = 0; i < viewArray.length(); i++) {
                LandscapeViewManifest view = new LandscapeViewManifest(manifest);
                view.readJson(viewArray.optJSONObject(i));
                manifest.views.add(view);
            }
        }
        JSONObject orientations = json.optJSONObject("orientationInfos");
        if (orientations != null) {
            for (Iterator<String> keys = orientations.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each key must be an integer string; a key such as "a" makes parseInt throw
                // NumberFormatException.
                manifest.orientationInfos.put(Integer.parseInt(key), orientations.optJSONObject(key));
            }
        }
        return manifest;
    }
}
