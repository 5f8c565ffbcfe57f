/*
 * Lets the user set the PN and GN numbers that SerialDevice compares against incoming frames,
 * stored as ints "pn" and "gn" in the "ntt" preferences, then returns to MainActivity; a second
 * button broadcasts OverlayService.ACTION_STOP and closes the screen.
 */
package net.lanbeno.cally.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ///
        TextView pnView = findViewById(R.id.pn);
        TextView gnView = findViewById(R.id.gn);
        final SharedPreferences pref = getSharedPreferences("ntt", Context.MODE_PRIVATE);
        pnView.setText(String.valueOf(pref.getInt("pn", 1)));
        gnView.setText(String.valueOf(pref.getInt("gn", 1)));
        ///
        findViewById(R.id.save).setOnClickListener(view -> {
            // An empty or non-numeric field throws NumberFormatException, which is caught below
            // and shown as a toast with its message.
            try {
                int pn = Integer.parseInt(pnView.getText().toString());
                int gn = Integer.parseInt(gnView.getText().toString());
                // PN must fit one unsigned byte and GN seven bits, since SerialDevice uses the top
                // bit of the received GN to choose input or output.
                if(1 <= pn && pn <= 255) {
                    if(1 <= gn && gn <= 127) {
                        // commit writes synchronously, so the values are stored before
                        // MainActivity is launched.
                        pref.edit().putInt("pn", pn).putInt("gn", gn).commit();
                        this.finish();
                        /// メイン画面に遷移する
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "1 <= GN <= 127", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "1 <= PN <= 255", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        ///
        findViewById(R.id.stop).setOnClickListener(view -> {
            sendBroadcast(new Intent(OverlayService.ACTION_STOP));
            finish();
        });
    }
}
