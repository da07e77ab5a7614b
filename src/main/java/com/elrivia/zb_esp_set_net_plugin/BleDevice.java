/*
 * Plain holder that pairs a scanned device's name and address with the BluetoothDevice it came
 * from, with no checks on the values set.
 */
package com.elrivia.zb_esp_set_net_plugin;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by a Bluetooth LE scan.
 */
public class BleDevice {
    private String name;
    private String address;
    private BluetoothDevice bluetoothDevice;

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
