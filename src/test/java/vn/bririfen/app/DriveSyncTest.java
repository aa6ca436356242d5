/*
 * Checks that history sync restores rows from videos already on the user's Drive. driveFile
 * creates a file through the resumable upload endpoint. The metadata POST answers with a Location,
 * and a PUT of three bytes to that address completes the file and returns its id. sync taps the
 * sync action and waits for the toast that states how many videos were added. row joins the
 * compared columns, in a fixed order, into one string.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    @Before public void init() { Env.init(); Env.signIn("user-token", "user@gmail.com", false); }

    /** Puts a video on the user's Drive as another install (or, without props, anything else) would; answers its id. */
    static String driveFile(String name, JSONObject props) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable").openConnection();
        c.setRequestProperty("Authorization", "Bearer stub.user@gmail.com");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(new JSONObject().put("name", name).put("mimeType", "video/mp4").put("createdTime", "2024-05-01T08:30:00.000Z")
                    .putOpt("appProperties", props).toString().getBytes(StandardCharsets.UTF_8));
        }
        HttpURLConnection put = (HttpURLConnection) new URL(c.getHeaderField("Location")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream o = put.getOutputStream()) { o.write(new byte[]{1, 2, 3}); }
        // The id read from the PUT's JSON answer is the one the app later builds into the file's
        // view link.
        try (InputStream in = put.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id"); }
    }

    static void sync(int added) {
        Env.click("Không gian lưu trữ");
        Env.click("Đồng bộ lịch sử Drive cá nhân");
        Env.await(() -> ("Đã thêm " + added + " video từ Drive").equals(Env.toast()));
    }

    static String row(Map<String, String> r) {
        return String.join(" ", r.get("state"), r.get("code"), r.get("kind"), r.get("take"), r.get("created"), r.get("rec_generation"), r.get("link"));
    }

    /**
     * One file carries full appProperties, one carries only packingId and one has none. The file
     * without properties must be ignored, so the first sync adds 2 and a second sync adds 0
     * without duplicating rows.
     */
    @Test public void syncBringsBackVideosUploadedElsewhereOnce() throws Exception {
        String one = driveFile("SPX1_TRA_HANG_LAN_2.mp4", new JSONObject().put("packingId", "r1").put("recGeneration", "1")
                .put("code", "SPX1").put("kind", "return").put("take", "2").put("created", "1700000000000"));
        // An older upload carries only its id: the rest comes from its name and createdTime.
        String two = driveFile("SPX2_LAN_3.mp4", new JSONObject().put("packingId", "r2"));
        driveFile("holiday.mp4", null);
        MainActivity a = Env.start();
        sync(2);
        assertEquals("Đã tải lên SPX1 return 2 1700000000000 1 https://drive.google.com/file/d/" + one + "/view", row(a.db.one("r1")));
        // With only packingId present, code SPX2 and take 3 come from the name SPX2_LAN_3.mp4,
        // kind falls back to packing, rec_generation to 0, and created is the file's createdTime
        // converted to epoch milliseconds.
        assertEquals("Đã tải lên SPX2 packing 3 1714552200000 0 https://drive.google.com/file/d/" + two + "/view", row(a.db.one("r2")));
        assertEquals(2, a.db.all().size());
        sync(0);
        assertEquals(2, a.db.all().size());
    }
}
