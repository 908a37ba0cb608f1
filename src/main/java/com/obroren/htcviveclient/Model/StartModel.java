/*
 * Mutable bean gathering the settings of a start command: message type, command, frame, key,
 * height, bitrate, fps, media type, an ABR switch, three speed thresholds and a flop mode. It has
 * no validation or logic. Each getter returns exactly what its setter stored, so unset Integer and
 * String fields read back as null.
 */
package com.obroren.htcviveclient.Model;

public class StartModel {


    private String msg_type;

    private String cmd;

    private String frame;
    private String key;

    private Integer height;

    private Integer bitrate;

    private Integer fps;

    private Integer mediatype;

    /**
     * Primitive boolean, so unlike the Integer fields it is never null and reads false until
     * setEnableABR is called.
     */
    private boolean EnableABR;

    /**
     * The three speed thresholds are independent Integers; nothing here enforces an order between
     * poor, average and good.
     */
    private Integer poorSpeedThrshld;

    private Integer avrageSpeedThrshld;

    private Integer goodSpeedThrshld;
    private String flopMode;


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

    public String getFrame() {
        return frame;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public String getkey() {
        return key;
    }

    public void setkey(String key) {
        this.key = key;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public Integer getFps() {
        return fps;
    }

    public void setFps(Integer fps) {
        this.fps = fps;
    }

    public Integer getMediatype() {
        return mediatype;
    }

    public void setMediatype(Integer mediatype) {
        this.mediatype = mediatype;
    }

    public boolean isEnableABR() {
        return EnableABR;
    }

    /**
     * The field and parameter differ only in case, so the assignment needs no this qualifier.
     */
    public void setEnableABR(boolean enableABR) {
        EnableABR = enableABR;
    }

    public Integer getPoorSpeedThrshld() {
        return poorSpeedThrshld;
    }

    public void setPoorSpeedThrshld(Integer poorSpeedThrshld) {
        this.poorSpeedThrshld = poorSpeedThrshld;
    }

    public Integer getAvrageSpeedThrshld() {
        return avrageSpeedThrshld;
    }

    public void setAvrageSpeedThrshld(Integer avrageSpeedThrshld) {
        this.avrageSpeedThrshld = avrageSpeedThrshld;
    }

    public Integer getGoodSpeedThrshld() {
        return goodSpeedThrshld;
    }

    public void setGoodSpeedThrshld(Integer goodSpeedThrshld) {
        this.goodSpeedThrshld = goodSpeedThrshld;
    }

    public String getFlopMode() {
        return flopMode;
    }

    public void setFlopMode(String flopMode) {
        this.flopMode = flopMode;
    }
}
