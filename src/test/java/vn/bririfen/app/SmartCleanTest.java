/*
 * Tests Smart Clean, which moves due uploaded videos to Drive trash. Settings are edited on its
 * screen and read back from SmartClean.prefs. The clean runs as the WorkManager unique work
 * "clean_now", driven by the test driver. The test then checks row state, the "last" summary and
 * the Drive file's trashed flag, and a restore from the video's details undoes the clean.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmartCleanTest {
    @Before public void init() { Env.init(); Env.signIn("user-token", "user@gmail.com", false); }

    /**
     * Asks Drive for the file named by remote and returns its trashed flag.
     */
    static boolean trashed(String remote) throws Exception { return SmartClean.call("stub.user@gmail.com", remote, null).getBoolean("trashed"); }

    static void days(String value) {
        // Every EditText on screen gets the value, so this relies on the day count being the
        // screen's only text field.
        for (TextView t : Env.texts()) if (t instanceof EditText) t.setText(value);
        Env.click("Lưu cài đặt");
    }

    @Test public void dueVideoGoesToDriveTrashDailyAndComesBackProtected() throws Exception {
        MainActivity a = Env.start();
        a.getSharedPreferences("drive_account", 0).edit().putString("email", "user@gmail.com").commit();
        Env.upload(a, "c1", "SPX1", 100);
        Env.upload(a, "c2", "SPX2", 100);
        a.db.put("c1", "created", String.valueOf(System.currentTimeMillis() - 8 * 86400000L));
        String remote = a.db.one("c1").get("remote");

        Env.tap("Cài đặt");
        Env.click("Smart Clean");
        days("400");
        // 400 is outside 7 to 365, so the field shows the range error. The stored days, read here
        // with a default of 20, stay at 20.
        assertEquals("7–365 ngày", Env.find("400").getError().toString());
        assertEquals(20, SmartClean.prefs(a).getInt("days", 20));
        days("7");
        Env.await(() -> "Đã lưu".equals(Env.toast()));
        Env.click("Xem danh sách đủ hạn / dọn ngay");
        // Only c1, eight days old, is past the seven-day limit; c2 is new.
        assertTrue(Env.shows("1 video đủ hạn\nSPX1 • lần 1"));
        Env.click("Dọn ngay");
        assertEquals("Đã yêu cầu kiểm tra", Env.toast());

        // The daily worker's immediate run, as WorkManager starts it once online.
        UUID job = WorkManager.getInstance(a).getWorkInfosForUniqueWork("clean_now").get().get(0).getId();
        // The driver call runs on its own thread, and join waits for it to return before the
        // work's state is read.
        Thread t = new Thread(() -> WorkManagerTestInitHelper.getTestDriver(a).setAllConstraintsMet(job));
        t.start();
        t.join();
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(a).getWorkInfoById(job).get().getState());
        // The "last" summary ends with one video handled and none to check. c2 is left as
        // uploaded.
        assertTrue(SmartClean.prefs(a).getString("last", "").endsWith("xử lý 1 • cần kiểm tra 0"));
        assertEquals("Trong thùng rác", a.db.one("c1").get("state"));
        assertEquals("Đã tải lên", a.db.one("c2").get("state"));
        assertTrue(trashed(remote));

        Env.click("‹ Trang chủ");
        Env.tap("Video");
        Env.click("SPX1");
        Env.click("Khôi phục");
        Env.click("Xác nhận");
        Env.await(() -> "Đã cập nhật Drive".equals(Env.toast()));
        // Restoring puts c1 back to uploaded, protected and with cleaned set to 0, and it is no
        // longer due.
        assertEquals("Đã tải lên 1 0", String.join(" ", a.db.one("c1").get("state"), a.db.one("c1").get("protected"), a.db.one("c1").get("cleaned")));
        assertFalse(trashed(remote));
        assertFalse(SmartClean.due(a, a.db.one("c1")));
    }

    @Test public void turningOnAsksForAnAccountAndTheDueListKeepsItsRules() throws Exception {
        MainActivity a = Env.start();
        long old = System.currentTimeMillis() - 30 * 86400000L;
        String[][] rows = {{"d1", "packing"}, {"d2", "return"}, {"d3", "packing", "protected", "1"},
                {"d4", "packing", "rec_generation", "0"}, {"d5", "packing", "storage", "cloud"}, {"d6", "packing", "state", "Trong thùng rác"}};
        for (String[] r : rows) {
            a.db.add(r[0], "SPX-" + r[0], "", r[1]);
            a.db.put(r[0], "state", "Đã tải lên", "created", String.valueOf(old));
            // Six rows are all uploaded 30 days ago. Each differs from d1 in one way: return kind,
            // protected, rec_generation 0, cloud storage or the trash state.
            if (r.length > 2) a.db.put(r[0], r[2], r[3]);
        }
        Env.tap("Cài đặt");
        Env.click("Smart Clean");
        assertTrue(Env.shows("Chưa chọn tài khoản"));
        Env.click("Trả hàng");
        Env.click("Lưu cài đặt");
        // Saving with no account only asks for one, and the return setting is not stored yet.
        assertEquals("Chọn tài khoản Google để tiếp tục", Env.toast());
        assertTrue(SmartClean.prefs(a).getBoolean("return", true));
        ShadowActivity shadow = shadowOf(a);
        // Feeds the account picker's result back, as if an account had been chosen.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "shop@gmail.com"));
        Env.idle();
        // Back on Smart Clean once Drive is connected for the chosen account.
        assertTrue(Env.shows("TÀI KHOẢN GOOGLE DRIVE\nshop@gmail.com"));
        Env.click("Trả hàng");
        // A clean under way holds the lock across its Drive calls; saving must not hold up the screen for it.
        CountDownLatch held = new CountDownLatch(1);
        // The latch ensures the other thread holds SmartClean.LOCK, which it keeps for three
        // seconds, before saving starts.
        new Thread(() -> { synchronized (SmartClean.LOCK) { held.countDown(); try { Thread.sleep(3000); } catch (InterruptedException e) { } } }).start();
        held.await();
        long before = System.currentTimeMillis();
        Env.click("Lưu cài đặt");
        // The save returns in under a second while the lock is still held. The "Đã lưu" toast and
        // the stored flag come later, so they are awaited.
        assertTrue(System.currentTimeMillis() - before < 1000);
        Env.await(() -> "Đã lưu".equals(Env.toast()));
        assertFalse(SmartClean.prefs(a).getBoolean("return", true));
        Env.click("Xem danh sách đủ hạn / dọn ngay");
        // With return videos turned off, only d1 is due. The return, protected, rec_generation 0,
        // cloud-stored and trashed rows are all left out.
        assertTrue(Env.shows("1 video đủ hạn\nSPX-d1 • lần 1\n"));
    }
}
