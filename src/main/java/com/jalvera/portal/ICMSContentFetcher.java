/*
 * Contract for a content fetcher that reports its results through a registered listener.
 */
package com.jalvera.portal;

interface ICMSContentFetcher {

    void setListener(IContentFetchListener aListener);

    void init();
    void fetchContent();

}
