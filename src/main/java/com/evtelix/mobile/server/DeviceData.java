/*
 * Turns a flat key/value server response into device records: COUNT gives the number of devices,
 * and each device's fields sit under keys prefixed with its 1-based index.
 */
package com.evtelix.mobile.server;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class DeviceData {

    public String description;
    public boolean isActive;
    public String name;

    public static Collection<DeviceData> fromMap(Map<String, String> map) {
        HashSet<DeviceData> set = new HashSet<>();
        int count = ServerManager.getInt(DeviceKeys.COUNT.name(), map);
        // With COUNT 2 the loop reads keys such as 1_DEVICE_NAME and 2_DEVICE_NAME; a missing
        // COUNT reads as 0 and yields an empty set.
        for (int i = 1; i <= count; i++) {
            DeviceData data = new DeviceData();
            data.description = ServerManager.getString(i + "_" + DeviceKeys.DEVICE_DESCRIPTION.name(), map);
            data.isActive = ServerManager.getBoolean(i + "_" + DeviceKeys.DEVICE_ACTIVE.name(), map);
            data.name = ServerManager.getString(i + "_" + DeviceKeys.DEVICE_NAME.name(), map);
            // No equals or hashCode override, so devices with identical fields are all kept.
            set.add(data);
        }
        return set;
    }

    @Override
    public String toString() {
        return "Name: " + name + "\n" +
                "Description: " + description + "\n" +
                "IsActive: " + isActive;
    }

    public enum DeviceKeys {
        COUNT, DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_ACTIVE
    }
}
