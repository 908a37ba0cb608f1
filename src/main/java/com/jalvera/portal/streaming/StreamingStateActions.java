/*
 * Inputs that StreamingStates.onAction maps to the next streaming state.
 */
package com.jalvera.portal.streaming;

public enum StreamingStateActions {
    Start, Stop, OnStartSuccess, OnStartFailed, OnStopSuccess, OnStopFailed
}
