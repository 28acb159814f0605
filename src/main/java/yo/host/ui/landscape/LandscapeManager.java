package yo.host.ui.landscape;

/** The user's landscapes: where they are stored. */
public class LandscapeManager {
    /**
     * One storage for the manager's life; it reads the options on each call.
     */
    private final LandscapeStorage storage = new LandscapeStorage();

    public LandscapeStorage getStorage() {
        return storage;
    }
}
