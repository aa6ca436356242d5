/*
 * Exercises the video details sheet opened from the library. It checks the text and buttons shown
 * for a row's kind, take, state, protection, age and Smart Clean setting, and the actions that
 * change those. Rows are seeded straight into a Store before the activity starts, either through
 * LibraryTest.row with explicit columns or through Env.recorded followed by a real upload run by
 * WorkManager. The sheet is read through LibraryTest.top() as newline-joined texts, so the order
 * of the labels is part of each assertion. The Drive account email is saved in drive_account
 * preferences before each test.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    MainActivity a;
    Store db;
    /**
     * Ages are measured from the moment the test object is created; day is one day in
     * milliseconds.
     */
    long now = System.currentTimeMillis(), day = 86400000L;

    @Before public void init() {
        Env.init();
        Env.signIn("user-token", "user@gmail.com", false);
        Env.app().getSharedPreferences("drive_account", 0).edit().putString("email", "user@gmail.com").commit();
        db = new Store(Env.app());
    }
    @After public void clear() { db.close(); }

    /** Taps the video's card in the library and returns what its details sheet shows. */
    String details(String code) { Env.click(code); return LibraryTest.top(); }

    void close() { Env.click("Đóng"); }

    @Test public void retentionTextAndButtonsFollowTheRowAndSmartClean() {
        LibraryTest.row(db, "r1", "R1", "packing", now - 5 * day - 3600000, "state", "Đã tải lên");
        LibraryTest.row(db, "r2", "R2", "return", now - 22 * day, "state", "Đã tải lên", "take", "2");
        LibraryTest.row(db, "r3", "R3", "packing", now - day, "state", "Đã tải lên", "protected", "1");
        LibraryTest.row(db, "r4", "R4", "packing", now - day, "state", "Đã tải lên", "rec_generation", "0");
        LibraryTest.row(db, "r5", "R5", "packing", now - day, "state", "Trong thùng rác");
        a = Env.start();
        Env.click("Video");
        // R1, aged 5 days plus one hour, must show 15 days left. R2, at 22 days, shows 0 rather
        // than a negative count. R3's protection hides trash, R4 with rec_generation 0 is labelled
        // as an old video that is not auto-cleaned, and R5 in trash offers only restore.
        String s = details("R1");
        assertTrue(s, s.contains("▣ ĐÓNG HÀNG  •  LẦN 1\nDrive cá nhân\nR1") && s.contains("✓ Đã tải lên\nCòn 15 ngày lưu\nBảo vệ\nThùng rác"));
        close();
        s = details("R2");
        assertTrue(s, s.contains("↩ TRẢ HÀNG  •  LẦN 2") && s.contains("Còn 0 ngày lưu\nBảo vệ\nThùng rác"));
        close();
        s = details("R3");
        assertTrue(s, s.contains("Được bảo vệ\nBỏ bảo vệ\n") && !s.contains("Thùng rác"));
        close();
        s = details("R4");
        assertTrue(s, s.contains("Video cũ • không tự dọn\nBảo vệ\nThùng rác"));
        close();
        s = details("R5");
        assertTrue(s, s.contains("● Trong thùng rác\nTrong thùng rác\nKhôi phục") && !s.contains("Bảo vệ"));
        close();
        // Turning Smart Clean off in its preferences changes the retention line for the same row
        // without seeding it again.
        SmartClean.prefs(a).edit().putBoolean("enabled", false).commit();
        assertTrue(details("R1").contains("Tự dọn đang tắt\nBảo vệ"));
    }

    @Test public void protectTrashAndRestoreAsTheStateAllows() throws Exception {
        Env.recorded(db, "u", "SPX1", new byte[3000]);
        a = Env.start();
        Env.runUpload("u");
        Env.click("Video");
        String link = db.one("u").get("link");
        // A video uploaded just now shows 20 days of retention left.
        assertTrue(details("SPX1").contains("Còn 20 ngày lưu\nBảo vệ\nThùng rác"));
        Env.click("▶ Xem video");
        assertEquals(link, shadowOf(a).getNextStartedActivity().getDataString());
        Env.click("Thùng rác");
        Env.click("Xác nhận");
        Env.await(() -> "Đã cập nhật Drive".equals(Env.toast()));
        assertEquals("Trong thùng rác", db.one("u").get("state"));
        // LibraryTest.drive reads the file's Drive metadata, so the trash flag is checked on the
        // Drive side as well as in the row.
        assertTrue(LibraryTest.drive(db.one("u")).getBoolean("trashed"));

        assertFalse(details("SPX1").contains("Bảo vệ"));
        Env.click("Khôi phục");
        Env.click("Xác nhận");
        // A restored video comes back protected, so its sheet offers unprotect and hides trash
        // until protection is removed again.
        Env.await(() -> "Đã tải lên".equals(db.one("u").get("state")));
        assertFalse(LibraryTest.drive(db.one("u")).getBoolean("trashed"));
        String s = details("SPX1");
        assertTrue(s, s.contains("Được bảo vệ\nBỏ bảo vệ") && !s.contains("Thùng rác"));
        Env.click("Bỏ bảo vệ");
        Env.await(() -> "0".equals(db.one("u").get("protected")));
        details("SPX1");
        Env.click("Bảo vệ");
        Env.await(() -> "1".equals(db.one("u").get("protected")));
    }

    @Test public void reloadRequeuesTheUploadAndTheLocalCopyOpens() throws Exception {
        Env.recorded(db, "v", "SPX5", new byte[3000]);
        db.put("v", "state", "Cần kiểm tra video");
        a = Env.start();
        Env.click("Video");
        // Setting the check-video state by hand queues nothing; only tapping Tải lại must create
        // the upload-v job that runUpload then drives.
        assertTrue(WorkManager.getInstance(a).getWorkInfosForUniqueWork("upload-v").get().isEmpty());
        String s = details("SPX5");
        assertTrue(s, s.contains("● Cần kiểm tra video\nXem bản tạm\nTải lại") && !s.contains("Bảo vệ"));
        Env.click("Xem bản tạm");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("video/mp4", view.getType());
        Env.click("Tải lại");
        assertEquals("Chờ tải", db.one("v").get("state"));
        Env.runUpload("v");
        assertEquals("Đã tải lên", db.one("v").get("state"));
    }
}
