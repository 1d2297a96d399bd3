package runtime;

import java.util.concurrent.CopyOnWriteArrayList;

/** The settings entries that the camera runtime's users registered. */
public final class RuntimeSettingsList {
    public final CopyOnWriteArrayList entries = new CopyOnWriteArrayList();
}
