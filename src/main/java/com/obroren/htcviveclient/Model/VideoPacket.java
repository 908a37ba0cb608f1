package com.obroren.htcviveclient.Model;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A media packet as the headset's streaming server sends it, after the 4-byte length that frames
 * it. Layout, big-endian: type (1 byte: 0 video, 1 audio), flag (1 byte: Flag.ordinal()),
 * presentation time stamp in microseconds (8 bytes), the stream's resolution height (4 bytes,
 * read into bitrate), then the data. A CONFIG packet's data is the H.264 SPS then the PPS, each
 * starting with 00 00 00 01.
 */
public class VideoPacket extends MediaPacket {

    private static final int HEADER_SIZE = 14;

    public enum Flag {
        FRAME(0),
        KEY_FRAME(MediaCodec.BUFFER_FLAG_KEY_FRAME),
        CONFIG(MediaCodec.BUFFER_FLAG_CODEC_CONFIG),
        END(MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        private final int flag;

        Flag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
    }

    public static class StreamSettings {
        public ByteBuffer sps;
        public ByteBuffer pps;
    }

    public Flag flag;
    public long presentationTimeStamp;
    public int bitrate;
    public byte[] data;

    public static VideoPacket fromArray(byte[] values) {
        ByteBuffer buffer = ByteBuffer.wrap(values);
        VideoPacket packet = new VideoPacket();
        packet.type = Type.values()[buffer.get()];
        packet.flag = Flag.values()[buffer.get()];
        packet.presentationTimeStamp = buffer.getLong();
        packet.bitrate = buffer.getInt();
        packet.data = new byte[values.length - HEADER_SIZE];
        buffer.get(packet.data);
        return packet;
    }

    /**
     * Splits a CONFIG packet's data at the PPS's start code.
     */
    public static StreamSettings getStreamSettings(byte[] data) {
        int ppsStart = 4;
        while (ppsStart + 4 <= data.length
                && !(data[ppsStart] == 0 && data[ppsStart + 1] == 0 && data[ppsStart + 2] == 0 && data[ppsStart + 3] == 1)) {
            ppsStart++;
        }
        if (ppsStart + 4 > data.length) {
            ppsStart = data.length;
        }
        StreamSettings settings = new StreamSettings();
        settings.sps = ByteBuffer.wrap(data, 0, ppsStart).slice();
        settings.pps = ByteBuffer.wrap(data, ppsStart, data.length - ppsStart).slice();
        return settings;
    }
}
