/*
 * Runs a provisioning module outside the app runtime under Robolectric. load builds the module
 * from package.json and wires it up, then run replays a script of calls against it. A script line
 * that is blank or starts with # is skipped. A line of the form "wait ms" advances the main
 * looper's virtual clock by that many milliseconds. Any other line is a method name, optionally
 * followed by JSON options, and call dispatches it by reflection. After each call the main looper
 * is drained, so replies the module posts there print before the next line runs.
 */
package com.elrivia.zb_esp_set_net_plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The example host: does the uni-app runtime's part for the module that package.json registers,
 * then runs the calls file named by -Dcalls, one "method {json options}" or "wait ms" a line.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionExample {

    /** Makes the module that package.json names, joins it to the application and turns Bluetooth on. */
    public static UniModule load() throws Exception {
        // Only the first entry of _dp_nativeplugin.android.plugins is used; a key missing along
        // this path makes fastjson's getJSONObject return null, and the next call then throws.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        // Does the runtime's job of setting mUniSDKInstance, giving the module the Robolectric
        // application as its context.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // A scan started while the adapter is off ends in scanStartFailed, as the test that
        // disables the adapter shows.
        BluetoothAdapter.getDefaultAdapter().enable();
        return module;
    }

    @Test
    public void run() throws Exception {
        UniModule module = load();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/provision.txt")))) {
            // The split keeps at most two parts, so JSON options that contain spaces stay whole; a
            // blank line gives a single empty word and is skipped.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("wait")) {
                // For example, "wait 6000" runs every main-looper task due within six seconds of
                // virtual time, such as scan reports and the end of the scan.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                continue;
            }
            call(module, words[0], words.length > 1 ? JSON.parseObject(words[1]) : new JSONObject());
            // idle runs only tasks that are already due, so delayed work stays queued until a wait
            // line reaches its time.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Calls the module's JS method of that name, with a callback that prints each reply. */
    private static void call(UniModule module, String name, JSONObject options) throws Exception {
        // invokeAndKeepAlive forwards to invoke, so repeated replies, such as one per scan result,
        // all print.
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        // getMethods lists public methods, inherited ones included; the first one with this name
        // that carries the annotation is called, whatever other overloads exist.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                int count = method.getParameterCount();
                // A method with two parameters gets the options and then the callback, one with a
                // single parameter gets only the callback, and any other count gets no arguments.
                method.invoke(module, count == 2 ? new Object[] {options, callback} : count == 1 ? new Object[] {callback} : new Object[0]);
                return;
            }
        }
        // Reached when no annotated public method has this name; the exception ends the run.
        throw new NoSuchMethodException(name);
    }
}
