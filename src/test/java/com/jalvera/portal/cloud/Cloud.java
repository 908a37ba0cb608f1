package com.jalvera.portal.cloud;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvera.portal.CMSController;
import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.LocalAccountHelper;
import com.jalvera.portal.Utils;
import com.jalvera.portal.asynctasks.LoginTask;
import com.jalvera.portal.example.AndroidHost;
import com.jalvera.portal.example.ExampleHost;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.CmsBackend;
import stubs.Licence;
import stubs.SignIn;
import stubs.StubServer;

/**
 * The example host with the cloud stand-ins beside it: sign-in (ACCOUNT, PASSWORD), licence and
 * the CMS backend serving the folder data.
 */
class Cloud {

    static final String ACCOUNT = "kiosk@example.com";
    static final String PASSWORD = "pass-1";

    final File data;
    final StubServer server = new StubServer(0);
    final AndroidHost host;
    CMSController controller;

    Cloud() throws IOException {
        data = Files.createTempDirectory("cms").toFile();
        new SignIn(server, ACCOUNT, PASSWORD);
        new Licence(server);
        new CmsBackend(server, data);
        host = new AndroidHost(server.start());
    }

    /** Starts the host and waits until it reports the network. */
    CMSController start(boolean online) {
        controller = CMSController.getInstance(host.start());
        await("OnNetworkStatusUpdate " + online);
        return controller;
    }

    void await(String line) {
        assertTrue(line, host.runUntil(() -> ExampleHost.lines.contains(line), 30000));
    }

    void write(String name, String text) throws IOException {
        write(new File(data, name), text);
    }

    /** Writes the text with ' for ", making the folders it lies in. */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Signs in with the accepted account, then stores what a passed redeem stores (RedeemTask with
     * the code bound on a need-redeem account): licence valid, the code, the organisation, the end
     * time, the plan, and the signed-in account for offline sign-in. The licence stand-in lets
     * none of it pass.
     */
    void signInLicensed() {
        controller.asyncVerifyAccount(ACCOUNT, PASSWORD);
        await("OnLogin " + ACCOUNT + " true 0");
        Context context = RuntimeEnvironment.getApplication();
        Utils.setIsRedeemValid(context, true);
        Utils.setRedeemCode(context, "CODE-1");
        Utils.setoid(context, "org-1");
        Utils.setRedeemEndTime(context, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        Utils.setPlanId(context, "F05");
        LocalAccountHelper.updateLocalAccount_Sync(context, LoginTask.getCurrentAccount(),
                LoginTask.getCurrentPassword(), LoginTask.getUserName(), FetchAuthToken.getToken(),
                FetchAuthToken.getRefreshToken(), LoginTask.getAccountId());
    }

    void stop() {
        host.stop();
        server.stop();
    }
}
