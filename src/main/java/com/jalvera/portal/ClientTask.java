/*
 * Bundles a ClientTaskType with a package name and file path. compareTo returns 0 for every pair,
 * so a priority queue ranks all tasks equally.
 */
package com.jalvera.portal;

public class ClientTask implements Comparable<ClientTask>{
    private ClientTaskType mTaskType;
    private String mStrFilePath;
    private String mStrPackageName;


    public ClientTask(ClientTaskType type, String strPackageName, String strFilePath){
        mTaskType = type;
        mStrFilePath = strFilePath;
        mStrPackageName = strPackageName;
    }

    @Override
    public int compareTo(ClientTask clientTask) {
        return 0;
    }
}
