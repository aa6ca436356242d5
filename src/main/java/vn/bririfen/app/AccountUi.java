/*
 * Builds full-screen dialog screens entirely in code for sign-in and registration, the account and
 * licence status view, activation-code entry and plan choice. Each screen method creates a Screen,
 * which wraps a Dialog around a scrolling vertical body. The method then adds cards, fields,
 * buttons and rows, and calls show(), which stores the dialog in the shared weak reference that
 * showing() reads. Moving between screens goes through Screen.go, which dismisses the current
 * dialog before running the next builder. Server actions go through Screen.send, which does
 * nothing but show a message while Commercial.busy is set. Otherwise it dismisses the dialog and
 * passes the action name and JSON body to Commercial.request. Account values such as token, email,
 * expiry, trial state, cached plans and notice are read from the SharedPreferences returned by
 * Commercial.p.
 */
package vn.bririfen.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountUi {
    /**
     * Base address for the terms and privacy pages, and the fallback target when no https update
     * link is stored.
     */
    static final String WEB = "https://app.example";
    /**
     * Weak, so this static field does not keep a dismissed dialog, or its activity, reachable. It
     * starts empty, so showing() is false until a Screen is first shown.
     */
    static WeakReference<Dialog> current = new WeakReference<>(null);

    /**
     * True only when the last dialog passed to Screen.show has not been collected and is still on
     * screen.
     */
    static boolean showing() {
        Dialog d = current.get();
        return d != null && d.isShowing();
    }

    /**
     * One builder serves both forms: register adds phone, confirmation, terms and policy rows. The
     * toggle button rebuilds this same screen with the flag flipped. It returns early for a
     * finishing or destroyed activity, because the dialog needs a live window.
     */
    static void auth(Activity a, boolean register) {
        if (a.isFinishing() || a.isDestroyed()) return;
        Screen s = new Screen(a, register ? "Bắt đầu cùng RecCam" : "Chào mừng trở lại", register
                ? "Tạo tài khoản, chọn gói và bảo vệ đơn hàng của bạn."
                : "Đăng nhập để quản lý bản quyền của bạn.");
        LinearLayout c = s.card();
        s.button(c, register ? "Đã có tài khoản? Đăng nhập" : "Chưa có tài khoản? Đăng ký",
                false, () -> s.go(() -> auth(a, !register)));
        EditText email = s.field(c, "Email", "example@gmail.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Stays null in login mode. Later code reads it only when register is true.
        EditText phone = null;
        if (register) phone = s.field(c, "Số điện thoại", "09xxxxxxxx", InputType.TYPE_CLASS_PHONE);
        EditText pass = s.field(c, "Mật khẩu", "Tối thiểu 10 ký tự",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText pass2 = null;
        if (register) pass2 = s.field(c, "Xác nhận mật khẩu", "Nhập lại mật khẩu",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox show = new CheckBox(a);
        show.setText("Hiện mật khẩu");
        show.setTextColor(s.palette.ink);
        show.setButtonTintList(ColorStateList.valueOf(s.palette.accent));
        c.addView(show);
        // This copy is effectively final so the lambda can capture it, since pass2 is reassigned
        // above.
        EditText passConfirm = pass2;
        show.setOnCheckedChangeListener((b, v) -> {
            pass.setTransformationMethod(v ? null : PasswordTransformationMethod.getInstance());
            // Puts the cursor back at the end after the transformation method changes.
            pass.setSelection(pass.length());
            if (passConfirm != null) passConfirm.setTransformationMethod(
                    v ? null : PasswordTransformationMethod.getInstance());
        });
        // Created in both modes so terms is never null. It is added to the layout and checked
        // only when registering.
        CheckBox terms = new CheckBox(a);
        if (register) {
            terms.setText("Tôi đồng ý điều khoản và chính sách bảo mật");
            terms.setTextColor(s.palette.ink);
            terms.setButtonTintList(ColorStateList.valueOf(s.palette.accent));
            c.addView(terms);
            s.row(c, "Điều khoản & bảo mật", "Xem nội dung trên website",
                    () -> Commercial.open(a, WEB + "/terms.php"));
            s.row(c, "Chính sách bảo mật", "Cách RecCam xử lý dữ liệu",
                    () -> Commercial.open(a, WEB + "/privacy.php"));
        }
        if (!register) s.add(c, s.text("Phiên đăng nhập được lưu tự động trên thiết bị. "
                + "Bạn không cần nhập lại mật khẩu mỗi lần mở app.", 13, s.palette.muted, false), 10);
        EditText fPhone = phone, fPass2 = pass2;
        s.button(c, register ? "Tạo tài khoản" : "Đăng nhập", true, () -> {
            String e = email.getText().toString().trim();
            String p = pass.getText().toString();
            if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
                email.setError("Email không hợp lệ"); return;
            }
            // Both limits are counted in UTF-8 bytes. For example, 25 characters that each take 3
            // bytes give 75 bytes and are rejected, and 4 such characters give 12 bytes and pass.
            int bytes = p.getBytes(StandardCharsets.UTF_8).length;
            if (bytes < 10 || bytes > 72) {
                pass.setError("Mật khẩu từ 10 đến 72 byte"); return;
            }
            if (register) {
                // Removes everything but digits, then accepts 10 digits starting with 0 or 11
                // digits starting with 84. For example, "+84 912 345 678" becomes "84912345678"
                // and passes.
                String d = fPhone.getText().toString().replaceAll("[^0-9]", "");
                if (!d.matches("(?:0[0-9]{9}|84[0-9]{9})")) { fPhone.setError("Số điện thoại không hợp lệ"); return; }
                if (!p.equals(fPass2.getText().toString())) { fPass2.setError("Mật khẩu không khớp"); return; }
                if (!terms.isChecked()) {
                    Toast.makeText(a, "Vui lòng đồng ý điều khoản", Toast.LENGTH_SHORT).show(); return;
                }
            }
            JSONObject b = new JSONObject();
            // The phone value placed in the body is the field text as typed, not the digits-only
            // string checked above. If building the JSON throws, the click is dropped without a
            // message.
            try { b.put("email", e).put("password", p); if (register) b.put("phone", fPhone.getText().toString()); }
            catch (Exception ignored) { return; }
            s.send(register ? "register" : "login", b);
        });
        s.add(c, s.text(register
                ? "Không tự động cấp dùng thử. Admin sẽ duyệt yêu cầu của bạn."
                : "Quên mật khẩu? Liên hệ hỗ trợ để được hướng dẫn.", 13, s.palette.muted, false), 14);
        s.button(s.body, "Liên hệ hỗ trợ · 0900 000 000", false,
                () -> Commercial.open(a, "tel:0900000000"));
        // Shown only when not signed in. In that case the Screen constructor made the dialog
        // non-cancelable and gave it no close link, so this button is the only way out other than
        // signing in.
        if (!Commercial.signedIn(a))
            s.button(s.body, "Thoát ứng dụng", false, () -> {
                s.dialog.dismiss(); a.finish();
            });
        s.show();
    }

    /**
     * Maps the server's trial state to a label. Any other value, including null and the "none"
     * default, gives the not-yet-requested label.
     */
    static String trial(String x) {
        if ("pending".equals(x)) return "Đang chờ Admin duyệt";
        if ("approved".equals(x)) return "Đã duyệt";
        if ("rejected".equals(x)) return "Đã từ chối";
        return "Chưa gửi yêu cầu";
    }

    /**
     * With no stored token, it shows the login form instead of the account screen.
     */
    static void menu(Activity a) {
        if (a.isFinishing()) return;
        SharedPreferences p = Commercial.p(a);
        if (p.getString("token", "").isEmpty()) { auth(a, false); return; }
        Screen s = new Screen(a, "Tài khoản & bản quyền", p.getString("email", "RecCam"));
        boolean ok = Commercial.allowed(a);
        LinearLayout status = s.card();
        status.setBackground(s.palette.glass(a));
        status.addView(s.text(ok ? "BẢN QUYỀN HOẠT ĐỘNG" : "CẦN KÍCH HOẠT / ĐỒNG BỘ",
                13, ok ? (s.palette.light ? 0xFF167849 : 0xFF86EFAC) : s.palette.ink, true));
        long exp = p.getLong("expires", 0);
        // Rounds the remaining seconds up to whole days and never goes below zero. For example,
        // 90000 seconds left gives (90000+86399)/86400 = 2. An expiry 100 seconds in the past
        // gives 86299/86400 = 0.
        long days = Math.max(0, (exp - System.currentTimeMillis() / 1000 + 86399) / 86400);
        // The owner check comes first, so an owner always sees the unlimited label, whatever the
        // stored expiry.
        s.add(status, s.text(AdminUi.owner(a) ? "Không giới hạn" : exp > 0 ? days + " ngày" : "Chưa kích hoạt",
                32, s.palette.ink, true), 12);
        if (exp > 0 && !AdminUi.owner(a))
            s.add(status, s.text("Hạn theo máy chủ: " + DateFormat.getDateInstance()
                    .format(new Date(exp * 1000)), 14, s.palette.muted, false), 6);
        s.add(status, s.text("Dùng thử: " + trial(p.getString("trial", "none")),
                14, s.palette.muted, false), 6);
        if (AdminUi.owner(a)) s.button(status, "Trung tâm quản trị · Admin Pro", true,
                () -> s.go(() -> AdminUi.open(a)));
        else s.button(status, "Chọn gói / Gia hạn", true, () -> s.go(() -> plans(a)));
        // Sends an empty body. The "status" action re-reads the licence state through
        // Commercial.request.
        s.button(status, "Đồng bộ bản quyền", false, () -> s.send("status", new JSONObject()));

        LinearLayout actions = s.card();
        s.row(actions, "Dịch vụ RecCam", "Gói Cloud, đơn hàng, thanh toán, hỗ trợ",
                () -> s.go(() -> BusinessUi.open(a)));
        s.row(actions, "Nhập mã kích hoạt", "Mã được cấp bởi Admin hoặc đại lý",
                () -> s.go(() -> redeem(a)));
        s.row(actions, "Quản lý dịch vụ trong app", "Đơn hàng, thanh toán và thông tin dịch vụ",
                () -> s.go(() -> BusinessUi.open(a)));
        s.row(actions, "Liên hệ Admin", "Duyệt dùng thử và hỗ trợ",
                () -> Commercial.open(a, "tel:0900000000"));
        // The notice card is built only when a non-empty notice is stored.
        String notice = p.getString("notice", "");
        if (!notice.isEmpty()) {
            LinearLayout n = s.card();
            n.addView(s.text("Thông báo hệ thống", 16, s.palette.ink, true));
            s.add(n, s.text(notice, 14, s.palette.muted, false), 6);
        }
        s.button(s.body, "Kiểm tra tải bản cập nhật", false, () -> {
            String u = p.getString("apk", "");
            Commercial.open(a, u.startsWith("https://") ? u : WEB);
        });
        s.button(s.body, "Đăng xuất", false, () -> Sheets.confirm(a, "Đăng xuất?",
                "Video và dữ liệu trên máy được giữ nguyên.", "Đăng xuất", "Hủy",
                () -> {
                    // Busy is checked again inside the confirm callback, because a sync may start
                    // while the confirmation is open.
                    if (Commercial.busy) {
                        Toast.makeText(a, "Đang đồng bộ", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Commercial.logout(a);
                    // MainActivity goes back through its own login gate. Any other activity gets
                    // the login form directly.
                    s.go(() -> {
                        if (a instanceof MainActivity) ((MainActivity) a).loginGate();
                        else auth(a, false);
                    });
                }, () -> {}));
        s.show();
    }

    /**
     * Trims the code and rejects an empty one on the field itself. A non-empty code is sent as the
     * "redeem" action.
     */
    static void redeem(Activity a) {
        Screen s = new Screen(a, "Nhập mã kích hoạt", "Mã chỉ sử dụng một lần. Thời hạn do máy chủ xác nhận.");
        LinearLayout c = s.card();
        EditText code = s.field(c, "Mã bản quyền", "RC-XXXX-XXXX-XXXX",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        s.button(c, "Áp dụng mã", true, () -> {
            String v = code.getText().toString().trim();
            if (v.isEmpty()) {
                code.setError("Nhập mã kích hoạt");
                return;
            }
            JSONObject b = new JSONObject();
            try {
                b.put("code", v);
            } catch (Exception ignored) {
                return;
            }
            s.send("redeem", b);
        });
        s.button(s.body, "Quay lại tài khoản", false, () -> s.go(() -> menu(a)));
        s.show();
    }

    static void plans(Activity a) {
        SharedPreferences p = Commercial.p(a);
        // Same token check as menu: with no token, the user is sent to login.
        if (p.getString("token", "").isEmpty()) {
            auth(a, false);
            return;
        }
        Screen s = new Screen(a, "Chọn gói RecCam", "Giá và thời hạn được lấy từ máy chủ.");
        LinearLayout card = s.card();
        card.addView(s.text("Trải nghiệm RecCam", 20, s.palette.ink, true));
        s.add(card, s.text("Miễn phí · Bắt buộc Admin duyệt", 15, s.palette.muted, false), 6);
        s.add(card, s.text(trial(p.getString("trial", "none")), 14, s.palette.ink, false), 8);
        // The request button appears only for the "none" state. A missing trial key also defaults
        // to "none".
        if (p.getString("trial", "none").equals("none"))
            s.button(card, "Gửi yêu cầu dùng thử", true, () -> s.send("trial", new JSONObject()));
        s.button(card, "Liên hệ Admin kích hoạt", false, () -> Commercial.open(a, "tel:0900000000"));
        try {
            // Plans come from a JSON array string cached in preferences. The "[]" default builds
            // no plan cards. A parse error stops the loop silently, and cards already built stay
            // on screen.
            JSONArray arr = new JSONArray(p.getString("plans", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // optInt returns 0 for a missing or non-numeric price, so such entries are skipped
                // along with free ones.
                if (o.optInt("price") <= 0) continue;
                LinearLayout c = s.card();
                c.addView(s.text(o.optString("name"), 20, s.palette.ink, true));
                // The Vietnamese locale controls the thousands separator produced by the "%,d"
                // format.
                s.add(c, s.text(String.format(new Locale("vi", "VN"), "%,d đ", o.optLong("price")),
                        28, s.palette.ink, true), 8);
                s.add(c, s.text(o.optInt("days") + " ngày · " + o.optInt("devices") + " thiết bị",
                        14, s.palette.muted, false), 5);
                s.button(c, "Mua gói trong app", true,
                        () -> s.go(() -> BusinessUi.plans(a)));
            }
        } catch (Exception ignored) {
        }
        s.button(s.body, "Nhập mã kích hoạt", false, () -> s.go(() -> redeem(a)));
        s.button(s.body, "Quay lại tài khoản", false, () -> s.go(() -> menu(a)));
        s.show();
    }

    /**
     * Owns one dialog and its vertical body. Every helper appends to a layout in call order, so
     * screens are laid out in the order the builder calls them.
     */
    static class Screen {
        final Activity activity;
        final Palette palette, p;
        final Dialog dialog;
        final LinearLayout body;

        int dp(int v) {
            return Sheets.dp(activity, v);
        }

        Screen(Activity a, String title, String subtitle) {
            activity = a;
            p = palette = Palette.get(a);
            // A Material theme without an action bar. show() then stretches the window to full
            // screen.
            dialog = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ScrollView scroll = new ScrollView(a);
            // Lets the body fill the viewport height even when the content is short.
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(palette.surface);
            body = new LinearLayout(a);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(22), dp(20), dp(22), dp(28));
            scroll.addView(body);
            dialog.setContentView(scroll);
            LinearLayout top = new LinearLayout(a);
            top.setGravity(Gravity.CENTER_VERTICAL);
            ImageView logo = new ImageView(a);
            logo.setImageResource(R.drawable.reccam_brand);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            top.addView(logo, new LinearLayout.LayoutParams(dp(52), dp(52)));
            TextView brand = text("RecCam", 25, palette.ink, true);
            // Width 0 with weight 1 gives the brand text the leftover space, which pushes the
            // close link to the right edge.
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, -2, 1);
            blp.leftMargin = dp(12);
            top.addView(brand, blp);
            TextView close = text("Đóng ×", 14, palette.accent, true);
            close.setPadding(dp(12), dp(14), dp(4), dp(14));
            close.setOnClickListener(v -> dialog.dismiss());
            // Signed-out users get no close link, and back presses and outside taps cannot dismiss
            // the dialog.
            if (Commercial.signedIn(a)) top.addView(close);
            else {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            body.addView(top);
            add(body, text("Quay từng đơn, bảo vệ từng đồng.", 13, palette.muted, false), 8);
            add(body, text(title, 28, palette.ink, true), 22);
            add(body, text(subtitle, 14, palette.muted, false), 6);
        }

        TextView text(String v, int sp, int color, boolean bold) {
            TextView t = new TextView(activity);
            t.setText(v);
            t.setTextSize(sp);
            t.setTextColor(color);
            if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            return t;
        }

        /**
         * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each child is full width and as tall as
         * its content. The top margin is converted from dp.
         */
        void add(LinearLayout p, View v, int top) {
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, -2);
            l.topMargin = dp(top);
            p.addView(v, l);
        }

        /**
         * The card is attached to body at once and also returned, so callers fill it after it is
         * already placed.
         */
        LinearLayout card() {
            LinearLayout c = new LinearLayout(activity);
            c.setOrientation(LinearLayout.VERTICAL);
            c.setPadding(dp(16), dp(16), dp(16), dp(16));
            c.setBackground(Sheets.bg(activity, palette.panel, 22));
            add(body, c, 16);
            return c;
        }

        void label(LinearLayout c, String v) {
            add(c, text(v, 14, palette.ink, true), 14);
        }

        /**
         * Adds a label followed by a single-line input, and returns the input so click handlers
         * can read its text later.
         */
        EditText field(LinearLayout c, String l, String hint, int type) {
            label(c, l);
            EditText v = new EditText(activity);
            v.setTextSize(16);
            v.setSingleLine(true);
            v.setInputType(type);
            v.setHint(hint);
            v.setTextColor(palette.ink);
            v.setHintTextColor(palette.muted);
            v.setPadding(dp(14), dp(12), dp(14), dp(12));
            GradientDrawable bg = Sheets.bg(activity, palette.raised, 13);
            bg.setStroke(dp(1), palette.muted);
            v.setBackground(bg);
            v.setMinHeight(dp(52));
            add(c, v, 6);
            return v;
        }

        /**
         * Main buttons get the accent background with white text. Other buttons use the raised
         * colour with ink text.
         */
        void button(LinearLayout c, String v, boolean main, Runnable click) {
            TextView b = text(v, 16, main ? Color.WHITE : palette.ink, true);
            b.setGravity(Gravity.CENTER);
            b.setMinHeight(dp(50));
            b.setPadding(dp(12), dp(12), dp(12), dp(12));
            b.setBackground(Sheets.bg(activity, main ? palette.accent : palette.raised, 14));
            add(c, b, 10);
            b.setOnClickListener(w -> click.run());
        }

        /**
         * The title and subtitle column takes the leftover width with the chevron to its right.
         * The whole row is the click target.
         */
        void row(LinearLayout c, String title, String sub, Runnable click) {
            LinearLayout r = new LinearLayout(activity);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(0, dp(12), 0, dp(12));
            LinearLayout t = new LinearLayout(activity);
            t.setOrientation(LinearLayout.VERTICAL);
            t.addView(text(title, 16, palette.ink, true));
            add(t, text(sub, 13, palette.muted, false), 4);
            r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            r.addView(text("›", 24, palette.muted, false));
            c.addView(r);
            r.setOnClickListener(v -> click.run());
        }

        /**
         * Dismisses first, so the next builder's dialog or request never runs with this screen
         * still open.
         */
        void go(Runnable r) {
            dialog.dismiss();
            r.run();
        }

        /**
         * While a sync is running it only shows a toast and keeps this screen open. Otherwise the
         * request starts after the dialog is dismissed.
         */
        void send(String action, JSONObject body) {
            if (Commercial.busy) {
                Toast.makeText(activity, "Đang đồng bộ. Vui lòng thử lại.", Toast.LENGTH_SHORT).show();
                return;
            }
            go(() -> Commercial.request(activity, action, body, true));
        }

        /**
         * current is updated only after the dialog is actually shown. Window settings are applied
         * after show(), and only when getWindow() returns a window.
         */
        void show() {
            if (activity.isFinishing()) return;
            dialog.show();
            current = new WeakReference<>(dialog);
            Window w = dialog.getWindow();
            if (w != null) {
                w.setLayout(-1, -1);
                w.setStatusBarColor(palette.surface);
                w.setNavigationBarColor(palette.surface);
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // In the light palette, this flag switches to dark status-bar icons so they stay
                // visible on the light surface colour.
                if (palette.light)
                    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }
}
