/*
 * Reports that a module fetch for a content ID ended, whether it succeeded and whether it is new.
 */
package com.jalvera.portal;

public interface IModuleFetchListener {
    void onModuleFetchComplete(String aContentID, boolean aSuccess, boolean aNew);
}
