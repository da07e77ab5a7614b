// Stand-in for Espressif's provisioning library (not served here): the constants the module names.
package com.espressif.provisioning;

public class ESPConstants {
    public enum TransportType { TRANSPORT_BLE, TRANSPORT_SOFTAP }

    public enum SecurityType { SECURITY_0, SECURITY_1, SECURITY_2 }

    /** Why a device that took the Wi-Fi credentials could not join the network. */
    public enum ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND }
}
