/*
 * Runs a full-screen overlay window from a service that shows a waiting list and announces each
 * called number with text, a fade animation and speech. Digit keys typed into the overlay are
 * buffered and sent through the server as a call on Enter, and the serial device's input and
 * output are forwarded as calls and cancels. The public on… callbacks post their UI work onto the
 * overlay view, so the fields they change are touched on that view's thread. stop() releases the
 * serial device, server, speech engine, sound pool and window; the back key, the hidden settings
 * gesture, an update and onDestroy all reach it.
 */
package net.lanbeno.cally.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.lanbeno.cally.lib.Client;
import net.lanbeno.cally.lib.Custom;
import net.lanbeno.cally.lib.Waits;

public class OverlayService extends Service {
    // Main variables
    private Custom custom;
    /**
     * Set to null once stop() releases it, which keeps a second stop() from releasing it again.
     */
    private SoundPool soundPool;
    private int silentId;
    /**
     * Set only by the stop broadcast; when it is still false in onDestroy, MainActivity is
     * launched again.
     */
    private boolean finish;

    private TextToSpeech tts;
    private SerialDevice serial;
    private Server server;

    // Replaced layout
    private LayoutInflater inflater;
    private LinearLayout overlayView;
    private LinearLayout background;
    private LinearLayout call;
    private TextView text;

    /**
     * Broadcast action that stopReceiver listens for; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    public static final String ACTION_STOP = "action-stop-cally-overlay-service";
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish = true;
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("*****", "(service) onCreate");

        // Inflate the overlay view
        inflater = LayoutInflater.from(getApplicationContext());
        overlayView = (LinearLayout) inflater.inflate(R.layout.view_overlay, null);
        overlayView.setFocusableInTouchMode(true);
        // Only key-down events reach onKey, so each press is handled once; returning false leaves
        // the event unconsumed.
        overlayView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int code = event.getUnicodeChar();
                onKey(keyCode, code);
            }
            return false;
        });

        background = overlayView.findViewById(R.id.background);
        title = overlayView.findViewById(R.id.title);
        holder = overlayView.findViewById(R.id.holder);
        call = overlayView.findViewById(R.id.call);
        text = overlayView.findViewById(R.id.text);

        // Hidden setting display
        title.setOnClickListener(new View.OnClickListener() {
            // Holds at most ten click times. When it reaches ten, it is cleared and the settings
            // screen opens, so every tenth click since the last opening triggers it.
            private ArrayList<Long> clicked = new ArrayList<>();

            @Override
            public void onClick(View v) {
                clicked.add(System.currentTimeMillis());
                while (clicked.size() > 10) clicked.remove(0);
                if (clicked.size() == 10) {
                    clicked.clear();

                    Intent aIntent = new Intent(OverlayService.this, SettingActivity.class);
                    aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(aIntent);
                    // Tears down the overlay so the settings activity is not hidden behind it.
                    stop();
                }
            }
        });

        // Show the overlay view
        int type;
        // Android 8.0 and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows, so
        // older releases fall back to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Flags are 0, so the window can take focus and receive key events for onKey; TRANSLUCENT
        // allows the layout's see-through colors.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, 0, PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(overlayView, params);

        // Prepare client
        M.MakeClient(getApplicationContext());

        // USB serial input
        serial = new SerialDevice(this, new SerialDevice.Callback() {
            @Override
            public void input(String input) {
                server.sendCall(input);
            }

            @Override
            public void output(String output) {
                server.sendCancel(output);
            }
        });

        // Prepare server
        server = new Server(this);

        // Prepare TTS
        tts = new TextToSpeech(this, status -> {
            // The Korean language is set only when the engine's initialisation did not report
            // ERROR.
            if (status != TextToSpeech.ERROR) {
                tts.setLanguage(Locale.KOREAN);
            }
        });

        // Use default custom initially
        custom = new Custom();

        // Silent sound played before each call
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttrs).setMaxStreams(1).build();
        silentId = soundPool.load(this, R.raw.silent, 1);

        // Listen for stop requests
        finish = false;
        IntentFilter filter = new IntentFilter(ACTION_STOP);
        registerReceiver(stopReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // overlayView is null after stop(), so a start command arriving after teardown does
        // nothing. Both starts are guarded by server.isAlive(), so a repeated start leaves running
        // threads alone.
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);

            // Start serial and server
            if (!server.isAlive()) serial.start();
            if (!server.isAlive()) server.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("*****", "(service) onDestroy - finish=" + finish);

        // Unregistered here because the receiver was registered in onCreate.
        unregisterReceiver(stopReceiver);

        // Stop serial and server
        stop();

        // A destroy that the stop broadcast did not request brings the main screen back.
        if (!finish) {
            Intent aIntent = new Intent(this, MainActivity.class);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(aIntent);
        }
    }

    /**
     * stop() can run twice, for example from the back key and again from onDestroy. The null
     * checks make the sound pool and window parts run once, while the serial, server and speech
     * calls run every time.
     */
    private void stop() {
        serial.finish();
        server.close();
        tts.shutdown();

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        // Remove overlay view
        if (overlayView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(overlayView);
            overlayView = null;
        }
    }

    // ------------------------------------------------------------------------

    // For USB key input
    private StringBuilder keyBuffer = new StringBuilder();

    private void onKey(int code, int uchar) {
        switch (code) {
            case KeyEvent.KEYCODE_7:   // Char 0-9
            case KeyEvent.KEYCODE_8:   // Char 0-9
            case KeyEvent.KEYCODE_9:   // Char 0-9
            case KeyEvent.KEYCODE_0:   // Char 0-9
            case KeyEvent.KEYCODE_1:   // Char 0-9
            case KeyEvent.KEYCODE_2:   // Char 0-9
            case KeyEvent.KEYCODE_3:   // Char 0-9
            case KeyEvent.KEYCODE_4:   // Char 0-9
            case KeyEvent.KEYCODE_5:   // Char 0-9
            case KeyEvent.KEYCODE_6:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_0:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_1:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_2:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_3:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_4:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_5:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_6:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_7:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_8:   // Char 0-9
            case KeyEvent.KEYCODE_NUMPAD_9:   // Char 0-9
                // Both digit rows share this case, but only a reported char from '0' to '9' is
                // appended, so a digit key that reports another char (0, say) adds nothing.
                char ch = (char) uchar;
                if ('0' <= ch && ch <= '9') keyBuffer.append(ch);
                break;
            case KeyEvent.KEYCODE_ENTER:       // Enter
            case KeyEvent.KEYCODE_DPAD_CENTER: // Center
                // Example: keys 1, 2, Enter send the call "12" and empty the buffer, while Enter
                // on an empty buffer sends nothing.
                if (keyBuffer.length() > 0) {
                    Log.e("*****", "(service) keycode=" + code + " / flush: " + keyBuffer.toString());

                    server.sendCall(keyBuffer.toString());
                    keyBuffer.setLength(0);
                }
                break;
            // Backspace clears the whole buffer rather than one digit.
            case KeyEvent.KEYCODE_DEL:         // Backspace
                keyBuffer.setLength(0);
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL: // Delete
                keyBuffer.setLength(0);
                break;
            // The back key tears the overlay down and then opens the system settings screen.
            case KeyEvent.KEYCODE_BACK: // Back: close cally
                stop();

                // Show system setting application
                showSystemSetting();

                break;
        }

        Log.e("*****", "(service) keycode= " + code + " / buffer= " + keyBuffer.toString());
    }

    private void showSystemSetting() {
        Intent aIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(aIntent);
    }

    // ------------------------------------------------------------------------

    // For TextView refresh
    private LinearLayout holder;
    private TextView title;

    // ------------------------------------------------------------------------

    public void onConnected(Client client) {
        Log.e("*****", "(service) onConnected");

        // Runs on the overlay view's thread, because views may only be changed there.
        overlayView.post(() -> {
            title.setVisibility(View.VISIBLE);
            // The client's custom replaces the default one, and later wait items and calls are
            // colored and spoken with it.
            custom = client.custom;

            background.setBackgroundColor(convertColor(custom.colorBack));
            title.setTextColor(convertColor(custom.colorFront));
            text.setTextColor(convertColor(custom.colorFront));
            title.setText(custom.textTitle);
            // An alpha of 128 out of 255 makes the call panel about half transparent.
            call.setBackgroundColor(convertColor(custom.colorText, 128));

            // Removing and re-adding a child moves it to the end of the LinearLayout. Layout 0
            // therefore puts the call panel last, and any other value puts the background last.
            if (client.layout == 0) {
                overlayView.removeView(call);
                overlayView.addView(call);
            } else {
                overlayView.removeView(background);
                overlayView.addView(background);
            }

            // Items built before this connection used the old colors, so they are recolored in
            // place.
            for (int i = 0; i < holder.getChildCount(); i++) {
                View item = holder.getChildAt(i);
                TextView text = item.findViewById(R.id.text);
                text.setBackgroundTintList(ColorStateList.valueOf(convertColor(custom.colorFront)));
                text.setTextColor(convertColor(custom.colorText));
            }
        });
    }

    public void onDisConnected() {
        Log.e("*****", "(service) onDisConnected");

        overlayView.post(() -> {
            title.setVisibility(View.INVISIBLE);
            // A disconnect empties the list and hides the title.
            holder.removeAllViews();
        });
    }

    public void onUpdateWaits(Waits waits) {
        Log.e("*****", "(service) onUpdateWaits");

        overlayView.post(() -> {
            // The list is rebuilt from scratch on every update rather than diffed.
            holder.removeAllViews();

            for (String wait : waits.list) {
                View item = inflater.inflate(R.layout.item_waits, holder, false);

                TextView text = item.findViewById(R.id.text);
                text.setBackgroundTintList(ColorStateList.valueOf(convertColor(custom.colorFront)));
                text.setTextColor(convertColor(custom.colorText));
                text.setText(wait);

                holder.addView(item);
            }

            // Do call
            if (!waits.now.isEmpty()) {
                soundPool.play(silentId, 1, 1, 0, 0, 1);
                holder.postDelayed(() -> doCall(waits.now), 400);
            }
        });
    }

    public void onUpdateApk(File file) {
        Log.e("*****", "(service) onUpdateApk");
        overlayView.post(() -> {
            // Releases everything before UpdateActivity opens; the file path is passed in the
            // "file" extra.
            stop();

            Intent aIntent = new Intent(OverlayService.this, UpdateActivity.class);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            aIntent.putExtra("file", file.getAbsolutePath());
            startActivity(aIntent);
        });
    }

    // ------------------------------------------------------------------------

    Runnable callEnd = () -> call.animate()
            .setDuration(500)
            .alpha(0f)
            .withEndAction(() -> call.setVisibility(View.INVISIBLE));

    /**
     * Cancels the previous call's pending fade-out, so its five-second timer cannot hide this call
     * early. Timing: fade in 500 ms, stay 5000 ms, fade out 500 ms, then invisible.
     */
    private void doCall(String now) {
        call.removeCallbacks(callEnd);
        call.clearAnimation();
        Animation anim = call.getAnimation();
        if (anim != null) anim.cancel();

        text.setText(now);

        call.setAlpha(0f);

        call.setVisibility(View.VISIBLE);
        call.animate()
                .setDuration(500)
                .alpha(1f)
                .withEndAction(() -> call.postDelayed(callEnd, 5000));

        // textTTS is a MessageFormat pattern whose {0} gets the number, for example "Number {0}"
        // with "12" gives "Number 12". QUEUE_FLUSH drops any speech still queued.
        String message = MessageFormat.format(custom.textTTS, now);
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
        Log.e("*****", "(service) call= " + message);
    }

    // ------------------------------------------------------------------------

    private int convertColor(int ahex) {
        // The top byte is discarded, so the result is always opaque; for example, 0x80FF0000 gives
        // r=255, g=0, b=0 and returns 0xFFFF0000.
        int r = (ahex >>> 16) & 0xFF;
        int g = (ahex >>> 8) & 0xFF;
        int b = (ahex >>> 0) & 0xFF;
        return Color.rgb(r, g, b);
    }

    /**
     * Uses the same channel extraction with the given alpha; for example, 0x00336699 with alpha
     * 128 returns 0x80336699.
     */
    private int convertColor(int ahex, int alpha) {
        int r = (ahex >>> 16) & 0xFF;
        int g = (ahex >>> 8) & 0xFF;
        int b = (ahex >>> 0) & 0xFF;
        return Color.argb(alpha, r, g, b);
    }
}
