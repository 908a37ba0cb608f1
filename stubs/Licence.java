package stubs;

import com.sun.net.httpserver.HttpHandler;

/**
 * Stands for the licence server: the need-redeem answer of verifyUser and the redeem calls
 * (deviceStatus, bindDevice, redeem info). It refuses every call with 403 and the error body
 * {"code":"B2201",...}, whatever code, device or account is sent. Nothing lets a licence pass.
 */
public class Licence {

    public Licence(StubServer server) {
        HttpHandler refuse = e -> CmsBackend.error(e, 403, "B2201", "redeem code refused");
        server.add("/api/vad108/v1/verifyUser", refuse);
        server.add("/api/vadredeem/v1/external/redeem", refuse);
    }
}
