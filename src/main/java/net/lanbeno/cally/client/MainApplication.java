/*
 * Prepares the app process: it installs a crash handler and creates a public external directory
 * named by NAME. That directory holds a .nomedia marker and a file subdirectory, published through
 * DATA_DIR and FILE_DIR. On an uncaught exception the handler writes the stack trace to log.txt
 * there, asks su to reboot, and then passes the exception to the previous default handler.
 */
package net.lanbeno.cally.client;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import net.lanbeno.cally.lib.Util;

public class MainApplication extends Application {
    public static File FILE_DIR = null;
    public static File DATA_DIR = null;
    public static String NAME = "cally";

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    @Override
    public void onCreate() {
        Log.d("*****MainApplication", "create");

        // Catch application exception
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved first so the crash handler can still delegate to it.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandlerApplication());

        super.onCreate();

        // Prepare data directory
        File dir = Environment.getExternalStoragePublicDirectory(NAME);
        DATA_DIR = dir;
        DATA_DIR.mkdirs();

        try {
            // An empty .nomedia file keeps the media scanner out of this directory; a failure to
            // create it is ignored.
            new File(DATA_DIR, ".nomedia").createNewFile();
        } catch (IOException e) { }

        FILE_DIR = new File(DATA_DIR, "file");
        FILE_DIR.mkdirs();
    }


    private class MyUncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // Logs the stack trace and writes it to log.txt, then tries to reboot the device. Without
            // root the reboot returns, and the saved default handler ends the process.
            String error = Util.getStackTrace(e);
            Log.d("*****MainApplication", "error: " + error);
            writeErrorFile(error);

            reboot();
            if (mUncaughtExceptionHandler != null) mUncaughtExceptionHandler.uncaughtException(thread, e);
        }
    }

    private void writeErrorFile(String error) {
        writeFile("log.txt", error);
    }

    /**
     * Recreates the directory itself, so it works even if onCreate has not run. FileOutputStream
     * overwrites the file, so each call leaves only a timestamp line followed by the message.
     * Errors are printed, not thrown.
     */
    public static void writeFile(String filename, String msg) {
        File dir = Environment.getExternalStoragePublicDirectory(NAME);
        dir.mkdirs();
        File file = new File(dir, filename);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            PrintWriter out = new PrintWriter(fos);

            Calendar c = Calendar.getInstance();
            out.println(c.getTime().toString());
            out.println(msg);
            out.flush();
            out.close();

            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reboot() {
        try {
            // waitFor blocks until the su command exits; any failure, such as su being absent, is
            // swallowed.
            Runtime.getRuntime().exec(new String[] {"su", "-c", "reboot"}).waitFor();
        } catch (Exception e) {
        }
    }


    @Override
    public void onTerminate() {
        Log.d("*****MainApplication", "terminate");
        super.onTerminate();
    }
}
