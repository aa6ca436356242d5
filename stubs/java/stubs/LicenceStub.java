/*
 * A stand-in for the licence server at service.example/api.php (Commercial and AccountUi post their
 * actions there). It refuses every request with 403 and {"ok": false, "message": ...}, so the
 * message reaches the user and nothing is signed out; it never grants a lease, a token or a plan.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class LicenceStub implements HttpHandler {
    static final String REFUSED = "Máy chủ bản quyền thử nghiệm không cấp bản quyền";

    static void reset() {}

    @Override public void handle(HttpExchange ex) throws IOException {
        StubServer.read(ex);
        try {
            StubServer.send(ex, 403, new JSONObject().put("ok", false).put("message", REFUSED));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
