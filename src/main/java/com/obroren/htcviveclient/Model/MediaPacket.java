package com.obroren.htcviveclient.Model;

/**
 * A packet of the media channels; its type tells video from audio.
 */
public class MediaPacket {

    public enum Type {
        VIDEO, AUDIO
    }

    public Type type;
}
