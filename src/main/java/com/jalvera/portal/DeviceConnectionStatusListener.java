/*
 * Callback that receives a device ID and its connection status as text.
 */
package com.jalvera.portal;

public interface DeviceConnectionStatusListener {
    void OnConnectionStatusUpdate(String deviceID, String status);
}
