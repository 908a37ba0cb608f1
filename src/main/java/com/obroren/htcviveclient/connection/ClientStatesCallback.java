/*
 * Listener for client stage changes; the single hook defaults to a no-op.
 */
package com.obroren.htcviveclient.connection;

public  abstract class ClientStatesCallback {
    public void onStatesChanged(ClientStates state) {
    }
}
