/*
 * Stand-in for the cally server, which is not to be had here: a small program on LibSocket and
 * Gson that listens on this machine (loopback) for overlay clients. It answers a client's "client"
 * with that client's record (the lib's default Custom, layout 0) and the waiting list; keeps one
 * waiting list, where "call" adds a number (once) and makes it now and "cancel" removes it and
 * clears now, and sends "waits" to every client after each change. Given a file, it sends it to
 * each client after its hello (the update push).
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=net.lanbeno.cally.stub.StandInServer -Dexec.arguments=PORT[,FILE]
 */
package net.lanbeno.cally.stub;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lanbeno.cally.lib.Client;
import net.lanbeno.cally.lib.Custom;
import net.lanbeno.cally.lib.LibSocket;
import net.lanbeno.cally.lib.Log;
import net.lanbeno.cally.lib.Waits;

public class StandInServer extends Thread {
    private final ServerSocket serverSocket;
    private final File update;
    private final Gson gson = new Gson();
    private final Waits waits = new Waits();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free one. */
    public StandInServer(int port, File update) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.update = update;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Peer peer = new Peer(serverSocket.accept());
                peers.add(peer);
                peer.start();
            }
        } catch (IOException e) {
            Log.out("(StandInServer closed)");
        }
    }

    /** Stops listening and drops every client. */
    public void close() throws IOException {
        serverSocket.close();
        for (Peer peer : peers) peer.close();
    }

    private void sendWaits() {
        String json;
        synchronized (waits) {
            json = gson.toJson(waits);
        }
        for (Peer peer : peers) peer.send("waits", json);
    }

    private class Peer extends LibSocket {
        Peer(Socket socket) throws IOException {
            super(socket, new DataInputStream(new BufferedInputStream(socket.getInputStream())),
                    new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
        }

        @Override
        protected void onClose() {
            peers.remove(this);
        }

        @Override
        protected void onReceive(String cmd, int size) throws Exception {
            String data = read(size);
            switch (cmd) {
                case "client":
                    Client client = gson.fromJson(data, Client.class);
                    client.custom = new Custom();
                    client.layout = 0;
                    send("client", gson.toJson(client));
                    Waits hello;
                    synchronized (waits) {
                        hello = new Waits(waits);
                    }
                    hello.now = "";
                    send("waits", gson.toJson(hello));
                    if (update != null) sendFile(update);
                    break;
                case "call":
                    synchronized (waits) {
                        if (!waits.list.contains(data)) waits.list.add(data);
                        waits.now = data;
                    }
                    sendWaits();
                    break;
                case "cancel":
                    synchronized (waits) {
                        waits.list.remove(data);
                        waits.now = "";
                    }
                    sendWaits();
                    break;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 9520,
                args.length > 1 ? new File(args[1]) : null);
        Log.out("(StandInServer listening on port " + server.getPort() + ")");
        server.run();
    }
}
