// Stand-in for Espressif's provisioning library and the ESP devices it finds: the devices are
// read from stubs/esp-devices.json, or from the file that the system property esp.devices names,
// and a Bluetooth LE scan reports them on the main looper.
package com.espressif.provisioning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.espressif.provisioning.listeners.BleScanListener;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ESPProvisionManager {
    private static final long REPORT_INTERVAL_MS = 1000;
    private static final long SCAN_DURATION_MS = 5000;
    private static ESPProvisionManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object scanToken = new Object();
    private ESPDevice espDevice;
    private BleScanListener scanListener;

    /**
     * This stub ignores the context and only keeps a single instance, whereas the public library
     * uses the context it is given.
     */
    public static synchronized ESPProvisionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ESPProvisionManager();
        }
        return instance;
    }

    /** The stand-in devices, each a JSON object as the devices file holds it. */
    static List<JSONObject> devices() throws IOException {
        String path = System.getProperty("esp.devices", "stubs/esp-devices.json");
        return JSON.parseArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), JSONObject.class);
    }

    public ESPDevice createESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        espDevice = new ESPDevice(transportType, securityType);
        return espDevice;
    }

    public ESPDevice getEspDevice() {
        return espDevice;
    }

    /**
     * No radio scan runs in this stub. BLE devices from the devices file whose names start with
     * the prefix are reported one per second on the main looper, and the scan ends after five
     * seconds. The public library instead starts a real Bluetooth LE scan.
     */
    public void searchBleEspDevices(String prefix, BleScanListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.scanStartFailed();
            return;
        }
        List<JSONObject> found = new ArrayList<>();
        try {
            for (JSONObject device : devices()) {
                if ("ble".equals(device.getString("transport")) && device.getString("name").startsWith(prefix)) {
                    found.add(device);
                }
            }
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        stopBleScan();
        scanListener = listener;
        for (int i = 0; i < found.size(); i++) {
            JSONObject device = found.get(i);
            handler.postDelayed(() -> report(adapter, device), scanToken, (i + 1) * REPORT_INTERVAL_MS);
        }
        handler.postDelayed(this::stopBleScan, scanToken, SCAN_DURATION_MS);
    }

    private void report(BluetoothAdapter adapter, JSONObject device) {
        String name = device.getString("name");
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.getString("address"));
        Shadows.shadowOf(bluetoothDevice).setName(name);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(name, UUID.fromString(device.getString("serviceUuid"))));
        scanListener.onPeripheralFound(bluetoothDevice, new ScanResult(bluetoothDevice, record, -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** Advertising data: the complete local name (0x09) and the 128-bit service UUID (0x07, little-endian). */
    private static byte[] advertisement(String name, UUID serviceUuid) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(nameBytes.length + 1);
        data.write(0x09);
        data.write(nameBytes, 0, nameBytes.length);
        data.write(17);
        data.write(0x07);
        data.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits()).array(), 0, 16);
        return data.toByteArray();
    }

    public void stopBleScan() {
        if (scanListener == null) {
            return;
        }
        handler.removeCallbacksAndMessages(scanToken);
        BleScanListener listener = scanListener;
        scanListener = null;
        listener.scanCompleted();
    }
}
