/*
 * Plain bean holding a command, key and message-type string, with a getter and setter for each
 * field and no logic.
 */
package com.obroren.htcviveclient.Model;

public class ResumeModel {
    private String cmd;
    private String key;

    private String msg_type;

    /**
     * The accessor pair for key is spelled getkey and setkey, so any reflection-based mapper sees
     * that spelling rather than getKey.
     */
    public String getkey() {
        return key;
    }

    public void setkey(String key) {
        this.key = key;
    }
    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }
    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
