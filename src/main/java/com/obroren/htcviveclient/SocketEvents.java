/*
 * Callback contract through which a listener receives each message string.
 */
package com.obroren.htcviveclient;

public interface SocketEvents {
    void receivedNewMessage(String message);
}
