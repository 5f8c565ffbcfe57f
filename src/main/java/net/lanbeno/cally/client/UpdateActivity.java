/*
 * Installs an APK whose path arrives in the "file" extra, then reboots, using root shells. On a
 * background thread it waits three seconds, checks the file and writes a one-line script into
 * "temp" beside the APK. It then runs that script, which installs with pm install -r, deletes the
 * APK and itself, and reboots. Any failure before the script runs finishes the activity on the UI
 * thread.
 */
package net.lanbeno.cally.client;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class UpdateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String path = getIntent().getStringExtra("file");
        Log.d("*****", "(update) file: " + path);
        if(path == null) {
            finish();
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        File temp = new File(parent, "temp");
        new Thread(() -> {
            SystemClock.sleep(3000);
            // .apkファイルが存在するか検査、無ければNG
            if(!file.isFile()) {
                Log.e("*****", "(update) ng 0");
                this.runOnUiThread(this::finish);
                return;
            }
            // まずはアプリをアップデートさせて、同時にREBOOTコマンドを実行させるスクリプトを記述
            try {
                // The steps are joined with &&, so if the install or a deletion fails, the later
                // steps, including reboot, are skipped.
                String commands =
                        "pm install -r " + shellQuote(file.getAbsolutePath()) + " && " +
                                "rm -f " + shellQuote(file.getAbsolutePath()) + " && " +
                                "rm -f " + shellQuote(temp.getAbsolutePath()) + " && " +
                                "reboot";
                String[] script = {
                        "su", "-c",
                        "printf '%s\\n' " + shellQuote(commands) + " > " + shellQuote(temp.getAbsolutePath())
                };
                if(Runtime.getRuntime().exec(script).waitFor() != 0) {
                    Log.e("*****", "(update) ng 1");
                    this.runOnUiThread(this::finish);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("*****", "(update) ng 2");
                this.runOnUiThread(this::finish);
                return;
            }
            // しかるのちに、作成したスクリプトを実行させる
            try {
                // The script file is fed as standard input to a login root shell; if it exits 0,
                // the activity is left open.
                String[] exec = {"su", "-l", "-c", "su -l < " + shellQuote(temp.getAbsolutePath())};
                if(Runtime.getRuntime().exec(exec).waitFor() != 0) this.runOnUiThread(this::finish);
            } catch (Exception e) {
                Log.e("*****", "(update) ng 3");
                e.printStackTrace();
                this.runOnUiThread(this::finish);
            }
        }).start();
    }

    // シェル用に単一引用符で囲む
    private static String shellQuote(String s) {
        // Each embedded single quote ends the quoting, adds an escaped quote and reopens it, so
        // a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
