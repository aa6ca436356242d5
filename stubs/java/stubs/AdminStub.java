/*
 * A stand-in for the owner admin back end at admin.example/admin_api.php, the one AdminUi talks to.
 * It keeps accounts, trials, orders, vouchers, plans, settings and an audit log in memory, loaded
 * from stubs/admin-seed.json on reset (seed times are seconds relative to the load). unlock trades
 * the admin password (System property stubs.admin.password, default "owner-admin-2026") for a
 * capability that lives stubs.admin.ttl seconds (default 600); every tab and mutation needs it
 * (401 once gone), and every mutation checks the password again (403 "Sai mật khẩu Web Admin").
 * Mutations are written to the audit log. Confirming an order's payment is refused: billing is not
 * done here. CloudStub reads accounts and cloud grants from here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each POSTed admin request through StubServer.post, loading the seed first when no data
 * is held; answer then finds the caller by token and accepts only an unblocked admin account.
 * unlock mints a random 48-hex-character capability bound to that account id, the sent device and
 * an expiry, and every other action must present a capability that matches all three, or it is
 * dropped. Read actions return zero-based pages of 30 rows. Mutations check the password again,
 * bound their numbers with number's inclusive ranges, change the shared static data in place and
 * append an audit entry. Errors travel as Fail, which carries a status code.
 */
final class AdminStub implements HttpHandler {
    /** Guards all admin and cloud data; CloudStub takes it too. */
    static final Object LOCK = new Object();
    static final String WRONG = "Sai mật khẩu Web Admin";
    static final List<String> TIMES = Arrays.asList("created", "expires", "requested", "paid", "deadline", "last_seen", "revoked");
    static final List<String> MUTATIONS = Arrays.asList("grant", "gift_days", "block", "unblock", "revoke", "reset", "approve",
            "reject", "pay", "voucher", "reveal_voucher", "revoke_voucher", "plan", "save_settings", "cloud_grant", "cloud_pause");
    static final SecureRandom random = new SecureRandom();
    static JSONObject data;
    /** Capability -> {account id, device, expiry in ms}. */
    static final Map<String, Object[]> caps = new HashMap<>();

    static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static void reset() {
        synchronized (LOCK) {
            try {
                data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "admin-seed.json")), StandardCharsets.UTF_8));
                shift(data, now());
                JSONArray vouchers = data.getJSONArray("vouchers");
                for (int i = 0; i < vouchers.length(); i++) {
                    JSONObject v = vouchers.getJSONObject(i);
                    if (v.has("full_code")) v.put("code", sha256(v.getString("full_code"))).put("display_code", shortCode(v.getString("full_code")));
                    else v.put("display_code", JSONObject.NULL);
                }
            } catch (Exception e) { throw new IllegalStateException(e); }
            caps.clear();
        }
    }

    /** Turns the seed's relative times into Unix seconds; 0 stays 0. */
    static void shift(Object o, long now) throws JSONException {
        if (o instanceof JSONArray) for (int i = 0; i < ((JSONArray) o).length(); i++) shift(((JSONArray) o).get(i), now);
        if (!(o instanceof JSONObject)) return;
        JSONObject j = (JSONObject) o;
        for (String k : keys(j)) {
            if (TIMES.contains(k) && j.optLong(k) != 0) j.put(k, now + j.optLong(k));
            else shift(j.get(k), now);
        }
    }

    static List<String> keys(JSONObject j) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = j.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    static void ensure() { if (data == null) reset(); }
    static long now() { return System.currentTimeMillis() / 1000; }
    static String password() { return System.getProperty("stubs.admin.password", "owner-admin-2026"); }

    /** The account signed in with this token, or null; callers hold LOCK. */
    static JSONObject account(String token) {
        ensure();
        if (token == null || token.isEmpty()) return null;
        for (JSONObject a : all("accounts")) if (token.equals(a.optString("token"))) return a;
        return null;
    }

    /** The cloud's own Drive account, where direct cloud uploads are stored. */
    static String cloudDrive() { ensure(); return data.optString("cloud_drive"); }

    static List<JSONObject> all(String name) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static JSONObject byId(String name, int id) {
        for (JSONObject o : all(name)) if (o.optInt("id") == id) return o;
        return null;
    }

    static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    static JSONObject error(String message) {
        try { return new JSONObject().put("ok", false).put("message", message); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        StubServer.post(ex, in -> { ensure(); return answer(in); });
    }

    static JSONObject answer(JSONObject in) throws Exception {
        String action = in.optString("action"), device = in.optString("device");
        JSONObject me = account(in.optString("token"));
        if (me == null) throw new Fail(401, "Phiên đăng nhập không hợp lệ");
        if (!me.optBoolean("admin") || me.optInt("blocked") != 0) throw new Fail(403, "Tài khoản không có quyền quản trị");
        if (action.equals("unlock")) {
            if (!password().equals(in.optString("password"))) throw new Fail(403, WRONG);
            byte[] b = new byte[24];
            random.nextBytes(b);
            String cap = hex(b);
            long ttl = Long.getLong("stubs.admin.ttl", 600);
            caps.put(cap, new Object[]{me.optInt("id"), device, System.currentTimeMillis() + ttl * 1000});
            audit(me, "unlock", "Mở phiên quản trị");
            return ok().put("admin_token", cap).put("expires_in", ttl);
        }
        Object[] cap = caps.get(in.optString("admin_token"));
        if (cap == null || (int) cap[0] != me.optInt("id") || !device.equals(cap[1]) || System.currentTimeMillis() >= (long) cap[2]) {
            caps.remove(in.optString("admin_token"));
            throw new Fail(401, "Phiên quản trị đã hết hạn");
        }
        switch (action) {
            case "overview": return overview();
            case "users": return users(in, me);
            case "trials": return page(in, pending("trials", t -> row(t, "requested")));
            case "orders": return page(in, pending("orders", o -> row(o, "code", "amount", "days", "devices", "created")));
            case "vouchers": { List<JSONObject> v = vouchers(in.optString("search")); Collections.reverse(v); return page(in, v); }
            case "plans": return page(in, all("plans"));
            case "settings": return ok().put("settings", data.getJSONObject("settings"));
            case "audit": { List<JSONObject> a = all("audit"); Collections.reverse(a); return page(in, a); }
            case "cloud": return cloud(in);
            case "devices": {
                JSONArray d = find("accounts", in, "Không tìm thấy thành viên").getJSONArray("devices"), rows = new JSONArray();
                for (int i = 0; i < d.length() && i < 30; i++) rows.put(d.get(i));
                return ok().put("rows", rows);
            }
            default: break;
        }
        if (!MUTATIONS.contains(action)) throw new Fail(400, "Yêu cầu không hợp lệ");
        if (!password().equals(in.optString("password"))) throw new Fail(403, WRONG);
        JSONObject out = mutate(action, in);
        audit(me, action, out.getString("message"));
        return out;
    }

    interface Shape { JSONObject of(JSONObject o) throws Exception; }

    /** Pending trials or orders, with the requester's email and phone. */
    static List<JSONObject> pending(String name, Shape shape) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(name)) if (o.optString("status").equals("pending")) out.add(shape.of(o));
        return out;
    }

    static JSONObject row(JSONObject o, String... fields) throws JSONException {
        JSONObject a = byId("accounts", o.optInt("account")), r = new JSONObject().put("id", o.optInt("id"));
        r.put("email", a == null ? "" : a.optString("email")).put("phone", a == null ? "" : a.optString("phone"));
        for (String f : fields) r.put(f, o.opt(f));
        return r;
    }

    /** One page of 30 rows; page comes zero-based from AdminUi. */
    static JSONObject page(JSONObject in, List<JSONObject> rows) throws JSONException {
        JSONArray out = new JSONArray();
        int from = Math.max(0, in.optInt("page")) * 30;
        for (int i = from; i < rows.size() && i < from + 30; i++) out.put(rows.get(i));
        return ok().put("rows", out);
    }

    static boolean matches(String search, String... values) {
        String s = search.trim().toLowerCase(Locale.ROOT);
        for (String v : values) if (v != null && v.toLowerCase(Locale.ROOT).contains(s)) return true;
        return false;
    }

    static JSONObject overview() throws JSONException {
        long now = now(), month = ZonedDateTime.now().withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).toEpochSecond(), revenue = 0;
        int active = 0, fresh = 0;
        for (JSONObject a : all("accounts")) {
            if (a.optInt("blocked") == 0 && a.optLong("expires") > now) active++;
            if (a.optLong("created") >= now - 86400) fresh++;
        }
        int trials = 0, orders = 0;
        for (JSONObject t : all("trials")) if (t.optString("status").equals("pending")) trials++;
        for (JSONObject o : all("orders")) {
            if (o.optString("status").equals("pending")) orders++;
            if (o.optString("status").equals("paid") && o.optLong("paid") >= month) revenue += o.optLong("amount");
        }
        return ok().put("members", all("accounts").size()).put("active", active).put("trials", trials).put("orders", orders)
                .put("revenue", revenue).put("new_users", fresh);
    }

    static JSONObject users(JSONObject in, JSONObject me) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : all("accounts")) {
            if (!matches(in.optString("search"), a.optString("email"), a.optString("phone"))) continue;
            rows.add(new JSONObject().put("id", a.optInt("id")).put("email", a.optString("email")).put("name", a.optString("name"))
                    .put("phone", a.optString("phone")).put("blocked", a.optInt("blocked")).put("expires", a.optLong("expires"))
                    .put("device_count", a.getJSONArray("devices").length()).put("device_limit", a.optInt("device_limit")));
        }
        return page(in, rows).put("owner_id", me.optInt("id"));
    }

    static List<JSONObject> vouchers(String search) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject v : all("vouchers")) {
            JSONObject user = v.has("used_by") ? byId("accounts", v.optInt("used_by")) : null;
            String email = user == null ? "" : user.optString("email");
            if (!matches(search, v.isNull("display_code") ? null : v.optString("display_code"), email, v.optString("note"))) continue;
            rows.add(new JSONObject().put("code", v.getString("code")).put("display_code", v.get("display_code"))
                    .put("days", v.optInt("days")).put("devices", v.optInt("devices")).put("kind", v.optString("kind"))
                    .put("note", v.optString("note")).put("deadline", v.optLong("deadline")).put("revoked", v.optLong("revoked"))
                    .put("used_by", v.has("used_by") ? v.get("used_by") : JSONObject.NULL).put("email", email));
        }
        return rows;
    }

    static JSONObject cloud(JSONObject in) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        long total = 0;
        int members = 0;
        for (JSONObject a : all("accounts")) {
            JSONObject g = a.optJSONObject("cloud");
            long used = CloudStub.used(a.optString("email"));
            total += used;
            if (g != null && g.optLong("quota") > 0) members++;
            if (!matches(in.optString("search"), a.optString("email"), a.optString("phone"))) continue;
            JSONObject r = new JSONObject().put("id", a.optInt("id")).put("email", a.optString("email")).put("used", used);
            for (String f : new String[]{"quota", "enabled", "expires", "retention"}) r.put(f, g == null ? 0 : g.optLong(f));
            rows.add(r.put("note", g == null ? "" : g.optString("note")));
        }
        return page(in, rows).put("connected", !cloudDrive().isEmpty()).put("account", cloudDrive())
                .put("total_used", total).put("members", members);
    }

    static JSONObject mutate(String action, JSONObject in) throws Exception {
        long now = now();
        switch (action) {
            case "grant": case "gift_days": {
                JSONObject a = member(in);
                long days = number(in, "days", 1, 3650);
                if (action.equals("grant")) a.put("device_limit", number(in, "devices", 1, 100));
                a.put("expires", Math.max(now, a.optLong("expires")) + days * 86400);
                return ok().put("message", "Đã cộng " + days + " ngày cho " + a.optString("email"));
            }
            case "block": case "unblock": {
                JSONObject a = member(in).put("blocked", action.equals("block") ? 1 : 0);
                return ok().put("message", (action.equals("block") ? "Đã khóa " : "Đã mở khóa ") + a.optString("email"));
            }
            case "revoke": {
                JSONObject a = member(in).put("expires", 0);
                return ok().put("message", "Đã thu hồi bản quyền của " + a.optString("email"));
            }
            case "reset": {
                JSONObject a = member(in).put("devices", new JSONArray()).put("token", "");
                return ok().put("message", "Đã đặt lại thiết bị và phiên của " + a.optString("email"));
            }
            case "approve": case "reject": {
                JSONObject t = find("trials", in, "Không tìm thấy yêu cầu dùng thử");
                if (!t.optString("status").equals("pending")) throw new Fail(409, "Yêu cầu đã được xử lý");
                JSONObject a = byId("accounts", t.optInt("account"));
                if (a == null) throw new Fail(404, "Không tìm thấy thành viên");
                t.put("status", action.equals("approve") ? "approved" : "rejected");
                if (action.equals("reject")) return ok().put("message", "Đã từ chối dùng thử của " + a.optString("email"));
                long days = Long.parseLong(data.getJSONObject("settings").optString("trial_days", "0"));
                a.put("expires", Math.max(now, a.optLong("expires")) + days * 86400);
                return ok().put("message", "Đã duyệt " + days + " ngày dùng thử cho " + a.optString("email"));
            }
            case "pay":
                throw new Fail(409, "Xác nhận thanh toán không làm trong ứng dụng: hãy đối soát và xác nhận trên Web Admin");
            case "voucher": {
                long days = number(in, "days", 1, 3650), devices = number(in, "devices", 1, 100), count = number(in, "count", 1, 100);
                long ttl = number(in, "ttl", 0, 3650);
                String kind = in.optString("kind").trim();
                if (!Arrays.asList("retail", "dealer", "gift").contains(kind)) throw new Fail(400, "Loại mã phải là retail, dealer hoặc gift");
                StringBuilder codes = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    String code = newCode();
                    data.getJSONArray("vouchers").put(new JSONObject().put("full_code", code).put("code", sha256(code))
                            .put("display_code", shortCode(code)).put("days", days).put("devices", devices).put("kind", kind)
                            .put("note", in.optString("note").trim()).put("created", now).put("deadline", ttl == 0 ? 0 : now + ttl * 86400));
                    codes.append(i == 0 ? "" : "\n").append(code);
                }
                return ok().put("message", "Đã tạo " + count + " mã " + kind + ", mỗi mã " + days + " ngày").put("codes", codes.toString());
            }
            case "reveal_voucher": case "revoke_voucher": {
                JSONObject v = null;
                for (JSONObject o : all("vouchers")) if (o.optString("code").equals(in.optString("hash"))) v = o;
                if (v == null) throw new Fail(404, "Không tìm thấy mã");
                String name = v.isNull("display_code") ? "mã cũ" : v.getString("display_code");
                if (action.equals("reveal_voucher")) {
                    if (!v.has("full_code")) throw new Fail(404, "Mã cũ không lưu bản đầy đủ");
                    return ok().put("message", "Đã mở mã " + name).put("codes", v.getString("full_code"));
                }
                if (v.has("used_by")) throw new Fail(409, "Mã đã được sử dụng");
                if (v.optLong("revoked") > 0) throw new Fail(409, "Mã đã bị thu hồi");
                v.put("revoked", now);
                return ok().put("message", "Đã thu hồi " + name);
            }
            case "plan": {
                String name = in.optString("name").trim();
                if (name.isEmpty()) throw new Fail(400, "Tên gói không được trống");
                JSONObject p = in.optInt("id") == 0 ? null : find("plans", in, "Không tìm thấy gói");
                if (p == null) {
                    int id = 0;
                    for (JSONObject o : all("plans")) id = Math.max(id, o.optInt("id"));
                    data.getJSONArray("plans").put(p = new JSONObject().put("id", id + 1));
                }
                p.put("name", name).put("price", number(in, "price", 0, 1_000_000_000)).put("days", number(in, "days", 1, 3650))
                        .put("devices", number(in, "devices", 1, 100)).put("enabled", number(in, "enabled", 0, 1));
                return ok().put("message", "Đã lưu gói " + name);
            }
            case "save_settings": {
                String key = in.optString("key"), value = in.optString("value").trim();
                JSONObject s = data.getJSONObject("settings");
                if (!s.has(key) || key.startsWith("bank_")) throw new Fail(400, "Cấu hình này chỉ đổi trên Web Admin");
                if (key.equals("registration") || key.equals("maintenance")) number(in, "value", 0, 1);
                if (key.equals("trial_days") || key.endsWith("_version")) number(in, "value", 0, 1_000_000);
                if (key.equals("apk_url") && !value.isEmpty() && !value.startsWith("https://")) throw new Fail(400, "Link APK phải là HTTPS");
                s.put(key, value);
                return ok().put("message", "Đã lưu " + key + " = " + value);
            }
            case "cloud_grant": {
                JSONObject a = find("accounts", in, "Không tìm thấy thành viên");
                long gb = number(in, "gb", 1, 100_000), days = number(in, "days", 0, 36500);
                a.put("cloud", new JSONObject().put("quota", gb << 30).put("expires", days == 0 ? 0 : now + days * 86400)
                        .put("retention", number(in, "retention", 0, 3650)).put("enabled", number(in, "enabled", 0, 1))
                        .put("note", in.optString("note").trim()));
                return ok().put("message", "Đã cấp " + gb + " GiB Cloud cho " + a.optString("email"));
            }
            case "cloud_pause": {
                JSONObject a = find("accounts", in, "Không tìm thấy thành viên"), g = a.optJSONObject("cloud");
                if (g == null || g.optLong("quota") == 0) throw new Fail(409, "Tài khoản chưa được cấp Cloud");
                g.put("enabled", 0);
                return ok().put("message", "Đã tạm dừng upload Cloud của " + a.optString("email"));
            }
            default: throw new Fail(400, "Yêu cầu không hợp lệ");
        }
    }

    static JSONObject find(String name, JSONObject in, String missing) throws Fail {
        JSONObject o = byId(name, in.optInt("id"));
        if (o == null) throw new Fail(404, missing);
        return o;
    }

    /** A member account that license and account actions may change; the owner's own is not one. */
    static JSONObject member(JSONObject in) throws Fail {
        JSONObject a = find("accounts", in, "Không tìm thấy thành viên");
        if (a.optBoolean("admin")) throw new Fail(400, "Không thay đổi tài khoản chủ sở hữu");
        return a;
    }

    static long number(JSONObject in, String key, long min, long max) throws Fail {
        try {
            long v = Long.parseLong(in.optString(key).trim());
            if (v >= min && v <= max) return v;
        } catch (NumberFormatException ignored) { }
        throw new Fail(400, "Giá trị " + key + " phải từ " + min + " đến " + max);
    }

    static void audit(JSONObject me, String action, String detail) throws JSONException {
        data.getJSONArray("audit").put(new JSONObject().put("action", action).put("actor", me.optString("email"))
                .put("created", now()).put("detail", detail));
    }

    static String newCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder("RC");
        for (int i = 0; i < 12; i++) b.append(i % 4 == 0 ? "-" : "").append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    static String shortCode(String code) { return code.substring(0, 7) + "…" + code.substring(code.length() - 4); }

    static String sha256(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return out.toString();
    }
}
