/*
 * Enumerates fetch and parse outcomes, each carrying a fixed int code: -1 for UNKNOWN, 0 for OK,
 * and 1 through 6 for the specific failures in declaration order.
 */
package com.jalvera.portal;

public enum ContentFetcherErrorType {
    CONTENTFETCHER_ERROR_TYPE_UNKNOWN(-1),
    CONTENTFETCHER_ERROR_TYPE_OK(0),
    CONTENTFETCHER_ERROR_TYPE_ERRORPARAMETERS(1),
    CONTENTFETCHER_ERROR_TYPE_NOINTERNET(2),
    CONTENTFETCHER_ERROR_TYPE_NOCONNECTION(3),
    CONTENTFETCHER_ERROR_TYPE_NOContents(4),
    CONTENTFETCHER_ERROR_TYPE_FAILED(5),
    CONTENTFETCHER_ERROR_TYPE_NOTSUPPORTCOUNTRY(6);


    private int value;

    private ContentFetcherErrorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
