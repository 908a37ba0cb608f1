/*
 * Lists the two HTTPS request methods plus an unknown placeholder.
 */
package com.jalvera.portal.common;

public enum HttpsMethodType {
    METHOD_TYPE_UNKNOWN,
    HTTPS_GET,
    HTTPS_POST;
}
