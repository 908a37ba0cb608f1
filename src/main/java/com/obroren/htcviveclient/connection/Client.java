/*
 * Keeps one line-based TCP control connection to a server. The constructor starts a background
 * thread that opens the socket and reports the outcome through a Callback. Afterwards sendCtrlMsg
 * writes one line and readResponse blocks for one line. All connection state is static, so every
 * Client instance shares the same socket, reader and writer.
 */
package com.obroren.htcviveclient.connection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class Client extends Socket {
    public static int selfPort = 4444;
    /**
     * These static fields are shared by every instance; constructing a second Client replaces the
     * socket and streams used by the first.
     */
    private static Socket ctrlSocket;
    private static String TAG = "HVD_CLNT";
    private static BufferedReader msgReader;
    private static PrintWriter msgWriter;
    private static String dstAddress;
    private static int dstPort;
    private static String serverResponse = "";
    private Callback connectionCallback;

    /**
     * Returns before the connection exists; success or failure arrives later on the background
     * thread via onSuccess() or onFail().
     */
    public Client(String destinationAddress, int destinationPort, Callback callback) {
        dstAddress = destinationAddress;
        dstPort = destinationPort;
        this.connectionCallback = callback;
        Thread triggerClient = new Thread(new Runnable() {
            @Override
            public void run() {
                connect2Server();
            }
        });
        triggerClient.start();
    }

    public void connect2Server() {
        try {
            Log.e(TAG, "connect2Server: " + dstAddress + dstPort);
            // Blocks until the TCP connect completes or fails; an unreachable host lands in the
            // catch and triggers onFail().
            ctrlSocket = new Socket(dstAddress, dstPort);
            // Auto-flush is on, so each println is pushed out immediately.
            msgWriter = new PrintWriter(ctrlSocket.getOutputStream(), true);
            msgReader = new BufferedReader(new InputStreamReader(ctrlSocket.getInputStream()));
            connectionCallback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            connectionCallback.onFail();
        }
    }

    /**
     * Blocks until a full line arrives. Returns null if the connection is not yet open, the stream
     * has ended, or reading throws.
     */
    public String readResponse() {
        String msg = null;
        try {
            if (msgReader != null) {
                msg = msgReader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg ;
    }

    /**
     * Returns 0 once the line is handed to the writer, and -1 only when no connection exists yet.
     * PrintWriter does not throw IOException, so 0 does not prove delivery.
     */
    public int sendCtrlMsg(String sendMsg) {
        int status = -1;
        try {
            if (msgWriter != null) {
                msgWriter.println(sendMsg);
                msgWriter.flush();
                status = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    private int getSelfPort() {
        return selfPort;
    }

    /**
     * Scans every interface and keeps the last site-local address found. It returns "" when none
     * exists or enumeration fails.
     */
    public static String getSelfIpAddress() {
        String ip = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            Log.e(TAG, "IP NOT FOUND");
        }
        return ip;
    }

    private Socket getClientSocket() {
        return ctrlSocket;
    }

    /**
     * Returns true when there is nothing to close or the close succeeds, and false only if close
     * throws.
     */
    public boolean closeClient() {
        try {
            if (ctrlSocket != null && !ctrlSocket.isClosed()) {
                ctrlSocket.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
