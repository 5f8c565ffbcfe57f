/*
 * Runs the app against a StandInServer and checks what the overlay shows: the connected title and
 * colours, typed numbers listed and called, cancels, keypad editing, a drop and reconnect, and an
 * update file pushed and installed through su. start() points the preferences at the server before
 * launch, since Server reads the address on each connection attempt. When no update is pushed,
 * start() waits until the title shows, which marks the connection.
 */
package net.lanbeno.cally.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import net.lanbeno.cally.lib.Custom;
import net.lanbeno.cally.stub.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The overlay against the stand-in cally server, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Expected texts come from a default Custom, so the asserts follow its defaults.
     */
    private static final Custom CUSTOM = new Custom();
    private final Device device = new Device();
    private StandInServer server;

    /** Starts the stand-in server and the app pointed at it, and waits until they are connected. */
    private void start(File update) throws Exception {
        server = new StandInServer(0, update);
        server.start();
        device.serve(server);
        device.launch();
        // With an update the app leaves for UpdateActivity, so the title may never show and no
        // wait is made.
        if (update == null) assertTrue(device.until(() -> device.shown(R.id.title)));
    }

    @After
    public void close() throws Exception {
        device.close();
        if (server != null) server.close();
    }

    @Test
    public void connectedShowsTheShopsTitleAndColours() throws Exception {
        start(null);
        ViewGroup overlay = (ViewGroup) device.overlay();
        assertEquals(CUSTOM.textTitle, device.title());
        assertEquals(Color.rgb(0xDE, 0xA4, 0x50), ((TextView) overlay.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(Color.rgb(0x35, 0x4C, 0x3C),
                ((ColorDrawable) overlay.findViewById(R.id.background).getBackground()).getColor());
        // Layout 0 puts the call panel last.
        assertEquals(R.id.call, overlay.getChildAt(overlay.getChildCount() - 1).getId());
    }

    @Test
    public void typedNumbersAreListedAndTheLastIsCalled() throws Exception {
        start(null);
        device.type("12");
        device.type("34");
        // Each type ends with Enter: both numbers are listed in order, and the last one is on the
        // call panel.
        assertTrue(device.until(() -> device.waits().equals(Arrays.asList("12", "34")) && device.called().equals("34")));
        assertTrue(device.shown(R.id.call));
        assertEquals(MessageFormat.format(CUSTOM.textTTS, "34"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        SoundPool pool = (SoundPool) Device.field(device.service(OverlayService.class), "soundPool");
        // One silent playback per called number, so two here.
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.silent).size());
    }

    @Test
    public void cancelTakesTheNumberOff() throws Exception {
        start(null);
        device.type("12");
        device.type("34");
        assertTrue(device.until(() -> device.waits().size() == 2));
        ((Server) Device.field(device.service(OverlayService.class), "server")).sendCancel("12");
        assertTrue(device.until(() -> device.waits().equals(Arrays.asList("34"))));
    }

    @Test
    public void keypadDeleteEnterAndBack() throws Exception {
        start(null);
        // DEL clears the whole entry, not one digit: 5, 6, DEL, then 7 and Enter list "7", not
        // "57", and the second Enter on an empty entry adds nothing; FORWARD_DEL clears in the
        // same way, and DPAD_CENTER acts as Enter and lists "9".
        device.press(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_DEL);
        device.press(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER);
        device.press(KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(device.until(() -> device.waits().equals(Arrays.asList("7", "9"))));
        device.press(KeyEvent.KEYCODE_BACK);
        assertNull(device.overlay());
        // Back ends the overlay and opens the system settings, an intent with no component that
        // Device only records.
        assertEquals(Settings.ACTION_SETTINGS, device.opened.get(device.opened.size() - 1).getAction());
    }

    @Test
    public void dropHidesTitleAndListThenReconnects() throws Exception {
        start(null);
        device.type("12");
        assertTrue(device.until(() -> device.waits().size() == 1));
        int port = server.getPort();
        // Closing the server drops the link; the app then hides the title and empties the list.
        server.close();
        assertTrue(device.until(() -> !device.shown(R.id.title) && device.waits().isEmpty()));
        // Same port, so the app's retry every three seconds reaches the new server within until's
        // ten seconds.
        server = new StandInServer(port, null);
        server.start();
        assertTrue(device.until(() -> device.shown(R.id.title)));
    }

    @Test
    public void updatePushIsSavedAndInstalledThroughSu() throws Exception {
        Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
        File apk = File.createTempFile("cally", ".apk");
        // Seven bytes, compared byte for byte after the push.
        byte[] content = {'P', 'K', 3, 4, 0, 1, 2};
        Files.write(apk.toPath(), content);
        start(apk);
        String update = UpdateActivity.class.getName();
        assertTrue(device.until(() -> device.opened.stream().anyMatch(i -> i.getComponent().getClassName().equals(update))));
        // The file keeps its name, is saved under FILE_DIR, and its path goes to UpdateActivity as
        // the "file" extra.
        File saved = new File(MainApplication.FILE_DIR, apk.getName());
        assertEquals(saved.getAbsolutePath(), device.opened.get(device.opened.size() - 1).getStringExtra("file"));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertNull(device.overlay());
        // The two su lines appear later than the activity, so their count is polled; a read that
        // fails before the file exists counts as not yet.
        assertTrue(device.until(() -> {
            try {
                return Files.readAllLines(Paths.get(System.getenv("SU_LOG"))).size() == 2;
            } catch (Exception e) {
                return false;
            }
        }));
        List<String> su = Files.readAllLines(Paths.get(System.getenv("SU_LOG")));
        // The first su run gets -c with a printf command that holds pm install -r on the saved
        // path, quoted with '\''; the second runs su -l with its input redirected.
        assertTrue(su.get(0).startsWith("-c|printf "));
        assertTrue(su.get(0).contains("pm install -r '\\''" + saved.getAbsolutePath()));
        assertTrue(su.get(1).startsWith("-l|-c|su -l < "));
    }
}
