/*
 * Kinds of per-device content update: download, install, uninstall.
 */
package com.jalvera.portal.common;

public enum DeviceContentStatusType {
    DEVICE_CONTENT_STATUS_TYPE_DOWNLOAD,
    DEVICE_CONTENT_STATUS_TYPE_INSTALL,
    DEVICE_CONTENT_STATUS_TYPE_UNINSTALL
}
