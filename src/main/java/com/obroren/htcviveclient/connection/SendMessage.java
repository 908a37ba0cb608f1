/*
 * AsyncTask that delivers one String to a MessageReceiver-style listener. In the background it
 * connects with a timeout, writes the message through Java object serialization, and closes the
 * socket. It reports onSuccess() or onFail() through the Callback from the worker thread, not the
 * UI thread.
 */
package com.obroren.htcviveclient.connection;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SendMessage extends AsyncTask<Void, Void, String> {

    private final String TAG = "HVD_SNDMSG";
    private String dstAddress;
    private int dstPort;
    private String message;
    private Callback callback;

    private Socket clientSocket = null;

    public SendMessage(String dstAddress, int dstPort, String msg, Callback callback) {
        this.dstAddress = dstAddress;
        this.dstPort = dstPort;
        this.message = msg;
        this.callback = callback;
        // The constructor only stores and logs the values; nothing is sent until execute() is
        // called on the task.
        Log.d(TAG, "beig sent" + this.dstAddress + "   " + this.dstPort + "     " + msg + "    ");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        try {
            clientSocket = new Socket();
            // The connect gives up after 3000 ms; the resulting exception is routed to onFail().
            clientSocket.connect(new InetSocketAddress(dstAddress, dstPort), 3000);
            Log.d(TAG, "Address : " + dstAddress + " + port  : " + dstPort + "clientSocket :" + clientSocket.toString());


            if (clientSocket != null) {
                // ObjectOutputStream writes its stream header before the string, which the
                // receiver's ObjectInputStream needs to read first.
                ObjectOutputStream out = new ObjectOutputStream(clientSocket.getOutputStream());
                out.writeObject(message);
                out.flush();
                Log.d(TAG, "Sent: " + message);
                callback.onSuccess();
            } else {
                Log.e(TAG, "clientSocket is null");
                callback.onFail();
            }

        } catch (Exception e) {
            Log.e(TAG, "exception in sending smg");
            callback.onFail();
        } finally {
            // The socket is always closed in this block, so each SendMessage instance carries
            // exactly one message.
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The result is always null, so onPostExecute receives null and outcomes travel only
        // through the Callback.
        return null;
    }

    @Override
    protected void onPostExecute(String res) {
        super.onPostExecute(res);

    }
}
