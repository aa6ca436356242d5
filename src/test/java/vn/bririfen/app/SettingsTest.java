/*
 * Runs the settings screen, with each test starting signed in on Settings. One test checks the
 * about and contact pages and the app-info copy. The other checks that choosing the light theme
 * recolours the root, text and status bar, and that a freshly started activity applies it again.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainActivity a;

    @Before public void init() {
        Env.init();
        Env.signIn("tok-user", "user@gmail.com", false);
        a = Env.start();
        Env.click("Cài đặt");
    }

    @Test public void aboutLeadsToContactWithItsNoticeAndCopiesAppInfo() {
        Env.click("Thông tin ứng dụng");
        assertTrue(Env.shows("Commercial Edition"));
        Env.click("Liên hệ chủ ứng dụng");
        // The contact page replaces the about page. With no official details it shows only the
        // notice, with none of the email, phone, website or Facebook lines.
        assertFalse(Env.shows("Commercial Edition"));
        assertTrue(Env.shows("Thông tin liên hệ chính thức chưa được cập nhật."));
        assertFalse(Env.shows("Email:") || Env.shows("Điện thoại:") || Env.shows("Website") || Env.shows("Facebook:"));
        Env.click("Sao chép thông tin ứng dụng");
        assertEquals("RecCam V2.5.2 • Android " + Build.VERSION.RELEASE,
                a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Đã sao chép thông tin ứng dụng", Env.toast());
    }

    /**
     * Reads the root view's background colour. The cast holds only while that background is a
     * plain ColorDrawable.
     */
    static int background(MainActivity m) { return ((ColorDrawable) m.root.getBackground()).getColor(); }

    @Test public void lightThemeRebuildsTheScreensAndStays() {
        Env.click("Giao diện & màu sắc");
        Env.click("Sáng");
        Palette light = Palette.get(a);
        assertTrue(light.light);
        assertEquals(light.surface, background(a));
        assertEquals(light.ink, Env.find("Giao diện & màu sắc").getCurrentTextColor());
        assertEquals(light.surface, a.getWindow().getStatusBarColor());
        // A second launch picks up the saved choice, so its screens also come up light.
        MainActivity next = Env.start();
        assertEquals(light.surface, background(next));
        assertEquals(light.ink, next.homeTotal.getCurrentTextColor());
    }
}
