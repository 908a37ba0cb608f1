/*
 * Callbacks that end a content fetch: an event-type error, a backend error message, or completion
 * with its fetch type.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.FetchType;

public interface IContentFetchListener {
    void onError(EventType aEventType);
    void onBEError(String aErrorMessage);
    void onContentFetchComplete(FetchType fetchType);
}
