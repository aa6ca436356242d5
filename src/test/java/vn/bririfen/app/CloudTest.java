/*
 * Checks the RecCam Cloud storage flow: which accounts may choose the cloud, how cloud history is
 * imported into the local Store, and how trash, restore, protect and link sharing reach the
 * server. Server state is read back through a CloudClient.Session built from the activity, using
 * the first row of the list action. inCloud seeds a video by calling upload_start, posting its
 * bytes as one chunk to cloud_api.php, and calling upload_finish, so the app sees it as uploaded
 * from another phone. The stubs.cloud.direct property it sets is cleared after each test.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    MainActivity a;

    @Before public void init() { Env.init(); }
    @After public void clear() { System.clearProperty("stubs.cloud.direct"); }

    void storage() { Env.click("Cài đặt"); Env.click("Không gian lưu trữ"); }

    /**
     * The same activity is kept while the sign-in changes, so the sheet must load the grant again.
     * The plain account sees the cloud option disabled; the granted one sees its quota and can
     * select it, after which a new row is stored as a cloud row owned by the signed-in email.
     */
    @Test public void theSheetShowsTheGrantAndOnlyAGrantedAccountChoosesTheCloud() {
        Env.signIn("plain-token", "plain@gmail.com", false);
        a = Env.start();
        storage(); Env.click("Chọn nơi lưu trữ");
        Env.await(() -> Env.shows("Chưa được Admin cấp quyền"));
        assertFalse(Env.find("Sử dụng RecCam Cloud").isEnabled());
        Env.click("Đóng");

        Env.signIn("user-token", "user@gmail.com", false);
        storage(); Env.click("Chọn nơi lưu trữ");
        Env.await(() -> Env.shows("0.00 GiB / 50.00 GiB"));
        assertTrue(Env.shows("Đã được cấp quyền"));
        Env.click("Sử dụng RecCam Cloud");
        assertTrue(CloudClient.selected(a));
        assertEquals("Video mới sẽ lưu RecCam Cloud", Env.toast());
        a.db.add("n1", "SPXN1", a.getFilesDir() + "/n1.mp4");
        assertEquals("cloud user@gmail.com", a.db.one("n1").get("storage") + " " + a.db.one("n1").get("cloud_owner"));
    }

    /** A video the account's other phone put in the cloud, sent through the cloud's relay. */
    static void inCloud(CloudClient.Session s, String vid, String code) throws Exception {
        // The chunk request names its action, token, video and offset in headers; offset 0 with
        // three bytes fills exactly the size 3 declared in upload_start.
        System.setProperty("stubs.cloud.direct", "false");
        s.call("upload_start", CloudClient.data("vid", vid, "code", code, "size", 3, "created", System.currentTimeMillis()));
        HttpURLConnection c = (HttpURLConnection) new URL(CloudClient.BASE + "cloud_api.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-RecCam-Action", "chunk"); c.setRequestProperty("X-RecCam-Token", s.token);
        c.setRequestProperty("X-RecCam-Video", vid); c.setRequestProperty("X-RecCam-Offset", "0");
        try (OutputStream o = c.getOutputStream()) { o.write(new byte[]{1, 2, 3}); }
        assertEquals(200, c.getResponseCode());
        s.call("upload_finish", CloudClient.data("vid", vid));
    }

    static JSONObject server(CloudClient.Session s) throws Exception {
        // Only the first row of page 0 is read, which works because each test seeds a single cloud
        // video.
        return s.call("list", CloudClient.data("page", 0)).getJSONArray("rows").getJSONObject(0);
    }

    /** Opens the row's details from the video list and taps one of its actions. */
    void row(String action) { Env.click("Video"); Env.click("SPXC1"); Env.click(action); }

    /**
     * Each step builds on the one before. Sync must import c1 as uploaded and public, turning
     * sharing off must reach the server as private, and trashing must make a new player for the
     * same intent finish at once. Restoring brings the video back protected, so the last step
     * removes protection on both sides.
     */
    @Test public void historyImportsAndProtectTrashShareChangeServerAndStore() throws Exception {
        Env.signIn("user-token", "user@gmail.com", false);
        a = Env.start();
        CloudClient.Session s = new CloudClient.Session(a);
        inCloud(s, "c1", "SPXC1");
        storage(); Env.click("Đồng bộ lịch sử RecCam Cloud");
        Env.await(() -> "Đã đồng bộ 1 video Cloud".equals(Env.toast()));
        Map<String, String> r = a.db.one("c1");
        assertEquals("cloud user@gmail.com Đã tải lên public", r.get("storage") + " " + r.get("cloud_owner") + " " + r.get("state") + " " + r.get("sharing"));

        row("▶ Xem video");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("c1", play.getStringExtra("id"));
        // While the video is active, a player built from the row's intent stays open; the same
        // intent is replayed after trashing to show it then refuses.
        assertFalse(Robolectric.buildActivity(CloudPlayer.class, play).setup().get().isFinishing());

        row("Tắt quyền xem qua link"); Env.click("Xác nhận");
        Env.await(() -> Sharing.PRIVATE.equals(a.db.one("c1").get("sharing")));
        assertEquals("private", server(s).getString("sharing"));

        row("Thùng rác"); Env.click("Xác nhận");
        Env.await(() -> "Trong thùng rác".equals(a.db.one("c1").get("state")));
        assertEquals("trash", server(s).getString("state"));
        assertTrue(Robolectric.buildActivity(CloudPlayer.class, play).setup().get().isFinishing());

        // Restoring brings it back protected, here and on the server; unprotecting clears both.
        row("Khôi phục"); Env.click("Xác nhận");
        Env.await(() -> "Đã tải lên".equals(a.db.one("c1").get("state")));
        assertEquals("active 1 1", server(s).getString("state") + " " + server(s).getInt("protected") + " " + a.db.one("c1").get("protected"));
        row("Bỏ bảo vệ");
        Env.await(() -> "0".equals(a.db.one("c1").get("protected")));
        assertEquals(0, server(s).getInt("protected"));
    }
}
