// Stand-in for Espressif's provisioning library: one Wi-Fi network that a device sees.
package com.espressif.provisioning;

public class WiFiAccessPoint {
    private final String wifiName;
    private final int rssi;

    public WiFiAccessPoint(String wifiName, int rssi) {
        this.wifiName = wifiName;
        this.rssi = rssi;
    }

    public String getWifiName() {
        return wifiName;
    }

    public int getRssi() {
        return rssi;
    }
}
