/*
 * Checks the app's USB serial reading of call-button frames from end to end. A USB device with one
 * bulk in and one bulk out endpoint is plugged in with permission and the app is started against a
 * local server. The test then writes bytes into the shadow connection as the receiver would and
 * reads the app's acknowledgements back. Frames with a wrong checksum or another PN are dropped,
 * split and joined frames are all read, GN's top bit turns a call into a cancel, and ending the
 * overlay stops the reader. Outcomes are read from the overlay's listed waits, polled through
 * device.until.
 */
package net.lanbeno.cally.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.View;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import net.lanbeno.cally.stub.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The call-button receiver on USB serial, through the overlay and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SerialDeviceTest {
    private final Device device = new Device();
    private StandInServer server;
    private ShadowUsbDeviceConnection receiver;

    @After
    public void close() throws Exception {
        device.close();
        server.close();
    }

    /** Plugs the receiver in (with permission), starts the app and waits until its port is open. */
    private void plugAndStart(int pn, int gn) throws Exception {
        // PN and GN are stored before launch, so the serial reader starts with them.
        device.app.getSharedPreferences("ntt", Context.MODE_PRIVATE).edit().putInt("pn", pn).putInt("gn", gn).commit();
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new UsbInterface[] {data});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs",
                "CP2102", "1.0", new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // true grants permission, so no permission request stands between launch and opening the
        // port.
        shadowOf((UsbManager) device.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        // Port 0 here; serve reads the actual port back with getPort.
        server = new StandInServer(0, null);
        server.start();
        device.serve(server);
        device.launch();
        Object serial = Device.field(device.service(OverlayService.class), "serial");
        // The reader's private ok flag turns true once the port is open; until polls it for up to
        // ten seconds.
        assertTrue(device.until(() -> (boolean) Device.field(serial, "ok")));
        // The shadow of the app's own connection: writeIncomingData feeds bytes to the app, and
        // getOutgoingDataStream yields what the app wrote.
        receiver = Shadow.extract((UsbDeviceConnection) Device.field(Device.field(serial, "port"), "connection"));
    }

    /** A frame as the receiver sends it: ver 3, flag 1, length, command, model, firmware, PN, GN, button, number, checksum. */
    static byte[] frame(int command, int pn, int gn, int button, String number) {
        // Bytes 2, 6 to 9 and 13 stay zero; byte 3 holds the length, 20.
        byte[] f = new byte[20];
        f[0] = 3;
        f[1] = 1;
        f[3] = (byte) f.length;
        // The command goes in big-endian: 0xA507 puts 0xA5 in byte 4 and 0x07 in byte 5.
        f[4] = (byte) (command >> 8);
        f[5] = (byte) command;
        f[10] = (byte) pn;
        f[11] = (byte) gn;
        f[12] = (byte) button;
        // Exactly five ASCII characters land in bytes 14 to 18; a shorter number would make
        // arraycopy throw.
        System.arraycopy(number.getBytes(StandardCharsets.US_ASCII), 0, f, 14, 5);
        // Byte 19 ends as minus the sum of the others, so all twenty bytes add up to zero modulo
        // 256.
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] -= f[i];
        return f;
    }

    private void assertAck(int command) throws Exception {
        // readFully blocks until the app has written all eight bytes of one ack.
        byte[] ack = new byte[8];
        new DataInputStream(receiver.getOutgoingDataStream()).readFully(ack);
        // Only the command's low byte comes back: 0xA507 is acked with 0x07 in byte 5, and byte 7
        // carries the same zero-sum checksum.
        byte[] expected = {3, 1, 0, 8, (byte) 0xC5, (byte) command, 0, 0};
        for (int i = 0; i < 7; i++) expected[7] -= expected[i];
        assertArrayEquals(expected, ack);
    }

    @Test
    public void buttonCallsAndTopBitOfGnCancels() throws Exception {
        plugAndStart(1, 1);
        receiver.writeIncomingData(frame(0xA507, 1, 1, 1, "00042"));
        assertAck(0x07);
        assertTrue(device.until(() -> device.waits().equals(Collections.singletonList("42"))));
        // GN 0x81 is group 1 with the top bit set, which takes 42 off the list.
        receiver.writeIncomingData(frame(0xA507, 1, 0x81, 1, "00042"));
        assertAck(0x07);
        assertTrue(device.until(() -> device.waits().isEmpty()));
    }

    @Test
    public void framesForOthersOrBrokenAreDropped() throws Exception {
        plugAndStart(1, 1);
        byte[] broken = frame(0xA507, 1, 1, 1, "00011");
        // Raising the checksum byte by one breaks the zero sum.
        broken[19]++;
        receiver.writeIncomingData(broken);
        SystemClock.sleep(2000); // Robolectric's pipe hands bytes on within a second: one frame a read
        receiver.writeIncomingData(frame(0xA501, 0, 0, 0, "00000"));
        assertAck(0x01); // the broken frame got none
        // PN 2 differs from the stored PN 1, so this frame is acked but not listed.
        receiver.writeIncomingData(frame(0xA507, 2, 1, 1, "00022"));
        assertAck(0x07);
        receiver.writeIncomingData(frame(0xA507, 1, 1, 1, "00033"));
        assertAck(0x07);
        assertTrue(device.until(() -> device.waits().equals(Collections.singletonList("33"))));
    }

    @Test
    public void splitAndJoinedFramesAreAllRead() throws Exception {
        plugAndStart(1, 1);
        byte[] first = frame(0xA507, 1, 1, 1, "00051");
        // 38 bytes: the first frame's bytes 2 to 19 fill 0 to 17, then the second frame overwrites
        // the zero padding at 18 to 37.
        byte[] rest = Arrays.copyOfRange(first, 2, 40); // the rest of the first frame, then a second
        System.arraycopy(frame(0xA507, 1, 1, 1, "00052"), 0, rest, 18, 20);
        receiver.writeIncomingData(Arrays.copyOf(first, 2));
        SystemClock.sleep(2000); // a read of its own
        receiver.writeIncomingData(rest);
        assertTrue(device.until(() -> device.waits().equals(Arrays.asList("51", "52"))));
        assertAck(0x07);
        assertAck(0x07);
    }

    @Test
    public void stopClosesThePort() throws Exception {
        plugAndStart(1, 1);
        Object serial = Device.field(device.service(OverlayService.class), "serial");
        Thread reader = (Thread) Device.field(serial, "rwThread");
        View title = device.overlay().findViewById(R.id.title);
        // Ten title clicks, as when opening the settings, end the overlay; the reader thread must
        // then stop and the port be cleared.
        for (int i = 0; i < 10; i++) title.performClick();
        assertTrue(device.until(() -> !reader.isAlive()));
        assertNull(Device.field(serial, "port"));
    }

    @Test
    public void groupAboveFifteenIsCalled() throws Exception {
        // GN 20 is below 0x80, so the top-bit cancel does not apply and the number is called.
        plugAndStart(200, 20);
        receiver.writeIncomingData(frame(0xA507, 200, 20, 1, "00020"));
        assertAck(0x07);
        assertTrue(device.until(() -> device.waits().equals(Arrays.asList("20"))));
    }
}
