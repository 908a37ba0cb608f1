package com.obroren.htcviveclient.Model;

/**
 * The AUTH message of the control channel. Gson writes the field names as they are.
 */
public class AuthModel {
    private String msg_type;

    private String key;

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
