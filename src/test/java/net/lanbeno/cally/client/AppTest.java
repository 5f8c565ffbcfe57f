/*
 * Drives the whole app on a Robolectric Device: launching, boot, the hidden settings gesture,
 * saving settings, stopping, recovery after the system kills the overlay, and the crash handler.
 * Each test gets a fresh Device, and close() destroys its services afterwards so that no app
 * thread outlives the test.
 */
package net.lanbeno.cally.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Device device = new Device();

    @After
    public void close() {
        device.close();
    }

    private String lastOpened() {
        // Class name of the newest activity intent; only valid once something has been opened.
        return device.opened.get(device.opened.size() - 1).getComponent().getClassName();
    }

    private SettingActivity openSettings() {
        device.launch();
        View title = device.overlay().findViewById(R.id.title);
        // Nine clicks on the title leave the overlay up; the tenth ends it and opens
        // SettingActivity, the last built activity, which is returned.
        for (int i = 0; i < 9; i++) title.performClick();
        device.run();
        assertNotNull(device.overlay());
        title.performClick();
        device.run();
        assertNull(device.overlay());
        assertEquals(SettingActivity.class.getName(), lastOpened());
        return (SettingActivity) device.activities.get(device.activities.size() - 1);
    }

    @Test
    public void launcherStartsTheOverlay() {
        device.launch();
        assertEquals(MainActivity.class.getName(), device.opened.get(0).getComponent().getClassName());
        assertTrue(device.activities.get(0).isFinishing());
        assertNotNull(device.service(OverlayService.class));
        assertNotNull(device.overlay().findViewById(R.id.holder));
        // Launching alone sets up the data folder with a .nomedia marker, and the file folder that
        // updates are saved in.
        assertTrue(new File(MainApplication.DATA_DIR, ".nomedia").isFile());
        assertTrue(MainApplication.FILE_DIR.isDirectory());
    }

    @Test
    public void bootOpensMainActivity() {
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.run();
        assertEquals(MainActivity.class.getName(), lastOpened());
        assertNotNull(device.overlay());
    }

    @Test
    public void settingsSaveOnlyNumbersInRange() {
        SettingActivity settings = openSettings();
        TextView pn = settings.findViewById(R.id.pn);
        TextView gn = settings.findViewById(R.id.gn);
        SharedPreferences pref = device.app.getSharedPreferences("ntt", Context.MODE_PRIVATE);
        // Each row holds PN, GN and the expected toast: the values just outside each range (0 and
        // 256 for PN, 128 and 0 for GN), and an empty PN whose toast text is not checked but still
        // counts.
        String[][] refused = {{"0", "5", "1 <= PN <= 255"}, {"256", "5", "1 <= PN <= 255"},
                {"5", "128", "1 <= GN <= 127"}, {"5", "0", "1 <= GN <= 127"}, {"", "5", null}};
        for (String[] values : refused) {
            pn.setText(values[0]);
            gn.setText(values[1]);
            settings.findViewById(R.id.save).performClick();
            if (values[2] != null) assertEquals(values[2], ShadowToast.getTextOfLatestToast());
            assertFalse(pref.contains("pn"));
            assertFalse(settings.isFinishing());
        }
        // Five refused saves give five toasts, and pn is never stored.
        assertEquals(5, ShadowToast.shownToastCount());

        pn.setText("255");
        gn.setText("127");
        settings.findViewById(R.id.save).performClick();
        device.run();
        // The upper bounds 255 and 127 are accepted; saving finishes the settings and reopens
        // MainActivity, which starts the overlay again.
        assertEquals(255, pref.getInt("pn", 0));
        assertEquals(127, pref.getInt("gn", 0));
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), lastOpened());
    }

    @Test
    public void stopEndsTheOverlayForGood() {
        SettingActivity settings = openSettings();
        int opened = device.opened.size();
        settings.findViewById(R.id.stop).performClick();
        device.run();
        assertNull(device.service(OverlayService.class));
        // Stopping opens nothing, unlike a killed overlay, which brings MainActivity back.
        assertEquals(opened, device.opened.size());
    }

    @Test
    public void destroyedOverlayComesBack() {
        device.launch();
        OverlayService first = device.service(OverlayService.class);
        // kill destroys the service as the system would; the app reopens MainActivity, which
        // starts a new OverlayService instance.
        device.kill(OverlayService.class);
        assertEquals(MainActivity.class.getName(), lastOpened());
        assertNotNull(device.service(OverlayService.class));
        assertTrue(first != device.service(OverlayService.class));
        assertNotNull(device.overlay());
    }

    @Test
    public void crashIsLoggedAndRebootsTheDevice() throws Exception {
        // SU_LOG names the file where each su run leaves one line, its arguments joined by "|"; it
        // is deleted first so that only this test's run is read.
        Path su = Paths.get(System.getenv("SU_LOG"));
        Files.deleteIfExists(su);
        List<Throwable> passedOn = new ArrayList<>();
        // Set before onCreate so that the app's handler wraps this one; calling onCreate again
        // installs that handler in this test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        device.app.onCreate();
        IllegalStateException error = new IllegalStateException("broken job");
        // Called on the test thread, so the logged stack trace includes this test method, as
        // checked below.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        String log = new String(Files.readAllBytes(new File(MainApplication.DATA_DIR, "log.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("IllegalStateException: broken job"));
        assertTrue(log.contains("AppTest.crashIsLoggedAndRebootsTheDevice"));
        assertEquals(List.of("-c|reboot"), Files.readAllLines(su));
        assertEquals(List.of(error), passedOn); // so that the process ends where su could not reboot
    }
}
