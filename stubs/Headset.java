package stubs;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands for a VR headset (HMD) on the local network: a plain device stand-in, not a rebuilt
 * headset. It is the TLS client of the controller's ServerConnectionManager (trusting any
 * certificate), sends register:SN, pings every few seconds, answers applist, battery, storage and
 * coba from its own state, fetches the file of a download/downloadwtc over FTP with the user,
 * password and port given, reports download progress from the bytes received, and on install adds
 * the package to its list and answers with the status. On startwtc of content it holds it reports
 * that scene as running; on uninstall it drops the package and answers. Like a headset whose
 * packages changed, it sends its app list after an install or uninstall. Every JSON message it gets
 * is recorded in {@link #received}.
 * <p>
 * On its own: args are host, port, serials (comma-separated) and optionally installed packages
 * (pkg:version,...); it prints each message received until the controller closes the links.
 */
public class Headset {

    public final String serial;
    /** Installed packages: package name to version (versionCode, or lastmodifieddate for WT). */
    public final Map<String, String> packages = new ConcurrentHashMap<>();
    /** Files fetched over FTP, by the name the controller gave. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every JSON message received, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public volatile String modelName = "default";
    public volatile int battery = 80;
    public volatile int storageMB = 20000;
    public volatile int controllerR = 70;
    public volatile int controllerL = 60;
    /** An install answers status 0 while this is set. */
    public volatile boolean installFails;
    /** The link is dropped once a download reaches this percent (-1: never). */
    public volatile int dropAtPercent = -1;
    public volatile long pingMs = 5000;

    private Socket socket;
    private PrintWriter out;
    private volatile boolean open;

    public Headset(String serial, String... installed) {
        this.serial = serial;
        for (String p : installed) {
            packages.put(p.substring(0, p.indexOf(':')), p.substring(p.indexOf(':') + 1));
        }
    }

    public void connect(String host, int port) throws Exception {
        connect(host, port, "register:" + serial);
    }

    /**
     * Connects and sends the given first line, then reads and pings on threads of its own.
     */
    public void connect(String host, int port, String firstLine) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        socket = tls.getSocketFactory().createSocket(host, port);
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        open = true;
        send(firstLine);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        if (line.startsWith("{")) {
                            handle(new JSONObject(line));
                        }
                    } catch (JSONException e) {
                        System.out.println("[headset " + serial + "] bad message " + line + ": " + e);
                    }
                }
            } catch (Exception e) {
                // the link is gone
            }
            open = false;
        }, "headset-" + serial).start();
        new Thread(() -> {
            while (open) {
                try {
                    Thread.sleep(pingMs);
                } catch (InterruptedException e) {
                    return;
                }
                send("ping");
            }
        }, "headset-ping-" + serial).start();
    }

    /** True until the link is closed, by either side. */
    public boolean isOpen() {
        return open;
    }

    /** Drops the link, as a headset switched off does. */
    public void close() {
        open = false;
        try {
            socket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    /** The messages received whose api is the one given. */
    public List<JSONObject> received(String api) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : received) {
            if (api.equals(m.optString("api"))) {
                found.add(m);
            }
        }
        return found;
    }

    private synchronized void send(String line) {
        out.println(line);
    }

    private void send(Object... keysAndValues) {
        JSONObject m = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send(m.toString());
    }

    private void handle(JSONObject m) throws JSONException {
        received.add(m);
        System.out.println("[headset " + serial + "] " + m);
        switch (m.getString("api")) {
            case "applist":
                sendAppList();
                break;
            case "battery":
                send("api", "battery", "battery", battery);
                break;
            case "storage":
                send("api", "storage", "storage", storageMB);
                break;
            case "coba":
                send("api", "coba", "cobar", controllerR, "cobal", controllerL);
                break;
            case "download":
            case "downloadwtc":
                new Thread(() -> download(m)).start();
                break;
            case "startwtc":
                // a headset holding the content runs it at the scene given and reports the scene
                if (packages.containsKey(m.getString("package"))) {
                    send("api", "runningwtcsceneStatus", "wtccontentid", m.getString("package"),
                            "wtcsceneid", m.getString("wtcscene"));
                }
                break;
            case "uninstall":
                packages.remove(m.getString("package"));
                send("api", "uninstall", "package", m.getString("package"), "status", 1);
                sendAppList();
                break;
            case "install": {
                String apk = m.getString("apk");
                int status = files.containsKey(apk) && !installFails ? 1 : 0;
                if (status == 1) {
                    packages.put(m.getString("package"), m.getString("version"));
                }
                send("api", "install", "apk", apk, "status", status, "package", m.getString("package"),
                        "version", m.getString("version"));
                if (status == 1) {
                    sendAppList();
                }
                break;
            }
            default:
                break;
        }
    }

    private void sendAppList() {
        send("api", "applist", "modelname", modelName, "map", new JSONObject(packages).toString());
    }

    /**
     * Fetches the named file from the controller's FTP server (passive mode), reporting percent
     * as the bytes arrive; -1 on failure. WT media counts as installed once fetched.
     */
    private void download(JSONObject m) {
        String apk = m.optString("apk");
        String pkg = m.optString("package");
        boolean wtc = "downloadwtc".equals(m.optString("api"));
        String version = wtc ? m.optString("lastmodifieddate") : m.optString("version");
        long size = m.optLong("size");
        FTPClient ftp = new FTPClient();
        int percent = -1;
        try {
            ftp.connect(socket.getInetAddress(), m.getInt("port"));
            if (!ftp.login(m.getString("user"), m.getString("pass"))) {
                throw new IllegalStateException("ftp login refused");
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (InputStream in = ftp.retrieveFileStream(apk)) {
                if (in == null) {
                    throw new IllegalStateException("ftp " + ftp.getReplyString());
                }
                byte[] buf = new byte[8192];
                int reported = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    got.write(buf, 0, n);
                    int now = size > 0 ? (int) Math.min(99, got.size() * 100 / size) : 0;
                    if (now >= reported + 10) {
                        reported = now;
                        progress(apk, pkg, version, now);
                    }
                }
            }
            if (!ftp.completePendingCommand()) {
                throw new IllegalStateException("ftp " + ftp.getReplyString());
            }
            files.put(apk, got.toByteArray());
            if (wtc) {
                packages.put(pkg, version);
            }
            percent = 100;
        } catch (Exception e) {
            System.out.println("[headset " + serial + "] download " + apk + " failed: " + e);
        } finally {
            try {
                ftp.disconnect();
            } catch (Exception e) {
                // closed
            }
        }
        progress(apk, pkg, version, percent);
    }

    private void progress(String apk, String pkg, String version, int percent) {
        if (dropAtPercent >= 0 && percent >= dropAtPercent) {
            close();
        }
        if (open) {
            send("api", "download", "percent", percent, "apk", apk, "package", pkg, "version", version);
        }
    }

    public static void main(String[] args) throws Exception {
        String[] installed = args.length > 3 ? args[3].split(",") : new String[0];
        for (String sn : args[2].split(",")) {
            Headset headset = new Headset(sn, installed);
            // like a headset looking for its controller, it tries until one answers
            while (true) {
                try {
                    headset.connect(args[0], Integer.parseInt(args[1]));
                    break;
                } catch (Exception e) {
                    System.out.println("[headset " + sn + "] " + e);
                    Thread.sleep(2000);
                }
            }
        }
    }
}
