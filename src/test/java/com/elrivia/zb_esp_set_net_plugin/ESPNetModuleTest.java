/*
 * Tests the module end to end against the stub provisioning library under Robolectric, building it
 * with ProvisionExample.load as the host would. The helpers chain: init destroys any earlier
 * module, loads a fresh one and calls initBle. connect runs init, a six-second scan and
 * connectDevice on the first PROV_ address, so later steps start out connected. Replies are
 * compared as sequences of codes: 0 for success, 1000 when a scan ends, 1001 for a call that is
 * out of order or not supported, 1002 when provisioning drops the link, and 1004 for a failure
 * reported by the device. Virtual time on the main looper only moves when a test calls idle, so
 * delayed stub work runs only then.
 */
package com.elrivia.zb_esp_set_net_plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.espressif.provisioning.DeviceConnectionEvent;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ESPNetModuleTest {
    /**
     * The address of the first PROV_ device in the devices file; startScan checks that the first
     * scan reply carries it.
     */
    private static final String FIRST = "{address:'24:0A:C4:1A:2B:3C'}";
    private ESPNetModule module;

    /** Records a copy of each reply the module gives to one JS callback, as the JS side sees it. */
    static class Replies implements UniJSCallback {
        final List<JSONObject> got = new ArrayList<>();

        public void invoke(Object data) {
            // The round trip through JSON text stores only what serializes, so a later change to
            // the module's objects cannot alter a reply already recorded.
            got.add(JSON.parseObject(JSON.toJSONString(data)));
        }

        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        List<Integer> codes() {
            List<Integer> codes = new ArrayList<>();
            // A reply with no code adds null to the list, which then fails to match the expected
            // integers.
            got.forEach(reply -> codes.add(reply.getInteger("code")));
            return codes;
        }
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    private static void idle(long ms) {
        // The paused main looper runs only tasks due within ms of virtual time; idle(0) runs just
        // those already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Replies init(int deviceType, int securityMode) throws Exception {
        // The previous module is destroyed first, so only the fresh one can answer what later
        // steps trigger.
        destroy();
        module = (ESPNetModule) ProvisionExample.load();
        Replies replies = new Replies();
        // The tests use deviceType 0 for a BLE scan and 1 for SoftAP. Under securityMode 1 a pin
        // must be accepted before the module can list or provision networks.
        module.initBle(json("{deviceType:" + deviceType + ",securityMode:" + securityMode + "}"), replies);
        return replies;
    }

    private Replies scan(Replies replies, long ms) {
        module.startScan(json("{prefix:'PROV_'}"), replies);
        idle(ms);
        return replies;
    }

    /** Connects a BLE module of that security mode to the first PROV_ device; returns the connect callback. */
    private Replies connect(int securityMode) throws Exception {
        init(0, securityMode);
        // Six seconds outlasts the stub's five-second scan, so every report and the end of the
        // scan have run before connectDevice.
        scan(new Replies(), 6000);
        Replies connect = new Replies();
        module.connectDevice(json(FIRST), connect);
        // Delivers the connection event that the stub posts to the main looper.
        idle(0);
        return connect;
    }

    private Replies setPin(String pin) {
        Replies replies = new Replies();
        // The pin goes straight into the options JSON as a single-quoted string.
        module.setPin(json("{pin:'" + pin + "'}"), replies);
        return replies;
    }

    @After
    public void destroy() {
        if (module != null) {
            module.onDestroy();
        }
    }

    @Test
    public void initBle() throws Exception {
        // Type 0 with security 1 answers 0, while deviceType 2 is refused with 1001.
        assertEquals(Arrays.asList(0), init(0, 1).codes());
        assertEquals(Arrays.asList(1001), init(2, 0).codes());
        // Leaving out deviceType makes initBle throw a NullPointerException instead of replying
        // with a code.
        assertThrows(NullPointerException.class, () -> module.initBle(json("{securityMode:1}"), new Replies()));
    }

    @Test
    public void startScan() throws Exception {
        module = (ESPNetModule) ProvisionExample.load();
        // A scan started before initBle answers 1001 at once, before any time is advanced.
        assertEquals(Arrays.asList(1001), scan(new Replies(), 0).codes());
        init(0, 1);
        Replies scan = scan(new Replies(), 6000);
        // Two PROV_ devices are each reported with 0, then 1000 follows when the scan ends.
        assertEquals(Arrays.asList(0, 0, 1000), scan.codes());
        assertEquals("24:0A:C4:1A:2B:3C", scan.got.get(0).getString("address"));
        assertEquals("PROV_4D5E6F", scan.got.get(1).getString("name"));

        // With the adapter off, the stub calls scanStartFailed and the module answers 1001.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals(Arrays.asList(1001), scan(new Replies(), 6000).codes());
    }

    @Test
    public void stopScan() throws Exception {
        init(0, 1);
        Replies scan = scan(new Replies(), 1000);
        // Stopping after one second keeps the single report already delivered and ends the scan
        // with 1000 at once; the six further seconds show that no late report arrives.
        module.stopScan(null);
        idle(6000);
        assertEquals(Arrays.asList(0, 1000), scan.codes());
    }

    @Test
    public void connectDevice() throws Exception {
        assertEquals(Arrays.asList(0), connect(1).codes());

        Replies unknown = new Replies();
        // An address the scan never found gives no reply at all, not an error code.
        module.connectDevice(json("{address:'11:22:33:44:55:66'}"), unknown);
        idle(0);
        assertEquals(Arrays.asList(), unknown.codes());

        init(1, 1);
        Replies softAp = new Replies();
        scan(new Replies(), 6000);
        // A module initialised for SoftAP (deviceType 1) refuses a BLE connect with 1001.
        module.connectDevice(json(FIRST), softAp);
        idle(0);
        assertEquals(Arrays.asList(1001), softAp.codes());
    }

    @Test
    public void setPin() throws Exception {
        connect(1);
        // Under security 1, '1234' is refused with 1001 and 'abcd1234' is accepted; under security
        // 0, '1234' is accepted too.
        assertEquals(Arrays.asList(1001), setPin("1234").codes());
        assertEquals(Arrays.asList(0), setPin("abcd1234").codes());
        connect(0);
        assertEquals(Arrays.asList(0), setPin("1234").codes());
    }

    @Test
    public void getScanWifiList() throws Exception {
        connect(1);
        Replies list = new Replies();
        // Before a pin is accepted no session exists, so the list request answers 1001.
        module.getScanWifiList(list);
        assertEquals(Arrays.asList(1001), list.codes());

        setPin("abcd1234");
        module.getScanWifiList(list);
        assertEquals(Arrays.asList(1001, 0), list.codes());
        // Each network comes back as wifiName and rssi only; the password field of the devices
        // file does not appear.
        assertEquals("[{\"rssi\":-48,\"wifiName\":\"HomeNet\"},{\"rssi\":-71,\"wifiName\":\"Office\"}]",
                JSON.toJSONString(list.got.get(1).get("wifiList")));
    }

    @Test
    public void setNet() throws Exception {
        Replies connect = connect(1);
        Replies net = new Replies();
        module.setNet(json("{ssid:'HomeNet',password:'home-pass-1'}"), net);
        setPin("abcd1234");
        module.setNet(json("{ssid:'HomeNet',password:'wrong-pass'}"), net);
        module.setNet(json("{ssid:'HomeNet',password:'home-pass-1'}"), net);
        idle(0);
        // The expected order is: setNet before setPin gives 1001, the wrong password gives 1004,
        // and the right one gives 0.
        assertEquals(Arrays.asList(1001, 1004, 0), net.codes());
        assertEquals("AUTH_FAILED", net.got.get(1).get("message").toString());
        // Successful provisioning makes the stub device disconnect, and that reaches the original
        // connect callback as 1002.
        assertEquals(Arrays.asList(0, 1002), connect.codes());
    }

    @Test
    public void startSoftAp() throws Exception {
        for (int deviceType : new int[] {1, 0}) {
            init(deviceType, 0);
            Replies softAp = new Replies();
            module.startSoftAp(softAp);
            idle(0);
            // startSoftAp answers 0 only when initBle chose deviceType 1; with 0 it answers 1001.
            assertEquals(Arrays.asList(deviceType == 1 ? 0 : 1001), softAp.codes());
        }
    }

    @Test
    public void onDestroy() throws Exception {
        Replies connect = connect(1);
        module.onDestroy();
        Replies again = new Replies();
        module.connectDevice(json(FIRST), again);
        // After onDestroy, neither a fresh connect nor a directly posted disconnect event brings
        // any reply, and the old connect callback keeps only its first 0.
        EventBus.getDefault().post(new DeviceConnectionEvent(3));
        idle(0);
        assertEquals(Arrays.asList(), again.codes());
        assertEquals(Arrays.asList(0), connect.codes());
    }
}
