/*
 * Bridges the Espressif provisioning library to uni-app JavaScript so a device can be put onto a
 * Wi-Fi network over BLE or SoftAP. The calls need this order: initBle creates the library device
 * and registers for connection events; the device is then reached either by startScan and
 * connectDevice (BLE) or by startSoftAp (SoftAP); setPin opens the session, and getScanWifiList
 * and setNet work on the same device from getEspDevice(). Scan results are kept in deviceList and
 * bluetoothDevices so that connectDevice can turn an address back into a BluetoothDevice.
 * Connection outcomes arrive through EventBus in onEvent, which answers the callback stored by the
 * last connect call.
 */
package com.elrivia.zb_esp_set_net_plugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPProvisionManager;
import com.espressif.provisioning.WiFiAccessPoint;
import com.espressif.provisioning.listeners.BleScanListener;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ESPNetModule extends UniModule {
    private String TAG = ESPNetModule.class.getSimpleName();
    /**
     * Scanned devices in the order they were found; connectDevice searches this list by address,
     * so it must come from a scan in the same module instance.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    private ESPProvisionManager provisionManager;
    private int deviceType;
    private int securityMode;
    /**
     * Holds each found BluetoothDevice with its first advertised service UUID, or "" when none is
     * advertised. It removes duplicate scan hits and supplies the UUID that connectBLEDevice
     * needs.
     */
    private HashMap<BluetoothDevice, String> bluetoothDevices = new HashMap<>();
    /**
     * Set by connectDevice and startSoftAp and answered later by onEvent, so only the most recent
     * connect request gets connection results.
     */
    private UniJSCallback connectCallback;

    /**
     * 初始化蓝牙配网
     */
    @UniJSMethod(uiThread = true)
    public void initBle(JSONObject options, UniJSCallback uniJSCallback) {
        Log.e(TAG, "蓝牙初始化");
        // The isRegistered check allows initBle to be called more than once, since EventBus throws
        // if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        deviceType = options.getInteger("deviceType");
        securityMode = options.getInteger("securityMode");
        provisionManager = ESPProvisionManager.getInstance(mUniSDKInstance.getContext());
        //蓝牙
        if (deviceType == 0 && securityMode == 2) {
            // deviceType 0 selects BLE and 1 selects SoftAP, and securityMode 0, 1 or 2 selects
            // the matching security level; for example deviceType 1 with securityMode 2 creates a
            // SoftAP device with SECURITY_2.
            provisionManager.createESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_2);
        } else if (deviceType == 0 && securityMode == 0) {
            provisionManager.createESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_0);
        } else if (deviceType == 0 && securityMode == 1) {
            provisionManager.createESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1);
        } else if (deviceType == 1 && securityMode == 0) { //wifi
            provisionManager.createESPDevice(ESPConstants.TransportType.TRANSPORT_SOFTAP, ESPConstants.SecurityType.SECURITY_0);
        } else if (deviceType == 1 && securityMode == 1) {
            provisionManager.createESPDevice(ESPConstants.TransportType.TRANSPORT_SOFTAP, ESPConstants.SecurityType.SECURITY_1);
        } else if (deviceType == 1 && securityMode == 2) {
            provisionManager.createESPDevice(ESPConstants.TransportType.TRANSPORT_SOFTAP, ESPConstants.SecurityType.SECURITY_2);
        } else {
            // Any other pair, such as deviceType 2, creates no device and answers 1001, so later
            // calls that use getEspDevice() have no device from this call to work on.
            JSONObject failObj = new JSONObject();
            failObj.put("code", 1001);
            failObj.put("message", "初始化失败");
            if (uniJSCallback != null) {
                uniJSCallback.invoke(failObj);
            }
            return;
        }
        //返回结果
        JSONObject resultObj = new JSONObject();
        // Code 0 only means the library device was created; nothing has been scanned or connected
        // yet.
        resultObj.put("code", 0);
        resultObj.put("message", "初始化成功");
        if (uniJSCallback != null) {
            uniJSCallback.invoke(resultObj);
        }
    }

    /**
     * 开始扫描
     */
    @UniJSMethod(uiThread = true)
    public void startScan(final JSONObject options, final UniJSCallback uniJSCallback) {
        // Any exception here, such as calling before initBle has set provisionManager, is answered
        // with 1001, as a scan that could not start.
        try {
            // The prefix is passed unchanged to the library search, which decides which advertised
            // devices are reported.
            String prefix = options.getString("prefix");
            // Both caches are emptied at each scan start, so an address from an earlier scan can
            // no longer be connected unless it is found again.
            deviceList.clear();
            bluetoothDevices.clear();
            // One JSON object is shared by every listener event of this scan; each event
            // overwrites code and message before sending it.
            final JSONObject jsonObject = new JSONObject();
            provisionManager.searchBleEspDevices(prefix, new BleScanListener() {
                @Override
                public void scanStartFailed() {
                    Log.e("TAG", "蓝牙搜索==============>>>>>>>搜索开始失败：");
                    jsonObject.put("code", 1001);
                    jsonObject.put("message", "搜索开始失败");
                    if (uniJSCallback != null) {
                        uniJSCallback.invoke(jsonObject);
                    }
                }

                @Override
                public void onPeripheralFound(BluetoothDevice bluetoothDevice, ScanResult scanResult) {
                    Log.e("TAG", "蓝牙搜索==============>>>>>>>搜索设备：" + bluetoothDevice.getName());
                    // Only the first service UUID is kept; with no UUIDs in the scan record the
                    // empty string is stored and later passed on to connectBLEDevice.
                    String serviceUuid = "";
                    if (scanResult.getScanRecord().getServiceUuids() != null && scanResult.getScanRecord().getServiceUuids().size() > 0) {
                        serviceUuid = scanResult.getScanRecord().getServiceUuids().get(0).toString();
                    }
                    Log.d("TAG", "Add service UUID : " + serviceUuid);
                    //去重
                    if (!bluetoothDevices.containsKey(bluetoothDevice)) {
                        // Reached only on the first sighting of a device, so the JavaScript side
                        // gets each device once per scan even though the scanner may report it
                        // repeatedly.
                        final BleDevice bleDevice = new BleDevice();
                        // The stored name comes from the advertisement record, while the name sent
                        // to JavaScript below comes from the BluetoothDevice.
                        bleDevice.setName(scanResult.getScanRecord().getDeviceName());
                        bleDevice.setAddress(bluetoothDevice.getAddress());
                        bleDevice.setBluetoothDevice(bluetoothDevice);
                        bluetoothDevices.put(bluetoothDevice, serviceUuid);
                        deviceList.add(bleDevice);
                        jsonObject.put("code", 0);
                        jsonObject.put("message", "成功");
                        jsonObject.put("address", bluetoothDevice.getAddress());
                        jsonObject.put("name", bluetoothDevice.getName());
                        if (uniJSCallback != null) {
                            // invokeAndKeepAlive keeps the JavaScript callback usable, so each
                            // later device, and finally the completion or failure, can still reach
                            // the same callback.
                            uniJSCallback.invokeAndKeepAlive(jsonObject);
                        }
                    }
                }

                @Override
                public void scanCompleted() {
                    Log.e("TAG", "蓝牙搜索==============>>>>>>>搜索完成");
                    // Code 1000 uses invoke, which ends the callback; start failure is 1001 and
                    // search failure 1002.
                    jsonObject.put("code", 1000);
                    jsonObject.put("message", "搜索完成");
                    if (uniJSCallback != null) {
                        uniJSCallback.invoke(jsonObject);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e("TAG", "蓝牙搜索==============>>>>>>>搜索失败：" + e.toString());
                    jsonObject.put("code", 1002);
                    jsonObject.put("message", "搜索失败");
                    if (uniJSCallback != null) {
                        uniJSCallback.invoke(jsonObject);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "搜索报错：" + e.toString());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1001);
            jsonObject.put("message", "搜索开始失败");
            if (uniJSCallback != null) {
                uniJSCallback.invoke(jsonObject);
            }
        }
    }

    /**
     * 停止扫描
     */
    @UniJSMethod(uiThread = true)
    public void stopScan(UniJSCallback uniJSCallback) {
        // Requires provisionManager from initBle; unlike startScan there is no try block here, and
        // the callback is never answered.
        provisionManager.stopBleScan();
    }

    /**
     * 通过扫描得到的地址连接设备
     */
    @UniJSMethod(uiThread = true)
    public void connectDevice(JSONObject options, UniJSCallback uniJSCallback) {
        // Stored before the address search, so the callback receives connection events even if the
        // match happens later in the list.
        connectCallback = uniJSCallback;
        String address = options.getString("address");
        // Addresses are compared exactly with equals; when nothing matches the loop ends without
        // connecting and without answering.
        for (int i = 0; i < deviceList.size(); i++) {
            Log.e("TAG", "连接遍历数据：" + deviceList.get(i).getBluetoothDevice().getAddress());
            if (deviceList.get(i).getAddress().equals(address)) {
                // Connects with the BluetoothDevice and the service UUID recorded for it during
                // the scan, through the device created in initBle.
                provisionManager.getEspDevice().connectBLEDevice(deviceList.get(i).getBluetoothDevice(), bluetoothDevices.get(deviceList.get(i).getBluetoothDevice()));
                return;
            }
        }
    }

    /**
     * 连接状态监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceConnectionEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN. The cases follow the comments beside
        // them: 1 connected, 2 failed, 3 disconnected; any other type does nothing.
        switch (event.getEventType()) {
            case 1: //连接成功
                Log.e("TAG", "设备连接=======================》：连接成功");
                //回调
                if (connectCallback != null) {
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("code", 0);
                    resultObj.put("message", "连接成功");
                    if (connectCallback != null) {
                        // Success keeps the callback alive so a later failure or disconnect can
                        // still be reported to the same JavaScript function.
                        connectCallback.invokeAndKeepAlive(resultObj);
                    }
                }
                break;
            case 2: //连接失败
                Log.e("TAG", "设备连接=======================》：连接失败");
                JSONObject resultObjFail = new JSONObject();
                resultObjFail.put("code", 1001);
                resultObjFail.put("message", "连接失败");
                if (connectCallback != null) {
                    // Failure and disconnect use invoke, which ends the callback; a new connect
                    // call must supply a fresh one.
                    connectCallback.invoke(resultObjFail);
                }
                break;
            case 3: //断开连接
                Log.e("TAG", "设备连接=======================》：断开连接");
                //回调
                if (connectCallback != null) {
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("code", 1002);
                    resultObj.put("message", "断开连接");
                    if (connectCallback != null) {
                        connectCallback.invoke(resultObj);
                    }
                }
                break;
        }
    }

    /**
     * 设置PIN
     */
    @UniJSMethod(uiThread = true)
    public void setPin(JSONObject options, final UniJSCallback uniJSCallback) {
        // The PIN is used as the proof of possession, so it has to match what the device expects
        // or initSession reports failure with 1001.
        String pin = options.getString("pin");
        //设置PIN,保证设备和APP端一致
        provisionManager.getEspDevice().setProofOfPossession(pin);
        // Opens the secured session on the device created by initBle; it needs the BLE or SoftAP
        // connection to be made first.
        provisionManager.getEspDevice().initSession(new ResponseListener() {
            @Override
            public void onSuccess(byte[] returnData) {
                Log.e(TAG, "设置PIN:成功");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("message", "成功");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "设置PIN:失败");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1001);
                jsonObject.put("message", "设置失败");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }
        });
    }

    /**
     * 配网
     */
    @UniJSMethod(uiThread = true)
    public void setNet(final JSONObject options, final UniJSCallback uniJSCallback) {
        // The SSID and password are sent unchanged to the device through the session opened
        // earlier.
        String ssid = options.getString("ssid");
        String password = options.getString("password");
        // Exactly one final answer is expected per call: 0 on success, or 1001 to 1005 for the
        // stage that failed.
        provisionManager.getEspDevice().provision(ssid, password, new ProvisionListener() {
            @Override
            public void createSessionFailed(Exception e) {
                Log.e(TAG, "配网数据===============》会话创建失败：" + e.toString());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1001);
                jsonObject.put("message", "会话创建失败");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }

            @Override
            public void wifiConfigSent() {
                // Intermediate step only; the callback is answered later by success or by one of
                // the failure events.
                Log.e(TAG, "配网数据===============》WIFI 配置发送成功");

            }

            @Override
            public void wifiConfigFailed(Exception e) {
                Log.e(TAG, "配网数据===============》WIFI 配置发送失败");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1002);
                jsonObject.put("message", "配置发送失败");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }

            @Override
            public void wifiConfigApplied() {
                // Intermediate step as well, with no answer to JavaScript.
                Log.e(TAG, "配网数据===============》WIFI 配置成功应用到设备上");
            }

            @Override
            public void wifiConfigApplyFailed(Exception e) {
                Log.e(TAG, "配网数据===============》WIFI 配置未能应用到设备上");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1003);
                jsonObject.put("message", "WIFI 配置未能应用到设备上");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }

            @Override
            public void provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason provisionFailureReason) {
                Log.e(TAG, "配网数据===============》发送状态进度：" + provisionFailureReason);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1004);
                // For code 1004 the message holds the failure reason reported by the device
                // instead of fixed text.
                jsonObject.put("message", provisionFailureReason);
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }

            @Override
            public void deviceProvisioningSuccess() {
                Log.e(TAG, "配网数据===============》配网成功");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("message", "成功");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }

            @Override
            public void onProvisioningFailed(Exception e) {
                Log.e(TAG, "配网数据===============》配网失败");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1005);
                jsonObject.put("message", "配网失败");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }
        });
    }

    /**
     * 连接热点
     */
    @UniJSMethod(uiThread = true)
    public void startSoftAp(UniJSCallback uniJSCallback) {
        // Connects to the device created with TRANSPORT_SOFTAP in initBle; the outcome arrives
        // through onEvent, not from this call.
        provisionManager.getEspDevice().connectWiFiDevice();
        // Saved so that onEvent can report the SoftAP connection result the same way as a BLE
        // connection.
        connectCallback = uniJSCallback;
    }

    /**
     * 热点扫描wifi
     */
    @UniJSMethod(uiThread = true)
    public void getScanWifiList(final UniJSCallback uniJSCallback) {
        // Asks the connected device to scan for networks, so it needs a connection and a session
        // from setPin first.
        provisionManager.getEspDevice().scanNetworks(new WiFiScanListener() {
            @Override
            public void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                // The access point list is put into the response as received, without filtering or
                // sorting.
                jsonObject.put("wifiList", wifiList);
                jsonObject.put("message", "成功");
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }

            @Override
            public void onWiFiScanFailed(Exception e) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1001);
                jsonObject.put("message", e.toString());
                if (uniJSCallback != null) {
                    uniJSCallback.invoke(jsonObject);
                }
            }
        });

    }

    @UniJSMethod(uiThread = true)
    public void onDestroy() {
        //清除缓存
        deviceList.clear();
        // Clears both scan caches together so that deviceList and the map of service UUIDs stay in
        // step.
        bluetoothDevices.clear();
        // Unregistering stops onEvent from receiving connection events after destruction; initBle
        // registers again if it is called later.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
