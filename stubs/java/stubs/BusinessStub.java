/*
 * A stand-in for the billing service at business.example/business_api.php that BusinessUi posts to.
 * It lists plans (the admin's enabled plans as licence plans, plus a few cloud plans held here),
 * creates orders with a transfer code and a deadline, takes a customer's "transferred" note into
 * admin review, and keeps support tickets and replies, all in memory. It never takes payment: no
 * order ever becomes paid, and an admin approval is refused. The caller is told by its token: a
 * token of an admin-seed account stands for that account, any other non-empty token for itself.
 * admin_* lists need an admin account; admin_review and admin_reply also need the admin password.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.AdminStub.Fail;

final class BusinessStub implements HttpHandler {
    static final List<JSONObject> ORDERS = new ArrayList<>(), TICKETS = new ArrayList<>();
    static final SecureRandom RANDOM = new SecureRandom();
    static long next;

    static void reset() {
        synchronized (AdminStub.LOCK) {
            ORDERS.clear();
            TICKETS.clear();
            next = 0;
        }
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        StubServer.post(ex, in -> answer(in).put("ok", true));
    }

    static JSONObject answer(JSONObject in) throws Exception {
        String token = in.optString("token");
        if (token.isEmpty()) throw new Fail(401, "Hãy đăng nhập lại");
        JSONObject account = AdminStub.account(token);
        String owner = account == null ? token : account.optString("email");
        boolean admin = account != null && account.optBoolean("admin");
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject o : ORDERS)
            if (o.getString("status").equals("waiting") && now >= o.getLong("deadline")) o.put("status", "expired");
        String action = in.optString("action");
        if (action.startsWith("admin_") && !admin) throw new Fail(403, "Tài khoản không có quyền quản trị");
        if ((action.equals("admin_review") || action.equals("admin_reply"))
                && !AdminStub.password().equals(in.optString("password"))) throw new Fail(403, AdminStub.WRONG);
        JSONObject out = new JSONObject();
        switch (action) {
            case "plans":
                return out.put("license", plans("license")).put("cloud", plans("cloud"));
            case "create": {
                JSONObject plan = null;
                JSONArray group = plans(in.optString("kind"));
                for (int i = 0; i < group.length(); i++)
                    if (group.getJSONObject(i).getInt("id") == in.optInt("plan")) plan = group.getJSONObject(i);
                if (plan == null) throw new Fail(404, "Không tìm thấy gói");
                JSONObject o = new JSONObject().put("id", ++next).put("owner", owner).put("email", owner)
                        .put("kind", in.optString("kind")).put("plan", plan.getInt("id")).put("name", plan.getString("name"))
                        .put("amount", plan.getLong("price")).put("days", plan.getInt("days")).put("code", code())
                        .put("status", "waiting").put("created", now)
                        .put("deadline", now + Long.getLong("stubs.order.seconds", 900));
                ORDERS.add(o);
                return out.put("id", o.getLong("id")).put("order", o);
            }
            case "order": {
                JSONObject o = order(in, owner), bank = AdminStub.data.getJSONObject("settings");
                return out.put("order", o).put("now", now).put("qr", "")
                        .put("bank_name", bank.optString("bank_name")).put("bank_account", bank.optString("bank_account"))
                        .put("bank_owner", bank.optString("bank_owner"))
                        .put("bank", "Nội dung chuyển khoản: " + o.getString("code") + ". Chuyển đúng số tiền trước khi đơn hết hạn.");
            }
            case "confirm": {
                JSONObject o = order(in, owner);
                if (!o.getString("status").equals("waiting"))
                    throw new Fail(409, o.getString("status").equals("expired") ? "Đơn đã hết hạn" : "Đơn không còn chờ chuyển khoản");
                o.put("status", "review").put("confirmed", now);
                return out.put("order", o);
            }
            case "orders":
                return out.put("rows", rows(ORDERS, owner, null));
            case "admin_orders":
                return out.put("rows", rows(ORDERS, null, "review"));
            case "ticket": {
                String subject = in.optString("subject").trim(), body = in.optString("body").trim();
                if (subject.isEmpty() || body.isEmpty()) throw new Fail(400, "Nhập tiêu đề và nội dung");
                JSONObject t = new JSONObject().put("id", TICKETS.size() + 1).put("owner", owner).put("email", owner)
                        .put("subject", subject).put("body", body).put("created", now);
                TICKETS.add(t);
                return out.put("id", t.getInt("id"));
            }
            case "support":
                return out.put("rows", rows(TICKETS, owner, null));
            case "admin_support":
                return out.put("rows", rows(TICKETS, null, null));
            case "admin_review": {
                JSONObject o = order(in, null);
                if (in.optBoolean("approve")) throw new Fail(409, "Máy chủ thử nghiệm không nhận thanh toán, không thể duyệt đơn");
                if (!o.getString("status").equals("waiting") && !o.getString("status").equals("review"))
                    throw new Fail(409, "Đơn đã đóng");
                o.put("status", "cancelled").put("reviewed", now);
                return out.put("order", o);
            }
            case "admin_reply": {
                String body = in.optString("body").trim();
                if (body.isEmpty()) throw new Fail(400, "Nhập phản hồi");
                for (JSONObject t : TICKETS)
                    if (t.getLong("id") == in.optLong("id")) return out.put("ticket", t.put("reply", body).put("replied", now));
                throw new Fail(404, "Không tìm thấy yêu cầu");
            }
            default:
                throw new Fail(400, "Yêu cầu không hợp lệ");
        }
    }

    /** Licence plans are the admin's enabled plans; cloud plans are held here. */
    static JSONArray plans(String kind) throws JSONException {
        JSONArray out = new JSONArray();
        if (kind.equals("license")) {
            for (JSONObject p : AdminStub.all("plans"))
                if (p.optInt("enabled") == 1) out.put(new JSONObject(p.toString()));
        } else if (kind.equals("cloud")) {
            out.put(new JSONObject().put("id", 101).put("name", "Cloud 50 GiB").put("price", 59000).put("days", 30));
            out.put(new JSONObject().put("id", 102).put("name", "Cloud 200 GiB").put("price", 149000).put("days", 30));
        }
        return out;
    }

    /** The order named by in.id; with an owner, only that owner's. */
    static JSONObject order(JSONObject in, String owner) throws Fail {
        for (JSONObject o : ORDERS)
            if (o.optLong("id") == in.optLong("id") && (owner == null || owner.equals(o.optString("owner")))) return o;
        throw new Fail(404, "Không tìm thấy đơn hàng");
    }

    /** Newest first, filtered by owner and status when given. */
    static JSONArray rows(List<JSONObject> all, String owner, String status) {
        JSONArray out = new JSONArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject o = all.get(i);
            if ((owner == null || owner.equals(o.optString("owner"))) && (status == null || status.equals(o.optString("status"))))
                out.put(o);
        }
        return out;
    }

    /** A transfer code no other order has, such as RC7Q2MX9. */
    static String code() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder("RC");
            for (int i = 0; i < 6; i++) b.append(letters.charAt(RANDOM.nextInt(letters.length())));
            boolean taken = false;
            for (JSONObject o : ORDERS) taken |= o.optString("code").equals(b.toString());
            if (!taken) return b.toString();
        }
    }
}
