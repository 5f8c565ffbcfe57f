/*
 * Checks LibSocket's wire format and the Util helpers. One Probe writes into an in-memory buffer
 * through send and sendFile, and a second Probe replays that same buffer through run, so the test
 * checks both the framing bytes and the callbacks they set off.
 */
package net.lanbeno.cally.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class LibTest {
    /** Records what it receives: a command with its UTF-8 data, a file with its bytes, a touch. */
    private static class Probe extends LibSocket {
        final List<String> received = new ArrayList<>();

        Probe(DataInputStream in, DataOutputStream out) {
            // No socket here: the sender Probe has only an output stream and the receiver only an
            // input stream.
            super(null, in, out);
        }

        @Override
        protected void onClose() {
            received.add("closed");
        }

        @Override
        protected void onTouch() {
            received.add("touch");
        }

        @Override
        protected void onReceive(String cmd, int size) throws Exception {
            String data = read(size);
            if (cmd.equals("file")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                read(bytes, null);
                data += "=" + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            received.add(cmd + " " + data);
        }
    }

    @Test
    public void libSocketFramesCommandsAndFiles() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        Probe sender = new Probe(null, new DataOutputStream(wire));
        sender.send("call", "번호12");
        sender.send("touch", "");
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), "APK".getBytes(StandardCharsets.UTF_8));
        sender.sendFile(file);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        // Each header is a readUTF string "command:byte count"; "번호12" is two 3-byte Hangul
        // syllables plus two digits, so 8 UTF-8 bytes.
        assertEquals("call:8", in.readUTF());
        byte[] data = new byte[8];
        in.readFully(data);
        assertEquals("번호12", new String(data, StandardCharsets.UTF_8));
        assertEquals("touch:0", in.readUTF());
        // For a file the count is the length of its name, which equals the byte count only because
        // the temp file name is ASCII.
        assertEquals("file:" + file.getName().length(), in.readUTF());

        Probe receiver = new Probe(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())), null);
        receiver.run();
        // "touch" reaches onTouch, not onReceive, which would record "touch " with a trailing
        // space; the end of the stream ends run with onClose, so "closed" comes last.
        assertEquals(List.of("call 번호12", "touch", "file " + file.getName() + "=APK", "closed"), receiver.received);
    }

    @Test
    public void utilHelpers() {
        assertEquals("ABCD-1234-EF", Util.formId("abcd1234ef"));
        // Separators are dropped and letters upper-cased before the groups of four are formed.
        assertEquals("ABCD-1234", Util.formId("ab:cd-12 34"));
        assertEquals("0AF", Util.regularId("0a-xf"));
        assertEquals("", Util.humanReadableBytes(0));
        assertEquals("1023 B", Util.humanReadableBytes(1023));
        // 1536 is 1.5 × 1024; String.format gives the expected text the default locale's decimal
        // separator.
        assertEquals(String.format("%.2f KB", 1.5), Util.humanReadableBytes(1536));
        assertEquals(String.format("%.2f MB", 2.0), Util.humanReadableBytes(2 * 1024 * 1024));
        assertEquals("01:01.23", Util.millis2String(61234));
        // 61234 ms is 1 min 1.234 s, shown to hundredths; 9 ms shows as 00.00, so the fraction is
        // cut off, not rounded.
        assertEquals("00:00.00", Util.millis2String(9));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Util.getSha256("abc"));
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 1000; i++) assertTrue(ids.add(Util.createId()));
        Client client = new Client();
        client.disconn = 42;
        assertEquals(42, new Client(client).disconn);
    }
}
