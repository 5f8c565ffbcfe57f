/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (the library is served by no registry
 * here): a small working replacement on Android's USB API, with only what SerialDevice calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** One driver for each attached device; SerialDevice picks the one it knows by VID and PID. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }
}
