/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver: a device with its one serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * Always one port per device, unlike the library's drivers.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort(device));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
