/*
 * Ties the controller's lifetime to the activity, starting it in onCreate and stopping it in
 * onDestroy. Each CMSManagerListener callback becomes one line: the callback's name followed by
 * its arguments, joined by single spaces in parameter order. That line is added to the shared
 * static list and echoed to stdout. Tests match these lines as exact strings, so an empty argument
 * shows up as a doubled space.
 */
package com.jalvera.portal.example;

import android.app.Activity;
import android.os.Bundle;

import com.jalvera.portal.CMSController;
import com.jalvera.portal.CMSManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the Unity app's part: its activity is the controller's Context and its listener prints
 * each callback. The lines are kept so that a run can read them.
 */
public class ExampleHost extends Activity implements CMSManagerListener {

    /**
     * The list is static and copy-on-write, so the controller's threads can add lines while a
     * test's runUntil condition reads them on the main thread; it outlives each activity, and
     * AndroidHost's constructor clears it.
     */
    public static final List<String> lines = new CopyOnWriteArrayList<>();

    private CMSController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before InitCMSController, so any callback raised while the
        // controller starts is also printed.
        controller = CMSController.getInstance(this);
        controller.setListener(this);
        controller.InitCMSController();
    }

    @Override
    protected void onDestroy() {
        // The controller is stopped before the activity's own teardown, while its Context is still
        // live.
        controller.StopCMSController();
        super.onDestroy();
    }

    private void print(String line) {
        // The line is stored before it is echoed, so a waiting condition can see it as soon as it
        // is added.
        lines.add(line);
        System.out.println("[host] " + line);
    }

    @Override
    public void OnDeviceUpdate(String account, String deviceName, int nUseablePersent, String strSaveFilePath) {
        // For example, account "HS-1", an empty deviceName, 25 and "80" give "OnDeviceUpdate HS-1
        // 25 80".
        print("OnDeviceUpdate " + account + " " + deviceName + " " + nUseablePersent + " " + strSaveFilePath);
    }

    @Override
    public void OnModuleUpdated(String strModuleName, boolean bUpdated, boolean bOffline, String strSaveFilePath) {
        print("OnModuleUpdated " + strModuleName + " " + bUpdated + " " + bOffline + " " + strSaveFilePath);
    }

    @Override
    public void OnModuleDownloaded(String strModuleName, boolean bDownloaded, String strSaveFilePath) {
        print("OnModuleDownloaded " + strModuleName + " " + bDownloaded + " " + strSaveFilePath);
    }

    @Override
    public void OnModuleDownloadProgress(String strModuleName, int nPercent) {
        print("OnModuleDownloadProgress " + strModuleName + " " + nPercent);
    }

    @Override
    public void OnStreamingEvent(int type, String msg) {
        print("OnStreamingEvent " + type + " " + msg);
    }

    @Override
    public void OnErrorUpdate(int errorCode, String msg) {
        print("OnErrorUpdate " + errorCode + " " + msg);
    }

    @Override
    public void OnLogin(String account, boolean bSuccess, int errorCode) {
        print("OnLogin " + account + " " + bSuccess + " " + errorCode);
    }

    @Override
    public void OnLogout(boolean bSuccess, int errorCode) {
        print("OnLogout " + bSuccess + " " + errorCode);
    }

    @Override
    public void OnAccountListUpdate(int nCurCount) {
        print("OnAccountListUpdate " + nCurCount);
    }

    @Override
    public void OnRedeemCodeVerified(boolean bSuccess, int errorCode) {
        print("OnRedeemCodeVerified " + bSuccess + " " + errorCode);
    }

    @Override
    public void OnNetworkStatusUpdate(boolean bOnline) {
        print("OnNetworkStatusUpdate " + bOnline);
    }

    @Override
    public void OnContentUpdated(String account, int nStatus, String strContentID) {
        print("OnContentUpdated " + account + " " + nStatus + " " + strContentID);
    }
}
