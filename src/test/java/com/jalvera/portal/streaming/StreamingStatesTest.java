package com.jalvera.portal.streaming;

import static com.jalvera.portal.streaming.StreamingStateActions.OnStartFailed;
import static com.jalvera.portal.streaming.StreamingStateActions.OnStartSuccess;
import static com.jalvera.portal.streaming.StreamingStateActions.OnStopFailed;
import static com.jalvera.portal.streaming.StreamingStateActions.OnStopSuccess;
import static com.jalvera.portal.streaming.StreamingStateActions.Start;
import static com.jalvera.portal.streaming.StreamingStateActions.Stop;
import static com.jalvera.portal.streaming.StreamingStates.Init;
import static com.jalvera.portal.streaming.StreamingStates.Starting;
import static com.jalvera.portal.streaming.StreamingStates.Stopping;
import static com.jalvera.portal.streaming.StreamingStates.Viewing;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamingStatesTest {

    @Test
    public void theTransitionsTheControllerRestsOn() {
        // A start, its outcome, and a stop from either side of it.
        assertEquals(Starting, Init.onAction(Start));
        assertEquals(Viewing, Starting.onAction(OnStartSuccess));
        assertEquals(Init, Starting.onAction(OnStartFailed));
        assertEquals(Stopping, Starting.onAction(Stop));
        assertEquals(Stopping, Viewing.onAction(Stop));
        // Both stop outcomes end in Init, where the stop callbacks' restart needs to be.
        assertEquals(Init, Stopping.onAction(OnStopSuccess));
        assertEquals(Init, Stopping.onAction(OnStopFailed));
        // StopStreaming in Init reports success itself and passes Stop on: no view to close.
        assertEquals(Init, Init.onAction(Stop));
        // A start outcome reaching a stopping session, or a second start, changes nothing.
        assertEquals(Stopping, Stopping.onAction(OnStartSuccess));
        assertEquals(Viewing, Viewing.onAction(Start));
    }
}
