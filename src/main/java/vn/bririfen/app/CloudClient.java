/*
 * Talks to the cloud backend for videos kept in the shared cloud account, and provides helpers
 * that decide and label where a video row is stored. A Session copies the saved token, the device
 * id and the lowercased email when it is built. It compares them again through check() before and
 * after each request, so a sign-out or account switch mid-call fails instead of acting for another
 * account. JSON actions go through call(), which POSTs to one endpoint and parses the reply in
 * result(). Upload slices go either through chunk() to that endpoint or through directChunk()
 * straight to a Drive resumable URL. Rejected separates refusals (4xx replies, wrong owner, no
 * sign-in) from other I/O failures.
 */
package vn.bririfen.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudClient {
    static final String BASE = "https://cloud.example/";

    static class Rejected extends IOException { Rejected(String m) { super(m); } }

    /**
     * Lowercased with Locale.ROOT so comparisons with cloud_owner do not depend on the device
     * locale; yields an empty string, never null, when no email is saved.
     */
    static String email(Context c) {
        return Commercial.p(c).getString("email", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Cloud mode counts only while signed in with a non-empty email, so a cloud_mode flag left set
     * after sign-out makes this false.
     */
    static boolean selected(Context c) {
        return Commercial.signedIn(c) && !email(c).isEmpty()
                && Commercial.p(c).getBoolean("cloud_mode", false);
    }

    /**
     * A null row counts as not cloud, so callers may pass the result of a failed lookup.
     */
    static boolean cloud(Map<String, String> row) {
        return row != null && "cloud".equals(row.get("storage"));
    }

    static String destination(Map<String, String> row) {
        return cloud(row) ? "RecCam Cloud" : "Drive cá nhân";
    }

    /**
     * Builds an object from alternating key and value arguments, e.g. data("page", 2) gives
     * {"page":2}. An odd argument count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException; a
     * JSONException is rethrown unchecked.
     */
    static JSONObject data(Object... pairs) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return out;
    }

    /**
     * Divides by 2^30, so 1610612736 bytes prints as 1.50 GiB; Locale.US keeps the decimal
     * separator a dot.
     */
    static String gib(long bytes) {
        return String.format(Locale.US, "%.2f GiB", bytes / 1073741824d);
    }

    /**
     * ts is in seconds and is scaled to milliseconds; 0 returns a fixed label instead of
     * 01/01/1970. The formatter uses the device's default time zone.
     */
    static String date(long ts) {
        if (ts == 0) return "Không giới hạn";
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date(ts * 1000L));
    }

    /**
     * Fails unless the row's cloud_owner equals the current email and the user is signed in; a row
     * with no cloud_owner never matches.
     */
    static void checkRow(Context c, Map<String, String> row) throws IOException {
        if (!email(c).equals(row.get("cloud_owner")) || !Commercial.signedIn(c)) {
            throw new Rejected("Video thuộc tài khoản khác");
        }
    }

    /**
     * Stores the server's reported value rather than the requested one, so the local flag follows
     * what the server says after the change.
     */
    static void protect(MainActivity activity, Map<String, String> row, boolean on) throws Exception {
        JSONObject reply = new Session(activity).change(row, "protect", on);
        activity.db.put(row.get("id"), "protected", reply.optInt("protected") == 1 ? "1" : "0");
    }

    /**
     * The local row changes only after the server call succeeds. Trashing records the current time
     * in milliseconds under cleaned and keeps the row's protected value; restoring resets cleaned
     * to 0 and writes protected as 1.
     */
    static void trash(Context c, Store db, Map<String, String> row, boolean on) throws Exception {
        new Session(c).change(row, "trash", on);
        db.put(row.get("id"), "state", on ? "Trong thùng rác" : "Đã tải lên",
                "cleaned", on ? String.valueOf(System.currentTimeMillis()) : "0",
                "protected", on ? row.get("protected") : "1");
    }

    static final class Session {
        final Context c;
        final String token;
        final String device;
        final String email;
        /**
         * Keeps the application context so a Session held by a background thread does not hold an
         * Activity; throws Rejected before any network use when no token or email is saved.
         */
        Session(Context c) throws IOException {
            this.c = c.getApplicationContext();
            token = Commercial.p(c).getString("token", "");
            device = Commercial.device(c);
            email = email(c);
            if (token.isEmpty() || email.isEmpty()) throw new Rejected("Cần đăng nhập RecCam");
        }

        /**
         * Compares the copied values with the current preferences; a mismatch means the user
         * signed out or switched accounts since the Session was built.
         */
        void check() throws IOException {
            if (!token.equals(Commercial.p(c).getString("token", ""))
                    || !email.equals(email(c))) throw new Rejected("Tài khoản RecCam đã thay đổi");
        }

        /**
         * Redirects are not followed, so a 3xx reply reaches result() as its status. Each call
         * opens a new connection that the caller disconnects in finally.
         */
        HttpURLConnection connection() throws Exception {
            check();
            HttpURLConnection http = (HttpURLConnection) new URL(BASE + "cloud_api.php").openConnection();
            http.setRequestMethod("POST");
            http.setConnectTimeout(20000);
            http.setReadTimeout(100000);
            http.setInstanceFollowRedirects(false);
            http.setDoOutput(true);
            return http;
        }

        JSONObject result(HttpURLConnection http) throws Exception {
            int status = http.getResponseCode();
            // For status 400 and above the body comes from the error stream, because
            // getInputStream throws there; a null stream becomes an IOException naming the status.
            try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
                if (in == null) throw new IOException("Cloud HTTP " + status);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    raw.write(buffer, 0, n);
                    // Stops once more than 1 MiB is buffered, so an oversized reply cannot grow
                    // memory without limit.
                    if (raw.size() > 1024 * 1024) throw new IOException("Cloud response too large");
                }
                JSONObject body;
                // A body that is not JSON, such as an HTML error page, is reported by its status
                // alone.
                try { body = new JSONObject(raw.toString("UTF-8")); }
                catch (JSONException e) { throw new IOException("Cloud HTTP " + status); }
                // Checked again after the reply so a result that arrives after an account change
                // is not returned.
                check();
                if (body.optBoolean("ok")) return body;
                String message = body.optString("message", "Cloud tạm thời không phản hồi");
                // Anything without ok true fails: 4xx statuses become Rejected, other statuses,
                // including a 200 with ok false, a plain IOException carrying the server message
                // or a default.
                throw status >= 400 && status < 500 ? new Rejected(message) : new IOException(message);
            }
        }

        JSONObject call(String action, JSONObject body) throws Exception {
            // Adds action, token and device to the caller's own object, which is modified in
            // place.
            body.put("action", action).put("token", token).put("device", device);
            HttpURLConnection http = connection();
            try {
                byte[] request = body.toString().getBytes(StandardCharsets.UTF_8);
                http.setRequestProperty("Content-Type", "application/json");
                // Fixed-length mode sends the exact byte count instead of buffering the whole body
                // or using chunked encoding.
                http.setFixedLengthStreamingMode(request.length);
                try (OutputStream out = http.getOutputStream()) { out.write(request); }
                return result(http);
            } finally { http.disconnect(); }
        }

        /**
         * Sends one slice of the file as a raw body, with the action, credentials, video id and
         * offset in headers instead of JSON. upload.stream writes to the connection, and the JSON
         * reply is parsed by result() as in call().
         */
        JSONObject chunk(Upload upload, RandomAccessFile file, long offset, int length, long size)
                throws Exception {
            HttpURLConnection http = connection();
            try {
                http.setRequestProperty("Content-Type", "application/octet-stream");
                http.setRequestProperty("X-RecCam-Action", "chunk");
                http.setRequestProperty("X-RecCam-Token", token);
                http.setRequestProperty("X-RecCam-Device", device);
                http.setRequestProperty("X-RecCam-Video", upload.id);
                http.setRequestProperty("X-RecCam-Offset", String.valueOf(offset));
                upload.stream(http, file, offset, length, size);
                return result(http);
            } finally { http.disconnect(); }
        }

        /**
         * Sends a slice directly to the caller-supplied Drive resumable URL, without going through
         * the backend.
         */
        void directChunk(String resumable, Upload upload, RandomAccessFile file, long offset,
                         int length, long size) throws Exception {
            check();
            URL url = new URL(resumable);
            // Only accept a plain HTTPS Google Drive upload endpoint
            if (!"https".equals(url.getProtocol()) || !"www.googleapis.com".equals(url.getHost())
                    || url.getPort() != -1 || url.getUserInfo() != null || url.getRef() != null
                    || !"/upload/drive/v3/files".equals(url.getPath())) {
                throw new IOException("Cloud URL không hợp lệ");
            }
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            try {
                http.setInstanceFollowRedirects(false);
                http.setConnectTimeout(20000);
                http.setReadTimeout(100000);
                http.setRequestMethod("PUT");
                http.setRequestProperty("Content-Type", "video/mp4");
                // The range end is inclusive: offset 0 and length 5242880 of a 10485760-byte file
                // give bytes 0-5242879/10485760.
                http.setRequestProperty("Content-Range", "bytes " + offset + "-"
                        + (offset + length - 1) + "/" + size);
                upload.stream(http, file, offset, length, size);
                int status = http.getResponseCode();
                // Drive answers 308 while more slices are expected and 200 or 201 when the file is
                // complete; the response body is not read.
                if (status != 200 && status != 201 && status != 308) {
                    throw new IOException("Direct upload HTTP " + status);
                }
                check();
            } finally { http.disconnect(); }
        }

        JSONObject change(Map<String, String> row, String action, Boolean value) throws Exception {
            check();
            // Ownership is checked locally before anything is sent.
            if (!email.equals(row.get("cloud_owner"))) throw new Rejected("Video thuộc tài khoản khác");
            // A null value is sent as JSON null rather than leaving the key out.
            return call(action, data("vid", row.get("id"), "value", value == null ? JSONObject.NULL : value));
        }

        /**
         * Requests pages from 0 until one has fewer than 100 rows, at most 10000 pages; a full
         * final page costs one extra request that returns an empty list. The total counts rows
         * passed to importCloud, not only new ones. An account change stops the loop partway and
         * leaves the rows already imported in place.
         */
        int sync(Store db) throws Exception {
            int total = 0;
            for (int page = 0; page < 10000; page++) {
                JSONArray rows = call("list", data("page", page)).getJSONArray("rows");
                check();
                for (int i = 0; i < rows.length(); i++) {
                    check();
                    db.importCloud(rows.getJSONObject(i), email);
                    total++;
                }
                if (rows.length() < 100) break;
            }
            return total;
        }
    }
}
