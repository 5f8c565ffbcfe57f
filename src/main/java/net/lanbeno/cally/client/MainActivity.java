package net.lanbeno.cally.client;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by the launcher, at boot, after the settings and when the overlay was destroyed: starts
 * OverlayService and leaves.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startService(new Intent(this, OverlayService.class));
        finish();
    }
}
