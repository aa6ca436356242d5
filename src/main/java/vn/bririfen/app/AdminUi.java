/*
 * Drives an owner-only admin console that fetches each tab's data from one JSON endpoint and
 * renders it as cards inside a full-screen dialog. The flow is fixed: open checks the owner flag,
 * makes a Console, and asks for the admin password. The unlock call returns a capability token
 * that build, load and call then reuse, and a timer locks the console shortly before the server
 * session ends. Every change goes through mutate, which asks for the password again and POSTs it
 * with the capability. All requests share one busy flag and one serial counter, so only one
 * request runs at a time and late replies are dropped.
 */
package vn.bririfen.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Full Owner control console.  All mutations pass the live owner password.
 *  Secrets are memory-only, auto-clearing and copied only on explicit user action. */
final class AdminUi {
  static final String URL = "https://admin.example/admin_api.php";
  /**
   * Tab keys, in the same order as TITLES. load sends the selected key as the request action, so
   * each key must match an action the server accepts for listing that tab.
   */
  static final String[] KEYS = {"overview", "users", "trials", "orders", "vouchers", "plans", "settings", "audit", "cloud"};
  static final String[] TITLES = {"Tổng quan", "Thành viên", "Dùng thử", "Thanh toán",
      "Kho mã", "Gói dịch vụ", "Cấu hình", "Nhật ký", "Cloud Storage"};
  /**
   * Points to the console on screen, if any. A weak reference lets the closed console and its
   * Activity be collected once no dialog holds them.
   */
  static WeakReference<Console> active = new WeakReference<>(null);

  /**
   * Owner status needs both a signed-in account and the stored admin flag; valid() checks it again
   * before every request.
   */
  static boolean owner(Activity a) { return Commercial.signedIn(a) && Commercial.p(a).getBoolean("admin", false); }
  /**
   * Closing is idempotent, so calling this when the console is already closed, or was collected,
   * does nothing.
   */
  static void lockActive() { Console c = active.get(); if (c != null) c.close(); }
  /**
   * Called when the account role may have changed; if the owner flag is gone, any open console is
   * shut at once.
   */
  static void roleChanged(Activity a) { if (!owner(a)) lockActive(); }
  static void open(Activity a) {
    if (!owner(a)) { Toast.makeText(a, "Hãy đồng bộ tài khoản chủ sở hữu trước", Toast.LENGTH_LONG).show(); return; }
    // The old console is locked before the reference is replaced, so at most one console can hold
    // a capability at a time.
    lockActive(); Console c = new Console(a); active = new WeakReference<>(c); c.unlock();
  }

  /**
   * Builds a JSON object from alternating key, value arguments, so data("id", 5, "days", "30")
   * gives {"id":5,"days":"30"}. The count must be even, because an odd count reads past the array
   * and throws; a JSONException is rethrown as IllegalArgumentException.
   */
  static JSONObject data(Object... kv) {
    JSONObject j = new JSONObject();
    try { for (int i=0;i<kv.length;i+=2) j.put((String) kv[i], kv[i+1]); }
    catch (JSONException e) { throw new IllegalArgumentException(e); }
    return j;
  }
  /**
   * Takes Unix seconds and multiplies by 1000 for Date, so 1700000000 becomes a milliseconds
   * instant. Zero or negative values show a dash instead of the 1970 epoch.
   */
  static String date(long t) { return t <= 0 ? "—" :
      DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, new Locale("vi", "VN")).format(new Date(t * 1000)); }
  /**
   * Formats whole đồng with the Vietnamese locale's digit grouping and a trailing ₫ sign; no
   * decimals are ever shown.
   */
  static String money(long n) { return String.format(new Locale("vi", "VN"), "%,d ₫", n); }

  /**
   * Holds one admin session: the token snapshot, the capability in cap, the tab, page and search
   * state, and every dialog it opened. After close() it never works again, and a new session means
   * a new Console.
   */
  static final class Console {
    /**
     * Callback for a successful reply; call invokes it on the main thread, and only when the reply
     * has ok set to true.
     */
    interface Result { void done(JSONObject r); }

    /**
     * The handler runs on the main looper, so the expiry runnable and delayed dialog dismissals
     * touch views on the UI thread.
     */
    final Activity activity; final String session; final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 295000 ms after unlock, which is 4 min 55 s. That is 5 s before the advertised
     * five-minute session, so the app locks before the server refuses.
     */
    final Runnable expiry = () -> lock("Phiên quản trị đã hết hạn");
    /**
     * Popups and password dialogs opened by this console, kept so close() can dismiss them all.
     * Each removes itself when dismissed.
     */
    final ArrayList<Dialog> children = new ArrayList<>();
    AccountUi.Screen s; LinearLayout content; TextView updated;
    /**
     * cap holds the server-issued admin capability and stays empty until unlock succeeds. serial
     * is raised by every call and by close(), so a reply whose ticket differs from it is ignored.
     */
    String cap = "", tab = "overview", search = ""; int page = 0, serial = 0;
    /**
     * busy allows only one request at a time; it is set before the worker thread starts and
     * cleared on the UI thread when the reply arrives.
     */
    boolean busy = false, closed = false; TextView[] tabs = new TextView[KEYS.length];
    /**
     * Snapshots the login token at construction. valid() compares later values against this
     * snapshot, so signing out or switching accounts ends the console.
     */
    Console(Activity a) { activity = a; session = Commercial.p(a).getString("token", ""); }
    /**
     * Every request and UI action checks this first: the console must be open, its Activity alive,
     * the account still owner, and the token unchanged since construction.
     */
    boolean valid() { return !closed && !activity.isFinishing() && !activity.isDestroyed() && owner(activity) && session.equals(Commercial.p(activity).getString("token", "")); }
    void toast(String m) { if (!activity.isFinishing()) Toast.makeText(activity, m, Toast.LENGTH_LONG).show(); }
    /**
     * Clearing cap and raising serial make any in-flight reply stale. Removing the expiry callback
     * stops a later lock() toast on a console that is already closed.
     */
    void close() { if (closed) return; closed = true; cap = ""; serial++; handler.removeCallbacks(expiry);
      // Iterates over a copy, because each dismiss fires a listener that removes the dialog from
      // children while the loop runs.
      for (Dialog d : new ArrayList<>(children)) if (d.isShowing()) d.dismiss();
      // The main dialog's dismiss listener calls close() again, and the closed flag makes that
      // second call return at once.
      children.clear(); if (s != null && s.dialog.isShowing()) s.dialog.dismiss(); }
    /**
     * The listener removes only this dialog, so dismissing one popup leaves the others tracked.
     */
    void track(Dialog d) { children.add(d); d.setOnDismissListener(x -> children.remove(d)); }
    /**
     * The closed check keeps the toast from showing more than once when several failures arrive
     * together.
     */
    void lock(String m) { if (closed) return; close(); toast(m); }

    /**
     * Sends one POST on a background thread and hands the JSON reply back on the UI thread. Every
     * request carries the action, the session token, the device value and the current capability,
     * which is empty during unlock.
     */
    void call(String action, JSONObject j, Result cb) {
      // An invalid session locks the console instead of sending a request the server would refuse.
      if (!valid()) { lock("Không còn phiên chủ sở hữu"); return; }
      // A second tap while a request is running is rejected with a toast instead of queued; this
      // is why load, form and password also return early when busy.
      if (busy) { toast("Đang xử lý, vui lòng đợi"); return; }
      // This request's ticket; any later call or close() bumps serial past it and makes this reply
      // stale.
      busy = true; int ticket = ++serial;
      // These puts change the caller's object, so the same JSONObject ends up carrying the auth
      // fields as well as the caller's own fields.
      try { j.put("action", action); j.put("token", session); j.put("device", Commercial.device(activity)); j.put("admin_token", cap); }
      catch (Exception e) { busy = false; return; }
      // The worker thread does only network I/O; it never touches views until it posts back
      // through runOnUiThread.
      new Thread(() -> {
        // m starts as a "no response" message and is replaced only once a JSON body is parsed, so
        // any network or parse failure reports it with code 0.
        JSONObject r = null; String m = "Không nhận được phản hồi. Kiểm tra trạng thái trên máy chủ trước khi thử lại."; int code = 0;
        HttpURLConnection con = null; try { con = (HttpURLConnection) new URL(URL).openConnection();
          // Redirects are not followed, so a 3xx reply is read as a body from the same host and
          // the POST is never replayed elsewhere.
          con.setInstanceFollowRedirects(false);
          con.setConnectTimeout(12000); con.setReadTimeout(15000); con.setRequestMethod("POST");
          con.setRequestProperty("Content-Type", "application/json; charset=utf-8"); con.setDoOutput(true);
          try (OutputStream os = con.getOutputStream()) { os.write(j.toString().getBytes(StandardCharsets.UTF_8)); }
          // Status codes below 400 read the normal stream and error codes read the error stream,
          // so the server's JSON message is kept either way.
          code = con.getResponseCode();
          try (InputStream input = code < 400 ? con.getInputStream() : con.getErrorStream()) { if (input == null) throw new IOException(); ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is read in 4096-byte chunks and stops with an IOException once it passes
            // 500 * 1024 = 512000 bytes. Oversized replies then fall back to the default message.
            byte[] b = new byte[4096]; int n; while ((n = input.read(b)) != -1) { out.write(b, 0, n); if (out.size() > 500 * 1024) throw new IOException(); }
            // The server's message is taken only from a parsed body; a body without one shows a
            // generic refusal.
            r = new JSONObject(out.toString("UTF-8")); m = r.optString("message", "Máy chủ từ chối yêu cầu"); } }
        catch (Exception ignored) { } finally { if (con != null) con.disconnect(); j.remove("password"); }
        // The results are copied into effectively final locals so the UI lambda can capture them;
        // the finally block has already removed any password from the shared request object.
        JSONObject done = r; String msg = m; int status = code;
        activity.runOnUiThread(() -> {
          // busy is cleared before the staleness check, so a late reply after close() still frees
          // the flag even though its result is discarded.
          busy = false; if (ticket != serial || !valid()) return;
          // Only a reply with ok set to true reaches the callback; everything else becomes a lock
          // or a toast.
          if (done != null && done.optBoolean("ok")) cb.done(done);
          else if (status == 401 || (status == 403 && !action.equals("unlock") && !msg.equals("Sai mật khẩu Web Admin"))) lock(msg);
          else { toast(msg); if (content != null && content.getChildCount() == 1 && content.getChildAt(0) instanceof ProgressBar) {
            // If the failed request was a load, the spinner is still the only child, so it is
            // swapped for a retry button that calls load again.
            content.removeAllViews(); s.button(content, "Thử tải lại", true, this::load); } }
        });
      }).start();
    }

    /**
     * Shows a full-screen password prompt and gives the typed text to cb once. It is used by
     * unlock and by every mutate confirmation.
     */
    void password(String title, String description, Consumer<String> cb) {
      // No prompt opens while another request runs, which keeps two password submissions from
      // overlapping.
      if (!valid() || busy) return;
      AccountUi.Screen ui = new AccountUi.Screen(activity, title, description);
      Dialog d = ui.dialog; Window w = d.getWindow();
      // FLAG_SECURE keeps the prompt out of screenshots and recents thumbnails; the soft input
      // mode keeps the keyboard hidden until the field is tapped.
      if (w != null) { w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
      LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(ui.dp(22), ui.dp(20), ui.dp(22), ui.dp(28)); v.setGravity(Gravity.CENTER_HORIZONTAL); v.setBackgroundColor(ui.p.surface); v.setFocusableInTouchMode(true);
      ScrollView scroller = new ScrollView(activity); scroller.setFillViewport(true); scroller.setBackgroundColor(ui.p.surface); scroller.addView(v); d.setContentView(scroller);
      LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL); TextView appName = ui.text("RecCam  /  Admin Pro", 17, ui.p.ink, true);
      top.addView(appName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      TextView close = ui.text("Đóng ×", 14, ui.p.accent, true); close.setGravity(Gravity.CENTER); close.setMinHeight(ui.dp(48));
      close.setPadding(ui.dp(12), 0, ui.dp(8), 0); top.addView(close); close.setOnClickListener(x -> d.dismiss());
      v.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      ImageView mark = new ImageView(activity); mark.setImageResource(R.drawable.reccam_brand);
      mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
      LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(ui.dp(82), ui.dp(82));
      markLp.topMargin = ui.dp(24); v.addView(mark, markLp);
      TextView eyebrow = ui.text("KHU VỰC QUẢN TRỊ BẢO MẬT", 11, ui.p.muted, true); eyebrow.setGravity(Gravity.CENTER); eyebrow.setLetterSpacing(.09f); ui.add(v, eyebrow, 14);
      TextView header = ui.text(title.equals("Mở Admin Pro") ? "Mở khóa Admin Pro" : title, 27, ui.p.ink, true); header.setGravity(Gravity.CENTER); ui.add(v, header, 9);
      TextView explain = ui.text(description, 15, ui.p.muted, false); explain.setGravity(Gravity.CENTER); explain.setLineSpacing(ui.dp(3), 1); ui.add(v, explain, 8);

      LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18));
      panel.setBackground(Sheets.bg(activity, ui.p.panel, 24)); ui.add(v, panel, 24);
      EditText e = ui.field(panel, "Mật khẩu Web Admin", "Nhập mật khẩu quản trị", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      // Turning off state saving, frozen text, autofill and personalised IME learning keeps the
      // typed password out of saved instance state, autofill services and keyboard history.
      e.setSaveEnabled(false); e.setFreezesText(false); if (Build.VERSION.SDK_INT >= 26) e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); e.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
      CheckBox show = new CheckBox(activity); show.setText("Hiện mật khẩu"); show.setTextColor(ui.p.ink); show.setButtonTintList(ColorStateList.valueOf(ui.p.accent)); show.setMinHeight(ui.dp(48)); panel.addView(show);
      // Restores the cursor to the end after the transformation changes, since switching the
      // transformation method can move the selection.
      show.setOnCheckedChangeListener((x, on) -> { e.setTransformationMethod(on ? null : PasswordTransformationMethod.getInstance()); e.setSelection(e.length()); });
      // The single-element array is a mutable flag the lambda can change; it stops a double tap or
      // an IME Done plus a button press from sending the password twice.
      boolean[] sent = {false}; Runnable submit = () -> { if (sent[0] || !valid() || busy) return; String pw = e.getText().toString();
        // The field is cleared before dismiss and the callback, so the text does not remain in the
        // view after the prompt closes.
        if (pw.isEmpty()) { e.setError("Vui lòng nhập mật khẩu"); e.requestFocus(); return; } sent[0] = true; e.setText(""); d.dismiss(); cb.accept(pw); };
      ui.button(panel, title.equals("Mở Admin Pro") ? "Mở khóa quản trị" : "Xác nhận an toàn", true, submit);
      ui.button(panel, "Hủy / Quay lại", false, d::dismiss);
      e.setOnEditorActionListener((x, a, event) -> { if (a == EditorInfo.IME_ACTION_DONE) { submit.run(); return true; } return false; });
      LinearLayout note = new LinearLayout(activity); note.setOrientation(LinearLayout.VERTICAL); note.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14)); note.setBackground(Sheets.bg(activity, ui.p.raised, 18)); ui.add(v, note, 18);
      note.addView(ui.text("Phiên quản trị giới hạn 5 phút", 14, ui.p.ink, true));
      ui.add(note, ui.text("Mật khẩu không được lưu trên điện thoại. Quyền quản trị được xác thực bởi máy chủ.", 13, ui.p.muted, false), 6);
      // Registered by hand instead of through track(), so the same listener can also wipe the
      // field when the prompt is cancelled.
      v.requestFocus(); children.add(d); d.setOnDismissListener(x -> { e.setText(""); children.remove(d); }); d.show();
      // Window layout and bar colours are set after show(), because the dialog window is sized
      // when it is shown and earlier values can be overridden then.
      if (w != null) { w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); w.setStatusBarColor(ui.p.surface);
        w.setNavigationBarColor(ui.p.surface); w.getDecorView().setSystemUiVisibility(ui.p.light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
    }
    /**
     * Unlock chain: password prompt, then the unlock call, then build the console, start the
     * expiry timer and load the first tab.
     */
    void unlock() { password("Mở Admin Pro", "Dùng mật khẩu Web Admin để mở khu vực quản trị trong 5 phút.", pw ->
      call("unlock", data("password", pw), r -> { cap = r.optString("admin_token");
        // A successful reply without an admin_token stops here, so build() and the timer never run
        // and the console stays headless.
        if (cap.isEmpty()) { toast("Máy chủ chưa cấp phiên quản trị"); return; } build(); handler.postDelayed(expiry, 295000); load(); })); }

    /**
     * Builds the main console dialog: header with lock button, a horizontal tab bar, a status line
     * with refresh, and the scrolling content area that load and render fill.
     */
    void build() {
      // Dismissing the console by any means, including back, runs close() and drops the
      // capability.
      s = new AccountUi.Screen(activity, "Admin Pro", "TRUNG TÂM QUẢN TRỊ"); s.dialog.setOnDismissListener(d -> close());
      LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(s.p.surface); root.setPadding(s.dp(16), s.dp(12), s.dp(16), s.dp(8));
      LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout titleBox = new LinearLayout(activity); titleBox.setOrientation(LinearLayout.VERTICAL);
      titleBox.addView(s.text("RecCam Admin", 25, s.p.ink, true));
      titleBox.addView(s.text("CHỦ SỞ HỮU  •  PHIÊN 5 PHÚT", 11, s.p.accent, true));
      top.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      // The lock label closes without a toast, unlike expiry or a server refusal.
      TextView lock = s.text("Khóa ×", 15, s.p.accent, true); lock.setPadding(s.dp(10), s.dp(14), s.dp(6), s.dp(14)); lock.setOnClickListener(x -> close()); top.addView(lock); root.addView(top);
      HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); LinearLayout nav = new LinearLayout(activity); nav.setPadding(0, s.dp(8), 0, s.dp(8)); scroller.addView(nav); root.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
      // idx is copied into a final variable so each tab's listener captures its own index instead
      // of the loop counter.
      for (int i = 0; i < KEYS.length; i++) { final int idx = i; TextView t = s.text(TITLES[i], 14, s.p.ink, true); t.setGravity(Gravity.CENTER); t.setPadding(s.dp(15), s.dp(12), s.dp(15), s.dp(12)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = s.dp(7); nav.addView(t, lp); tabs[i] = t; t.setOnClickListener(x -> select(KEYS[idx])); }
      LinearLayout status = new LinearLayout(activity); status.setGravity(Gravity.CENTER_VERTICAL); updated = s.text("Dữ liệu trực tiếp từ máy chủ", 12, s.p.muted, false); status.addView(updated, new LinearLayout.LayoutParams(0, -2, 1));
      TextView refresh = s.text("↻ Làm mới", 13, s.p.accent, true); refresh.setPadding(s.dp(6), s.dp(10), s.dp(6), s.dp(10)); refresh.setOnClickListener(x -> load()); status.addView(refresh); root.addView(status);
      ScrollView body = new ScrollView(activity); body.setFillViewport(true); body.setClipToPadding(false); content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(0, 0, 0, s.dp(18)); body.addView(content); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
      // FLAG_SECURE is added after s.show(), so the console window is protected only once it is
      // already on screen.
      s.dialog.setContentView(root); s.show(); if (s.dialog.getWindow() != null) s.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); styleTabs();
    }
    /**
     * The selected tab gets white text on the accent colour; the rest use the normal ink and panel
     * colours.
     */
    void styleTabs() { for (int i = 0; i < tabs.length; i++) if (tabs[i] != null) { boolean on = KEYS[i].equals(tab); tabs[i].setTextColor(on ? Color.WHITE : s.p.ink); tabs[i].setBackground(Sheets.bg(activity, on ? s.p.accent : s.p.panel, 16)); } }
    /**
     * Changing tab resets page and search, so one tab's filter never carries over into the next
     * tab's request.
     */
    void select(String key) { if (busy) { toast("Đang tải dữ liệu"); return; } tab = key; page = 0; search = ""; styleTabs(); load(); }

    LinearLayout card(LinearLayout parent) { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(s.dp(15), s.dp(15), s.dp(15), s.dp(15)); l.setBackground(Sheets.bg(activity, s.p.panel, 20)); s.add(parent, l, 10); return l; }
    void title(LinearLayout l, String text) { l.addView(s.text(text, 18, s.p.ink, true)); }
    void sub(LinearLayout l, String text) { s.add(l, s.text(text, 13, s.p.muted, false), 5); }
    /**
     * Replaces the content with a single spinner before the request; call's failure path looks for
     * that exact one-child state to offer a retry.
     */
    void load() { if (!valid() || busy) return; content.removeAllViews(); ProgressBar p = new ProgressBar(activity); LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(s.dp(32), s.dp(32)); plp.gravity = Gravity.CENTER; content.addView(p, plp); call(tab, data("page", page, "search", search), this::render); }

    void metric(LinearLayout row, String name, String value) { LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(s.dp(14), s.dp(14), s.dp(14), s.dp(14)); c.setBackground(Sheets.bg(activity, s.p.panel, 18)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(s.dp(3), s.dp(3), s.dp(3), s.dp(3)); row.addView(c, lp); c.addView(s.text(value, 26, s.p.accent, true)); sub(c, name); }
    /**
     * Draws one tab's reply. Overview and settings return early with their own layouts; the other
     * tabs share the header, optional search, rows and pager.
     */
    void render(JSONObject r) {
      updated.setText("Cập nhật: " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
      // indexOf returns -1 for an unknown key, and Math.max clamps it to the first title so the
      // lookup cannot throw.
      content.removeAllViews(); int idx = Arrays.asList(KEYS).indexOf(tab); title(content, TITLES[Math.max(0, idx)]);
      // Overview shows four counters in two rows, the monthly revenue card and shortcuts that
      // switch to the trials or orders tab.
      if (tab.equals("overview")) { LinearLayout row = new LinearLayout(activity); metric(row, "Thành viên", r.optString("members")); metric(row, "Còn hạn", r.optString("active")); s.add(content, row, 8); row = new LinearLayout(activity); metric(row, "Chờ duyệt Trial", r.optString("trials")); metric(row, "Chờ thanh toán", r.optString("orders")); s.add(content, row, 4); LinearLayout c = card(content); sub(c, "DOANH THU THÁNG NÀY"); c.addView(s.text(money(r.optLong("revenue")), 30, s.p.ink, true)); sub(c, "Thành viên mới trong 24 giờ: " + r.optInt("new_users")); s.button(c, "Duyệt yêu cầu dùng thử", true, () -> select("trials")); s.button(c, "Kiểm tra thanh toán", false, () -> select("orders")); return; }
      // Settings renders only when the reply has a settings object; otherwise the content stays
      // empty after the title.
      if (tab.equals("settings")) { JSONObject st = r.optJSONObject("settings"); if (st != null) settings(st); return; }
      // Cloud shows its dashboard card first and then falls through to the shared search and row
      // code.
      if (tab.equals("cloud")) cloudDashboard(r);
      // The search text is kept in the field across reloads; a new search returns to page 0.
      if (tab.equals("users") || tab.equals("vouchers") || tab.equals("cloud")) { LinearLayout c = card(content); EditText e = s.field(c, "Tìm kiếm", tab.equals("users") || tab.equals("cloud") ? "Email hoặc số điện thoại" : "Mã rút gọn, email, ghi chú", InputType.TYPE_CLASS_TEXT); e.setText(search); s.button(c, "Tìm", true, () -> { search = e.getText().toString(); page = 0; load(); }); }
      if (tab.equals("vouchers")) s.button(content, "+ Tạo mã kích hoạt", true, this::voucher);
      if (tab.equals("plans")) s.button(content, "+ Thêm gói", true, () -> plan(new JSONObject()));
      // The empty message is shown for a missing or empty rows array; the pager below still
      // appears so the user can go back.
      JSONArray rows = r.optJSONArray("rows"); if (rows == null || rows.length() == 0) sub(content, "Không có dữ liệu trên trang này.");
      if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject item = rows.optJSONObject(i); if (item == null) continue;
        // The owner's id comes with the reply, so the user card can mark the owner row and hide
        // the management actions for it.
        switch (tab) { case "users": user(item, r.optInt("owner_id")); break; case "trials": trial(item); break; case "orders": order(item); break;
          case "vouchers": voucherRow(item); break; case "plans": planRow(item); break; case "cloud": cloudRow(item); break;
          case "audit": { LinearLayout c = card(content); title(c, item.optString("action")); sub(c, item.optString("actor") + " · " + date(item.optLong("created"))); sub(c, item.optString("detail")); } } }
      // Pages are zero-based internally and shown one-based, so page 0 reads as "Trang 1".
      LinearLayout nav = card(content); sub(nav, "Trang " + (page + 1)); if (page > 0) s.button(nav, "← Trang trước", false, () -> { page--; load(); });
      // A page of exactly 30 rows is taken as full, so the next-page button appears. A last page
      // with exactly 30 rows shows the button, and the next page comes back empty.
      if (rows != null && rows.length() == 30) s.button(nav, "Trang tiếp →", false, () -> { page++; load(); });
    }

    /**
     * Sizes are shown through CloudClient.gib; the drive line appears only when the drive object
     * reports usage, with the limit added when present.
     */
    void cloudDashboard(JSONObject r) { LinearLayout c = card(content); title(c, "Google Drive chủ sở hữu"); sub(c, r.optBoolean("connected") ? r.optString("account") : "Chưa kết nối"); c.addView(s.text(CloudClient.gib(r.optLong("total_used")), 26, s.p.accent, true)); sub(c, "Đã đặt chỗ • " + r.optInt("members") + " khách được cấp quyền"); JSONObject d = r.optJSONObject("drive"); if (d != null && d.has("usage")) sub(c, "Drive thực tế: " + CloudClient.gib(d.optLong("usage")) + (d.has("limit") ? " / " + CloudClient.gib(d.optLong("limit")) : "")); s.button(c, "Kết nối Drive trên Web Admin", false, () -> Commercial.open(activity, "https://admin.example/cloud_admin.php")); }
    /**
     * A zero quota means no grant yet. With a quota, progress is used*100/quota capped at 100, so
     * 25 GiB used of 50 GiB shows 50.
     */
    void cloudRow(JSONObject v) { LinearLayout c = card(content); title(c, v.optString("email")); long q=v.optLong("quota"), u=v.optLong("used"); sub(c, q == 0 ? "Chưa cấp quyền" : (v.optInt("enabled") == 1 ? "Đã cấp quyền" : "Tạm dừng")); sub(c, CloudClient.gib(u) + " / " + CloudClient.gib(q)); if (q > 0) { ProgressBar b = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); b.setMax(100); b.setProgress((int)Math.min(100, u*100.0/q)); c.addView(b); sub(c, "Hạn: " + CloudClient.date(v.optLong("expires")) + " · Tự dọn: " + v.optInt("retention") + " ngày (0 = tắt)"); } s.button(c, q == 0 ? "+ Cấp quyền Cloud" : "Chỉnh quyền Cloud", true, () -> {
      // Remaining days round up from seconds: 90000 s left gives (90000 + 86399) / 86400 = 2. An
      // expiry already past still gives at least 1, and expiry 0 gives 0.
      long days = v.optLong("expires") == 0 ? 0 : Math.max(1, (v.optLong("expires") - System.currentTimeMillis()/1000+86399)/86400);
      // The form prefills quota in whole GiB, so 53687091200 bytes shows 50. New grants default to
      // 50 GiB for 365 days, and a literal "null" retention string is shown as 0.
      form("Quyền RecCam Cloud", new String[]{"Dung lượng GiB","Thời hạn ngày (0 = vô hạn)","Tự dọn ngày (0 = tắt)","Cho phép tải (1/0)","Ghi chú"}, new String[]{String.valueOf(q == 0 ? 50 : q/1073741824L), String.valueOf(q == 0 ? 365 : days), v.optString("retention", "0").equals("null") ? "0" : v.optString("retention", "0"), "1", v.optString("note", "")}, new boolean[]{true,true,true,true,false}, x -> mutate("cloud_grant", data("id", v.optInt("id"), "gb", x[0], "days", x[1], "retention", x[2], "enabled", x[3], "note", x[4]), "Lưu quyền Cloud cho " + v.optString("email") + "?"));
    }); if (q > 0 && v.optInt("enabled") == 1) s.button(c, "Tạm dừng upload", false, () -> mutate("cloud_pause", data("id", v.optInt("id")), "Tạm dừng upload Cloud; không xóa video?")); }
    /**
     * Every change asks for the password again and adds it to the request; call's finally block
     * removes it afterward, so the object does not keep it.
     */
    void mutate(String action, JSONObject j, String description) { password("Xác nhận thao tác", description, pw -> { try { j.put("password", pw); } catch (Exception ignored) {}
      // A reply with codes opens the code viewer instead of reloading, so freshly issued codes are
      // shown before the list is refreshed.
      call(action, j, r -> { toast(r.optString("message", "Đã xử lý")); if (r.has("codes")) showCodes(r.optString("codes")); else load(); }); }); }
    /**
     * A secondary button whose tap always goes through mutate's password confirmation.
     */
    void action(LinearLayout c, String label, String action, JSONObject j, String detail) { s.button(c, label, false, () -> mutate(action, j, detail)); }

    /**
     * self marks the owner's own row; such rows show only the device list and no management
     * actions.
     */
    void user(JSONObject v, int ownerId) { LinearLayout c = card(content); int id = v.optInt("id"); String email = v.optString("email"); boolean self = id == ownerId; boolean blocked = v.optInt("blocked") != 0; title(c, email); sub(c, v.optString("phone") + " · #" + id);
      // Status priority: owner first, then blocked, then a future expiry compared in Unix seconds,
      // then unlicensed.
      sub(c, self ? "CHỦ SỞ HỮU · Không giới hạn" : (blocked ? "ĐÃ KHÓA" : (v.optLong("expires") > System.currentTimeMillis()/1000 ? "Còn hạn đến " + date(v.optLong("expires")) : "Chưa có bản quyền / hết hạn")));
      // Each device value is cut to its first 12 characters, so a shorter one is shown whole, and
      // a device list with no rows shows a placeholder line.
      sub(c, "Thiết bị: " + v.optInt("device_count") + " / " + v.optInt("device_limit")); s.button(c, "Xem thiết bị", false, () -> call("devices", data("id", id), r -> { JSONArray a = r.optJSONArray("rows"); StringBuilder b = new StringBuilder(); if (a != null) for (int i=0;i<a.length();i++) { JSONObject d = a.optJSONObject(i); String hash = d.optString("device"); b.append(hash.substring(0, Math.min(12, hash.length()))).append("… · ").append(date(d.optLong("last_seen"))).append("\n"); } Popup p = new Popup("Thiết bị", "Danh sách tối đa 30 thiết bị đã kích hoạt"); p.info(b.length()==0 ? "Chưa có thiết bị đã kích hoạt" : b.toString()); p.button("Đóng", true, () -> p.d.dismiss()); p.show(); })); if (self) return;
      // Option index picks the action: 0 grant and 1 gift open grantForm, 2 toggles block, 3
      // revokes, 4 resets. Options 3 and 4 are always shown in danger colour, and option 2 only
      // when it would block.
      s.button(c, "Quản lý bản quyền & tài khoản", true, () -> { String[] opts = {"Gia hạn / đổi giới hạn thiết bị", "Tặng ngày (giữ giới hạn máy)", blocked ? "Mở khóa tài khoản" : "Khóa tài khoản", "Thu hồi bản quyền", "Đặt lại thiết bị và phiên"}; Popup p = new Popup("Quản lý thành viên", email); for (int i=0;i<opts.length;i++) { final int op=i; p.option(opts[i], i>=2 && (i != 2 || !blocked), () -> { p.d.dismiss(); if (op<2) grantForm(v,op==1); else { String a=op==2 ? (blocked ? "unblock" : "block") : (op==3 ? "revoke" : "reset"); mutate(a, data("id", id), opts[op] + " cho " + email + "?"); } }); } p.button("Đóng", false, () -> p.d.dismiss()); p.show(); }); }
    /**
     * Grant and gift share one form and send days and devices; only the action name differs.
     */
    void grantForm(JSONObject v, boolean gift) { form(gift ? "Tặng ngày" : "Gia hạn", new String[]{"Số ngày", "Số thiết bị"}, new String[]{"30", v.optString("device_limit", "1")}, new boolean[]{true, true}, x -> mutate(gift ? "gift_days" : "grant", data("id", v.optInt("id"), "days", x[0], "devices", x[1]), "Cộng " + x[0] + " ngày cho " + v.optString("email") + "?")); }
    /**
     * Approve sends only the id, so the trial length comes from the server's own setting.
     */
    void trial(JSONObject v) { LinearLayout c = card(content); title(c, v.optString("email")); sub(c, v.optString("phone") + " · " + date(v.optLong("requested"))); s.button(c, "Duyệt dùng thử", true, () -> mutate("approve", data("id", v.optInt("id")), "Duyệt trial theo số ngày cấu hình máy chủ cho " + v.optString("email") + "?")); action(c, "Từ chối", "reject", data("id", v.optInt("id")), "Từ chối yêu cầu của " + v.optString("email") + "?"); }
    /**
     * The confirmation text repeats amount and reference code so the operator can match them
     * against the bank record before confirming.
     */
    void order(JSONObject v) { LinearLayout c = card(content); title(c, money(v.optLong("amount"))); sub(c, v.optString("email") + " · " + v.optString("code")); sub(c, v.optInt("days") + " ngày · " + v.optInt("devices") + " máy · " + date(v.optLong("created"))); s.button(c, "Xác nhận đã nhận tiền", true, () -> mutate("pay", data("id", v.optInt("id")), "Chỉ xác nhận khi đã kiểm tra giao dịch ngân hàng: " + money(v.optLong("amount")) + " / " + v.optString("code"))); }

    /**
     * All six values go as trimmed strings; the 1–100 count range is shown in the label, and the
     * form itself checks nothing.
     */
    void voucher() { form("Tạo mã kích hoạt", new String[]{"Số ngày bản quyền", "Số thiết bị", "Số mã (1–100)", "Hạn nhập mã (0 = vô hạn)", "Loại: retail / dealer / gift", "Ghi chú"}, new String[]{"30", "1", "1", "30", "retail", ""}, new boolean[]{true,true,true,true,false,false}, v -> mutate("voucher", data("days", v[0], "devices", v[1], "count", v[2], "ttl", v[3], "kind", v[4], "note", v[5]), "Tạo " + v[2] + " mã, mỗi mã " + v[0] + " ngày?")); }
    /**
     * Status order: used, then revoked, then a past deadline, then unused. Reveal and revoke send
     * the stored code hash, never a display code.
     */
    void voucherRow(JSONObject v) { LinearLayout c = card(content); title(c, v.isNull("display_code") ? "Mã cũ" : v.optString("display_code", "Mã cũ")); boolean used = !v.isNull("used_by"), revoked = v.optLong("revoked") > 0; sub(c, v.optInt("days") + " ngày · " + v.optInt("devices") + " máy · " + (used ? "Đã dùng" : revoked ? "Thu hồi" : (v.optLong("deadline") > 0 && v.optLong("deadline") <= System.currentTimeMillis()/1000 ? "Hết hạn" : "Chưa dùng"))); sub(c, v.optString("note", "") + " · " + v.optString("email", "")); sub(c, "Hạn nhập: " + date(v.optLong("deadline"))); action(c, "Hiện / sao chép mã", "reveal_voucher", data("hash", v.optString("code")), "Xem mã đầy đủ từ kho mã?"); if (!used && !revoked) action(c, "Thu hồi mã", "revoke_voucher", data("hash", v.optString("code")), "Thu hồi mã chưa sử dụng này?"); }
    /**
     * Codes use a monospace font, and text selection is off, so copying happens only through the
     * button.
     */
    void showCodes(String codes) { Popup p = new Popup("Kho mã kích hoạt", "Mã nhạy cảm · tự đóng sau 20 giây"); TextView t = p.info(codes); t.setTypeface(Typeface.MONOSPACE); t.setTextIsSelectable(false);
      // On API 33 and above the clip is marked sensitive so the system hides it in clipboard
      // previews; valid() is checked first so a locked console cannot copy.
      p.button("Sao chép mã", true, () -> { if (!valid()) return; ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); ClipData clip = ClipData.newPlainText("RecCam license", codes); if (Build.VERSION.SDK_INT >= 33) { PersistableBundle extras = new PersistableBundle(); extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true); clip.getDescription().setExtras(extras); } cm.setPrimaryClip(clip); p.d.dismiss(); toast("Đã sao chép. Không gửi mã cho người không liên quan."); });
      // The viewer dismisses itself after 20000 ms if it is still open; it is also tracked, so
      // close() removes it sooner.
      p.button("Đóng", false, () -> p.d.dismiss()); p.show(); handler.postDelayed(() -> { if (p.d.isShowing()) p.d.dismiss(); }, 20000); }

    /**
     * Enabled equal to 1 means the plan is on sale; any other value shows it as hidden.
     */
    void planRow(JSONObject v) { LinearLayout c = card(content); title(c, v.optString("name")); sub(c, money(v.optLong("price")) + " · " + v.optInt("days") + " ngày · " + v.optInt("devices") + " máy"); sub(c, v.optInt("enabled") == 1 ? "Đang bán" : "Đã ẩn"); s.button(c, "Chỉnh sửa gói", false, () -> plan(v)); }
    /**
     * An empty JSONObject means a new plan: optInt gives id 0 and the defaults fill the form.
     */
    void plan(JSONObject v) { form("Gói dịch vụ", new String[]{"Tên gói", "Giá VND", "Số ngày", "Thiết bị", "Hiển thị (1 hoặc 0)"}, new String[]{v.optString("name", ""), v.optString("price", "49000"), v.optString("days", "30"), v.optString("devices", "1"), v.optString("enabled", "1")}, new boolean[]{false,true,true,true,true}, x -> mutate("plan", data("id", v.optInt("id"), "name", x[0], "price", x[1], "days", x[2], "devices", x[3], "enabled", x[4]), "Lưu gói " + x[0] + " với giá " + x[1] + " VND?")); }

    /**
     * Lists each setting with its current value; keys starting with bank_ are read-only here and
     * point to the web admin instead.
     */
    void settings(JSONObject v) {
      String[][] fields = { {"registration", "Cho phép đăng ký (0/1)"}, {"trial_days", "Số ngày dùng thử"}, {"notice", "Thông báo hệ thống"},
          {"maintenance", "Bảo trì (0/1)"}, {"apk_url", "Link APK HTTPS"}, {"latest_version", "Version Code mới nhất"}, {"min_version", "Version Code tối thiểu"},
          {"contact", "Liên hệ hỗ trợ"}, {"bank_name", "Tên ngân hàng"}, {"bank_account", "Số tài khoản nhận tiền"}, {"bank_owner", "Chủ tài khoản nhận tiền"} };
      // Each setting saves alone as a key, value pair, with a text keyboard for every field, so
      // numeric flags are typed as text.
      for (String[] f : fields) { LinearLayout c = card(content); title(c, f[1]); sub(c, v.optString(f[0], "")); if (!f[0].startsWith("bank_")) s.button(c, "Chỉnh sửa", false, () -> form(f[1], new String[]{f[1]}, new String[]{v.optString(f[0], "")}, new boolean[]{false}, x -> mutate("save_settings", data("key", f[0], "value", x[0]), "Lưu cấu hình " + f[1] + "?"))); }
      LinearLayout c = card(content); sub(c, "Đổi thông tin ngân hàng và ảnh QR cùng lúc trên Web Admin để tránh chuyển sai. Các thiết lập thanh toán tự động cũng được giữ ở Web Admin.");
      s.button(c, "Mở Web Admin", false, () -> Commercial.open(activity, "https://admin.example/admin.php?tab=bank"));
    }

    /**
     * Shows a popup of labelled fields prefilled from initial and passes the trimmed values, in
     * label order, to cb. labels, initial and numeric must have the same length.
     */
    void form(String heading, String[] labels, String[] initial, boolean[] numeric, Consumer<String[]> cb) {
      Popup p = new Popup(heading, "Kiểm tra thông tin trước khi xác nhận trên máy chủ."); EditText[] es = new EditText[labels.length];
      // numeric picks a digits-only keyboard; it does not check what is typed.
      for (int i = 0; i < labels.length; i++) { es[i] = p.ui.field(p.body, labels[i], labels[i], numeric[i] ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT); es[i].setText(initial[i]); }
      // The popup closes before cb runs, so the password prompt that mutate opens next is the only
      // dialog waiting for input.
      p.button("Tiếp tục", true, () -> { if (!valid() || busy) return; String[] vals = new String[es.length]; for (int i=0;i<es.length;i++) vals[i] = es[i].getText().toString().trim(); p.d.dismiss(); cb.accept(vals); });
      p.button("Hủy", false, () -> p.d.dismiss()); p.show(); }

    /**
     * A centred card dialog that the console tracks: a capped scrolling body for info and options,
     * with footer buttons that stay visible.
     */
    final class Popup {
      final AccountUi.Screen ui; final LinearLayout root, body, footer; final Dialog d;
      Popup(String heading, String description) {
        // The Screen's dialog is reused with custom content, and track() adds it to the console's
        // children so close() dismisses it.
        ui = new AccountUi.Screen(activity, heading, description); d = ui.dialog; root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(ui.dp(20), ui.dp(18), ui.dp(20), ui.dp(18)); root.setBackground(Sheets.bg(activity, ui.p.panel, 26)); root.setFocusableInTouchMode(true);
        LinearLayout heads = new LinearLayout(activity); heads.setGravity(Gravity.CENTER_VERTICAL); TextView eyebrow = ui.text("RECCAM  /  ADMIN PRO", 11, ui.p.accent, true); eyebrow.setLetterSpacing(.07f); heads.addView(eyebrow, new LinearLayout.LayoutParams(0, -2, 1)); TextView close = ui.text("×", 27, ui.p.muted, false); close.setGravity(Gravity.CENTER); close.setContentDescription("Đóng hộp thoại"); heads.addView(close, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48))); close.setOnClickListener(x -> d.dismiss()); root.addView(heads);
        ui.add(root, ui.text(heading, 23, ui.p.ink, true), 4); if (!description.isEmpty()) ui.add(root, ui.text(description, 13, ui.p.muted, false), 6);
        // Caps the scrolling body at about half the screen height so the footer buttons stay visible.
        ScrollView scroller = new ScrollView(activity) { @Override protected void onMeasure(int wSpec, int hSpec) {
          // On a 2000 px tall screen the cap is 960 px; very short screens still get at least 120
          // dp.
          int max = Math.max(ui.dp(120), (int) (activity.getResources().getDisplayMetrics().heightPixels * .48));
          // An unspecified parent height uses the cap directly; otherwise the smaller of cap and
          // offered size is passed on as AT_MOST.
          int mode = MeasureSpec.getMode(hSpec); int height = mode == MeasureSpec.UNSPECIFIED ? max : Math.min(max, MeasureSpec.getSize(hSpec));
          super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)); } };
        scroller.setFillViewport(false); scroller.setClipToPadding(false); body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0, 0, 0, ui.dp(8)); scroller.addView(body, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.topMargin = ui.dp(12); root.addView(scroller, sp); footer = new LinearLayout(activity); footer.setOrientation(LinearLayout.VERTICAL); root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // Taps outside do not cancel, so a form is not lost by accident; focusing the root keeps
        // the first field from taking focus and raising the keyboard.
        d.setContentView(root); d.setCanceledOnTouchOutside(false); root.requestFocus(); track(d);
      }
      TextView info(String text) { TextView v = ui.text(text, 15, ui.p.ink, false); v.setLineSpacing(ui.dp(4), 1); v.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14)); v.setBackground(Sheets.bg(activity, ui.p.raised, 16)); ui.add(body, v, 6); return v; }
      /**
       * Taps are ignored once the console is no longer valid, so a stale popup cannot start an
       * action.
       */
      void option(String text, boolean danger, Runnable callback) { TextView v = ui.text(text + "   ›", 15, danger ? (ui.p.light ? 0xFFB42318 : 0xFFFCA5A5) : ui.p.ink, true); v.setGravity(Gravity.CENTER_VERTICAL); v.setMinHeight(ui.dp(52)); v.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12)); v.setBackground(Sheets.bg(activity, ui.p.raised, 14)); ui.add(body, v, 8); v.setOnClickListener(x -> { if (valid()) callback.run(); }); }
      void button(String text, boolean primary, Runnable callback) { ui.button(footer, text, primary, callback); }
      /**
       * An invalid console never shows the popup. The width is set after show(), capped at 480 dp
       * and kept 16 dp from each screen edge.
       */
      void show() { if (!valid()) { d.dismiss(); return; } Window w = d.getWindow(); if (w != null) { w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SECURE); w.setBackgroundDrawable(new ColorDrawable(0)); w.setDimAmount(.60f); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); } d.show(); if (w != null) { int width = Math.min(ui.dp(480), activity.getResources().getDisplayMetrics().widthPixels - ui.dp(32)); w.setLayout(width, -2); w.setGravity(Gravity.CENTER); } }
    }
  }
}
