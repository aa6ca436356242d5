/*
 * Uploads one recorded video, named by the "id" input, as a WorkManager job that MainActivity.enqueue
 * queues. Personal rows go to the signed-in Google Drive through a resumable upload, kept in the
 * row's session column, whose appProperties let SmartClean, Sharing and DriveSync recognise the
 * file later; cloud rows go through a CloudClient.Session, which may hand back a Drive session of
 * its own. Both paths send the file in slices through stream, which keeps sent, total, rate and
 * progress in the row so TurboUi can show them. Any failure puts the row back to "Chờ tải" and
 * asks WorkManager for a retry.
 */
package vn.bririfen.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Upload extends Worker {
    /**
     * 20 × 256 KiB, so every slice but the last is the multiple of 256 KiB that Drive asks for.
     */
    static final int SLICE = 5 * 1024 * 1024;
    /** The row id, read by CloudClient for its X-RecCam-Video header. */
    final String id;
    Store db;
    /** When and from which byte this run began sending, for the rate. */
    long began, from;

    public Upload(Context c, WorkerParameters p) {
        super(c, p);
        id = p.getInputData().getString("id");
    }

    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        try (Store store = new Store(c)) {
            db = store;
            Map<String, String> row = db.one(id);
            // "Đang tải" is accepted too: a run cut off by the process dying leaves it there and
            // retryAll queues it again.
            if (row == null || !("Chờ tải".equals(row.get("state")) || "Đang tải".equals(row.get("state"))))
                return Result.success();
            db.put(id, "state", "Đang tải", "updated", String.valueOf(System.currentTimeMillis()));
            File source = new File(row.get("path"));
            try {
                File file = Watermark.prepare(c, source);
                if (CloudClient.cloud(row)) cloud(c, row, file); else drive(c, row, file);
            } catch (Exception e) {
                db.put(id, "state", "Chờ tải", "rate", "0");
                return Result.retry();
            }
            // The row is already uploaded here, so a missing thumbnail or a file that cannot be
            // deleted does not undo it.
            Thumbs.save(c, id, source);
            Watermark.cleanup(source);
            return Result.success();
        }
    }

    /**
     * Opens a resumable Drive upload, sends the slices, then applies the row's share_policy and
     * stores the link. The extra appProperties carry what DriveSync needs to rebuild the row on
     * another install.
     */
    void drive(Context c, Map<String, String> row, File file) throws Exception {
        // Blocks up to 30 seconds for an access token, as Sharing.run does.
        String token = Tasks.await(Identity.getAuthorizationClient(c).authorize(MainActivity.request(c)), 30, TimeUnit.SECONDS).getAccessToken();
        if (token == null || token.isEmpty()) throw new IOException("Cần kết nối Drive");
        long size = file.length();
        JSONObject meta = new JSONObject().put("name", Store.filename(row)).put("mimeType", "video/mp4")
                .put("appProperties", new JSONObject().put("packingId", id).put("recGeneration", "1")
                        .put("code", row.get("code")).put("kind", row.get("kind"))
                        .put("take", row.get("take")).put("created", row.get("created")));
        // The row keeps its Drive session and, once Drive answers with it, the file's id, so a later
        // run sends only what Drive lacks and never sends a finished file again.
        String session = row.get("session"), remote = row.get("remote");
        if (remote == null || remote.isEmpty()) remote = null;
        long offset = -1;
        HttpURLConnection http;
        if (remote == null && session != null && !session.isEmpty()) {
            // An empty PUT asks what the session holds; one Drive no longer knows is dropped.
            http = open(session, "PUT", token);
            try {
                http.setDoOutput(true);
                http.setFixedLengthStreamingMode(0);
                http.setRequestProperty("Content-Range", "bytes */" + size);
                http.getOutputStream().close();
                int status = http.getResponseCode();
                if (status == 200 || status == 201) remote = read(http).getString("id");
                else if (status == 308) offset = held(http);
                else if (status != 404 && status != 410) throw new IOException("Drive HTTP " + status);
            } finally { http.disconnect(); }
        }
        if (remote == null && offset < 0) {
            http = open("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable", "POST", token);
            try {
                byte[] body = meta.toString().getBytes("UTF-8");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                http.setRequestProperty("X-Upload-Content-Type", "video/mp4");
                http.setRequestProperty("X-Upload-Content-Length", String.valueOf(size));
                http.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = http.getOutputStream()) { out.write(body); }
                int status = http.getResponseCode();
                session = http.getHeaderField("Location");
                if (status != 200 || session == null) throw new IOException("Drive HTTP " + status);
            } finally { http.disconnect(); }
            db.put(id, "session", session);
            offset = 0;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            while (remote == null) {
                int length = (int) Math.min(SLICE, size - offset);
                http = open(session, "PUT", token);
                try {
                    http.setRequestProperty("Content-Type", "video/mp4");
                    http.setRequestProperty("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + size);
                    stream(http, in, offset, length, size);
                    int status = http.getResponseCode();
                    if (status == 200 || status == 201) remote = read(http).getString("id");
                    else if (status != 308) throw new IOException("Drive HTTP " + status);
                    else {
                        // A reply that does not move forward would loop, so it fails the try.
                        long next = held(http);
                        if (next <= offset) throw new IOException("Drive không nhận phần video");
                        offset = next;
                    }
                } finally { http.disconnect(); }
            }
        }
        db.put(id, "remote", remote);
        // "public" opens the link, "private" closes it, and legacy or manual rows are only checked.
        // A failure here leaves the file uploaded with sharing "error", which "Kiểm tra quyền xem"
        // sets right later, and the link that DriveSync gives imported rows.
        String policy = row.get("share_policy"), sharing, link;
        try {
            sharing = Sharing.change(token, id, remote,
                    Sharing.PUBLIC.equals(policy) ? Boolean.TRUE : Sharing.PRIVATE.equals(policy) ? Boolean.FALSE : null);
            link = Sharing.link(token, remote);
        } catch (Exception e) {
            sharing = "error";
            link = "https://drive.google.com/file/d/" + remote + "/view";
        }
        db.put(id, "state", "Đã tải lên", "progress", "100", "link", link, "sharing", sharing);
    }

    /** The bytes a 308 says Drive holds: Range "bytes=0-N", or none without it. */
    static long held(HttpURLConnection http) {
        String range = http.getHeaderField("Range");
        return range == null ? 0 : Long.parseLong(range.substring(range.indexOf('-') + 1)) + 1;
    }

    /**
     * upload_start answers the bytes the cloud already holds and, where the cloud sends straight
     * to Drive, that Drive session; upload_finish answers the stored row.
     */
    void cloud(Context c, Map<String, String> row, File file) throws Exception {
        CloudClient.Session session = new CloudClient.Session(c);
        long size = file.length();
        JSONObject start = session.call("upload_start", CloudClient.data("vid", id, "name", Store.filename(row),
                "size", size, "code", row.get("code"), "kind", row.get("kind"),
                "take", Integer.parseInt(row.get("take")), "created", Long.parseLong(row.get("created")),
                "share_policy", row.get("share_policy")));
        long offset = start.optLong("offset");
        String resumable = start.optString("resumable", "");
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            while (offset < size) {
                int length = (int) Math.min(SLICE, size - offset);
                long next;
                if (!resumable.isEmpty()) {
                    session.directChunk(resumable, this, in, offset, length, size);
                    next = offset + length;
                } else next = session.chunk(this, in, offset, length, size).getLong("offset");
                if (next <= offset) throw new IOException("Cloud không nhận phần video");
                offset = next;
            }
        }
        JSONObject video = session.call("upload_finish", CloudClient.data("vid", id)).getJSONObject("video");
        db.importCloud(video, session.email);
    }

    /**
     * Writes exactly length bytes of file from offset as the request body, recording progress in
     * the row at most twice a second and once at the end of the slice.
     */
    void stream(HttpURLConnection http, RandomAccessFile file, long offset, int length, long size) throws IOException {
        http.setDoOutput(true);
        http.setFixedLengthStreamingMode(length);
        if (began == 0) { began = System.currentTimeMillis(); from = offset; }
        file.seek(offset);
        byte[] buffer = new byte[65536];
        long shown = 0;
        try (OutputStream out = http.getOutputStream()) {
            for (int done = 0; done < length; ) {
                int n = file.read(buffer, 0, Math.min(buffer.length, length - done));
                if (n < 0) throw new EOFException();
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - shown >= 500 || done == length) {
                    shown = now;
                    long sent = offset + done;
                    // progress stays below 100 until the row is marked uploaded.
                    db.put(id, "sent", String.valueOf(sent), "total", String.valueOf(size),
                            "rate", String.valueOf((sent - from) * 1000 / Math.max(1, now - began)),
                            "updated", String.valueOf(now), "progress", String.valueOf(Math.min(99, sent * 100 / size)));
                }
            }
        }
    }

    static HttpURLConnection open(String url, String method, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(20000); http.setReadTimeout(100000); http.setInstanceFollowRedirects(false);
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + token);
        return http;
    }

    static JSONObject read(HttpURLConnection http) throws Exception {
        try (InputStream in = http.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) bytes.write(b, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }
}
