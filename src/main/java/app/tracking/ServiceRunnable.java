/*
 * Runnable that passes a map of extras to one of two static LocationService methods, chosen by the
 * mode given at construction.
 */
package app.tracking;

import cn.belrario.app.LocationService;

import java.util.Map;

public final class ServiceRunnable implements Runnable {
    public final int mode;
    public final LocationService service;
    public final Map extras;

    public ServiceRunnable(LocationService locationService, Map map, int mode) {
        this.mode = mode;
        this.service = locationService;
        this.extras = map;
    }

    @Override
    public final void run() {
        // Mode 0 writes a raw location diagnostic; every other value, not just 1, dispatches a
        // broadcast event.
        switch (this.mode) {
            case 0:
                LocationService.writeRawLocationDiagnostic(this.service, this.extras);
                break;
            default:
                LocationService.dispatchBroadcastEvent(this.service, this.extras);
                break;
        }
    }
}
