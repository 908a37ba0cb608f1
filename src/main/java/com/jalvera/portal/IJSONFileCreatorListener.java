/*
 * Reports whether JSON file creation succeeded, along with a file count.
 */
package com.jalvera.portal;

public interface IJSONFileCreatorListener {
    void onFileCreateComplete(boolean success, int filescount);

}
