/*
 * Shows the Google Drive storage quota of the chosen account inside a card. load gets an access
 * token through the Identity authorization client using MainActivity.request. A background thread
 * then calls the Drive v3 about endpoint and posts the parsed usage back to the UI. Results are
 * dropped if the activity was destroyed, a later load cleared the card or the saved drive_account
 * email changed meanwhile. open builds a sheet around the card and triggers the first load.
 */
package vn.bririfen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.identity.Identity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/** Tài khoản cá nhân và dung lượng có xác thực từ Google. */
final class DriveQuotaUi {
 /**
  * Divides by 2^30 and formats with two decimals in Vietnamese locale, so 1610612736 bytes becomes
  * "1,50 GiB".
  */
 static String fmt(long bytes) {
  return String.format(new Locale("vi","VN"), "%.2f GiB", bytes / 1073741824.0);
 }

 static void load(MainActivity a, LinearLayout card, boolean detailed) {
  Palette p = Palette.get(a);
  // Clearing first makes each reload replace the old bar and lines instead of adding more.
  card.removeAllViews();
  TextView state = Sheets.text(a, "Đang kiểm tra Google Drive…", 14, p.ink);
  card.addView(state);
  SharedPreferences prefs = a.getSharedPreferences("drive_account", Context.MODE_PRIVATE);
  // Captured now so a later account switch can be detected before results are shown.
  String selected = prefs.getString("email", "");
  Identity.getAuthorizationClient(a)
   .authorize(MainActivity.request(a)).addOnSuccessListener(result -> {
    // A result that needs user resolution is not launched here; only a hint text is shown.
    if (result.hasResolution() || result.getAccessToken() == null) {
     state.setText("Chưa kết nối Drive · Chọn tài khoản");
     return;
    }
    String token = result.getAccessToken();
    new Thread(() -> {
     HttpURLConnection c = null;
     try {
      c = (HttpURLConnection) new URL("https://www.googleapis.com/drive/v3/about"
        + "?fields=user(emailAddress),storageQuota(limit,usage,usageInDrive,usageInDriveTrash)")
        .openConnection();
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(10000); c.setReadTimeout(10000);
      c.setRequestProperty("Authorization", "Bearer " + token);
      // Any status other than 200 goes to the catch and shows the retry text.
      if (c.getResponseCode() != 200) throw new IOException();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = c.getInputStream()) {
       byte[] b = new byte[4096]; int n;
       while ((n = in.read(b)) != -1) {
        // The size is checked before writing, so at most 65536 bytes are kept.
        if (out.size() + n > 65536) throw new IOException();
        out.write(b, 0, n);
       }
      }
      JSONObject json = new JSONObject(out.toString("UTF-8"));
      JSONObject q = json.getJSONObject("storageQuota");
      // A missing limit (-1) means no fixed quota, and a missing usageInDrive (-1) hides the
      // detail line.
      long usage = q.getLong("usage"), limit = q.optLong("limit", -1),
       drive = q.optLong("usageInDrive", -1);
      String email = json.getJSONObject("user").optString("emailAddress", selected);
      a.runOnUiThread(() -> {
       if (a.isDestroyed() || state.getParent() != card || !selected.equals(a.getSharedPreferences("drive_account", Context.MODE_PRIVATE)
        .getString("email", ""))) return;
       state.setText(email + "\nĐã dùng " + fmt(usage)
        + (limit > 0 ? " / " + fmt(limit) : " · Chưa có giới hạn xác định"));
       if (limit > 0) {
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        // Example: 8 GiB used of 10 GiB gives 80, the "almost full" label; usage above the limit
        // is capped at 100.
        int pct = (int)Math.min(100, usage * 100d / limit);
        bar.setProgress(pct);
        bar.setProgressTintList(ColorStateList.valueOf(p.accent));
        card.addView(bar);
        // Clamped at zero so an over-quota account never shows a negative remainder.
        card.addView(Sheets.text(a, "Còn " + fmt(Math.max(0, limit - usage))
         + (pct >= 95 ? " · Gần đầy / đã đầy" : pct >= 80 ? " · Sắp đầy" : ""), 13, p.ink));
       }
       if (detailed && drive >= 0) card.addView(Sheets.text(a, "Riêng Google Drive: " + fmt(drive)
        + "\nTổng dung lượng có thể bao gồm Gmail và Google Photos.", 13, p.muted));
      });
     } catch (Exception ignored) {
      // Auth, network, size and parse failures all end here with the same retry message.
      a.runOnUiThread(() -> state.setText("Không lấy được dung lượng Drive · Thử lại"));
     } finally {
      if (c != null) c.disconnect();
     }
    }).start();
   }).addOnFailureListener(e -> state.setText("Chưa lấy được dung lượng Drive · Kiểm tra kết nối"));
 }

 static void open(MainActivity a) {
  Sheets.Sheet s = new Sheets.Sheet(a, "Google Drive cá nhân", "Dung lượng thực tế từ Google");
  LinearLayout content = new LinearLayout(a);
  content.setOrientation(LinearLayout.VERTICAL);
  s.body.addView(content);
  s.button("Làm mới dung lượng", false, () -> load(a, content, true));
  // The sheet is dismissed before driveMenu opens so the two dialogs do not overlap.
  s.button("Kết nối / đổi tài khoản", true, () -> { s.d.dismiss(); a.driveMenu(); });
  s.button("Quản lý dung lượng Google", false, () -> Commercial.open(a, "https://one.google.com/storage"));
  s.button("Đóng", false, s.d::dismiss);
  s.show();
  load(a, content, true);
 }
}
