/*
 * Robolectric tests of app start-up. Each test resets the environment with Env.init, sets up
 * sign-in, rows, files or preferences, and then starts the activity. The three cases are a
 * signed-out start, a signed-in start that must settle rows left by an interrupted run, and a
 * start that queues work while a quick-record request waits on the licence.
 */
package vn.bririfen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void init() { Env.init(); }

    @Test public void signedOutShowsLoginGateWithAccountDialog() {
        Env.start();
        assertTrue(Env.shows("Đăng nhập để tiếp tục"));
        assertTrue(AccountUi.showing());
        assertTrue(Env.shows("Chào mừng trở lại"));
    }

    @Test public void signedInShowsHomeAndSettlesInterruptedRecordings() throws Exception {
        Env.signIn("tok-user", "user@gmail.com", false);
        Store db = new Store(Env.app());
        File dir = new File(Env.app().getFilesDir(), "videos");
        dir.mkdirs();
        File full = new File(dir, "a.mp4"), empty = new File(dir, "b.mp4");
        Files.write(full.toPath(), new byte[]{1, 2, 3});
        // b.mp4 is created empty, so row b points at a zero-byte file, while row a's file holds
        // three bytes.
        empty.createNewFile();
        db.add("a", "SPX001", full.getPath());
        db.add("b", "SPX002", empty.getPath());
        // Row a's capture was in flight when the task was closed: its id is still stored, but no camera result will come.
        Env.app().getSharedPreferences("MainActivity", 0).edit().putString("active", "a").commit();
        Env.start();
        assertFalse(AccountUi.showing());
        assertTrue(Env.shows("HOẠT ĐỘNG HÔM NAY"));
        assertEquals("Cần kiểm tra video", db.one("a").get("state"));
        assertEquals("Đã hủy", db.one("b").get("state"));
    }

    @Test public void startRequeuesUploadsSchedulesSmartCleanAndKeepsQuickRecordBehindTheLicence() throws Exception {
        Env.signIn("tok-user", "user@gmail.com", false);
        Env.recorded(new Store(Env.app()), "w", "SPX003", new byte[]{1, 2, 3});
        // The activity is built directly so that its launching intent can carry the quick_record
        // extra; setup takes it through create, start and resume.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Env.app(), MainActivity.class).putExtra("quick_record", "return")).setup().get();
        Env.idle();
        WorkManager work = WorkManager.getInstance(Env.app());
        // Unique work is looked up by name: upload- plus the row id w, and clean_daily. An empty
        // list would mean nothing was queued under that name.
        assertFalse(work.getWorkInfosForUniqueWork("upload-w").get().isEmpty());
        assertFalse(work.getWorkInfosForUniqueWork("clean_daily").get().isEmpty());
        // The licence server refuses everyone, so the shortcut opens the licence screen, not the camera.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(AccountUi.showing());
    }
}
