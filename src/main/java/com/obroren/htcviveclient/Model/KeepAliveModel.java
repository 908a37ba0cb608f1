package com.obroren.htcviveclient.Model;

/**
 * The keepAlive command of the control channel; it carries no key.
 */
public class KeepAliveModel {
    private String msg_type;

    private String cmd;

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
