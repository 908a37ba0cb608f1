package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvera.portal.streaming.StreamingProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stands for a headset's streaming server (a device), the side that com.obroren.htcviveclient's
 * start talks to. It listens on 127.0.0.1, the headset's address as ServerConnectionManager knows
 * it on this machine. Control, on StreamingProvider.CONTROL_PORT: one JSON line per command, one
 * reply line per command, in order. Video, on 7007: a CONFIG packet with the SPS and PPS of the
 * H.264 (Annex-B) stream it is given, then that stream's pictures in turn, over and over, at the
 * start command's fps; each packet in VideoPacket's layout behind a 4-byte big-endian length.
 * suspand pauses the pictures, resume goes on, and stop, or the client closing, ends them. Told
 * to, it rejects AUTH (REJECT) or reads and answers nothing (NONE); unstarted, it does not listen.
 */
public class HeadsetStreamingServer {

    public static final int VIDEO_PORT = 7007;

    public enum Answer { ACCEPT, REJECT, NONE }

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final Answer answer;
    private final byte[] config;
    private final List<byte[]> pictures = new ArrayList<>();
    private final List<Boolean> keyPictures = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<ServerSocket> servers = new ArrayList<>();
    /** The cmd (or msg_type, for AUTH) of each command line received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Each start command line received, in order. */
    public final List<JsonObject> starts = new CopyOnWriteArrayList<>();
    private volatile boolean streaming;
    private volatile boolean suspended;
    private volatile int fps = 30;
    private volatile int height;

    /**
     * @param h264 an Annex-B stream: its first SPS and PPS make the CONFIG packet, and its other NAL
     *             units are grouped into pictures
     */
    public HeadsetStreamingServer(byte[] h264, Answer answer) {
        this.answer = answer;
        byte[] sps = null, pps = null;
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        boolean hasSlice = false, key = false;
        for (byte[] nal : nalUnits(h264)) {
            int type = nal[0] & 0x1f;
            if (type == 7 || type == 8) {
                if (type == 7 && sps == null) sps = nal;
                if (type == 8 && pps == null) pps = nal;
                continue;
            }
            boolean slice = type == 1 || type == 5;
            // A picture begins with an access unit delimiter, an SEI or a slice whose
            // first_mb_in_slice is 0 (its first bit set).
            if (hasSlice && (type == 9 || type == 6 || (slice && nal.length > 1 && (nal[1] & 0x80) != 0))) {
                pictures.add(picture.toByteArray());
                keyPictures.add(key);
                picture.reset();
                hasSlice = key = false;
            }
            picture.write(START_CODE, 0, 4);
            picture.write(nal, 0, nal.length);
            hasSlice |= slice;
            key |= type == 5;
        }
        if (hasSlice) {
            pictures.add(picture.toByteArray());
            keyPictures.add(key);
        }
        if (sps == null || pps == null || pictures.isEmpty())
            throw new IllegalArgumentException("the stream needs an SPS, a PPS and a picture");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : new byte[][]{sps, pps}) {
            out.write(START_CODE, 0, 4);
            out.write(nal, 0, nal.length);
        }
        config = out.toByteArray();
    }

    private static List<byte[]> nalUnits(byte[] h264) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= h264.length; i++) {
            boolean startCode = i + 2 < h264.length && h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1;
            if (start >= 0 && (startCode || i == h264.length)) {
                int end = i;
                while (end > start && h264[end - 1] == 0) end--;
                if (end > start) units.add(Arrays.copyOfRange(h264, start, end));
            }
            if (startCode) {
                start = i + 3;
                i += 2;
            }
        }
        return units;
    }

    public void start() throws IOException {
        serve(StreamingProvider.CONTROL_PORT, this::control);
        serve(VIDEO_PORT, this::video);
    }

    public void stop() throws IOException {
        streaming = false;
        for (ServerSocket server : servers) server.close();
        for (Socket socket : open) socket.close();
    }

    private void serve(int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        servers.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    daemon(() -> {
                        handler.accept(socket);
                        open.remove(socket);
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException closed) {
                    // stop() closed the server socket
                }
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    private void control(Socket socket) {
        boolean authenticated = false;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null; ) {
                JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
                String type = msg.get("msg_type").getAsString();
                String cmd = msg.has("cmd") ? msg.get("cmd").getAsString() : type;
                commands.add(cmd);
                boolean accepted = answer == Answer.ACCEPT && (authenticated || cmd.equals("AUTH"));
                if (accepted) {
                    switch (cmd) {
                        case "AUTH": authenticated = true; break;
                        case "start":
                            starts.add(msg);
                            fps = msg.get("fps").getAsInt();
                            height = msg.get("height").getAsInt();
                            suspended = false;
                            streaming = true;
                            break;
                        case "suspand": suspended = true; break;
                        case "resume": suspended = false; break;
                        case "stop": streaming = false; break;
                        case "ADBR": case "keepAlive": break;
                        default: accepted = false;
                    }
                }
                String replyType = cmd.equals("AUTH") || cmd.equals("ADBR") ? cmd : cmd.equals("keepAlive") ? "KPALIV" : "CMD";
                if (answer != Answer.NONE)
                    out.println("{\"msg_type\":\"" + replyType + "\",\"response\":\"" + (accepted ? "Accepted" : "Rejected") + "\"}");
            }
        } catch (IOException closed) {
            // the client closed, or stop() did
        }
        streaming = false;
    }

    private void video(Socket socket) {
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            send(out, 2, 0, config);
            long pts = 0;
            for (int i = 0; streaming; ) {
                if (!suspended) {
                    send(out, keyPictures.get(i) ? 1 : 0, pts, pictures.get(i));
                    i = (i + 1) % pictures.size();
                    pts += 1000000L / fps;
                }
                Thread.sleep(1000 / fps);
            }
        } catch (IOException | InterruptedException closed) {
            // the client closed
        }
    }

    /**
     * Type VIDEO (0), the flag's ordinal (FRAME 0, KEY_FRAME 1, CONFIG 2), the time stamp in
     * microseconds and the stream's height, then the data.
     */
    private void send(DataOutputStream out, int flag, long pts, byte[] data) throws IOException {
        out.writeInt(14 + data.length);
        out.writeByte(0);
        out.writeByte(flag);
        out.writeLong(pts);
        out.writeInt(height);
        out.write(data);
        out.flush();
    }
}
