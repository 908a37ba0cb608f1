package com.obroren.htcviveclient.Model;

/**
 * The stop command of the control channel. Gson writes the field names as they are.
 */
public class StopModel {
    private String msg_type;

    private String key;

    private String cmd;

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
