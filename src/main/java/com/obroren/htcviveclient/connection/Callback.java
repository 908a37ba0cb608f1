/*
 * Base listener whose four hooks all default to no-ops, so callers override only the outcomes they
 * need.
 */
package com.obroren.htcviveclient.connection;

public  abstract class Callback {
    public Callback() {
    }

    public void onSuccess() {
    }

    public void onSuccess(String data) {
    }

    public void onFail(int stage) {
    }

    public void onFail() {
    }
}
