/*
 * Manages link sharing for uploaded videos, stored either in Drive (through its v3 REST endpoints)
 * or through CloudClient. The entry points ask, copy and settings show confirmation sheets and
 * then call run. run works on a background thread and loads each row from the local database. It
 * then either hands the row to a CloudClient.Session or goes through verify, anyone, the
 * permission POST or DELETE calls, and link. The default mode is kept in the "sharing" preferences
 * under "mode", and each result's sharing state and link are written back to the database row.
 */
package vn.bririfen.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Sharing {
    static final String PUBLIC = "public", PRIVATE = "private", MANUAL = "manual";
    /**
     * Falls back to PUBLIC when no mode has been saved yet.
     */
    static String mode(Context c) {
        return c.getSharedPreferences("sharing", 0).getString("mode", PUBLIC);
    }
    /**
     * Any value other than PUBLIC or PRIVATE, null included, gets the MANUAL title.
     */
    static String title(String m) {
        return PUBLIC.equals(m) ? "Bất kỳ ai có link" : PRIVATE.equals(m) ? "Riêng tư" : "Chỉ chia sẻ khi cần";
    }
    /**
     * A missing "sharing" key or any unknown value shows as not yet checked.
     */
    static String status(Map<String,String> r) {
        String s = r.get("sharing");
        return PUBLIC.equals(s) ? "🌐 Có link xem" : PRIVATE.equals(s) ? "🔒 Không mở link" : "error".equals(s) ? "⚠ Lỗi quyền" : "? Chưa kiểm tra";
    }
    static String url(String id) throws Exception {
        // The id is encoded so reserved characters cannot alter the path; callers append a query
        // or a sub-path to this base.
        return "https://www.googleapis.com/drive/v3/files/" + URLEncoder.encode(id, "UTF-8");
    }
    /**
     * Sends one bearer-authenticated request, with an optional JSON body, and parses the reply.
     * Any status outside 200..299 becomes an IOException, and since redirects are not followed a
     * 3xx fails here too. A 204 has no body, so an empty object is returned instead.
     */
    static JSONObject call(String token, String u, String method, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        try {
            c.setConnectTimeout(20000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method); c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("Drive HTTP " + code);
            if (code == 204) return new JSONObject();
            // The whole body is gathered in 4096-byte chunks before decoding as UTF-8, so a
            // multi-byte character split across two reads is not broken.
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1;) bytes.write(b, 0, n);
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }
    /**
     * Collects every permission whose type is "anyone", whatever its role, and follows
     * nextPageToken until Drive returns none. An empty page string marks the first request, so no
     * pageToken is sent then.
     */
    static List<JSONObject> anyone(String token, String id) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String page = "";
        do {
            JSONObject result = call(token, url(id) + "/permissions?fields=nextPageToken,permissions(id,type,role,allowFileDiscovery)&pageSize=100" + (page.isEmpty() ? "" : "&pageToken=" + URLEncoder.encode(page, "UTF-8")), "GET", null);
            JSONArray rows = result.getJSONArray("permissions");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if ("anyone".equals(row.optString("type"))) found.add(row);
            }
            page = result.optString("nextPageToken", "");
        } while (!page.isEmpty());
        return found;
    }
    /**
     * True only if some anyone-permission has a role of reader, commenter or writer; an empty list
     * or other roles count as not readable.
     */
    static boolean readable(List<JSONObject> rows) {
        for (JSONObject row : rows) if (Arrays.asList("reader", "commenter", "writer").contains(row.optString("role"))) return true;
        return false;
    }
    /**
     * Refuses a file unless it is owned by the signed-in account, not trashed, an MP4, and has an
     * appProperties packingId equal to the given one. Any mismatch throws before a permission is
     * touched.
     */
    static void verify(String token, String packingId, String id) throws Exception {
        JSONObject file = call(token, url(id) + "?fields=id,mimeType,trashed,ownedByMe,appProperties", "GET", null);
        JSONObject p = file.optJSONObject("appProperties");
        if (!file.optBoolean("ownedByMe") || file.optBoolean("trashed") || !"video/mp4".equals(file.optString("mimeType")) || p == null || !packingId.equals(p.optString("packingId")))
            throw new IOException("Không xác minh được video RecCam");
    }
    /**
     * wanted true adds a reader link permission only when none already grants reading; false
     * deletes every anyone-permission; null changes nothing and only reports. The list is read
     * again afterwards, and a non-null wanted that differs from it throws. Example: wanted false
     * with one reader row runs one DELETE, the re-read is empty, after is false, and PRIVATE is
     * returned.
     */
    static String change(String token, String packingId, String id, Boolean wanted) throws Exception {
        verify(token, packingId, id);
        List<JSONObject> rows = anyone(token, id);
        if (Boolean.TRUE.equals(wanted) && !readable(rows)) {
            // allowFileDiscovery false means the file is reachable by its link but not listed in
            // search.
            call(token, url(id) + "/permissions?fields=id", "POST", new JSONObject()
                .put("type", "anyone").put("role", "reader").put("allowFileDiscovery", false));
        } else if (Boolean.FALSE.equals(wanted)) {
            for (JSONObject row : rows) call(token, url(id) + "/permissions/" + URLEncoder.encode(row.getString("id"), "UTF-8"), "DELETE", null);
        }
        boolean after = readable(anyone(token, id));
        if (wanted != null && wanted != after) throw new IOException("Drive chưa xác nhận quyền");
        return after ? PUBLIC : PRIVATE;
    }
    /**
     * Throws when no webViewLink comes back, so callers never store an empty link.
     */
    static String link(String token, String id) throws Exception {
        String value = call(token, url(id) + "?fields=webViewLink", "GET", null).optString("webViewLink");
        if (value.isEmpty()) throw new IOException("Drive chưa trả link xem");
        return value;
    }
    /**
     * Only the first choice, automatic public sharing, asks for a second confirmation; the other
     * two are saved at once.
     */
    static void settings(MainActivity a) {
        Sheets.choose(a, "Quyền chia sẻ video", "Mặc định: bất kỳ ai có link đều xem được. Video có thể chứa thông tin người mua. Chỉ áp dụng cho video quay mới.", new String[]{"Bất kỳ ai có link (chỉ xem)", "Riêng tư", "Chỉ chia sẻ khi cần"}, n -> {
            String m = new String[]{PUBLIC, PRIVATE, MANUAL}[n];
            Runnable save = () -> { a.getSharedPreferences("sharing", 0).edit().putString("mode", m).apply(); a.toast("Đã lưu: " + title(m)); };
            if (n == 0) Sheets.confirm(a, "Mở quyền tự động?", "Ai có link đều có thể xem video mới, kể cả khi link được chuyển tiếp.", "Đồng ý", "Hủy", save, () -> {});
            else save.run();
        });
    }
    /**
     * Handles rows one at a time on a new thread and counts successes and failures. Any exception
     * for a row, a changed account included, fails only that row. The accounts are captured before
     * the thread starts, so a sign-in switch during the run fails the affected rows. The Drive
     * token and cloud session are created lazily, at most once per run.
     */
    static void run(MainActivity a, List<Map<String, String>> rows, Boolean wanted, boolean copy) {
        String driveAccount = SmartClean.email(a), cloudAccount = CloudClient.email(a);
        a.toast("Đang kiểm tra quyền chia sẻ…");
        new Thread(() -> {
            int ok = 0, failed = 0; StringBuilder links = new StringBuilder();
            CloudClient.Session cloud = null; String driveToken = null;
            for (Map<String, String> row : rows) {
                String id = row.get("id");
                boolean done = false;
                try {
                    // The lock is held for the whole row, network calls included, so other code
                    // synchronizing on SmartClean.LOCK waits for this row to finish.
                    synchronized (SmartClean.LOCK) {
                        Map<String, String> local = a.db.one(id);
                        if (local == null || !"Đã tải lên".equals(local.get("state"))) throw new IOException("Video chưa tải lên");
                        String link;
                        String target;
                        if (CloudClient.cloud(local)) {
                            if (!cloudAccount.equals(CloudClient.email(a))) throw new IOException("Tài khoản đã đổi");
                            if (cloud == null) cloud = new CloudClient.Session(a);
                            JSONObject r = cloud.change(local, "share", wanted); target = r.getString("sharing"); link = r.getString("link");
                        } else {
                            if (!driveAccount.equals(SmartClean.email(a))) throw new IOException("Drive đã đổi");
                            if (driveToken == null) {
                                // Blocks up to 30 seconds for an access token. A timeout throws
                                // and fails this row; driveToken stays null, so the next row tries
                                // again.
                                driveToken = Tasks.await(Identity.getAuthorizationClient(a).authorize(MainActivity.request(a)), 30, TimeUnit.SECONDS).getAccessToken();
                                if (driveToken == null || driveToken.isEmpty()) throw new IOException("Cần kết nối Drive");
                            }
                            target = change(driveToken, id, local.get("remote"), wanted); link = link(driveToken, local.get("remote"));
                        }
                        // The result is saved before the copy check, so a row that stays private
                        // still records what was checked.
                        a.db.put(id, "sharing", target, "link", link);
                        // In copy mode a non-public video cannot be opened from its link, so it is
                        // left out of the copied text and counted as failed. continue skips the
                        // counting below so the row is not counted twice.
                        if (copy && !PUBLIC.equals(target)) { failed++; continue; }
                        if (copy) links.append(local.get("code")).append("\n").append(link).append("\n\n");
                        done = true;
                    }
                } catch (Exception e) { done = false; }
                if (done) ok++; else failed++;
            }
            int n = ok, f = failed;
            String text = links.toString().trim();
            a.runOnUiThread(() -> {
                // The clipboard is filled only if at least one link was gathered and the cloud
                // account still matches the one captured at the start.
                if (copy && !text.isEmpty() && cloudAccount.equals(CloudClient.email(a)))
                    ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("RecCam", text));
                a.toast((copy ? "Đã sao chép link xem: " : "Đã cập nhật / kiểm tra: ") + n + " • Không thành công: " + f);
                a.lastRender = ""; a.render();
            });
        }).start();
    }
    /**
     * open true requests wanted=true and open false requests wanted=false; neither path copies
     * links.
     */
    static void ask(MainActivity a, List<Map<String,String>> rows, boolean open) {
        Sheets.confirm(a, open ? "Mở quyền xem?" : "Tắt quyền xem qua link?", open ? "Bất kỳ ai có link đều xem được các video đã chọn." : "Người có link không còn quyền xem công khai. Quyền cấp riêng vẫn được giữ.", "Xác nhận", "Hủy", () -> run(a, rows, open, false), () -> {});
    }
    /**
     * In PRIVATE mode, or when every row already shows PUBLIC, links are copied after a check only
     * (wanted null). Otherwise the user is offered to open sharing first. In PRIVATE mode, videos
     * that are still private therefore count as failures.
     */
    static void copy(MainActivity a, List<Map<String,String>> rows) {
        if (PRIVATE.equals(mode(a))) { run(a, rows, null, true); return; }
        boolean ready = true; for (Map<String,String> r : rows) if (!PUBLIC.equals(r.get("sharing"))) ready = false;
        if (ready) { run(a, rows, null, true); return; }
        Sheets.confirm(a, "Chia sẻ video?", "Kiểm tra quyền xem trước khi sao chép. Có thể mở quyền cho video đã chọn nếu chưa có.", "Mở quyền & sao chép", "Hủy", () -> run(a, rows, true, true), () -> {});
    }
}
