/*
 * Listens on a TCP port in a background thread and reads exactly one serialized String from each
 * incoming connection. Each string is handed to Callback.onSuccess(String), and the connection is
 * then closed. The custom ObjectInputStream refuses every class and proxy descriptor.
 * closeReceiver sets the stop flag and closes the sockets so the blocked accept loop ends.
 */
package com.obroren.htcviveclient.connection;

import android.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;

public class MessageReceiver {

    private final String TAG = "HVD_MSGRCVR";
    private ServerSocket receiveServer;
    private ObjectInputStream in = null;

    private int port;
    private Socket childSocket;
    /**
     * Set by closeReceiver; the loop checks it only before each accept, so closing the sockets is
     * what actually unblocks a waiting thread.
     */
    private boolean stop = false;
    Callback callback;
    private Thread MsgReceiverThread = null;

    public MessageReceiver(int serverPort, Callback callback) {
        this.port = serverPort;
        this.callback = callback;
        // MessageReceiverThread is passed as a Runnable, so only its run() body executes, on the
        // new outer thread.
        MsgReceiverThread = new Thread(new MessageReceiverThread());
        MsgReceiverThread.start();
    }

    /**
     * Interrupting does not wake a blocked accept(); closing receiveServer does, making accept
     * throw so run() exits through its outer catch. If the thread has not yet created
     * receiveServer, only the flag is set.
     */
    public void closeReceiver() {
        this.stop = true;
        Log.d(TAG, " closing receiveServer socket");

        if (null != receiveServer) {
            try {
                MsgReceiverThread.interrupt();
                if (null != childSocket) {
                    if (!childSocket.isClosed()) {
                        Log.d(TAG, " childSocket connection :" + childSocket.isConnected());
                        Log.d(TAG, " childSocket bound :" + childSocket.isBound());
                        childSocket.close();
                    }
                }
                receiveServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private class MessageReceiverThread extends Thread {

        @Override
        public void run() {
            Log.d(TAG, "Start" + " " + "" + port);
            try {

                receiveServer = new ServerSocket(port);
                receiveServer.setReuseAddress(true);
                while (!stop) {
                    if (!receiveServer.isClosed()) {
                        // Connections are served one at a time: the next accept happens only after
                        // the current message is read, the callback returns and the child socket
                        // closes.
                        childSocket = receiveServer.accept();
                        try {
                            if (!childSocket.isClosed()) {
                                in = new ObjectInputStream(childSocket.getInputStream()) {
                                    @Override
                                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                        throw new InvalidClassException(desc.getName(), "only String messages are accepted");
                                    }

                                    @Override
                                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                                        throw new InvalidClassException("proxy", "only String messages are accepted");
                                    }
                                };

                                // The callback runs on this receiver thread, so a slow handler
                                // delays accepting the next connection.
                                String object = (String) in.readObject();
                                Log.d(TAG, "RECEIVED ==>" + object);
                                callback.onSuccess(object);
                            } else {
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {

                            e.printStackTrace();
                        } finally {
                            // Closing the child here makes each connection carry a single message,
                            // which matches SendMessage closing after one write.
                            try {
                                childSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

}
