/*
 * Device connection states, each with an int code from getValue and a label that toString returns
 * instead of the constant name.
 */
package com.jalvera.portal.common;

public enum DeviceConnectionStatus {
    CONNECTING(0, "Connecting"),
    CONNECTED(1, "Connected"),
    DISCONNECTED(2, "Disconnected");

    private String mString;
    private int mValue;

    DeviceConnectionStatus(int value, String name) {
        mValue = value;
        mString = name;

    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mString;
    }
}
