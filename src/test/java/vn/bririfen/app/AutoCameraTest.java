package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.work.WorkInfo;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The licence guard always refuses here, so recording begins behind it, at AutoCamera.take. */
@RunWith(RobolectricTestRunner.class)
public class AutoCameraTest {
  @Before public void init() { Env.init(); }

  static AutoCamera open(boolean returns) {
    AutoCamera a = Robolectric.buildActivity(AutoCamera.class, new Intent(Env.app(), AutoCamera.class)
        .putExtra("returns", returns).putExtra("manual", true)).setup().get();
    Env.idle();
    return a;
  }

  /** Plays the camera app: writes the video through the granted URI and returns its result. */
  static void film(Activity a, int result, String video) throws Exception {
    Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, i.getAction());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    if (video != null) try (OutputStream o = Env.app().getContentResolver().openOutputStream(out)) { o.write(video.getBytes()); }
    shadowOf(a).receiveResult(i, result, new Intent());
    Env.idle();
  }

  static Map<String, String> row(String code, String kind, String take) {
    try (Store db = new Store(Env.app())) {
      for (Map<String, String> r : db.all())
        if (code.equals(r.get("code")) && kind.equals(r.get("kind")) && take.equals(r.get("take"))) return r;
    }
    throw new AssertionError("no row " + code + " " + kind + " " + take);
  }

  @Test public void packingAndReturnCodesWaitForUploadWithTheirKinds() throws Exception {
    // "post" stamps after recording; "live" without the fallback cannot stamp in the camera app.
    SharedPreferences p = AutoCamera.prefs(Env.app());
    p.edit().putString("wm_mode", "post").commit();
    AutoCamera pack = open(false);
    pack.take("  PKG-1 ");
    film(pack, Activity.RESULT_OK, "packing video");
    assertTrue(Env.shows("PKG-1 · lần 1 · Chờ tải"));
    p.edit().putString("wm_mode", "live").putBoolean("wm_fallback", false).commit();
    AutoCamera back = open(true);
    back.take("RET-1");
    film(back, Activity.RESULT_OK, "return video");

    Map<String, String> a = row("PKG-1", "packing", "1"), b = row("RET-1", "return", "1");
    File fa = new File(a.get("path")), fb = new File(b.get("path"));
    assertEquals("packing video", new String(Files.readAllBytes(fa.toPath())));
    assertTrue(Watermark.config(fa).isFile());
    assertFalse(Watermark.config(fb).exists());
    for (Map<String, String> r : List.of(a, b)) {
      assertEquals("Chờ tải", r.get("state"));
      assertEquals(WorkInfo.State.ENQUEUED, Env.uploads(r.get("id")).get(0).getState());
    }
  }

  @Test public void sameCodeAgainIsTakeTwoOnlyAfterConfirmation() throws Exception {
    AutoCamera a = open(false);
    a.take("PKG-2");
    film(a, Activity.RESULT_OK, "first");
    a.take("PKG-2");
    assertNull(shadowOf(a).getNextStartedActivityForResult());
    assertTrue(Env.shows("Mã vận đơn đã tồn tại"));
    Env.click("Quay thêm");
    film(a, Activity.RESULT_OK, "second");
    assertEquals("Chờ tải", row("PKG-2", "packing", "2").get("state"));
    // Takes are counted per kind: the code's first return needs no confirmation.
    AutoCamera r = open(true);
    r.take("PKG-2");
    film(r, Activity.RESULT_OK, "return");
    assertEquals("Chờ tải", row("PKG-2", "return", "1").get("state"));
  }

  @Test public void invalidOrUnlicensedCodesRecordNothing() {
    AutoCamera a = open(false);
    for (String bad : new String[] {"   ", "AB\u0007C", "x".repeat(181)}) {
      a.take(bad);
      assertEquals("Mã không hợp lệ hoặc quá dài", a.status.getText().toString());
    }
    // A good code typed and started from the screen meets the licence guard, which refuses.
    Env.type("Mã vận đơn", "PKG-3");
    Env.click("Bắt đầu quay");
    assertNull(shadowOf(a).getNextStartedActivityForResult());
    try (Store db = new Store(Env.app())) { assertTrue(db.all().isEmpty()); }
  }

  @Test public void cancelledCaptureCancelsTheRow() throws Exception {
    AutoCamera a = open(false);
    a.take("PKG-4");
    film(a, Activity.RESULT_CANCELED, null);
    Map<String, String> r = row("PKG-4", "packing", "1");
    assertEquals("Đã hủy", r.get("state"));
    assertTrue(Env.uploads(r.get("id")).isEmpty());
  }

  /** The camera app may outlive this screen: the recreated screen still settles the row. */
  @Test public void captureInFlightSurvivesRecreation() throws Exception {
    ActivityController<AutoCamera> c = Robolectric.buildActivity(AutoCamera.class,
        new Intent(Env.app(), AutoCamera.class).putExtra("manual", true)).setup();
    c.get().take("PKG-5");
    Intent i = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
    c.recreate();
    try (OutputStream o = Env.app().getContentResolver().openOutputStream(i.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { o.write(1); }
    shadowOf(c.get()).receiveResult(i, Activity.RESULT_OK, new Intent());
    assertEquals("Chờ tải", row("PKG-5", "packing", "1").get("state"));
  }

  @Test public void settingsStoreVoiceAndWatermarkChoices() {
    Env.signIn("tok-user", "user@gmail.com", false);
    Env.start();
    Env.click("Cài đặt");
    Env.click("Camera & tự động quay");
    Env.click("Đọc hướng dẫn khi quay");
    Env.click("Trùng mã");
    Env.click("▶");
    TextView level = Env.find("Âm lượng: 100%");
    android.view.ViewGroup g = (android.view.ViewGroup) level.getParent();
    SeekBar volume = (SeekBar) g.getChildAt(g.indexOfChild(level) + 1);
    shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
    Env.click("Sau khi quay");
    Env.click("Số lần quay");
    SharedPreferences p = AutoCamera.prefs(Env.app());
    assertFalse(p.getBoolean("voice", true));
    assertFalse(p.getBoolean("voice_duplicate", true));
    assertTrue(p.getBoolean("voice_start", true));
    assertEquals(40, p.getInt("volume", 100));
    assertTrue(Env.shows("Âm lượng: 40%"));
    assertEquals("post", p.getString("wm_mode", "off"));
    assertTrue(p.getBoolean("wm_take", false));
  }
}
