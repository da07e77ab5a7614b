// Stand-in for Espressif's provisioning library: posted on EventBus.getDefault() when a device
// connects (1), fails to connect (2) or disconnects (3).
package com.espressif.provisioning;

public class DeviceConnectionEvent {
    private final int eventType;

    public DeviceConnectionEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
