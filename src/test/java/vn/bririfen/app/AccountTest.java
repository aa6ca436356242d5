package vn.bririfen.app;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String REFUSED = "Máy chủ bản quyền thử nghiệm không cấp bản quyền";

    /** AccountUi's last dialog and Commercial.busy are statics that outlive an earlier test's activity. */
    @Before public void init() { Env.init(); }

    static CharSequence error(String hint) { return Env.find(hint).getError(); }

    void submit(String email, String phone, String pass, String pass2) {
        Env.type("example@gmail.com", email);
        Env.type("09xxxxxxxx", phone);
        Env.type("Tối thiểu 10 ký tự", pass);
        Env.type("Nhập lại mật khẩu", pass2);
        Env.click("Tạo tài khoản");
    }

    @Test public void registerFieldChecksShowTheirErrors() {
        Env.start();
        Env.click("Chưa có tài khoản? Đăng ký");
        assertTrue(Env.shows("Bắt đầu cùng RecCam"));
        String ok = "password-123", e = "user@gmail.com";
        submit("user@", "0912345678", ok, ok);
        assertEquals("Email không hợp lệ", error("example@gmail.com"));
        submit(e, "0912345678", "short-pw", "short-pw");
        assertEquals("Mật khẩu từ 10 đến 72 byte", error("Tối thiểu 10 ký tự"));
        String wide = "ệ".repeat(25); // 25 characters, 75 bytes
        submit(e, "0912345678", wide, wide);
        assertEquals("Mật khẩu từ 10 đến 72 byte", error("Tối thiểu 10 ký tự"));
        String few = "ệệệệ"; // 4 characters, 12 bytes: the byte count passes, so the phone check is next
        submit(e, "12345", few, few);
        assertEquals("Số điện thoại không hợp lệ", error("09xxxxxxxx"));
        submit(e, "+84 912 345 678", ok, ok + "x");
        assertEquals("Mật khẩu không khớp", error("Nhập lại mật khẩu"));
        submit(e, "0912345678", ok, ok);
        assertEquals("Vui lòng đồng ý điều khoản", Env.toast());
        assertFalse(Commercial.busy);
        assertTrue(Env.shows("Bắt đầu cùng RecCam"));
    }

    @Test public void validLoginIsSentAndTheRefusalReopensTheForm() {
        MainActivity a = Env.start();
        Env.type("example@gmail.com", "user@gmail.com");
        Env.type("Tối thiểu 10 ký tự", "password-123");
        Env.click("Đăng nhập");
        assertTrue(Commercial.busy);
        Env.await(() -> !Commercial.busy && AccountUi.showing());
        assertEquals(REFUSED, Env.toast());
        assertTrue(Env.shows("Chào mừng trở lại"));
        assertFalse(Commercial.signedIn(a));
    }

    void openAccount() {
        Env.signIn("tok-user", "user@gmail.com", false);
        Env.start();
        Env.await(() -> !Commercial.busy);
        Env.click("Cài đặt");
        Env.click("Tài khoản & bản quyền");
        assertTrue(Env.shows("CẦN KÍCH HOẠT / ĐỒNG BỘ"));
    }

    @Test public void redeemRefusesAnEmptyCodeOnTheField() {
        openAccount();
        Env.click("Nhập mã kích hoạt");
        Env.type("RC-XXXX", "   ");
        Env.click("Áp dụng mã");
        assertEquals("Nhập mã kích hoạt", error("RC-XXXX"));
        assertFalse(Commercial.busy);
        assertTrue(AccountUi.showing());
    }

    @Test public void logoutReturnsToTheLoginGate() {
        openAccount();
        Env.click("Đăng xuất");
        assertTrue(Env.shows("Video và dữ liệu trên máy được giữ nguyên."));
        Env.click("Đăng xuất");
        assertFalse(Commercial.signedIn(Env.app()));
        assertTrue(Env.shows("Đăng nhập để tiếp tục"));
        assertTrue(AccountUi.showing());
        assertTrue(Env.shows("Chào mừng trở lại"));
    }
}
