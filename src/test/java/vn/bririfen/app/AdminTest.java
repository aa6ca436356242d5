/*
 * Drives the owner's admin console through its screens. Each test signs in as an admin owner and
 * opens settings, and unlock() enters the admin password and waits for the revenue heading. Tabs
 * are switched by clicking the console's own tab views in AdminUi.active, because the same titles
 * also appear as content labels. The tests check that a change needs its password and is written
 * to the audit log, that an issued code is shown once, and that the console locks on a wrong
 * password, on its own timer and on an expired server session. stubs.admin.ttl is cleared after
 * each test so a short TTL cannot carry into the next one.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    static final String PASSWORD = "owner-admin-2026";

    /**
     * Order matters here: Env.init resets the back end and the app's statics before the owner's
     * sign-in is written, and the settings tab can only be clicked once the activity has started.
     */
    @Before public void init() {
        Env.init();
        Env.signIn("owner-token", "owner@gmail.com", true);
        Env.start();
        Env.click("Cài đặt");
    }
    @After public void clear() { System.clearProperty("stubs.admin.ttl"); }

    /**
     * The same password field, found by its hint, serves both unlocking and every confirmation;
     * only the button text differs.
     */
    static void password(String password, String button) {
        Env.type("Nhập mật khẩu quản trị", password);
        Env.click(button);
    }

    /**
     * Unlocking answers asynchronously, so this waits for the revenue heading before any caller
     * taps a tab.
     */
    static void unlock() {
        Env.click("Trung tâm quản trị");
        password(PASSWORD, "Mở khóa quản trị");
        Env.await(() -> Env.shows("DOANH THU THÁNG NÀY"));
    }

    /** Taps a tab of the console's tab bar (its titles also appear as labels in the content). */
    static void tab(String title) {
        // Matches whole titles only, so a title that is a prefix of another tab's title does not
        // match that tab.
        for (TextView t : AdminUi.active.get().tabs) if (t.getText().toString().equals(title)) t.performClick();
    }

    /**
     * The console counts as open while its title is anywhere on screen; the lock test expects this
     * to turn false.
     */
    static boolean open() { return Env.shows("RecCam Admin"); }

    /**
     * A wrong password must leave the console open and block nothing; the correct one then blocks
     * the account found by phone number, and the log must list the block but no entry for the
     * rejected attempt.
     */
    @Test public void aMutationRunsOnlyAfterItsPasswordAndIsAudited() {
        unlock();
        assertTrue(Env.shows("CHỦ SỞ HỮU  •  PHIÊN 5 PHÚT"));
        tab("Thành viên");
        Env.await(() -> Env.shows("blocked@gmail.com"));
        Env.type("Email hoặc số điện thoại", "0901000003");
        Env.click("Tìm");
        Env.await(() -> Env.shows("plain@gmail.com") && !Env.shows("blocked@gmail.com"));
        assertFalse(Env.shows("ĐÃ KHÓA"));

        Env.click("Quản lý bản quyền & tài khoản");
        Env.click("Khóa tài khoản");
        password("wrong", "Xác nhận an toàn");
        Env.await(() -> "Sai mật khẩu Web Admin".equals(Env.toast()));
        assertTrue(open());
        Env.click("Quản lý bản quyền & tài khoản");
        Env.click("Khóa tài khoản");
        password(PASSWORD, "Xác nhận an toàn");
        Env.await(() -> Env.shows("ĐÃ KHÓA"));
        assertEquals("Đã khóa plain@gmail.com", Env.toast());

        tab("Nhật ký");
        Env.await(() -> Env.shows("Đã khóa plain@gmail.com"));
        assertTrue(Env.shows("block") && !Env.shows("Sai"));
    }

    @Test public void issuedCodesShowOnceAndCloseThemselves() {
        unlock();
        tab("Kho mã");
        Env.await(() -> Env.shows("RC-7KQ2…4HTP"));
        Env.click("+ Tạo mã kích hoạt");
        Env.type("Ghi chú", "Đại lý B");
        Env.click("Tiếp tục");
        password(PASSWORD, "Xác nhận an toàn");
        Env.await(() -> Env.shows("Kho mã kích hoạt"));
        String code = Env.find("RC-").getText().toString();
        assertTrue(code, code.matches("RC(-[A-Z2-9]{4}){3}"));
        // 20 simulated seconds on the main looper let the one-time reveal close itself, after
        // which the full code must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(Env.shows(code));
        // The list shows the new code shortened; the whole code only comes back through a
        // password-checked reveal.
        tab("Kho mã");
        Env.await(() -> Env.shows("Đại lý B"));
        // For a 17-character code such as RC-ABCD-EFGH-JKLM, substring(0, 7) gives RC-ABCD and
        // substring(13) gives JKLM, so the list must show RC-ABCD…JKLM.
        assertTrue(Env.shows(code.substring(0, 7) + "…" + code.substring(13)));
    }

    @Test public void locksOnAWrongPasswordTheAppsTimerAndAnExpiredServerSession() {
        Env.click("Trung tâm quản trị");
        password("wrong", "Mở khóa quản trị");
        Env.await(() -> "Sai mật khẩu Web Admin".equals(Env.toast()));
        assertFalse(open());

        unlock();
        // The app's own timer must close the console within 295 simulated seconds, which is before
        // the five minutes named in the heading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(295));
        assertFalse(open());
        assertEquals("Phiên quản trị đã hết hạn", Env.toast());

        // With stubs.admin.ttl set to 1 and a real 1100 ms sleep, only the server session lapses,
        // because the looper clock that drives the app's timer does not move; the next tab load
        // must therefore lock the console from the server's answer.
        System.setProperty("stubs.admin.ttl", "1");
        unlock();
        try { Thread.sleep(1100); } catch (InterruptedException e) { throw new AssertionError(e); }
        tab("Gói dịch vụ");
        Env.await(() -> !open());
    }
}
