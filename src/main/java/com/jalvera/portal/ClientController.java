/*
 * Pairs a client identifier with a priority queue that addTask fills with ClientTask entries. No
 * method here takes tasks out.
 */
package com.jalvera.portal;

import java.util.concurrent.PriorityBlockingQueue;

public class ClientController {

    private String mStrClientID;
    private PriorityBlockingQueue<ClientTask> mTaskQueue = new PriorityBlockingQueue<>();

    public ClientController(String strClientID){
        mStrClientID = strClientID;
    }

    public String getClientID(){
        return mStrClientID;
    }

    /**
     * PriorityBlockingQueue is unbounded, so add returns true unless it throws.
     */
    public boolean addTask(ClientTaskType type, String strPackageName, String strFilePath){
        ClientTask task = new ClientTask(type, strPackageName, strFilePath);
        return mTaskQueue.add(task);
    }
}
