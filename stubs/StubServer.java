package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stands for the servers that the library calls: one HTTP server on this machine, at the address
 * that the setting portal.server (com.htc.vr.bilog.utils.Consts.SERVER_SETTING) points the code at.
 * Each stand-in in this folder adds its paths to it. Reached by nothing else: it is no real
 * service.
 */
public class StubServer {

    private final HttpServer server;

    /**
     * @param port the port to listen on, 0 for any free one
     */
    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void add(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /**
     * @return the base URL to give the setting
     */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
