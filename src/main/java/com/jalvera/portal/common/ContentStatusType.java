/*
 * Content states, each with an int code from getValue and a display label that toString returns
 * instead of the constant name.
 */
package com.jalvera.portal.common;

public enum ContentStatusType {
    READY(0, "Ready"),
    SYNC(1, "Sync"),
    EXPIRED(2, "Expired");

    private String mString;
    private int mValue;

    ContentStatusType(int value, String name) {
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
