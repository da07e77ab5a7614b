// Stand-in for Espressif's provisioning library and the ESP device it talks to: connects to a
// device of the devices file (see ESPProvisionManager), checks its proof of possession, lists the
// networks it sees and takes Wi-Fi credentials that match one of them.
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ESPDevice {
    private static final int CONNECTED = 1;
    private static final int CONNECTION_FAILED = 2;
    private static final int DISCONNECTED = 3;

    private final ESPConstants.TransportType transportType;
    private final ESPConstants.SecurityType securityType;
    private JSONObject connectedDevice;
    private String proofOfPossession;
    private boolean sessionEstablished;

    ESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        this.transportType = transportType;
        this.securityType = securityType;
    }

    /**
     * This stub opens no Bluetooth link: it looks the address and service UUID up in the devices
     * file, whereas the public library connects to the device over Bluetooth LE.
     */
    public void connectBLEDevice(BluetoothDevice bluetoothDevice, String serviceUuid) {
        connect(ESPConstants.TransportType.TRANSPORT_BLE, "ble", bluetoothDevice.getAddress(), serviceUuid);
    }

    public void connectWiFiDevice() {
        connect(ESPConstants.TransportType.TRANSPORT_SOFTAP, "softap", null, null);
    }

    /** Connects to the first device of that transport (and address and service UUID, when given); the answer comes later. */
    private void connect(ESPConstants.TransportType transport, String transportName, String address, String serviceUuid) {
        connectedDevice = null;
        sessionEstablished = false;
        try {
            for (JSONObject device : ESPProvisionManager.devices()) {
                if (transport == transportType && transportName.equals(device.getString("transport"))
                        && (address == null || address.equals(device.getString("address")))
                        && (serviceUuid == null || serviceUuid.equalsIgnoreCase(device.getString("serviceUuid")))) {
                    connectedDevice = device;
                    break;
                }
            }
        } catch (Exception e) {
            // An unreadable devices file leaves nothing to connect to.
        }
        post(connectedDevice != null ? CONNECTED : CONNECTION_FAILED);
    }

    private static void post(int eventType) {
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new DeviceConnectionEvent(eventType)));
    }

    public void setProofOfPossession(String proofOfPossession) {
        this.proofOfPossession = proofOfPossession;
    }

    /**
     * Here the session is just a comparison of the stored proof of possession with the file's pop
     * field; the public library runs a security handshake with the device.
     */
    public void initSession(ResponseListener listener) {
        sessionEstablished = false;
        if (connectedDevice == null) {
            listener.onFailure(new IllegalStateException("No device connected"));
        } else if (securityType != ESPConstants.SecurityType.SECURITY_0
                && !connectedDevice.getString("pop").equals(proofOfPossession)) {
            listener.onFailure(new SecurityException("Wrong proof of possession"));
        } else {
            sessionEstablished = true;
            listener.onSuccess(connectedDevice.getString("name").getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<JSONObject> networks() {
        return connectedDevice.getJSONArray("networks").toJavaList(JSONObject.class);
    }

    /**
     * In this stub the networks come from the devices file, not from a scan that the device runs.
     */
    public void scanNetworks(WiFiScanListener listener) {
        if (!sessionEstablished) {
            listener.onWiFiScanFailed(new IllegalStateException("Session is not established"));
            return;
        }
        ArrayList<WiFiAccessPoint> wifiList = new ArrayList<>();
        for (JSONObject network : networks()) {
            wifiList.add(new WiFiAccessPoint(network.getString("ssid"), network.getIntValue("rssi")));
        }
        listener.onWifiListReceived(wifiList);
    }

    /**
     * The stub checks the SSID and passphrase and decides the outcome locally from the devices
     * file; the public library sends the credentials to the device and reports what the device
     * answers.
     */
    public void provision(String ssid, String passphrase, ProvisionListener listener) {
        if (!sessionEstablished) {
            listener.createSessionFailed(new IllegalStateException("Session is not established"));
            return;
        }
        String password = passphrase == null ? "" : passphrase;
        if (ssid == null || ssid.isEmpty() || ssid.getBytes(StandardCharsets.UTF_8).length > 32
                || password.getBytes(StandardCharsets.UTF_8).length > 64) {
            listener.wifiConfigFailed(new IllegalArgumentException("SSID must be 1 to 32 bytes and passphrase at most 64"));
            return;
        }
        listener.wifiConfigSent();
        listener.wifiConfigApplied();
        JSONObject network = null;
        for (JSONObject candidate : networks()) {
            if (ssid.equals(candidate.getString("ssid"))) {
                network = candidate;
            }
        }
        if (network == null) {
            listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
        } else if (!password.equals(network.getString("password"))) {
            listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
        } else {
            // The device leaves provisioning mode and drops the connection.
            sessionEstablished = false;
            connectedDevice = null;
            listener.deviceProvisioningSuccess();
            post(DISCONNECTED);
        }
    }
}
