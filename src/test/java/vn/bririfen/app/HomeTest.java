/*
 * Drives the home screen of MainActivity under Robolectric. Each test writes rows straight into
 * the activity's store, then advances the main looper two seconds so the periodic refresh runs
 * again. It then reads the counters, progress bar and recent list off the activity's views.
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
public class HomeTest {
    MainActivity a;

    @Before public void init() { Env.init(); Env.signIn("tok-user", "user@gmail.com", false); a = Env.start(); }

    /** A recording as the app adds it, then moved to state, made ageMs ago. */
    void row(String id, String kind, String state, long ageMs) {
        // The row is added with a file path under the app's files directory. Its state and
        // creation time are then overwritten, so a row can sit in any state at any age.
        a.db.add(id, "SPX" + id, a.getFilesDir() + "/" + id + ".mp4", kind);
        a.db.put(id, "state", state, "created", String.valueOf(System.currentTimeMillis() - ageMs));
    }

    /** The home screen's two-second refresh. */
    static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    static String text(android.widget.TextView t) { return t.getText().toString(); }

    @Test public void todaysCountsFollowTheStore() {
        assertEquals("0", text(a.homeTotal));
        row("P1", "packing", "Đã tải lên", 0);
        row("P2", "packing", "Chờ tải", 0);
        row("P3", "packing", "Trong thùng rác", 0);
        row("R1", "return", "Cần kiểm tra video", 0);
        row("R2", "return", "Đang quay", 0);
        row("C1", "packing", "Đã hủy", 0);
        row("Y1", "packing", "Chờ tải", 2 * 86_400_000L);
        tick();
        // Four rows count as today's: P1, P2, P3 and R1. R2 in "Đang quay", the cancelled C1 and
        // the two-day-old Y1 are left out, while the trashed P3 still counts.
        assertEquals("4", text(a.homeTotal));
        assertEquals("3", text(a.homePacking));
        assertEquals("1", text(a.homeReturn));
        assertEquals("1", text(a.homePending));
        assertEquals("Đã lưu Google Drive: 1 / 4", text(a.homeUploaded));
        // The progress is the uploaded share of today's total: 1 of 4 gives 25.
        assertEquals(25, a.homeProgress.getProgress());
        assertEquals("1 video cần kiểm tra", text(a.homeProgressText));
    }

    @Test public void recentSkipsCancelledAndRecordingAndOpensTheLibrary() {
        assertTrue(Env.shows("Chưa có video."));
        row("D4", "packing", "Đang quay", 0);
        row("C3", "packing", "Đã hủy", 1000);
        row("B2", "return", "Chờ tải", 2000);
        row("A1", "packing", "Đã tải lên", 3000);
        row("E5", "packing", "Đã tải lên", 4000);
        row("F6", "packing", "Đã tải lên", 5000);
        tick();
        // The list runs newest first, and D4 (recording) and C3 (cancelled) are skipped. The three
        // shown are B2, A1 and E5, so F6, the oldest, falls outside.
        for (String c : new String[]{"SPXB2", "SPXA1", "SPXE5"}) assertTrue(c, Env.shows(c));
        for (String c : new String[]{"SPXD4", "SPXC3", "SPXF6"}) assertFalse(c, Env.shows(c));
        assertTrue(Env.shows("Trả hàng · Chờ tải"));
        // Tapping a recent entry switches to the library with that code as the search text, which
        // narrows the list to one row.
        Env.click("SPXB2");
        assertTrue(a.history);
        assertEquals("SPXB2", text(a.query));
        assertTrue(Env.shows("1 video · 0 đã lưu"));
    }
}
