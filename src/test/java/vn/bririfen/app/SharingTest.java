/*
 * Covers per-video link sharing under each sharing mode chosen in Settings. Videos are uploaded,
 * then copy, open and close actions are driven from the library and from a row's details. The
 * Drive side is checked by asking Sharing whether anyone-with-link access on the row's remote file
 * is readable.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    MainActivity a;

    @Before public void init() { Env.init(); Env.signIn("user-token", "user@gmail.com", false); a = Env.start(); }
    /**
     * Clears the scan code property so it cannot carry over to another test.
     */
    @After public void clear() { System.clearProperty("stubs.scan.code"); }

    /**
     * True when the row's Drive file currently lets anyone with the link read it.
     */
    boolean open(String id) throws Exception { return Sharing.readable(Sharing.anyone("stub.user@gmail.com", a.db.one(id).get("remote"))); }

    void mode(String choice) {
        Env.tap("Cài đặt");
        Env.click("Quyền chia sẻ video");
        Env.click(choice);
        // The toast echoes the chosen label, which shows the mode was stored before the test
        // returns to the library.
        assertEquals("Đã lưu: " + choice, Env.toast());
        Env.tap("Video");
    }

    /** Confirms a sharing change on the video's details and waits for its row to show the result. */
    void change(String code, String action, String shown, String counts) {
        Env.click(code);
        Env.click(action);
        Env.click("Xác nhận");
        // Waits for both the result toast and the row's new label, because the Drive change
        // finishes after the dialog closes. The exact counts are checked only after that.
        Env.await(() -> Env.toast().startsWith("Đã cập nhật / kiểm tra") && Env.shows(shown));
        assertEquals("Đã cập nhật / kiểm tra: " + counts, Env.toast());
    }

    @Test public void linksAreCopiedOpenedAndClosedPerVideo() throws Exception {
        mode("Riêng tư");
        Env.upload(a, "s1", "SPX7", 500);
        Env.tap("Video");
        assertTrue(Env.shows("Drive · 🔒 Không mở link"));
        // In private mode a private video's link is checked but not copied.
        Env.tap("Sao chép mã và link");
        Env.await(() -> "Đã sao chép link xem: 0 • Không thành công: 1".equals(Env.toast()));

        mode("Chỉ chia sẻ khi cần");
        Env.tap("Sao chép mã và link");
        // In "Chỉ chia sẻ khi cần" mode, copying first asks to open access. Confirming opens it,
        // stores the link and copies the code and link.
        Env.click("Mở quyền & sao chép");
        Env.await(() -> "Đã sao chép link xem: 1 • Không thành công: 0".equals(Env.toast()));
        String link = a.db.one("s1").get("link");
        assertEquals("SPX7\n" + link, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(link.contains(a.db.one("s1").get("remote")));
        assertTrue(open("s1"));
        assertTrue(Env.shows("🌐 Có link xem"));

        change("SPX7", "Tắt quyền xem qua link", "🔒 Không mở link", "1 • Không thành công: 0");
        assertFalse(open("s1"));
        change("SPX7", "Mở quyền xem qua link", "🌐 Có link xem", "1 • Không thành công: 0");
        assertTrue(open("s1"));

        // A row naming a Drive file that was not uploaded for it is refused before any permission changes.
        a.db.add("s2", "SPX8", "");
        a.db.put("s2", "state", "Đã tải lên", "remote", a.db.one("s1").get("remote"), "link", link, "sharing", Sharing.PUBLIC);
        Env.tap("Video");
        // The refusal counts as 0 done and 1 failed, and s1's file stays open afterwards.
        change("SPX8", "Tắt quyền xem qua link", "SPX8", "0 • Không thành công: 1");
        assertTrue(open("s1"));

        // Opening links for every new video asks first.
        Env.tap("Cài đặt");
        Env.click("Quyền chia sẻ video");
        Env.click("Bất kỳ ai có link (chỉ xem)");
        // Cancelling the confirmation leaves the mode at MANUAL; only "Đồng ý" switches it to
        // PUBLIC.
        Env.click("Hủy");
        assertEquals(Sharing.MANUAL, Sharing.mode(a));
        Env.click("Quyền chia sẻ video");
        Env.click("Bất kỳ ai có link (chỉ xem)");
        Env.click("Đồng ý");
        assertEquals(Sharing.PUBLIC, Sharing.mode(a));
    }

    @Test public void scannedCodeSearchesTheLibrary() throws Exception {
        Env.recorded(a.db, "k1", "SPX-A", new byte[10]);
        Env.recorded(a.db, "k2", "SPX-B", new byte[10]);
        System.setProperty("stubs.scan.code", "SPX-B");
        Env.tap("Video");
        assertTrue(Env.shows("2 video · 0 đã lưu"));
        Env.tap("Quét mã tìm video");
        // The scanned code fills the search box and narrows the count from 2 to 1.
        assertEquals("SPX-B", Env.find("Tìm mã vận đơn").getText().toString());
        assertTrue(Env.shows("1 video · 0 đã lưu"));
        assertFalse(Env.shows("SPX-A"));
    }
}
