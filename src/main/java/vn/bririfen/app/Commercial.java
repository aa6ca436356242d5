/*
 * Keeps a signed, device-bound licence lease in the "commercial" preferences, checks it locally,
 * and renews it from a server. request posts a JSON action on a background thread. It stores the
 * token, account details, the hold flag, and the lease with its signature and clock anchors
 * (monotonic time, wall time, boot count). Back on the UI thread it sends the user to the matching
 * account screen. allowed re-checks the RSA signature, the device hash, the boot count and both
 * clocks on every call. The static busy and lastCheck fields let only one request run at a time
 * and limit status refreshes to one a minute.
 */
package vn.bririfen.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

final class Commercial {
 static final String API = "https://service.example/api.php";
 static final int VERSION = 260;
 static final String PUBLIC_KEY =
   "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA452QlYdnOOnt9KU0XN1a0Pct+dWKRIrIzmjJETmzWpA2m3b9yDjueXTtiQ7Lk5+0HyeeqwLIkanXtnCDblKN3kW7qgyoAuhfKOerf2vSVmMViJ/lsFe4obdoIr02XtRA6kFGULO8Srfdh8nZeAti72ZUgQImfrHA3xsYrHrln6PiCBOCKYnQAYG6ESTkLQfAtI+FhMqCkFxC70lTBHo+cGyy64ZtFUKybyt3ZlvTHju2koOblp/+0a7A7vA+Sw3pxi4rUvcVhQlkb3WQ1fpdH1TElIt/Dp6s3hzisvuJtongAkOyXomz1pPAc8m1xzi2IMevE/F45NZLdXu0O/V2QwIDAQAB";
 /**
  * Set to true on the calling thread by request and set back to false only on the UI thread after
  * the response, so guard, refresh and request all skip work while a call is in flight.
  */
 static volatile boolean busy = false;
 /**
  * Starts below -60000 so the first refresh is not throttled: any elapsedRealtime minus -60001 is
  * at least 60001, which is above the 60000 limit.
  */
 static volatile long lastCheck = -60_001L;

 static SharedPreferences p(Context c) {
  return c.getSharedPreferences("commercial", Context.MODE_PRIVATE);
 }

 static boolean signedIn(Context c) {
  return !p(c).getString("token", "").isEmpty();
 }

 /**
  * Returns 64 hex characters from SHA-256 of the prefixed ANDROID_ID; it must equal the lease's
  * "device" field, and any failure becomes an unchecked exception for the caller.
  */
 static String device(Context c) {
  try {
   String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
   return hex(MessageDigest.getInstance("SHA-256")
     .digest(("RecCam-v2:" + id).getBytes("UTF-8")));
  } catch (Exception error) {
   throw new IllegalStateException(error);
  }
 }

 static String hex(byte[] bytes) {
  StringBuilder out = new StringBuilder();
  // Masking with 0xff stops sign extension, so the byte -1 is formatted as "ff" and every byte
  // gives exactly two digits.
  for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
  return out.toString();
 }

 /**
  * Checks run in this order: token, hold flag, signature, clocks and device, boot count, expiry.
  * Any exception, such as a missing or malformed lease, falls to the catch and returns false.
  */
 static boolean allowed(Context c) {
  try {
   SharedPreferences p = p(c);
   if (p.getString("token", "").isEmpty()) return false;
   // Maintenance and minimum-version gates close normal use immediately,
   // without waiting for the lease to expire.
   if (p.getBoolean("hold", false)) return false;
   byte[] payload = Base64.decode(p.getString("lease", ""), Base64.DEFAULT);
   Signature verifier = Signature.getInstance("SHA256withRSA");
   verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
     new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
   verifier.update(payload);
   if (!verifier.verify(Base64.decode(p.getString("sig", ""), Base64.DEFAULT))) return false;

   JSONObject lease = new JSONObject(new String(payload, "UTF-8"));
   long currentMonotonic = SystemClock.elapsedRealtime();
   long anchorMonotonic = p.getLong("anchor", -1);
   long currentWall = System.currentTimeMillis() / 1000L;
   long acceptedWall = p.getLong("wall", 0);
   // An anchor of -1 means no lease was ever stored. A monotonic reading below the anchor means
   // the elapsed clock went back. The wall clock may sit at most 60 seconds behind the value saved
   // when the lease arrived.
   if (anchorMonotonic < 0 || currentMonotonic < anchorMonotonic
     || currentWall < acceptedWall - 60
     || !device(c).equals(lease.getString("device"))) return false;
   // A reboot resets monotonic time and invalidates the lease.
   int currentBoot = Settings.Global.getInt(c.getContentResolver(),
     Settings.Global.BOOT_COUNT, -1);
   // The stored default of -2 can never equal a readable boot count, so a lease saved without a
   // boot count is always rejected.
   if (currentBoot < 0 || currentBoot != p.getInt("boot", -2)) return false;

   // Taking the larger of both estimates defeats a wall-clock rollback once
   // time has been trusted online.
   long elapsedEstimate = lease.getLong("issued") + (currentMonotonic - anchorMonotonic) / 1000;
   long wallEstimate = lease.getLong("issued") + Math.max(0, currentWall - acceptedWall);
   long effectiveNow = Math.max(elapsedEstimate, wallEstimate);
   return effectiveNow < lease.getLong("until");
  } catch (Exception error) { return false; }
 }

 static void clear(Context c) {
  // Only the lease and signature are removed, so the user stays signed in while allowed returns
  // false.
  p(c).edit().remove("lease").remove("sig").apply();
 }

 /**
  * Opens the account menu only when it is not already showing and no request is running, so
  * repeated guard calls do not stack dialogs.
  */
 static boolean guard(Activity a) {
  if (allowed(a)) return true;
  if (!AccountUi.showing() && !busy) menu(a);
  return false;
 }

 /**
  * Sends a silent status request at most once per 60 seconds of elapsed time, and only when a
  * token exists.
  */
 static void refresh(Activity a) {
  if (p(a).getString("token", "").isEmpty()
    || SystemClock.elapsedRealtime() - lastCheck <= 60_000 || busy) return;
  request(a, "status", new JSONObject(), false);
 }

 /**
  * announce decides whether the user sees toasts and follow-up dialogs. Sign-out handling on the
  * UI thread runs either way.
  */
 static void request(Activity a, String action, JSONObject body, boolean announce) {
  if (busy) {
   if (announce) Toast.makeText(a, "Đang đồng bộ, vui lòng thử lại", Toast.LENGTH_SHORT).show();
   return;
  }
  // Both fields are set before the thread starts, so a second call made right after this one is
  // turned away.
  busy = true;
  lastCheck = SystemClock.elapsedRealtime();

  try {
   body.put("action", action);
   body.put("device", device(a));
   body.put("token", p(a).getString("token", ""));
  } catch (Exception error) {
   // No thread was started, so busy has to be reset here or every later request would be blocked.
   busy = false;
   return;
  }

  new Thread(() -> {
   boolean accepted = false;
   // This message stays as the result when the connection, the size cap or the JSON parsing
   // throws, because the catch below swallows the error.
   String result = "Không kết nối được máy chủ. Kiểm tra mạng.";
   try {
    HttpURLConnection connection =
      (HttpURLConnection) new URL(API).openConnection();
    // Never replay a credential-bearing request through a redirect.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(12_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try (OutputStream output = connection.getOutputStream()) {
     output.write(body.toString().getBytes("UTF-8"));
    }

    int status = connection.getResponseCode();
    InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int length;
    // Cap the response size.
    while ((length = stream.read(chunk)) != -1) {
     raw.write(chunk, 0, length);
     // The check runs after each write, so a body larger than 65536 bytes aborts through the catch
     // with the default message.
     if (raw.size() > 65_536) throw new IOException();
    }
    stream.close();
    connection.disconnect();

    JSONObject response = new JSONObject(raw.toString("UTF-8"));
    if (response.optBoolean("ok")) {
     accepted = true;
     // A successful register stores nothing; the user still has to log in.
     if (!action.equals("register")) {
      SharedPreferences.Editor editor = p(a).edit();
      if (response.has("token")) {
       // Cloud mode is reset when the token now belongs to a different email from the stored one.
       if (!response.optString("email").equalsIgnoreCase(p(a).getString("email", "")))
        editor.remove("cloud_mode");
       editor.putString("token", response.getString("token"));
      }
      editor.putBoolean("admin", response.optBoolean("admin", false))
      .putString("plans", response.optJSONArray("plans") == null ? "[]"
         : response.optJSONArray("plans").toString())
      .putString("email", response.optString("email"))
      .putString("trial", response.optString("trial"))
      .putString("notice", response.optString("notice"))
      .putString("contact", response.optString("contact", "0900000000"))
      .putString("apk", response.optString("apk_url"))
      .putInt("latest", response.optInt("latest_version", 210))
      .putLong("expires", response.optLong("expires"));
      // Hold when this build is too old or the service is in maintenance.
      editor.putBoolean("hold", response.optInt("min_version", 210) > VERSION
        || "1".equals(response.optString("maintenance")));
      // The anchors are captured when the lease arrives; allowed measures elapsed time and the
      // wall-clock rollback from these values.
      if (response.has("lease")) {
       editor.putString("lease", response.getString("lease"))
       .putString("sig", response.getString("signature"))
       .putLong("anchor", SystemClock.elapsedRealtime())
       .putLong("wall", System.currentTimeMillis() / 1000L)
       .putInt("boot", Settings.Global.getInt(a.getContentResolver(),
         Settings.Global.BOOT_COUNT, -1));
      } else editor.remove("lease").remove("sig");
      // commit writes synchronously, so the allowed call just below reads the new lease.
      editor.commit();
      lastCheck = SystemClock.elapsedRealtime();
      result = allowed(a) ? "Bản quyền hoạt động" : "Chưa có bản quyền hợp lệ hoặc đang chờ duyệt";
     } else result = response.optString("message");
    } else {
     result = response.optString("message", "Lỗi máy chủ");
     // For a status request, a 400 response with the re-login or locked-account message wipes all
     // preferences and so signs the user out; any other 400 on status only drops the lease.
     if (status == 400 && !action.equals("login") && !action.equals("register")) {
      if (result.equals("Hãy đăng nhập lại") || result.equals("Tài khoản bị khóa")) {
       p(a).edit().clear().commit();
      } else if (action.equals("status"))
       clear(a);
     }
    }
   } catch (Exception ignored) {}

   String finalResult = result;
   boolean finalAccepted = accepted;
   a.runOnUiThread(() -> {
    // busy is reset before the finishing check, so a closed activity cannot leave requests
    // blocked.
    busy = false;
    if (a.isFinishing() || a.isDestroyed()) return;
    AdminUi.roleChanged(a);

    // When a request leaves the user without a token, the menu is closed and the login screen is
    // shown whatever announce is.
    if (!signedIn(a) && !action.equals("register") && !action.equals("login")) {
     Dialog menu = AccountUi.current.get();
     if (menu != null && menu.isShowing()) menu.dismiss();
     if (a instanceof MainActivity) ((MainActivity) a).loginGate();
     else credentials(a, false);
     Toast.makeText(a, finalResult, Toast.LENGTH_LONG).show();
     return;
    }

    if (!announce) return;
    Toast.makeText(a, finalResult, Toast.LENGTH_LONG).show();
    // Success reopens the form in login mode (create false); failure reopens it in create mode.
    if (action.equals("register")) credentials(a, !finalAccepted);
    else if (action.equals("login")) {
     if (!finalAccepted) credentials(a, false);
     else {
      if (a instanceof MainActivity) ((MainActivity) a).loginReady();
      // After a login, plans are offered when no valid lease is held.
      if (!allowed(a)) choosePlan(a);
     }
    }
    else menu(a);
   });
  }).start();
 }

 /**
  * The token and device are read before the preferences are cleared; local sign-out does not wait
  * for the network.
  */
 static void logout(Activity a) {
  AdminUi.lockActive();
  String token = p(a).getString("token", ""), dev = device(a);
  p(a).edit().clear().commit();
  if (token.isEmpty()) return;
  // Make the server-side revocation best-effort; local sign-out has
  // already completed and a malformed response must never crash the UI.
  new Thread(() -> {
   HttpURLConnection connection = null;
   try {
    JSONObject body = new JSONObject();
    body.put("action", "logout");
    body.put("token", token);
    body.put("device", dev);
    connection = (HttpURLConnection) new URL(API).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream()) {
     output.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    connection.getResponseCode();
   } catch (Exception ignored) {
   } finally {
    if (connection != null) connection.disconnect();
   }
  }).start();
 }

 static void menu(Activity a) {
  AccountUi.menu(a);
 }

 static void choosePlan(Activity a) { AccountUi.plans(a); }

 /**
  * tel: links open the dialer and everything else is viewed; when no activity can handle it, a
  * toast is shown instead.
  */
 static void open(Activity a, String url) {
  try {
   a.startActivity(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
     Uri.parse(url)));
  } catch (Exception error) {
   Toast.makeText(a, "Không mở được liên kết", Toast.LENGTH_SHORT).show();
  }
 }

 static void credentials(Activity a, boolean create) { AccountUi.auth(a, create); }
}
