package com.jalvera.portal.streaming;

/**
 * The controller's streaming session: Init, then Starting until the start outcome, Viewing, and
 * Stopping until the stop outcome, back to Init. Pairs not listed in onAction keep the state, so a
 * late start outcome while Stopping, or a Stop while already in Init, changes nothing.
 */
public enum StreamingStates {
    Init, Starting, Viewing, Stopping;

    public StreamingStates onAction(StreamingStateActions action) {
        switch (this) {
            case Init:
                if (action == StreamingStateActions.Start)
                    return Starting;
                break;
            case Starting:
                if (action == StreamingStateActions.OnStartSuccess)
                    return Viewing;
                if (action == StreamingStateActions.OnStartFailed)
                    return Init;
                if (action == StreamingStateActions.Stop)
                    return Stopping;
                break;
            case Viewing:
                if (action == StreamingStateActions.Stop)
                    return Stopping;
                break;
            case Stopping:
                if (action == StreamingStateActions.OnStopSuccess || action == StreamingStateActions.OnStopFailed)
                    return Init;
                break;
        }
        return this;
    }
}
