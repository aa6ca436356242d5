/*
 * Checks connecting the personal Google Drive, switching its account and showing its quota.
 * Connecting requeues waiting uploads and reports success, whether it starts from the sheet or
 * from a DRIVE_AUTH activity result. Switching accounts is refused while a row still waits to
 * upload. After that it opens an account picker: cancelling keeps no email, and OK stores the
 * chosen one. The stubs.drive.quota system property sets the quota the test Drive reports and is
 * cleared after each test.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.work.WorkInfo;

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

    @Test public void connectRequeuesUploadsAndSwitchingAccountWaitsForThem() throws Exception {
        MainActivity a = Env.start();
        // A row written directly has no upload job until the connect step queues it.
        Env.recorded(a.db, "w1", "SPX1", new byte[100]);
        assertTrue(Env.uploads("w1").isEmpty());
        Env.click("Không gian lưu trữ");
        Env.click("Kết nối Google Drive cá nhân");
        assertTrue(Env.shows("Tài khoản mặc định Google"));
        Env.click("Kết nối / tải lại");
        assertEquals("Đã kết nối Google Drive", Env.toast());
        assertEquals(WorkInfo.State.ENQUEUED, Env.uploads("w1").get(0).getState());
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

        Env.runUpload("w1");
        assertEquals("Đã tải lên", a.db.one("w1").get("state"));
        Env.click("Không gian lưu trữ");
        Env.click("Kết nối Google Drive cá nhân");
        Env.click("Đổi tài khoản Google");
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker starts with request code 34, and its result is replayed twice: cancelled,
        // which must leave no email, then OK with a new account.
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
        // 3L << 29 bytes is 1.5 GiB, shown as 1,50 GiB with a decimal comma. After a 960-byte
        // upload the limit drops to 1000 bytes, so what remains rounds to 0,00 GiB and the sheet
        // must warn that the Drive is nearly full.
        System.setProperty("stubs.drive.quota", String.valueOf(3L << 29));
        MainActivity a = Env.start();
        Env.await(() -> Env.shows("user@gmail.com\nĐã dùng 0,00 GiB / 1,50 GiB"));
        assertEquals("Còn 1,50 GiB", Env.find("Còn ").getText().toString());
        Env.upload(a, "q1", "SPX2", 960);
        System.setProperty("stubs.drive.quota", "1000");
        Env.click("Không gian lưu trữ");
        Env.click("Dung lượng Drive cá nhân");
        Env.await(() -> Env.shows("Còn 0,00 GiB · Gần đầy / đã đầy"));
        assertTrue(Env.shows("Riêng Google Drive: 0,00 GiB"));
    }
}
