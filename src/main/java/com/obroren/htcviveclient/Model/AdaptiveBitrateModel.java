package com.obroren.htcviveclient.Model;

/**
 * The ADBR command: the client's measured throughput in bits per second, and whether the server
 * may adapt the bitrate on its own.
 */
public class AdaptiveBitrateModel {
    private String msg_type;

    private String key;

    private String cmd;

    private boolean EnableAutoMode;

    private int throughput;

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setEnableAutoMode(boolean enableAutoMode) {
        this.EnableAutoMode = enableAutoMode;
    }

    public void setThroughput(int throughput) {
        this.throughput = throughput;
    }
}
