/*
 * Receives the outcome of a network connection check as a single connected flag.
 */
package com.jalvera.portal;

public interface INetworkConnectionCheckListener {

    void OnNetworkConnectionCheck(boolean connected);
}
