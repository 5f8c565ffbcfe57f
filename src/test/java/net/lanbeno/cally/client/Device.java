package net.lanbeno.cally.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.lanbeno.cally.stub.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The device's part under Robolectric, for the start and the tests: opens the app from the
 * launcher, builds each activity and service that the app starts (a running service gets the new
 * start command), destroys a service that stopped itself, and lets time pass on the main looper.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every activity intent that the app started, in order. */
    public final List<Intent> opened = new ArrayList<>();
    public final List<Activity> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    public Device() {
        // Every device has its id; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c4a11ab0d1e");
    }

    public void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        run();
    }

    /** Builds what the app asked for, until it asks for nothing more. */
    public void run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    busy = true;
                }
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(load(name), service).create());
                }
                services.get(name).withIntent(service).startCommand(0, ++startId);
                busy = true;
            }
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null) {
                opened.add(activity);
                // Activities of other apps (the system settings) are only recorded.
                if (activity.getComponent() != null) {
                    activities.add(Robolectric.buildActivity(load(activity.getComponent().getClassName()), activity)
                            .setup().get());
                }
                busy = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String name) {
        try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for the condition, building what the app starts and letting time pass. */
    public boolean until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The system destroys the service, as it may at any time. */
    public void kill(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
        run();
    }

    /** Destroys what still runs, so that no thread of the app outlives its test. */
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /** The overlay window's view, or null when none is shown. */
    public View overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return view;
        }
        return null;
    }

    /** Points the app at the stand-in cally server. */
    public void serve(StandInServer server) {
        app.getSharedPreferences("ntt", Context.MODE_PRIVATE).edit()
                .putString(Server.PREF_SERVER, "localhost:" + server.getPort()).commit();
    }

    public boolean shown(int id) {
        return overlay().findViewById(id).getVisibility() == View.VISIBLE;
    }

    public String title() {
        return ((TextView) overlay().findViewById(R.id.title)).getText().toString();
    }

    /** The number on the call panel (each listed number has a "text" of its own). */
    public String called() {
        return ((TextView) overlay().findViewById(R.id.call).findViewById(R.id.text)).getText().toString();
    }

    /** The waiting numbers, as listed. */
    public List<String> waits() {
        List<String> list = new ArrayList<>();
        ViewGroup holder = overlay().findViewById(R.id.holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            list.add(((TextView) holder.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return list;
    }

    /** Presses each key on the keypad, down then up, into the overlay. */
    public void press(int... keyCodes) {
        View overlay = overlay();
        for (int code : keyCodes) {
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        run();
    }

    /** Types a number on the keypad, then Enter. */
    public void type(String number) {
        for (char c : number.toCharArray()) press(KeyEvent.KEYCODE_0 + c - '0');
        press(KeyEvent.KEYCODE_ENTER);
    }

    /** A private field of the app's object, for what the device shows but Robolectric keeps there. */
    public static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
