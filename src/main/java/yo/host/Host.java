/*
 * A lazily created singleton that owns one LandscapeManager and one HostModel for the whole
 * process. Callers reach storage and locations through getInstance(), and each getter returns the
 * same object every time.
 */
package yo.host;

import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeManager;

/** The app's long-lived parts, made once. */
public class Host {
    private static Host instance;

    public static Host getInstance() {
        if (instance == null) instance = new Host();
        return instance;
    }

    private final LandscapeManager landscapeManager = new LandscapeManager();

    public LandscapeManager getLandscapeManager() {
        return landscapeManager;
    }

    private final HostModel model = new HostModel();

    public HostModel getModel() {
        return model;
    }
}
