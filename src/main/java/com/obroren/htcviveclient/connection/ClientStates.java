/*
 * Lifecycle stages of a streaming client, from idle through connecting, authenticating, starting,
 * streaming and displaying, plus stopping, suspending and resuming stages; reported through
 * ClientStatesCallback.
 */
package com.obroren.htcviveclient.connection;

public enum ClientStates {

    STATE_IDLE,
    STATE_CONFIGURED,
    STATE_CONNECTING,
    STATE_CONNECTED,
    STATE_AUTHENTICATING,
    STATE_AUTHENTICATED,
    STATE_STARTING,
    STATE_STREAMING,
    STATE_DISPLAYING,
    STATE_STOPPING,
    STATE_SUSPANDING,
    STATE_SUSPANDED,
    STATE_RESUMING

}
