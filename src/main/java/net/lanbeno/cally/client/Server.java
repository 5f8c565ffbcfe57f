/*
 * Runs one background thread that keeps a socket to the cally server open and reconnects after any
 * failure. Each pass of run() reads "host:port" from the preferences, connects, sends this
 * client's JSON under "client", then lets the Connection read commands until it ends; failures are
 * logged and retried three seconds later until close() is called. Incoming "client" and "waits"
 * payloads are parsed, stored under their locks and then passed to OverlayService, and a "file" is
 * written into the app's file folder and handed on as an update. Outgoing calls and cancels go
 * through a single-thread executor to whichever connection is current when the task runs.
 */
package net.lanbeno.cally.client;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanbeno.cally.lib.Client;
import net.lanbeno.cally.lib.InitObject;
import net.lanbeno.cally.lib.LibSocket;
import net.lanbeno.cally.lib.Log;
import net.lanbeno.cally.lib.Util;
import net.lanbeno.cally.lib.Waits;

/**
 * Keeps the connection to the cally server until closed: connects, says who this client is, hands
 * what the server sends to OverlayService, and after a drop connects again.
 */
public class Server extends Thread {
    /** The cally server's "host:port", in the "ntt" preferences. */
    public static final String PREF_SERVER = "server";
    public static final String DEFAULT_SERVER = "localhost:9520";
    private static final long RETRY_MILLIS = 3000;

    private final OverlayService service;
    private final Gson gson = new Gson();
    // Socket writes stay off the UI thread, in the order they were asked for.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Set once by close(); volatile so that the loop, send() and the connecting step see it from
     * other threads.
     */
    private volatile boolean closed;
    /**
     * Null between attempts; close() and the send tasks read it once into a local, since it may be
     * cleared at any moment.
     */
    private volatile Connection connection;

    public Server(OverlayService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (!closed) {
            // Read anew on each attempt, so a changed server setting takes effect at the next
            // reconnect. A value without ":port" makes address[1] throw, which the catch logs
            // before the retry.
            String[] address = service.getSharedPreferences("ntt", Context.MODE_PRIVATE)
                    .getString(PREF_SERVER, DEFAULT_SERVER).split(":");
            try {
                connection = new Connection(new Socket(address[0], Integer.parseInt(address[1])));
                // Closed while connecting: close() found no connection to close.
                if (closed) {
                    connection.close();
                    break;
                }
                M.getIp(service);
                String hello;
                // Built under the same lock that onReceive holds when it replaces the stored
                // client.
                synchronized (M.CLIENT.lock) {
                    hello = gson.toJson(M.CLIENT.client);
                }
                // Sent before any command is read, so the server learns who this is first.
                connection.send("client", hello);
                // Returns or throws when the link ends; either way the loop clears the connection
                // and tries again.
                connection.run();
            } catch (Exception e) {
                Log.out(e);
            }
            // Until the next connection is in place, queued send tasks find null and write
            // nothing.
            connection = null;
            // No wait once closed, so the loop ends at once.
            if (!closed) Util.sleep(RETRY_MILLIS);
        }
    }

    public void close() {
        // Set before anything is torn down, so that a connect still in progress closes itself and
        // the loop stops.
        closed = true;
        sender.shutdown();
        Connection c = connection;
        if (c != null) c.close();
        interrupt();
    }

    public void sendCall(String number) {
        send("call", number);
    }

    public void sendCancel(String number) {
        send("cancel", number);
    }

    /**
     * The task reads the connection when it runs, not when it is queued, so a call made during a
     * drop is lost rather than held for the next connection.
     */
    private void send(String cmd, String data) {
        if (closed) return;
        sender.execute(() -> {
            Connection c = connection;
            if (c != null) c.send(cmd, data);
        });
    }

    private <T extends InitObject> T parse(String json, Class<T> type) {
        T object = gson.fromJson(json, type);
        // Each parsed object gets init() before it is stored or handed on.
        object.init();
        return object;
    }

    private class Connection extends LibSocket {
        Connection(Socket socket) throws IOException {
            super(socket, new DataInputStream(new BufferedInputStream(socket.getInputStream())),
                    new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
        }

        @Override
        protected void onClose() {
            service.onDisConnected();
        }

        @Override
        protected void onReceive(String cmd, int size) throws Exception {
            switch (cmd) {
                case "client":
                    Client client = parse(read(size), Client.class);
                    synchronized (M.CLIENT.lock) {
                        M.CLIENT.client = client;
                    }
                    service.onConnected(client);
                    break;
                case "waits":
                    Waits waits = parse(read(size), Waits.class);
                    synchronized (M.WAITS.lock) {
                        M.WAITS.waits = waits;
                    }
                    service.onUpdateWaits(waits);
                    break;
                case "file":
                    // The size-byte payload is the file name, resolved under FILE_DIR; the content
                    // then follows and read(os, null) copies it into the file.
                    File file = new File(MainApplication.FILE_DIR, read(size));
                    try (OutputStream os = new FileOutputStream(file)) {
                        read(os, null);
                    }
                    service.onUpdateApk(file);
                    break;
                default:
                    // The payload of an unknown command is still read, so the next command starts
                    // at the right place in the stream.
                    read(size);
            }
        }
    }
}
