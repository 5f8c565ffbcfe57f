package net.lanbeno.cally.client;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep waits as on a device: Robolectric's own only moves its clock on, which turns
 * the app's polling threads (SerialDevice, UpdateActivity) into busy loops.
 */
@Implements(SystemClock.class)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
