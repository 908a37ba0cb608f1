package com.jalvera.portal.serverconnectionmanager.ftpserver;

import com.jalvera.portal.common.Logger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * The FTP server from which headsets fetch the files pushed to them (APKs, WTC media). It serves
 * the root folder read-only to one user, on the port given. The user name is fixed and the
 * password is made anew for each process; ServerConnectionManager sends both, with the port, in
 * each download command. Passive mode answers with the address the client reached the server on.
 */
public class FTPServerUtils {
    private static final String TAG = "jalvera.portal.FTPServerUtils";
    private static final String FTP_USER = "portal";
    private static final String FTP_PASS = new BigInteger(64, new SecureRandom()).toString(16);

    private static volatile int sFtpPort;

    /**
     * True while at least one client session is open.
     */
    public static volatile boolean isConnected = false;

    private static final Set<UUID> sOpenSessions = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    private final int mPort;
    private final String mRootDir;
    private FtpServer mFtpServer;

    public FTPServerUtils(int port, String rootDir) {
        mPort = port;
        mRootDir = rootDir;
    }

    public static String getFtpUser() {
        return FTP_USER;
    }

    public static String getFtpPass() {
        return FTP_PASS;
    }

    public static int getFtpPort() {
        return sFtpPort;
    }

    /**
     * Binds the port and returns; the server runs on its own threads until stopFtpServer.
     */
    public synchronized void startFtpServer() {
        if (mFtpServer != null) {
            return;
        }
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();

            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setPort(mPort);
            serverFactory.addListener("default", listenerFactory.createListener());

            BaseUser user = new BaseUser();
            user.setName(FTP_USER);
            user.setPassword(FTP_PASS);
            user.setHomeDirectory(mRootDir);
            UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
            userManager.save(user);
            serverFactory.setUserManager(userManager);

            Map<String, Ftplet> ftplets = new HashMap<>();
            ftplets.put("sessions", new DefaultFtplet() {
                @Override
                public FtpletResult onConnect(FtpSession session) {
                    sOpenSessions.add(session.getSessionId());
                    isConnected = true;
                    Logger.getInstance().d(TAG, "client connected " + session.getClientAddress());
                    return FtpletResult.DEFAULT;
                }

                @Override
                public FtpletResult onDisconnect(FtpSession session) {
                    sOpenSessions.remove(session.getSessionId());
                    isConnected = !sOpenSessions.isEmpty();
                    Logger.getInstance().d(TAG, "client disconnected " + session.getClientAddress());
                    return FtpletResult.DEFAULT;
                }
            });
            serverFactory.setFtplets(ftplets);

            mFtpServer = serverFactory.createServer();
            mFtpServer.start();
            sFtpPort = mPort;
            Logger.getInstance().d(TAG, "ftp server started on " + mPort + " at " + mRootDir);
        } catch (Exception e) {
            mFtpServer = null;
            Logger.getInstance().e(TAG, "ftp server start failed " + e);
        }
    }

    public synchronized void stopFtpServer() {
        if (mFtpServer == null) {
            return;
        }
        mFtpServer.stop();
        mFtpServer = null;
        sOpenSessions.clear();
        isConnected = false;
        Logger.getInstance().d(TAG, "ftp server stopped");
    }
}
