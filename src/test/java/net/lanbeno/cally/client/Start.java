package net.lanbeno.cally.client;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import net.lanbeno.cally.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app's start in its host (the README's start command, not a test): the stand-in cally server
 * listens on this machine, the launcher opens MainActivity, and the device builds what the app
 * starts. It prints what the overlay shows, types each number of -Dkeys (comma separated) on the
 * keypad followed by Enter, printing again after each, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(0, null);
        server.start();
        Device device = new Device();
        device.serve(server);
        device.launch();
        device.until(() -> device.shown(R.id.title));
        print(device, "started");
        for (String number : System.getProperty("keys", "").split(",")) {
            if (number.isEmpty()) continue;
            device.type(number);
            device.until(() -> device.waits().contains(number) && device.called().equals(number));
            print(device, "typed " + number + ", Enter");
        }
        device.close();
        server.close();
    }

    private static void print(Device device, String what) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("== " + what);
        System.out.println("overlay: " + (device.overlay() == null ? "not shown"
                : device.shown(R.id.title) ? "connected" : "not connected"));
        System.out.println("title:   " + device.title());
        System.out.println("waiting: " + String.join(" ", device.waits()));
        System.out.println("call:    " + (device.shown(R.id.call) ? device.called() : ""));
        System.out.println("spoken:  " + (tts == null || shadowOf(tts).getLastSpokenText() == null
                ? "" : shadowOf(tts).getLastSpokenText()));
    }
}
