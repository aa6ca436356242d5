/*
 * Covers the customer services reached from settings: buying a plan with its payment countdown,
 * and support tickets. Each flow is checked from the user's side and then from the owner's admin
 * lists on the same phone. Every test starts signed in as a regular user. owner() closes the open
 * sheet and rewrites the stored sign-in as the owner before reopening services, and each owner
 * action goes through password(), which enters the Web Admin password.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    @Before public void init() { Env.init(); Env.signIn("user-token", "user@gmail.com", false); Env.start(); Env.click("Cài đặt"); }

    static void services(String row) { Env.click("Dịch vụ RecCam"); Env.click(row); }

    /** Signs the owner in on the same phone and opens the services as the owner sees them. */
    static void owner(String row) {
        // The current sheet is closed first so that the services list is reopened under the
        // owner's sign-in rather than reused from the user's session.
        Env.click("Đóng ×");
        Env.signIn("owner-token", "owner@gmail.com", true);
        services(row);
    }

    static void password(String password) {
        Env.type("Mật khẩu Web Admin", password);
        Env.click("Xác nhận");
    }

    /** Picks a plan and creates its order, which opens the payment screen with its countdown. */
    static void order(String plan) {
        services("Mua gói / gia hạn");
        Env.await(() -> Env.shows(plan));
        Env.click(plan);
        Env.click("Tạo đơn");
        // Waiting for the countdown text proves the order was created and the payment screen is
        // showing before callers assert on its contents.
        Env.await(() -> Env.shows("Còn 1"));
    }

    @Test public void anOrderReachesItsPaymentScreenAndWaitsForReviewAfterConfirming() {
        order("Gói tháng");
        assertTrue(Env.shows("Chờ chuyển khoản") && Env.shows("49.000 ₫") && Env.shows("0123456789"));
        Env.click("Tôi đã chuyển khoản");
        Env.click("Xác nhận");
        Env.await(() -> Env.shows("Chờ Admin duyệt"));
        assertFalse(Env.shows("Tôi đã chuyển khoản"));
        Env.click("Lịch sử đơn");
        Env.await(() -> Env.shows("Gói tháng • 49.000 ₫"));

        // The owner finds it waiting for review; the test back end takes no payment, so only a
        // cancel goes through, and only with the admin password.
        owner("Admin • Đơn chờ duyệt");
        Env.await(() -> Env.shows("Chờ Admin duyệt · user@gmail.com"));
        Env.click("Gói tháng");
        Env.click("Hủy đơn");
        // The error toast leaves the order listed, so it is opened again for the real attempt with
        // the correct password.
        password("wrong");
        Env.await(() -> "Sai mật khẩu Web Admin".equals(Env.toast()));
        Env.click("Gói tháng");
        Env.click("Hủy đơn");
        password("owner-admin-2026");
        Env.await(() -> Env.shows("Chưa có đơn"));
    }

    @Test public void anUnpaidOrderRunsOutAndCanNoLongerBeConfirmed() {
        order("Gói quý");
        // 900 simulated seconds on the main looper run the payment countdown out; after that, the
        // confirm button must no longer open its confirmation question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        assertTrue(Env.shows("Đơn đã hết hạn"));
        Env.click("Tôi đã chuyển khoản");
        assertFalse(Env.shows("Xác nhận đã chuyển tiền?"));
    }

    @Test public void aTicketIsListedAndTheOwnersReplyReachesIt() {
        services("Hỗ trợ khách hàng");
        Env.await(() -> Env.shows("Gửi yêu cầu"));
        Env.type("Vấn đề cần hỗ trợ", "Không tải được video");
        Env.type("Mô tả chi tiết", "Video SPX1 đứng ở 40%");
        Env.click("Gửi yêu cầu");
        // The ticket shows no reply yet; the owner's answer, sent with the admin password, must
        // replace that line on the user's ticket.
        Env.await(() -> Env.shows("Admin: Chưa phản hồi"));

        owner("Admin • Hỗ trợ");
        Env.await(() -> Env.shows("Không tải được video"));
        Env.type("Nhập phản hồi", "Đã kiểm tra, hãy thử lại");
        Env.click("Gửi phản hồi");
        password("owner-admin-2026");
        Env.await(() -> Env.shows("Admin: Đã kiểm tra, hãy thử lại"));
    }
}
