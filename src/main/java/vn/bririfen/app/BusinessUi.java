/*
 * Builds the in-app service screens (menu, plan list, orders, payment, support and admin review),
 * each filled from a JSON POST to one server endpoint. Every fetch goes through call or get. These
 * run the request on a background thread, add action, token and device to the body, and pass only
 * successful replies back on the UI thread. A failed reply becomes a toast and the callback never
 * runs. Navigation passes s.go a lambda that fetches again, so each screen is rebuilt from fresh
 * server data.
 */
package vn.bririfen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BusinessUi {
  /**
   * Receives the parsed reply on the UI thread, and only when its "ok" field is true.
   */
  interface Done {
    void result(JSONObject data);
  }

  /**
   * Receives the text typed into the password dialog exactly as entered, which may be empty.
   */
  interface TextDone {
    void result(String text);
  }

  /**
   * Pairs alternate key, value. For example, data("id", 7, "approve", true) gives
   * {"id":7,"approve":true}, and no arguments give an empty object. An odd count or a non-String
   * key fails inside the try and is rethrown as IllegalArgumentException.
   */
  static JSONObject data(Object... values) {
    JSONObject item = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) item.put((String) values[i], values[i + 1]);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    return item;
  }

  /**
   * The token is read here on the caller's thread so the reply can later be matched against the
   * account that sent the request.
   */
  static void call(Activity a, String action, JSONObject body, Done cb) {
    String token = Commercial.p(a).getString("token", "");
    new Thread(() -> {
      JSONObject out;
      HttpURLConnection con = null;
      try {
        // Writes into the caller's body object, replacing any existing action, token or device
        // keys.
        body.put("action", action).put("token", token).put("device", Commercial.device(a));
        con = (HttpURLConnection) new URL("https://business.example/business_api.php").openConnection();
        // Redirects are not followed, so a 3xx status is read as an ordinary body and must parse
        // as JSON.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream os = con.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
        // Bodies with status 400 or above are still read so the server's own JSON message can
        // reach the toast.
        InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[8192]; int n;
          // refuse oversized responses
          while ((n = is.read(chunk)) != -1) { buffer.write(chunk, 0, n); if (buffer.size() > 3_000_000) throw new IOException(); }
          out = new JSONObject(buffer.toString("UTF-8"));
        } finally { if (is != null) is.close(); }
      } catch (Exception e) { out = data("ok", false, "message", "Không kết nối được dịch vụ RecCam"); }
      finally { if (con != null) con.disconnect(); }
      final JSONObject result = out;
      a.runOnUiThread(() -> {
        // drop the answer if the screen is gone or the account changed meanwhile
        if (a.isFinishing() || a.isDestroyed() || !token.equals(Commercial.p(a).getString("token", ""))) return;
        // On failure the server's message is shown, or a generic text when the reply has no
        // message. The callback is skipped.
        if (!result.optBoolean("ok")) Toast.makeText(a, result.optString("message", "Không thể xử lý"), Toast.LENGTH_LONG).show();
        else cb.result(result);
      });
    }).start();
  }

  /**
   * Same as call with an empty body, so only action, token and device are sent.
   */
  static void get(Activity a, String action, Done cb) { call(a, action, data(), cb); }

  static String money(long v) {
    // Uses Vietnamese integer grouping, so 150000 becomes "150.000 ₫".
    return NumberFormat.getIntegerInstance(new Locale("vi", "VN")).format(v) + " ₫";
  }

  /**
   * Unknown status codes are returned unchanged. Callers pass optString results, which are never
   * null.
   */
  static String state(String s) {
    switch (s) { case "waiting": return "Chờ chuyển khoản"; case "review": return "Chờ Admin duyệt"; case "paid": return "Đã thanh toán"; case "expired": return "Hết hạn"; case "cancelled": return "Đã hủy"; default: return s; }
  }

  static void copy(Activity a, String value) {
    ClipboardManager cm = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
    cm.setPrimaryClip(ClipData.newPlainText("RecCam", value));
    Toast.makeText(a, "Đã sao chép", Toast.LENGTH_SHORT).show();
  }

  static void open(Activity a) {
    // Without sign-in, the credentials flow is started and no screen is built.
    if (!Commercial.signedIn(a)) { Commercial.credentials(a, false); return; }
    AccountUi.Screen s = new AccountUi.Screen(a, "Dịch vụ RecCam", "Mua gói, gia hạn và quản lý đơn ngay trong ứng dụng.");
    LinearLayout c = s.card();
    // Rounds the remaining seconds up to whole days and clamps at zero. Expiry 1 second ahead
    // gives (1+86399)/86400 = 1. Expiry exactly now gives 0, and a past or missing expiry also
    // gives 0.
    long days = Math.max(0, (Commercial.p(a).getLong("expires", 0) - System.currentTimeMillis() / 1000 + 86399) / 86400);
    s.add(c, s.text("Bản quyền • còn " + days + " ngày", 20, s.p.ink, true), 0);
    s.button(c, "Mua gói / gia hạn", true, () -> s.go(() -> plans(a)));
    s.row(c, "Đơn hàng & thanh toán", "Theo dõi đơn và tiếp tục thanh toán", () -> s.go(() -> orders(a, false)));
    s.row(c, "Hỗ trợ khách hàng", "Gửi yêu cầu và xem phản hồi", () -> s.go(() -> support(a, false)));
    s.row(c, "Thông báo dịch vụ", "Trạng thái đơn và thời hạn bản quyền", () -> s.go(() -> orders(a, false)));
    s.row(c, "Hướng dẫn", "Chọn gói → chuyển đúng tiền và mã đơn → xác nhận → Admin duyệt", () -> new AlertDialog.Builder(a).setTitle("Hướng dẫn").setMessage("Quét mã vận đơn để quay. Chọn nơi lưu trữ ở Cài đặt. Khi mua gói, chuyển đúng số tiền và mã đơn, sau đó xác nhận. Admin sẽ đối soát ngân hàng trước khi kích hoạt.").setPositiveButton("Đóng", null).show());
    // The admin card appears only when AdminUi.owner returns true.
    if (AdminUi.owner(a)) {
      LinearLayout ad = s.card();
      s.row(ad, "Admin • Đơn chờ duyệt", "Đối soát và duyệt / hủy đơn", () -> s.go(() -> orders(a, true)));
      s.row(ad, "Admin • Hỗ trợ", "Xem và trả lời yêu cầu", () -> s.go(() -> support(a, true)));
      s.row(ad, "Admin Pro", "Quản lý khách và bản quyền", () -> s.go(() -> AdminUi.open(a)));
    }
    s.show();
  }

  static void plans(Activity a) {
    get(a, "plans", r -> {
      AccountUi.Screen s = new AccountUi.Screen(a, "Gói dịch vụ", "Giá và thời hạn lấy trực tiếp từ máy chủ.");
      // Groups appear in this fixed order. Each heading card is added before the null check, so a
      // group missing from the reply still shows an empty card.
      for (String group : new String[]{"license", "cloud"}) {
        LinearLayout c = s.card(); s.add(c, s.text(group.equals("cloud") ? "RecCam Cloud" : "Bản quyền RecCam", 20, s.p.ink, true), 0);
        JSONArray rows = r.optJSONArray(group); if (rows == null) continue;
        for (int i = 0; i < rows.length(); i++) { JSONObject p = rows.optJSONObject(i); if (p == null) continue;
          // Confirming sends "create" with the group as kind and the plan id. The payment screen
          // then opens for the id the server returns.
          s.row(c, p.optString("name"), money(p.optLong("price")) + " • " + p.optInt("days") + " ngày", () -> new AlertDialog.Builder(a).setTitle("Chọn gói").setMessage(p.optString("name") + " • " + money(p.optLong("price"))).setNegativeButton("Hủy", null).setPositiveButton("Tạo đơn", (d,w)->call(a,"create",data("kind",group,"plan",p.optInt("id")),x->s.go(()->order(a,x.optLong("id"))))).show()); }
      }
      s.button(s.body, "Quay lại dịch vụ", false, () -> s.go(() -> open(a))); s.show();
    });
  }

  static void orders(Activity a, boolean admin) {
    get(a, admin ? "admin_orders" : "orders", r -> {
      AccountUi.Screen s = new AccountUi.Screen(a, admin ? "Đơn chờ duyệt" : "Đơn hàng", admin ? "Kiểm tra giao dịch ngân hàng trước khi duyệt." : "Trạng thái đồng bộ với website.");
      JSONArray rows = r.optJSONArray("rows"); LinearLayout c = s.card();
      if (rows == null || rows.length() == 0) c.addView(s.text("Chưa có đơn", 15, s.p.muted, false));
      else for (int i=0;i<rows.length();i++){JSONObject o=rows.optJSONObject(i); if(o==null)continue; s.row(c, o.optString("name")+" • "+money(o.optLong("amount")), o.optString("code")+" · "+state(o.optString("status"))+(admin?" · "+o.optString("email"):""), () -> { if(admin) review(a,s,o); else s.go(()->order(a,o.optLong("id"))); });}
      s.button(s.body, "Làm mới", true, () -> s.go(() -> orders(a, admin))); s.button(s.body, "Quay lại", false, () -> s.go(() -> open(a))); s.show();
    });
  }

  static void order(Activity a, long id) {
    call(a, "order", data("id", id), r -> {
      // If the reply has no "order" object, nothing is shown and the current screen stays.
      JSONObject o = r.optJSONObject("order"); if (o == null) return;
      AccountUi.Screen s = new AccountUi.Screen(a, "Thanh toán", state(o.optString("status"))); LinearLayout c = s.card();
      c.addView(s.text(o.optString("name"), 19, s.p.ink, true));
      s.add(c, s.text(money(o.optLong("amount")), 30, s.p.ink, true), 8);
      s.row(c, "Mã đơn", o.optString("code"), () -> copy(a, o.optString("code")));
      // Only waiting orders get the countdown, QR image, bank details and confirm button.
      if ("waiting".equals(o.optString("status"))) {
        TextView timer = s.text("", 20, s.p.accent, true); s.add(c, timer, 8);
        // The QR arrives as Base64 with default flags. Bad Base64 or undecodable image bytes just
        // leave the image out.
        String qr = r.optString("qr"); if (!qr.isEmpty()) try { byte[] b=Base64.decode(qr,Base64.DEFAULT); Bitmap bmp=BitmapFactory.decodeByteArray(b,0,b.length); if(bmp!=null){ImageView iv=new ImageView(a); iv.setImageBitmap(bmp); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); c.addView(iv,new LinearLayout.LayoutParams(-1,s.dp(210)));}} catch(Exception ignored){}
        for (String[] f : new String[][]{{"Ngân hàng","bank_name"},{"Số tài khoản","bank_account"},{"Chủ tài khoản","bank_owner"}}) s.row(c, f[0], r.optString(f[1]), () -> copy(a, r.optString(f[1])));
        // Copies the plain digits, not the formatted money text, so the amount pastes cleanly into
        // a banking form.
        s.row(c, "Số tiền cần chuyển", money(o.optLong("amount")), () -> copy(a, String.valueOf(o.optLong("amount"))));
        s.add(c, s.text(r.optString("bank"), 14, s.p.muted, false), 8);
        // the timer's tag turns TRUE once the order has expired
        s.button(c, "Tôi đã chuyển khoản", true, () -> { if(timer.getTag()==Boolean.TRUE)return; new AlertDialog.Builder(a).setTitle("Xác nhận đã chuyển tiền?").setMessage("Chỉ xác nhận nếu đã chuyển "+money(o.optLong("amount"))+" với mã "+o.optString("code")).setNegativeButton("Quay lại",null).setPositiveButton("Xác nhận",(d,w)->call(a,"confirm",data("id",id),x->s.go(()->order(a,id)))).show(); });
        // The deadline is server deadline minus server now, so the device clock doesn't matter. It
        // is anchored to elapsedRealtime, which ignores clock changes. With 900 seconds left, end
        // is 900000 ms ahead and the label starts at "Còn 15:00".
        final long end=SystemClock.elapsedRealtime()+Math.max(0,o.optLong("deadline")-r.optLong("now"))*1000L; final Handler h=new Handler(Looper.getMainLooper());
        // Remaining time is rounded up, so 1500 ms shows as 2 seconds. Ticking stops at zero or
        // once the dialog is no longer showing. The autoboxed tag is the shared Boolean.TRUE
        // instance, which is why the identity check above works.
        final Runnable tick=new Runnable(){@Override public void run(){ if(!s.dialog.isShowing())return; long left=Math.max(0,(end-SystemClock.elapsedRealtime()+999)/1000); timer.setText(left==0?"Đơn đã hết hạn":String.format(Locale.ROOT,"Còn %02d:%02d",left/60,left%60)); timer.setTag(left==0); if(left>0)h.postDelayed(this,1000);}};
        // The countdown starts only once the dialog is shown, so no tick runs against a hidden
        // screen.
        s.dialog.setOnShowListener(x->h.post(tick));
      }
      s.button(s.body, "Làm mới trạng thái", false, () -> s.go(() -> order(a, id)));
      s.button(s.body, "Hỗ trợ đơn hàng", false, () -> s.go(() -> support(a,false)));
      s.button(s.body, "Lịch sử đơn", false, () -> s.go(() -> orders(a,false)));
      // A paid order triggers Commercial.refresh after the screen is shown.
      s.show(); if("paid".equals(o.optString("status"))) Commercial.refresh(a);
    });
  }

  /**
   * Both approving and cancelling first ask for a password, then send admin_review with approve
   * true or false and reload the admin list.
   */
  static void review(Activity a, AccountUi.Screen s, JSONObject o) {
    new AlertDialog.Builder(a).setTitle(o.optString("name")).setMessage(o.optString("email")+"\n"+money(o.optLong("amount"))+"\n"+o.optString("code")+"\nChỉ duyệt sau khi đối soát tiền thực nhận.").setNeutralButton("Đóng",null)
      .setNegativeButton("Hủy đơn",(d,w)->password(a,"Xác nhận hủy đơn",p->call(a,"admin_review",data("id",o.optLong("id"),"approve",false,"password",p),x->s.go(()->orders(a,true)))))
      .setPositiveButton("Duyệt đơn",(d,w)->password(a,"Xác nhận duyệt đơn",p->call(a,"admin_review",data("id",o.optLong("id"),"approve",true,"password",p),x->s.go(()->orders(a,true))))).show();
  }

  /**
   * Back closes the dialog without calling cb. Confirm passes the text as typed.
   */
  static void password(Activity a, String title, TextDone cb){ EditText e=new EditText(a); e.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setHint("Mật khẩu Web Admin"); new AlertDialog.Builder(a).setTitle(title).setView(e).setNegativeButton("Quay lại",null).setPositiveButton("Xác nhận",(d,w)->cb.result(e.getText().toString())).show(); }

  static void support(Activity a, boolean admin) {
    get(a, admin ? "admin_support" : "support", r -> {
      AccountUi.Screen s = new AccountUi.Screen(a, "Trung tâm hỗ trợ", "Gửi và nhận phản hồi ngay trong ứng dụng.");
      // Only customers get the new-request form. Sending reloads the support screen so the new
      // ticket appears in the list.
      if (!admin) { LinearLayout c=s.card(); EditText subject=s.field(c,"Tiêu đề","Vấn đề cần hỗ trợ",android.text.InputType.TYPE_CLASS_TEXT), body=s.field(c,"Nội dung","Mô tả chi tiết",android.text.InputType.TYPE_CLASS_TEXT); body.setSingleLine(false); s.button(c,"Gửi yêu cầu",true,()->call(a,"ticket",data("subject",subject.getText().toString(),"body",body.getText().toString()),x->s.go(()->support(a,false)))); }
      // A ticket without a "reply" key shows a placeholder. In admin mode each ticket gets its own
      // reply field, and sending asks for a password first.
      JSONArray rows=r.optJSONArray("rows"); if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject t=rows.optJSONObject(i); if(t==null)continue; LinearLayout c=s.card(); c.addView(s.text(t.optString("subject"),17,s.p.ink,true)); s.add(c,s.text(t.optString("body"),14,s.p.ink,false),6); s.add(c,s.text("Admin: "+t.optString("reply","Chưa phản hồi"),14,s.p.muted,false),8); if(admin){EditText reply=s.field(c,"Phản hồi","Nhập phản hồi",android.text.InputType.TYPE_CLASS_TEXT); reply.setSingleLine(false); s.button(c,"Gửi phản hồi",true,()->password(a,"Xác nhận phản hồi",p->call(a,"admin_reply",data("id",t.optLong("id"),"body",reply.getText().toString(),"password",p),x->s.go(()->support(a,true)))));} }
      s.button(s.body, "Quay lại", false, () -> s.go(() -> open(a))); s.show();
    });
  }
}
