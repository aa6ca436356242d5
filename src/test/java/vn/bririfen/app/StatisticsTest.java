/*
 * Robolectric tests of the statistics screen. Setup seeds rows around Wednesday 15/01/2025 with
 * mixed kinds, states and dates, starts the app and adds row r through the running activity. It
 * then opens the statistics tab and picks that date. Each check reads the period label, the
 * saved-to-Drive count and the chart's content description, which lists the bucket counts as
 * Arrays.toString prints them.
 */
package vn.bririfen.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    MainActivity a;

    /**
     * clear() zeroes seconds, milliseconds and every unset field, and the month goes from 1-based
     * to Calendar's 0-based. So at(2025, 1, 15, 9, 30) is 15 January 2025 09:30:00.000 in the
     * default time zone.
     */
    static long at(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTimeInMillis();
    }

    /** Around Wednesday 15/01/2025: its week runs Monday 13 to Sunday 19. */
    @Before public void init() {
        Env.init();
        Env.signIn("user-token", "user@gmail.com", false);
        try (Store db = new Store(Env.app())) {
            LibraryTest.row(db, "a", "S1", "packing", at(2025, 1, 15, 9, 30), "state", "Đã tải lên");
            LibraryTest.row(db, "b", "S1", "return", at(2025, 1, 15, 21, 10), "state", "Chờ tải", "take", "2");
            LibraryTest.row(db, "x", "S8", "packing", at(2025, 1, 15, 10, 0), "state", "Đã hủy");
            LibraryTest.row(db, "c", "S2", "packing", at(2025, 1, 13, 8, 0), "state", "Trong thùng rác");
            LibraryTest.row(db, "d", "S3", "packing", at(2025, 1, 12, 10, 0), "state", "Cần kiểm tra video");
            LibraryTest.row(db, "e", "S4", "packing", at(2025, 1, 19, 23, 0), "state", "Đã tải lên");
            LibraryTest.row(db, "f", "S5", "packing", at(2025, 1, 20, 0, 0), "state", "Đã tải lên");
            LibraryTest.row(db, "g", "S6", "return", at(2025, 3, 3, 12, 0), "state", "Đã tải lên");
            LibraryTest.row(db, "h", "S7", "packing", at(2024, 12, 31, 23, 59), "state", "Đã tải lên");
        }
        a = Env.start();
        LibraryTest.row(a.db, "r", "S9", "packing", at(2025, 1, 15, 11, 0));
        Env.click("Thống kê");
        Env.click("Chọn ngày");
        LibraryTest.pick(at(2025, 1, 15, 0, 0));
    }

    /**
     * Starts from n zeros and adds one per listed index, so a repeated index counts twice: bars(7,
     * 0, 2, 2, 6) is [1, 0, 2, 0, 0, 0, 1].
     */
    static int[] bars(int n, int... at) { int[] v = new int[n]; for (int i : at) v[i]++; return v; }

    void shows(String window, String saved, int[] chart) {
        // Env.screen() is the failure message, so a failed check prints what the screen showed.
        assertTrue(Env.screen(), Env.shows(window) && Env.shows(saved));
        assertEquals("Biểu đồ số video: " + Arrays.toString(chart), Env.described("Biểu đồ").getContentDescription());
    }

    @Test public void dayWeekMonthAndYearWindowsFillTheirBuckets() {
        // On the 15th only a (09:30) and b (21:10) fill hour buckets 9 and 21, and a is the one
        // uploaded, giving 1 / 2. The cancelled x and the stateless r are expected in neither
        // count.
        shows("Theo ngày • 15/01/2025", "Đã lưu Drive: 1 / 2", bars(24, 9, 21));
        assertTrue(Env.shows("Chờ / đang tải: 1\nCần kiểm tra: 0\nTrong thùng rác: 0\nĐang quay: 1\nQuay lại: 1\nMã vận đơn khác nhau: 1"));
        Env.click("Tuần");
        // The week of 13 to 19 January holds c on the 13th, a and b on the 15th, and e at 23:00 on
        // the 19th: four rows, two uploaded. d on the 12th and f at midnight on the 20th fall
        // outside.
        shows("Theo tuần • 13/01/2025", "Đã lưu Drive: 2 / 4", bars(7, 0, 2, 2, 6));
        Env.click("Chọn ngày");
        LibraryTest.pick(at(2025, 1, 19, 0, 0));
        // Picking Sunday the 19th keeps the label at Monday 13/01, so the week is expected to
        // start on Monday.
        shows("Theo tuần • 13/01/2025", "Đã lưu Drive: 2 / 4", bars(7, 0, 2, 2, 6));
        Env.click("Tháng");
        // Day d maps to index d-1: d, c, a, b, e and f land on 11, 12, 14, 14, 18 and 19. Of the
        // six, a, e and f are uploaded. h falls in 2024 and g in March.
        shows("Theo tháng • 01/01/2025", "Đã lưu Drive: 3 / 6", bars(31, 11, 12, 14, 14, 18, 19));
        assertTrue(Env.shows("Cần kiểm tra: 1\nTrong thùng rác: 1"));
        Env.click("Năm");
        // January's six rows fill index 0 and g fills March at index 2, making 7 in all, with a,
        // e, f and g uploaded. h, from 2024, is left out.
        shows("Theo năm • 01/01/2025", "Đã lưu Drive: 4 / 7", bars(12, 0, 0, 0, 0, 0, 0, 2));
        Env.click("Ngày");
        Env.click("Hôm nay");
        // No seeded row is on the run date, so today's window is expected to be empty.
        shows("Theo ngày • " + new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date()), "Đã lưu Drive: 0 / 0", new int[24]);
    }

    @Test public void theButtonOpensTheLibraryOnThatDay() {
        Env.click("Xem video ngày này");
        // The day's library lists all four rows of the 15th, newest first, cancelled x and
        // stateless r included: b 21:10, r 11:00, x 10:00, a 09:30.
        assertEquals(asList("S1", "S9", "S8", "S1"), LibraryTest.codes());
        assertTrue(Env.shows("4 video · 1 đã lưu · Lọc"));
        Env.click("Thống kê");
        Env.click("Tuần");
        Env.click("Xem kho video");
        // Ten is every row in the store (the nine seeded plus r), so this button is expected to
        // open the library without the week's filter.
        assertEquals(10, LibraryTest.cards().size());
    }
}
