package yo.host.model;

import yo.lib.mp.model.location.LocationManager;

/** The weather host's model: its locations. */
public class HostModel {
    /**
     * Made once with the model; the getter always returns this one.
     */
    private final LocationManager locationManager = new LocationManager();

    public LocationManager getLocationManager() {
        return locationManager;
    }
}
