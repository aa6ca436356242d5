package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Before public void init() { Env.init(); Env.signIn("user-token", "user@gmail.com", false); }
    @After public void clear() { System.clearProperty("stubs.drive.quota"); }

    /** A finished recording of size bytes, waiting to upload. */
    static void video(MainActivity a, String id, String code, int size) throws Exception {
        File f = new File(a.getFilesDir(), id + ".mp4");
        Files.write(f.toPath(), new byte[size]);
        a.db.add(id, code, f.getPath());
        a.db.put(id, "state", "Chờ tải");
    }

    static List<WorkInfo> jobs(MainActivity a, String id) throws Exception {
        return WorkManager.getInstance(a).getWorkInfosForUniqueWork("upload-" + id).get();
    }

    /** Runs the row's queued upload job as WorkManager would once online, off the main thread. */
    static void run(MainActivity a, String id) throws Exception {
        UUID job = jobs(a, id).get(0).getId();
        Thread t = new Thread(() -> WorkManagerTestInitHelper.getTestDriver(a).setAllConstraintsMet(job));
        t.start();
        t.join();
        assertEquals("Đã tải lên", a.db.one(id).get("state"));
    }

    /** Uploads a new recording the way the app queues it. */
    static void upload(MainActivity a, String id, String code, int size) throws Exception {
        video(a, id, code, size);
        a.enqueue(id);
        run(a, id);
    }

    /** Taps the newest view whose content description is desc (icon buttons, bottom bar). */
    static void tap(String desc) {
        View found = null;
        for (View w : Env.windows()) found = described(w, desc, found);
        assertNotNull("no " + desc + "; screen:\n" + Env.screen(), found);
        found.performClick();
        Env.idle();
    }

    static View described(View v, String desc, View found) {
        if (v.getVisibility() != View.VISIBLE) return found;
        if (desc.contentEquals(String.valueOf(v.getContentDescription())) && v.isClickable()) found = v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = described(((ViewGroup) v).getChildAt(i), desc, found);
        return found;
    }

    @Test public void connectRequeuesUploadsAndSwitchingAccountWaitsForThem() throws Exception {
        MainActivity a = Env.start();
        video(a, "w1", "SPX1", 100);
        assertTrue(jobs(a, "w1").isEmpty());
        Env.click("Không gian lưu trữ");
        Env.click("Kết nối Google Drive cá nhân");
        assertTrue(Env.shows("Tài khoản mặc định Google"));
        Env.click("Kết nối / tải lại");
        assertEquals("Đã kết nối Google Drive", Env.toast());
        assertEquals(WorkInfo.State.ENQUEUED, jobs(a, "w1").get(0).getState());
        // Google's consent screen answering for an account ends the same way.
        ShadowToast.reset();
        a.onActivityResult(MainActivity.DRIVE_AUTH, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@gmail.com"));
        Env.idle();
        assertEquals("Đã kết nối Google Drive", Env.toast());

        ShadowActivity shadow = shadowOf(a);
        Env.click("Không gian lưu trữ");
        Env.click("Kết nối Google Drive cá nhân");
        Env.click("Đổi tài khoản Google");
        assertEquals("Hãy xử lý hết video chưa tải trước khi đổi tài khoản Drive", Env.toast());
        assertNull(shadow.getNextStartedActivityForResult());

        run(a, "w1");
        Env.click("Không gian lưu trữ");
        Env.click("Kết nối Google Drive cá nhân");
        Env.click("Đổi tài khoản Google");
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(34, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", SmartClean.email(a));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "shop@gmail.com"));
        Env.idle();
        assertEquals("Đã kết nối Google Drive", Env.toast());
        assertEquals("shop@gmail.com", SmartClean.email(a));
        // The quota now comes from the chosen account's Drive, through the token granted for it.
        Env.click("Không gian lưu trữ");
        Env.click("Kết nối Google Drive cá nhân");
        assertTrue(Env.shows("shop@gmail.com"));
        Env.click("Dung lượng Google Drive");
        Env.await(() -> Env.shows("shop@gmail.com\nĐã dùng 0,00 GiB / 15,00 GiB"));
    }

    @Test public void quotaCardAndSheetShowUsageAndWarnWhenNearlyFull() throws Exception {
        System.setProperty("stubs.drive.quota", String.valueOf(3L << 29));
        MainActivity a = Env.start();
        Env.await(() -> Env.shows("user@gmail.com\nĐã dùng 0,00 GiB / 1,50 GiB"));
        assertEquals("Còn 1,50 GiB", Env.find("Còn ").getText().toString());
        upload(a, "q1", "SPX2", 960);
        System.setProperty("stubs.drive.quota", "1000");
        Env.click("Không gian lưu trữ");
        Env.click("Dung lượng Drive cá nhân");
        Env.await(() -> Env.shows("Còn 0,00 GiB · Gần đầy / đã đầy"));
        assertTrue(Env.shows("Riêng Google Drive: 0,00 GiB"));
    }
}
