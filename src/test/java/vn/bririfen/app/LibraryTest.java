/*
 * Exercises the video library screen. Rows are written through a separate Store opened on the
 * application context before MainActivity starts, so the screen loads them when first shown.
 * Helpers read back the SwipeCard views in layout order, drive the filter sheet's spinners and
 * date picker, and replay touch sequences on cards. The tests cover search, scan, each filter and
 * whether it survives leaving the screen, sixty-row paging, the grid layout, bulk selection
 * actions and swipe gestures. Drive state is checked through Sharing calls.
 */
package vn.bririfen.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    MainActivity a;
    Store db;
    long now = System.currentTimeMillis(), day = 86400000L;

    @Before public void init() { Env.init(); Env.signIn("user-token", "user@gmail.com", false); db = new Store(Env.app()); }
    /**
     * Clears the scan code property so one test's value cannot reach the next one, and closes this
     * test's own store handle.
     */
    @After public void clear() { System.clearProperty("stubs.scan.code"); db.close(); }

    /** A row as the app keeps one: added as a recording, then its time, state and fields set. */
    static void row(Store db, String id, String code, String kind, long created, String... fields) {
        // The path is stored empty. Any fields are key/value pairs written in one put after the
        // creation time.
        db.add(id, code, "", kind);
        db.put(id, "created", String.valueOf(created));
        if (fields.length > 0) db.put(id, fields);
    }

    static JSONObject drive(Map<String, String> r) throws Exception {
        // Reads the Drive file named by the row's remote field and asks only for its trashed flag,
        // using the fixed account string the tests share.
        return Sharing.call("stub.user@gmail.com", Sharing.url(r.get("remote")) + "?fields=trashed", "GET", null);
    }

    static List<MainActivity.SwipeCard> cards() {
        List<MainActivity.SwipeCard> out = new ArrayList<>();
        // Cards come back in the order Env.views() walks the view tree, which the assertions treat
        // as the on-screen order.
        for (View v : Env.views()) if (v instanceof MainActivity.SwipeCard) out.add((MainActivity.SwipeCard) v);
        return out;
    }
    static List<String> codes() { List<String> out = new ArrayList<>(); for (MainActivity.SwipeCard c : cards()) out.add(c.row.get("code")); return out; }
    /** The texts of the newest window, as a sheet shows them. */
    static String top() {
        List<TextView> l = new ArrayList<>();
        List<View> w = Env.windows();
        Env.texts(w.get(w.size() - 1), l);
        StringBuilder b = new StringBuilder();
        for (TextView t : l) b.append(t.getText()).append('\n');
        return b.toString();
    }
    /** Answers the open date picker with the day of t. */
    static void pick(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the values pass
        // straight through.
        p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Env.idle();
    }

    void filter(int kind, int state, int order, long pickDay) {
        Env.tap("Bộ lọc");
        List<Spinner> s = new ArrayList<>();
        // The spinners are taken in view order: the first sets kind, the second state and the
        // third sort order, with index 0 as each one's first entry.
        for (View v : Env.views()) if (v instanceof Spinner) s.add((Spinner) v);
        s.get(0).setSelection(kind);
        s.get(1).setSelection(state);
        s.get(2).setSelection(order);
        // A pickDay of 0 or less leaves the day unset.
        if (pickDay > 0) { Env.click("Chọn ngày"); pick(pickDay); }
        Env.click("Áp dụng");
    }

    /**
     * Leaves for home and comes back, so the assertions that follow show what the screen keeps and
     * not only what it just applied.
     */
    void reopen() { Env.click("Trang chủ"); Env.click("Video"); }

    @Test public void searchAndEachFilterNarrowTheListAndFiltersComeBack() {
        row(db, "a", "SPX100", "packing", now, "state", "Đã tải lên");
        row(db, "b", "SPX200", "return", now - day, "state", "Chờ tải");
        row(db, "c", "GHN300", "packing", now - 2 * day, "state", "Trong thùng rác");
        row(db, "d", "SPX400", "packing", now - 3 * day, "state", "Đã tải lên", "protected", "1");
        row(db, "e", "GHN500", "packing", now - 18 * day, "state", "Đã tải lên");
        a = Env.start();
        Env.click("Video");
        // The default order is newest first: created now, then one, two, three and eighteen days
        // ago. "3 đã lưu" counts the three "Đã tải lên" rows a, d and e.
        assertEquals(asList("SPX100", "SPX200", "GHN300", "SPX400", "GHN500"), codes());
        assertTrue(Env.shows("5 video · 3 đã lưu"));
        Env.type("Tìm mã vận đơn", "spx");
        // The search ignores case: "spx" matches the three SPX codes.
        assertEquals(asList("SPX100", "SPX200", "SPX400"), codes());
        System.setProperty("stubs.scan.code", "GHN300");
        Env.tap("Quét mã tìm video");
        // A scan replaces the typed search with the scanned code, GHN300.
        assertEquals(asList("GHN300"), codes());
        Env.type("Tìm mã vận đơn", "");

        // Kind index 2 leaves only the return row. State indexes 1 to 5 leave, in turn, the three
        // uploaded rows, the "Chờ tải" row, the eighteen-day-old row, the protected row and the
        // trashed row.
        String[][] expect = {{"SPX200"}, {"SPX100", "SPX400", "GHN500"}, {"SPX200"}, {"GHN500"}, {"SPX400"}, {"GHN300"}};
        for (int i = 0; i < 6; i++) {
            filter(i == 0 ? 2 : 0, i, 0, 0);
            assertEquals(asList(expect[i]), codes());
        }
        filter(1, 1, 1, 0);
        reopen();
        // Packing, uploaded and order index 1 sort oldest first, so GHN500 (18 days) leads SPX100
        // (today). The filter survives reopening, and the header marks it with "Lọc".
        assertEquals(asList("GHN500", "SPX400", "SPX100"), codes());
        assertTrue(Env.shows("3 video · 3 đã lưu · Lọc"));
        filter(0, 0, 0, now - day);
        reopen();
        // Only the row created one day ago falls on the picked day.
        assertEquals(asList("SPX200"), codes());
        Env.tap("Bộ lọc");
        Env.click("Đặt lại");
        assertEquals(5, cards().size());
    }

    @Test public void selectAllTakesTheShownPageWhichGrowsBySixtyAndGridPairsCards() {
        // Codes run from P000 to P129, each one second older than the last, so P000 is the newest.
        for (int i = 0; i < 130; i++) row(db, "p" + i, String.format("P%03d", i), "packing", now - i * 1000L);
        a = Env.start();
        Env.click("Video");
        // The first page holds 60 of the 130 rows. "Xem thêm" shows how many remain, 70 and then
        // 10, and disappears once all are shown.
        assertEquals(60, cards().size());
        Env.click("Chọn");
        cards().get(0).performClick();
        Env.idle();
        assertTrue(Env.shows("Đã chọn 1 video"));
        Env.click("⋯");
        Env.click("Chọn tất cả video đang hiển thị");
        // Select-all takes only the 60 cards on screen, not all 130.
        assertTrue(Env.shows("Đã chọn 60 video"));
        Env.click("⋯");
        Env.click("Thoát chế độ chọn");
        Env.click("Xem thêm (70)");
        assertEquals(120, cards().size());
        Env.click("Xem thêm (10)");
        assertEquals(130, cards().size());
        assertFalse(Env.shows("Xem thêm"));

        Env.tap("Đổi danh sách / lưới");
        // Reopening after the grid toggle resets paging to 60 and keeps the grid. Neighbouring
        // cards share a row container that is not a.list itself.
        reopen();
        List<MainActivity.SwipeCard> c = cards();
        assertEquals(60, c.size());
        assertSame(c.get(0).getParent(), c.get(1).getParent());
        assertNotSame(a.list, c.get(0).getParent());
        Env.tap("Đổi danh sách / lưới");
        assertSame(a.list, cards().get(0).getParent());
    }

    @Test public void bulkMenuProtectsUploadedRowsAndTrashesOnlyNewUnprotectedOnes() throws Exception {
        // Writes the account's email into the drive_account preferences.
        Env.app().getSharedPreferences("drive_account", 0).edit().putString("email", "user@gmail.com").commit();
        Env.recorded(db, "u", "SPX1", new byte[3000]);
        row(db, "p", "SPX2", "packing", now - 1000, "state", "Đã tải lên", "protected", "1");
        row(db, "o", "SPX3", "packing", now - 2000, "state", "Đã tải lên", "rec_generation", "0");
        row(db, "w", "SPX4", "packing", now - 3000, "state", "Cần kiểm tra video");
        a = Env.start();
        Env.runUpload("u");
        Env.click("Video");
        Env.click("⋯");
        Env.click("Chọn tất cả video đang hiển thị");
        Env.click("Thao tác");
        Env.click("Chuyển vào thùng rác");
        // Of the four rows only u, freshly recorded and uploaded, is offered for trash. The
        // protected p, o with rec_generation 0 and w in "Cần kiểm tra video" are left out.
        assertTrue(Env.shows("Chuyển 1 video vào thùng rác?"));
        Env.click("Xác nhận");
        Env.await(() -> "Đã chuyển: 1 • Không thành công: 0".equals(Env.toast()));
        assertEquals("Trong thùng rác", db.one("u").get("state"));
        assertTrue(drive(db.one("u")).getBoolean("trashed"));

        Env.click("Thao tác");
        Env.click("Bảo vệ video");
        // All four rows are still selected, since the successes and errors add up to four. o
        // becomes protected, while the trashed u stays unprotected.
        Env.await(() -> "Đã cập nhật bảo vệ: 2 • Lỗi: 2".equals(Env.toast()));
        assertEquals("1", db.one("o").get("protected"));
        assertEquals("0", db.one("u").get("protected"));
        Env.click("Thao tác");
        Env.click("Chuyển vào thùng rác");
        // A second trash of the same selection finds nothing eligible and only shows a toast.
        assertEquals("Không có video RecCam mới đủ điều kiện", Env.toast());
    }

    /** A finger put down on the card's body and moved across by dx. */
    void swipe(View card, float dx) {
        long t = SystemClock.uptimeMillis();
        // All events share the down time t. The moves go to half and then the full dx, 40 ms
        // apart, and the lift comes at dx.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10 + dx / 2, 12, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 10 + dx, 12, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10 + dx, 12, 0));
        Env.idle();
    }

    @Test public void swipeLeftCopiesTheLinkAndSwipeRightProtects() throws Exception {
        Env.recorded(db, "u", "SPX1", new byte[3000]);
        a = Env.start();
        Env.runUpload("u");
        Env.click("Video");
        // A 36 dp drag to the right neither opens the details nor protects the row.
        swipe(cards().get(0), a.dp(36));
        assertFalse(Env.shows("Chi tiết video"));
        assertEquals("0", db.one("u").get("protected"));
        // A 60 dp drag to the left copies the code and the view link, one per line.
        swipe(cards().get(0), -a.dp(60));
        Env.await(() -> "Đã sao chép link xem: 1 • Không thành công: 0".equals(Env.toast()));
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        assertEquals("SPX1\n" + db.one("u").get("link"), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The same distance to the right protects the row.
        swipe(cards().get(0), a.dp(60));
        Env.await(() -> "Đã cập nhật bảo vệ: 1 • Lỗi: 0".equals(Env.toast()));
        assertEquals("1", db.one("u").get("protected"));
    }
}
