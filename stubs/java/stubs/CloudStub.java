/*
 * A stand-in for the cloud back end at cloud.example. cloud_api.php answers the JSON actions that
 * CloudClient.Session sends (status, list, protect, trash, share, upload_start, upload_finish) and
 * the raw "chunk" slices; cloud_view.php serves a stored video's bytes, with Range support, to its
 * owner (X-RecCam-Token) or to anyone once the video is shared. Accounts and cloud grants come from
 * AdminStub. upload_start opens a Drive resumable session on the cloud's own Drive account through
 * DriveStub while System property stubs.cloud.direct is "true" (the default); otherwise the slices
 * come through chunk and are kept here in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudStub implements HttpHandler {
    /** Finished rows, in the shape Store.importCloud reads, by owner email and then video id. */
    static final Map<String, Map<String, JSONObject>> rows = new HashMap<>();
    /** Unfinished uploads by key(owner, video id). */
    static final Map<String, Pending> pending = new HashMap<>();
    /** Bytes of finished uploads that came through chunk, by key(owner, video id). */
    static final Map<String, byte[]> held = new HashMap<>();

    static final class Pending {
        final JSONObject start; final long size;
        /** Drive session URL and its upload_id, which DriveStub uses as the file id; null when relayed. */
        String url, upload;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Pending(JSONObject start, long size) { this.start = start; this.size = size; }
    }

    static void reset() { synchronized (AdminStub.LOCK) { rows.clear(); pending.clear(); held.clear(); } }

    static String key(String email, String vid) { return email + "\n" + vid; }

    /** Bytes an account keeps in the cloud, trash included. */
    static long used(String email) {
        synchronized (AdminStub.LOCK) {
            long n = 0;
            for (JSONObject r : rows.getOrDefault(email.toLowerCase(Locale.ROOT), new HashMap<>()).values()) n += r.optLong("bytes");
            return n;
        }
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getPath().equals("/cloud_view.php")) { view(ex); return; }
            if (!"POST".equals(ex.getRequestMethod())) throw new AdminStub.Fail(405, "Chỉ nhận POST");
            boolean chunk = "chunk".equals(ex.getRequestHeaders().getFirst("X-RecCam-Action"));
            byte[] body = chunk ? ex.getRequestBody().readAllBytes() : null;
            JSONObject in = chunk ? null : StubServer.read(ex), out;
            synchronized (AdminStub.LOCK) { out = chunk ? chunk(ex, body) : answer(in); }
            StubServer.send(ex, 200, out);
        } catch (AdminStub.Fail f) { StubServer.send(ex, f.status, AdminStub.error(f.getMessage())); }
        catch (Exception e) { StubServer.send(ex, e instanceof IllegalArgumentException ? 400 : 500, AdminStub.error(String.valueOf(e))); }
    }

    /** The signed-in account for a token; 401 for an unknown token, 403 for a blocked account. */
    static JSONObject user(String token) throws AdminStub.Fail {
        JSONObject a = AdminStub.account(token);
        if (a == null) throw new AdminStub.Fail(401, "Phiên đăng nhập RecCam không hợp lệ");
        if (a.optInt("blocked") != 0) throw new AdminStub.Fail(403, "Tài khoản đã bị khóa");
        return a;
    }

    /** Uploads are allowed while the grant has a quota, is enabled and has not expired. */
    static boolean enabled(JSONObject grant) {
        return grant != null && grant.optLong("quota") > 0 && grant.optInt("enabled") == 1
                && (grant.optLong("expires") == 0 || grant.optLong("expires") > AdminStub.now());
    }

    static JSONObject answer(JSONObject in) throws Exception {
        JSONObject me = user(in.optString("token")), grant = me.optJSONObject("cloud");
        String email = me.optString("email").toLowerCase(Locale.ROOT), action = in.optString("action");
        Map<String, JSONObject> mine = rows.computeIfAbsent(email, k -> new LinkedHashMap<>());
        switch (action) {
            case "status":
                return AdminStub.ok().put("granted", grant != null && grant.optLong("quota") > 0).put("enabled", enabled(grant))
                        .put("quota", grant == null ? 0 : grant.optLong("quota")).put("used", used(email))
                        .put("expires", grant == null ? 0 : grant.optLong("expires")).put("retention", grant == null ? 0 : grant.optInt("retention"));
            case "list": {
                List<JSONObject> all = new ArrayList<>(mine.values());
                JSONArray out = new JSONArray();
                int from = Math.max(0, in.optInt("page")) * 100;
                for (int i = from; i < all.size() && i < from + 100; i++) out.put(all.get(i));
                return AdminStub.ok().put("rows", out);
            }
            case "protect": case "trash": case "share": {
                JSONObject row = mine.get(in.optString("vid"));
                if (row == null) throw new AdminStub.Fail(404, "Không tìm thấy video trên Cloud");
                Object v = in.opt("value");
                Boolean value = v instanceof Boolean ? (Boolean) v : null;
                if (action.equals("protect")) {
                    if (value != null) row.put("protected", value ? 1 : 0);
                    return AdminStub.ok().put("protected", row.optInt("protected"));
                }
                if (action.equals("trash")) {
                    if (Boolean.TRUE.equals(value) && row.optInt("protected") == 1) throw new AdminStub.Fail(409, "Video được bảo vệ");
                    // A restored video comes back protected, as the app records it.
                    if (value != null) row.put("state", value ? "trash" : "active").put("protected", value ? row.optInt("protected") : 1);
                    return AdminStub.ok().put("state", row.optString("state")).put("protected", row.optInt("protected"));
                }
                if (value != null) row.put("sharing", value ? "public" : "private");
                return AdminStub.ok().put("sharing", row.optString("sharing")).put("link", row.optString("link"));
            }
            case "upload_start": return start(in, me, email, mine);
            case "upload_finish": return finish(in, email, mine);
            default: throw new AdminStub.Fail(400, "Yêu cầu Cloud không hợp lệ");
        }
    }

    static String vid(JSONObject in) { return in.optString("vid", in.optString("id")); }

    static JSONObject start(JSONObject in, JSONObject me, String email, Map<String, JSONObject> mine) throws Exception {
        String vid = vid(in), code = in.optString("code");
        long size = in.optLong("size");
        if (vid.isEmpty() || code.isEmpty() || size <= 0) throw new AdminStub.Fail(400, "Thiếu thông tin video");
        JSONObject done = mine.get(vid);
        if (done != null) return AdminStub.ok().put("offset", done.optLong("bytes"));
        JSONObject grant = me.optJSONObject("cloud");
        if (!enabled(grant)) throw new AdminStub.Fail(403, grant != null && grant.optLong("quota") > 0
                ? "RecCam Cloud đang tạm dừng hoặc đã hết hạn" : "Chưa được Admin cấp quyền RecCam Cloud");
        if (used(email) + size > grant.optLong("quota")) throw new AdminStub.Fail(403, "Dung lượng RecCam Cloud không đủ");
        String k = key(email, vid);
        Pending p = pending.get(k);
        boolean direct = Boolean.parseBoolean(System.getProperty("stubs.cloud.direct", "true"));
        // A relayed upload of the same size resumes from the bytes held; a Drive session resumes
        // only once Drive holds the whole file, since its partial progress is not known here.
        boolean resume = p != null && p.size == size && (p.upload == null ? !direct : complete(p));
        if (!resume) {
            p = new Pending(in, size);
            if (direct) {
                JSONObject meta = new JSONObject().put("name", in.optString("name", code + ".mp4")).put("mimeType", "video/mp4")
                        .put("appProperties", new JSONObject().put("packingId", code).put("video", vid).put("account", email));
                p.url = DriveStub.session(AdminStub.cloudDrive(), meta);
                p.upload = p.url.replaceAll(".*[?&]upload_id=([^&]*).*", "$1");
            }
            pending.put(k, p);
        }
        JSONObject out = AdminStub.ok().put("offset", p.upload == null ? p.bytes.size() : complete(p) ? size : 0);
        return p.url == null ? out : out.put("resumable", p.url);
    }

    static boolean complete(Pending p) throws Exception {
        JSONObject f = DriveStub.file(p.upload);
        return f != null && !f.optBoolean("trashed") && f.optLong("size") == p.size;
    }

    static JSONObject chunk(HttpExchange ex, byte[] body) throws Exception {
        JSONObject me = user(ex.getRequestHeaders().getFirst("X-RecCam-Token"));
        String vid = String.valueOf(ex.getRequestHeaders().getFirst("X-RecCam-Video"));
        Pending p = pending.get(key(me.optString("email").toLowerCase(Locale.ROOT), vid));
        if (p == null || p.upload != null) throw new AdminStub.Fail(409, "Chưa bắt đầu tải lên qua Cloud");
        long offset;
        try { offset = Long.parseLong(ex.getRequestHeaders().getFirst("X-RecCam-Offset")); }
        catch (NumberFormatException e) { throw new AdminStub.Fail(400, "Thiếu vị trí tải lên"); }
        if (offset != p.bytes.size()) throw new AdminStub.Fail(409, "Lệch vị trí tải lên, Cloud đang giữ " + p.bytes.size() + " byte");
        if (offset + body.length > p.size) throw new AdminStub.Fail(400, "Vượt quá kích thước video");
        p.bytes.write(body);
        return AdminStub.ok().put("offset", p.bytes.size());
    }

    static JSONObject finish(JSONObject in, String email, Map<String, JSONObject> mine) throws Exception {
        String vid = vid(in), k = key(email, vid);
        if (mine.containsKey(vid)) return AdminStub.ok().put("video", mine.get(vid));
        Pending p = pending.get(k);
        if (p == null) throw new AdminStub.Fail(409, "Chưa bắt đầu tải lên");
        if (p.upload != null ? !complete(p) : p.bytes.size() != p.size) throw new AdminStub.Fail(409, "Cloud chưa nhận đủ video");
        String remote = p.upload;
        if (remote == null) {
            // Relayed bytes stay here under a cloud-side id of their own.
            byte[] id = new byte[16];
            AdminStub.random.nextBytes(id);
            remote = "cloud-" + AdminStub.hex(id);
            held.put(k, p.bytes.toByteArray());
        }
        String policy = p.start.optString("share_policy", "public");
        JSONObject row = new JSONObject().put("vid", vid).put("remote", remote)
                .put("code", p.start.optString("code")).put("kind", p.start.optString("kind", "packing"))
                .put("take_no", p.start.optInt("take", 1)).put("created", p.start.optLong("created"))
                .put("state", "active").put("bytes", p.size).put("policy", policy)
                .put("sharing", policy.equals("public") ? "public" : "private").put("protected", 0)
                .put("link", "https://cloud.example/cloud_view.php?vid=" + URLEncoder.encode(vid, "UTF-8"));
        mine.put(vid, row);
        pending.remove(k);
        return AdminStub.ok().put("video", row);
    }

    /** GET cloud_view.php?vid=…: the owner's video, or anyone's shared one, never one in the trash. */
    static void view(HttpExchange ex) throws Exception {
        if (!"GET".equals(ex.getRequestMethod())) throw new AdminStub.Fail(405, "Chỉ nhận GET");
        String vid = String.valueOf(StubServer.query(ex).get("vid"));
        byte[] data = null;
        synchronized (AdminStub.LOCK) {
            JSONObject me = AdminStub.account(ex.getRequestHeaders().getFirst("X-RecCam-Token"));
            String owner = me == null || me.optInt("blocked") != 0 ? "" : me.optString("email").toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Map<String, JSONObject>> e : rows.entrySet()) {
                JSONObject row = e.getValue().get(vid);
                if (row == null || !row.optString("state").equals("active")) continue;
                if (!e.getKey().equals(owner) && !row.optString("sharing").equals("public")) continue;
                String k = key(e.getKey(), vid);
                data = held.containsKey(k) ? held.get(k) : DriveStub.content(row.optString("remote"));
            }
        }
        if (data == null) throw new AdminStub.Fail(404, "Không tìm thấy video");
        int from = 0, to = data.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            try {
                if (r[0].isEmpty()) from = Math.max(0, data.length - Integer.parseInt(r[1]));
                else { from = Integer.parseInt(r[0]); if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1])); }
            } catch (RuntimeException e) { from = data.length; }
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) { out.write(data, from, to - from + 1); }
    }
}
