package vn.bririfen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        empty.createNewFile();
        db.add("a", "SPX001", full.getPath());
        db.add("b", "SPX002", empty.getPath());
        Env.start();
        assertFalse(AccountUi.showing());
        assertTrue(Env.shows("HOẠT ĐỘNG HÔM NAY"));
        assertEquals("Cần kiểm tra video", db.one("a").get("state"));
        assertEquals("Đã hủy", db.one("b").get("state"));
    }
}
