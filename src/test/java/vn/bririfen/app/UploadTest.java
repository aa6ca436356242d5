/*
 * Robolectric tests of the upload job. Each test writes a recording row with Env.recorded, queues
 * it through the activity's enqueue, runs the job, and reads back both the row and the remote
 * file. Personal rows go to Drive and carry their metadata in appProperties; cloud-mode rows go
 * through the cloud API. Two cases resume a half-done try that the test starts by hand, and check
 * that the finished copy matches the local bytes. Stub behaviour is set through stubs.* System
 * properties, which clear() removes after each test.
 */
package vn.bririfen.app;

import static org.junit.Assert.*;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The authorization stub grants "stub." plus the account name as the token, so this is the
     * value the signed-in user's Drive calls carry.
     */
    static final String DRIVE = "stub.user@gmail.com";
    MainActivity a;

    @Before public void init() { Env.init(); Env.signIn("user-token", "user@gmail.com", false); a = Env.start(); }
    /**
     * Runs after every test, passed or failed, so a property set mid-test cannot change the next
     * one.
     */
    @After public void clear() { System.clearProperty("stubs.cloud.direct"); System.clearProperty("stubs.drive.quota"); }

    /** A recording of size bytes that differ from one another, waiting to upload. */
    File video(String id, String code, int size) throws Exception {
        byte[] b = new byte[size];
        // Seeding with size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(b);
        return Env.recorded(a.db, id, code, b);
    }

    /** Queues the row as the app does and lets the job run. */
    WorkInfo upload(String id) throws Exception {
        a.enqueue(id);
        Env.runUpload(id);
        // Env.uploads(id) lists the WorkInfos for that row, and the first one is the job just run.
        return Env.uploads(id).get(0);
    }

    void uploaded(String id, long size) {
        Map<String, String> r = a.db.one(id);
        assertEquals("Đã tải lên", r.get("state"));
        assertEquals("100", r.get("progress"));
        // sent and total must both equal the file size, e.g. "1000/1000".
        assertEquals(size + "/" + size, r.get("sent") + "/" + r.get("total"));
        assertFalse(r.get("remote").isEmpty());
    }

    @Test public void personalVideosGoToDriveWithTheirPropertiesAndSharing() throws Exception {
        // 6 << 20 is 6,291,456 bytes.
        File open = video("v1", "SPX1", 6 << 20), closed = video("v2", "SPX2", 1000);
        // Only v2 gets the PRIVATE policy and take 2; v1 keeps what Env.recorded wrote.
        a.db.put("v2", "share_policy", Sharing.PRIVATE, "take", "2");
        assertEquals(WorkInfo.State.SUCCEEDED, upload("v1").getState());
        assertEquals(WorkInfo.State.SUCCEEDED, upload("v2").getState());
        uploaded("v1", 6 << 20);
        uploaded("v2", 1000);
        for (String id : new String[]{"v1", "v2"}) {
            Map<String, String> r = a.db.one(id);
            assertTrue(r.get("link").contains(r.get("remote")));
            JSONObject f = Sharing.call(DRIVE, Sharing.url(r.get("remote")) + "?fields=name,size,appProperties", "GET", null);
            JSONObject p = f.getJSONObject("appProperties");
            // The expected line joins the row's filename, total, id, generation 1, code, kind
            // packing, take and created time. The actual line joins the Drive name, size and
            // appProperties, so one comparison checks eight fields.
            assertEquals(Store.filename(r) + " " + r.get("total") + " " + id + " 1 " + r.get("code") + " packing " + r.get("take") + " " + r.get("created"),
                    f.getString("name") + " " + f.getString("size") + " " + p.getString("packingId") + " " + p.getString("recGeneration")
                            + " " + p.getString("code") + " " + p.getString("kind") + " " + p.getString("take") + " " + p.getString("created"));
            boolean wanted = id.equals("v1");
            assertEquals(wanted ? Sharing.PUBLIC : Sharing.PRIVATE, r.get("sharing"));
            // Sharing.readable is expected to be true only for v1, whose sharing is PUBLIC.
            assertEquals(wanted, Sharing.readable(Sharing.anyone(DRIVE, r.get("remote"))));
        }
        // Code SPX2 with take 2 gives SPX2_LAN_2.mp4.
        assertEquals("SPX2_LAN_2.mp4", Store.filename(a.db.one("v2")));
        // Both local files must be gone once their uploads succeed.
        assertFalse(open.exists() || closed.exists());
    }

    @Test public void aRowLeftUploadingSendsOnlyWhatItsDriveSessionLacks() throws Exception {
        byte[] bytes = Files.readAllBytes(video("v4", "SPX6", 6 << 20).toPath());
        // An earlier run opened the session and sent the first slice before the process ended.
        HttpURLConnection c = Upload.open("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable", "POST", DRIVE);
        c.setDoOutput(true);
        c.setRequestProperty("X-Upload-Content-Length", String.valueOf(bytes.length));
        try (OutputStream o = c.getOutputStream()) {
            o.write(new JSONObject().put("name", "SPX6.mp4").put("mimeType", "video/mp4")
                    .put("appProperties", new JSONObject().put("packingId", "v4")).toString().getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        String session = c.getHeaderField("Location");
        c = Upload.open(session, "PUT", DRIVE);
        c.setDoOutput(true);
        // Content-Range ends are inclusive, so the first slice is bytes 0 to SLICE-1 of the total.
        c.setRequestProperty("Content-Range", "bytes 0-" + (Upload.SLICE - 1) + "/" + bytes.length);
        try (OutputStream o = c.getOutputStream()) { o.write(bytes, 0, Upload.SLICE); }
        // In the resumable protocol, 308 means the range was kept and more bytes are expected.
        assertEquals(308, c.getResponseCode());
        // The row is left as an interrupted run leaves it: still uploading, with its session
        // stored.
        a.db.put("v4", "state", "Đang tải", "session", session);

        assertEquals(WorkInfo.State.SUCCEEDED, upload("v4").getState());
        uploaded("v4", bytes.length);
        // The remote id stored on the row must be the upload_id of the session opened above.
        assertTrue(session.endsWith("upload_id=" + a.db.one("v4").get("remote")));
        JSONArray files = Sharing.call(DRIVE, "https://www.googleapis.com/drive/v3/files?fields=files(size,md5Checksum)&q="
                + URLEncoder.encode("appProperties has { key='packingId' and value='v4' }", "UTF-8"), "GET", null).getJSONArray("files");
        // A single file tagged packingId v4 shows the job finished the old session rather than
        // opening a second one.
        assertEquals(1, files.length());
        // %032x zero-pads the MD5 to 32 hex digits. Matching the whole file's digest shows that
        // the hand-sent slice and the job's remainder joined correctly.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))),
                files.getJSONObject(0).getString("md5Checksum"));
    }

    @Test public void cloudVideosGoThroughTheCloudAndAHalfHeldOneSendsOnlyTheRest() throws Exception {
        // Cloud mode is switched on before c1 is written, so c1 is stored in the cloud.
        Commercial.p(a).edit().putBoolean("cloud_mode", true).commit();
        video("c1", "SPX3", 3000);
        assertEquals(WorkInfo.State.SUCCEEDED, upload("c1").getState());
        uploaded("c1", 3000);
        assertEquals("cloud", a.db.one("c1").get("storage"));

        // Relayed through the cloud, which already holds the first half from an earlier try; it
        // refuses a slice that does not start where its bytes end.
        System.setProperty("stubs.cloud.direct", "false");
        byte[] bytes = Files.readAllBytes(video("c2", "SPX4", 4000).toPath());
        // upload_start registers c2 with its full size of 4000 before any chunk is sent.
        new CloudClient.Session(a).call("upload_start", CloudClient.data("vid", "c2", "code", "SPX4", "size", 4000));
        HttpURLConnection c = (HttpURLConnection) new URL(CloudClient.BASE + "cloud_api.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-RecCam-Action", "chunk"); c.setRequestProperty("X-RecCam-Token", "user-token");
        c.setRequestProperty("X-RecCam-Video", "c2"); c.setRequestProperty("X-RecCam-Offset", "0");
        // Sends bytes 0 to 1999 at offset 0, so the cloud holds the first 2000.
        try (OutputStream o = c.getOutputStream()) { o.write(bytes, 0, 2000); }
        assertEquals(200, c.getResponseCode());
        assertEquals(WorkInfo.State.SUCCEEDED, upload("c2").getState());
        uploaded("c2", 4000);
        HttpURLConnection view = (HttpURLConnection) new URL(a.db.one("c2").get("link")).openConnection();
        view.setRequestProperty("X-RecCam-Token", "user-token");
        // The cloud refuses a chunk that does not start at its 2000 held bytes. Reading back all
        // 4000 bytes through the link therefore shows the job continued from offset 2000.
        try (InputStream in = view.getInputStream()) { assertTrue(Arrays.equals(bytes, in.readAllBytes())); }
    }

    @Test public void aFailedTryLeavesTheVideoWaitingForTheNext() throws Exception {
        // A quota of 10 is set below the 1000-byte video so that this try fails.
        System.setProperty("stubs.drive.quota", "10");
        File f = video("v3", "SPX5", 1000);
        WorkInfo w = upload("v3");
        // ENQUEUED after one attempt means the job asked WorkManager for a retry rather than
        // failing.
        assertEquals(WorkInfo.State.ENQUEUED, w.getState());
        assertEquals(1, w.getRunAttemptCount());
        // The row returns to waiting and its file stays on disk for the next try.
        assertEquals("Chờ tải", a.db.one("v3").get("state"));
        assertTrue(f.exists());
        System.clearProperty("stubs.drive.quota");
        // WorkManager's next try (KEEP holds the same job) finds Drive with room again.
        assertEquals(w.getId(), upload("v3").getId());
        uploaded("v3", 1000);
    }
}
