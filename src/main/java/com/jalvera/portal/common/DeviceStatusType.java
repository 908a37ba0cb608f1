/*
 * Kinds of device status update: default, storage, client or controller battery.
 */
package com.jalvera.portal.common;

public enum DeviceStatusType {
    DEVICE_STATUS_TYPE_DEFAULT,
    DEVICE_STATUS_TYPE_AVAILABLESTORAGE,
    DEVICE_STATUS_TYPE_CLIENTBATTERY,
    DEVICE_STATUS_TYPE_CONTROLLERBATTERY
}
