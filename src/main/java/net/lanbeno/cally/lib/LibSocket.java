/*
 * Runs one socket connection on its own thread with a framed protocol. A text message is a
 * writeUTF header "cmd:byteCount" followed by that many UTF-8 bytes. A stream or file body is a
 * long length followed by raw bytes. run drives onLoop, which starts a keep-alive thread and hands
 * each non-touch header's name and count to the subclass's onReceive; read(size) then consumes
 * that payload. Sends are synchronized so the keep-alive thread and other callers never interleave
 * frames, and every ending path goes through close, which fires onClose at most once.
 */
package net.lanbeno.cally.lib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class LibSocket extends Thread {

    protected Socket socket = null;
    protected DataInputStream in = null;
    protected DataOutputStream out = null;

    /**
     * The streams arrive already open; close shuts them together with the socket.
     */
    public LibSocket(Socket socket, DataInputStream in, DataOutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            Log.out("(LibSocket " + toString() + " start)");
            onLoop();
        }
        catch (Exception e) {
            Log.out("(LibSocket " + toString() + " error)");
            Log.out(e);
            onLoopError(e);
        }
        finally {
            Log.out("(LibSocket " + toString() + " close)");
            // Reached on normal exit and on error alike, so every way the loop ends runs close.
            close();
        }
    }

    /**
     * After close nulls socket, later log lines show "LibSocket" instead of the remote address.
     */
    public String toString() {
        if (socket != null) {
            return socket.getRemoteSocketAddress().toString();
        }
        else {
            return "LibSocket";
        }
    }

    /**
     * Guards only onClose; the stream closing above repeats on each call but is null-checked.
     */
    private boolean closed = false;
    public void close() {
        try { if (in != null) { in.close(); } } catch (Exception e) { Log.out(e); }
        finally { in = null; }
        try { if (out != null) { out.close(); } } catch (Exception e) { Log.out(e); }
        finally { out = null; }
        try { if (socket != null) { socket.close(); } } catch (Exception e) { Log.out(e); }
        finally { socket = null; }
        // Synchronized test-and-set on closed, so concurrent closes from the loop, the keep-alive
        // thread or a failed send run onClose just once.
        synchronized(this) {
            try { if (!closed) {
                closed = true;
                onClose();
            } }
            catch (Exception e) {
                Log.out(e);
            }
        }
    }

    protected abstract void onClose() throws Exception;
    protected void onLoopError(Throwable t) {
    }

    protected void onLoop() throws Exception {
        startTouch();
        // closed is checked only between reads. A close from another thread usually makes readUTF
        // throw instead, and the loop then ends through run's catch.
        while (!closed) {
            String command = in.readUTF();
            Log.out("(LibSocket " + toString() + " RX cmd) " + command);
            if (command.length() == 0) {
                continue;
            }
            // Header "name:6" gives cs = [name, 6]. "touch:0" goes to onTouch with no payload,
            // because send writes no bytes for empty data.
            String[] cs = command.split(":");
            if (cs[0].equals("touch")) {
                onTouch();
            }
            else {
                // The subclass must consume exactly this many bytes before returning, or the next
                // readUTF parses payload bytes as a header.
                onReceive(cs[0], Integer.parseInt(cs[1]));
            }
        }
    }

    protected void onTouch() throws Exception {}
    /**
     * Keep-alive: about every 60 seconds it sends "touch:0". It checks closed each second, so a
     * close stops it within about a second.
     */
    private void startTouch() {
        new Thread(() -> {
            while (!closed) {
                for (int i=0; i<60; i++) {
                    try { Thread.sleep(1000); } catch (Exception e) {}
                    if (closed) {
                        break;
                    }
                }
                if (!closed) {
                    send("touch", "");
                }
            }
        }).start();
    }
    protected abstract void onReceive(String cmd, int size) throws Exception;

    /**
     * Reads the UTF-8 payload that follows a header. For example, size 3145728 read in full 1 MiB
     * chunks logs 33%, 66% and 100%.
     */
    protected String read(int size) throws Exception {
        if (size < 0) {
            throw new IOException("Invalid data size: " + size);
        }
        if (size == 0) {
            return "";
        }
        // Caps the read buffer at 1 MiB; the ByteArrayOutputStream still grows to the full size.
        byte[] bytes = new byte[Math.min(size, 1*1024*1024)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
        long read = 0;
        while (read < size) {
            // Never requests more than the remaining bytes, so the next frame's header stays
            // unread.
            int r = in.read(bytes, 0, (int) Math.min(bytes.length, size - read));
            if (r < 0) {
                throw new EOFException();
            }
            bos.write(bytes, 0, r);
            read += r;
            Log.out("(LibSocket " + toString() + " RX dat) " + read * 100 / size + "%");
        }
        String data = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        Log.out("(LibSocket " + toString() + " RX dat) " + data);
        return data;
    }

    public interface Progress {
        void onProgress(float p);
    }
    protected void read(OutputStream os, Progress p) throws Exception {
        // The 8-byte length written by send(long, InputStream, Progress) comes before the raw
        // bytes.
        long size = in.readLong();
        if (size == 0) {
            return;
        }
        byte[] bytes = new byte[1*1024*1024];
        long read = 0;
        float progress = 0;
        while (read < size) {
            // Chunks go straight to os, so at most one 1 MiB buffer is held, and p receives a
            // percent from 0 to 100.
            int r = in.read(bytes, 0, (int) Math.min(bytes.length, size - read));
            os.write(bytes, 0, r);
            read += r;
            progress = (float) read * 100 / size;
            if (p != null) {
                p.onProgress(progress);
            }
            Log.out("(LibSocket " + toString() + " RX dat) " + r + " / " + progress + " %");
        }
    }

    /**
     * The header count is the UTF-8 byte length, not the char count: "é" is one char but sends
     * "cmd:2".
     */
    public synchronized void send(String cmd, String data) {
        try {
            byte data8[] = data.getBytes(StandardCharsets.UTF_8);
            String command = cmd + ":" + data8.length;
            out.writeUTF(command);
            Log.out("(LibSocket " + toString() + " TX cmd) " + command);
            out.flush();

            // Empty data sends only the header, which matches read(0) returning "" without
            // touching the stream.
            if (data.isEmpty()) {
                return;
            }
            out.write(data8);
            Log.out("(LibSocket " + toString() + " TX dat) " + data);
            out.flush();
        }
        catch (IOException e) {
            // A write failure closes the connection and is not rethrown; callers see it only
            // through onClose.
            close();
            Log.out(e);
        }
    }

    public synchronized void send(long size, InputStream is, Progress p) {
        try {
            // The length goes first so the receiving read(OutputStream, Progress) knows where the
            // body ends.
            out.writeLong(size);
            out.flush();
            if (size == 0) {
                return;
            }
            byte[] bytes = new byte[1*1024*1024];
            long read = 0;
            float progress = 0;
            while (read < size) {
                int r = is.read(bytes);
                out.write(bytes, 0, r);
                read += r;
                progress = (float) read * 100 / size;
                if (p != null) {
                    p.onProgress(progress);
                }
                Log.out("(LibSocket " + toString() + " TX dat) " + r + " / " + progress + " %");
            }
            out.flush();
        }
        catch (IOException e) {
            close();
            Log.out(e);
        }
    }

    /**
     * The nested send calls re-enter this same monitor, so the name header and the length-prefixed
     * body go out back to back with no other frame between them.
     */
    public synchronized void sendFile(String cmd, File file) throws Exception {
        int size = (int) file.length();
        try (
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file), 1*1024*1024);
        ) {
            send(cmd, file.getName());
            send(size, is, null);
        }
        catch (Exception e) {
            Log.out(e);
            throw e;
        }
    }

    /**
     * Same as the method above, with the fixed command "file".
     */
    public synchronized void sendFile(File file) throws Exception {
        int size = (int) file.length();
        try (
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file), 1*1024*1024);
        ) {
            send("file", file.getName());
            send(size, is, null);
        }
        catch (Exception e) {
            Log.out(e);
            throw e;
        }
    }

}
