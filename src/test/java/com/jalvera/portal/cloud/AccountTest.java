/*
 * Drives sign-in, redeem and logout through the host's controller against a local server. It
 * checks both the callback lines the host records and the state left in the token, login and
 * controller accessors. Each test builds its own Cloud and starts it online or offline. It waits
 * on exact callback lines before asserting, so each call runs only after the step it depends on
 * has reported.
 */
package com.jalvera.portal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalvera.portal.CMSController;
import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.Utils;
import com.jalvera.portal.asynctasks.LoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log in, verify a redeem code, log out: through the example host against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void logsInWithTheAccountTheSignInAccepts() throws Exception {
        Cloud cloud = new Cloud();
        CMSController controller = cloud.start(true);
        // The address is passed with spaces and capitals, but the awaited line shows it trimmed
        // and lower-cased.
        controller.asyncVerifyAccount(" Kiosk@Example.com ", Cloud.PASSWORD);
        cloud.await("OnLogin kiosk@example.com true 0");
        assertEquals(Cloud.ACCOUNT, controller.getUserName());
        // With no token yet, the refresh token fetches one.
        FetchAuthToken.setToken(null);
        // Clearing the token first makes getToken go through the refresh path, which must return a
        // value.
        assertNotNull(FetchAuthToken.getToken());
        // Only a passed redeem stores the account, so the list stays as it was.
        assertEquals(0, controller.getAccountSize());
        cloud.stop();
    }

    @Test
    public void aRedeemCodeIsRefusedAndTheErrorBodyMapsToItsCode() throws Exception {
        Cloud cloud = new Cloud();
        CMSController controller = cloud.start(true);
        controller.asyncVerifyAccount(Cloud.ACCOUNT, Cloud.PASSWORD);
        // The redeem is sent only after the login line, since it follows a completed sign-in.
        cloud.await("OnLogin kiosk@example.com true 0");
        controller.asyncVerifyRedeemCode("CODE-1", false);
        // The licence answers 403 {"code":"B2201"}, which RedeemTask maps to 3.
        cloud.await("OnRedeemCodeVerified false 3");
        assertFalse(controller.isRedeemValid());
        cloud.stop();
    }

    @Test
    public void logsOut() throws Exception {
        Cloud cloud = new Cloud();
        CMSController controller = cloud.start(true);
        controller.asyncVerifyAccount(Cloud.ACCOUNT, Cloud.PASSWORD);
        cloud.await("OnLogin kiosk@example.com true 0");
        controller.asyncLogout();
        // The server answers the logout, and the refresh token is then cleared.
        cloud.await("OnLogout true 0");
        assertNull(FetchAuthToken.getRefreshToken());
        // After logout the current account reads as an empty string, not null.
        assertEquals("", LoginTask.getCurrentAccount());
        cloud.stop();
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Cloud cloud = new Cloud();
        cloud.start(true).asyncVerifyAccount(Cloud.ACCOUNT, "wrong");
        cloud.await("OnLogin kiosk@example.com false 1");
        cloud.stop();
    }

    @Test
    public void aSecondAccountIsKeyedByItsOwnName() throws Exception {
        Cloud cloud = new Cloud();
        CMSController controller = cloud.start(true);
        controller.asyncVerifyAccount(Cloud.ACCOUNT, Cloud.PASSWORD);
        cloud.await("OnLogin kiosk@example.com true 0");
        // The result is discarded; the call runs while the first account is still current.
        LoginTask.getCurrentAccountEncrypted(RuntimeEnvironment.getApplication());
        controller.asyncVerifyAccount("other@example.com", Cloud.PASSWORD);
        cloud.await("OnLogin other@example.com false 1");
        // Even a refused second login leaves the encrypted current account keyed by the name just
        // tried.
        assertEquals(Utils.encryptAccountAES(RuntimeEnvironment.getApplication(), "other@example.com"),
                LoginTask.getCurrentAccountEncrypted(RuntimeEnvironment.getApplication()));
        cloud.stop();
    }

    @Test
    public void offlineTheLocalBranchesAnswer() throws Exception {
        Cloud cloud = new Cloud();
        // With the server stopped before the host starts, start(false) waits for the host to
        // report no network. Every later callback then comes from the local branches.
        cloud.server.stop();
        CMSController controller = cloud.start(false);
        controller.asyncVerifyAccount(Cloud.ACCOUNT, Cloud.PASSWORD);
        cloud.await("OnLogin kiosk@example.com false 9");
        controller.asyncVerifyRedeemCode("CODE-1", false);
        cloud.await("OnRedeemCodeVerified false 7");
        controller.asyncLogout();
        cloud.await("OnLogout false 0");
        // Only the host is stopped here, since the server was already stopped.
        cloud.host.stop();
    }
}
