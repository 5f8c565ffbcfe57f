/*
 * Stand-in for usb-serial-for-android's UsbSerialPort: a serial port on the first interface of the
 * device that has a bulk IN and a bulk OUT endpoint, set up with the vendor requests of the CP210x
 * bridges (the call-button receiver's 0x10C4:0xEA60). Writes go out with bulkTransfer; reads come
 * in through a UsbRequest on the IN endpoint, one byte a request (Robolectric's USB completes a
 * request only once its whole buffer is filled), gathered by a reader thread.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    // CP210x vendor requests: enable the interface, set the baud rate, set the line control.
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_BAUDRATE = 0x1E;
    private static final int SET_LINE_CTL = 0x03;

    /** A pause this long after a byte ends what a read returns. */
    private static final int GAP_MILLIS = 20;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest request;
    private final BlockingQueue<Integer> received = new LinkedBlockingQueue<>();
    private volatile boolean open;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        UsbEndpoint inEndpoint = null;
        for (int i = 0; i < device.getInterfaceCount() && inEndpoint == null; i++) {
            UsbInterface itf = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < itf.getEndpointCount(); e++) {
                UsbEndpoint ep = itf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (in != null && out != null && connection.claimInterface(itf, true)) {
                dataInterface = itf;
                inEndpoint = in;
                outEndpoint = out;
            }
        }
        if (inEndpoint == null) throw new IOException("No bulk interface could be claimed");
        request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) throw new IOException("UsbRequest failed");
        this.connection = connection;
        control(IFC_ENABLE, 1, null);
        open = true;
        new Thread(this::receive, "UsbSerialPort").start();
    }

    private void receive() {
        ByteBuffer one = ByteBuffer.allocate(1);
        while (open) {
            one.clear();
            if (!request.queue(one) || connection.requestWait() != request) break;
            if (one.position() == 1) received.add(one.get(0) & 0xff);
        }
        open = false;
        received.add(-1);
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] baud = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
        control(SET_BAUDRATE, 0, baud);
        // Line control: word length in bits 8-15, parity in 4-7, stop bits in 0-3 (0 = one, 2 = two).
        control(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | (stopBits == STOPBITS_1 ? 0 : 2), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value, dataInterface.getId(),
                data, length, 1000) < 0) {
            throw new IOException("Control request " + request + " failed");
        }
    }

    /** What arrived within timeout milliseconds, 0 when nothing did, -1 once the device is gone. */
    public int read(byte[] dest, int timeout) throws IOException {
        int n = 0;
        try {
            Integer b = received.poll(timeout, TimeUnit.MILLISECONDS);
            while (b != null && b >= 0 && n < dest.length) {
                dest[n++] = (byte) (int) b;
                if (n < dest.length) b = received.poll(GAP_MILLIS, TimeUnit.MILLISECONDS);
            }
            if (b != null && b < 0) {
                received.add(-1);
                if (n == 0) return -1;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return n;
    }

    public int write(byte[] src, int timeout) throws IOException {
        int n = connection.bulkTransfer(outEndpoint, src, src.length, timeout);
        if (n < 0) throw new IOException("Write failed");
        return n;
    }

    public void close() throws IOException {
        open = false;
        request.close();
        try {
            control(IFC_ENABLE, 0, null);
        } finally {
            connection.releaseInterface(dataInterface);
            connection.close();
        }
    }
}
