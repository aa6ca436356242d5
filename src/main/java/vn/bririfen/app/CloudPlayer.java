/*
 * Plays one cloud video, chosen by the id extra, streaming it from the backend's view endpoint
 * with the session token and device id sent as request headers. onCreate builds the layout first
 * and then checks the stored row and the account; any failure shows its message and finishes the
 * activity. FLAG_SECURE keeps the window out of screenshots and non-secure displays.
 */
package vn.bririfen.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

public class CloudPlayer extends Activity {
    VideoView video;
    CloudClient.Session session;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Palette p = Palette.get(this);
        root.setBackgroundColor(p.surface);
        TextView header = Sheets.text(this, "‹ Quay lại · RecCam Cloud", 18, p.ink);
        root.addView(header);
        header.setOnClickListener(v -> finish());
        video = new VideoView(this);
        // Height 0 with weight 1 lets the video fill all space below the header.
        root.addView(video, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        try {
            session = new CloudClient.Session(this);
            String id = getIntent().getStringExtra("id");
            Map<String, String> row;
            // The store is closed right after one row is read; a null row fails the cloud() test
            // below.
            try (Store db = new Store(this)) { row = db.one(id); }
            // Only cloud rows whose state is the label trash() writes on restore can play, so
            // trashed rows stop here.
            if (!CloudClient.cloud(row) || !"Đã tải lên".equals(row.get("state"))) {
                throw new Exception("Video không sẵn sàng");
            }
            CloudClient.checkRow(this, row);
            // Tests the owner against the Session's copied email as well as the live email read by
            // checkRow.
            if (!session.email.equals(row.get("cloud_owner"))) throw new Exception("Video thuộc tài khoản khác");
            Map<String, String> headers = new HashMap<>();
            headers.put("X-RecCam-Token", session.token);
            headers.put("X-RecCam-Device", session.device);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(video);
            video.setMediaController(controller);
            video.setOnPreparedListener(mp -> video.start());
            // Returning true marks the error handled, so the platform's default error dialog is
            // not shown.
            video.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(this, "Không phát được video Cloud. Kiểm tra kết nối.",
                        Toast.LENGTH_LONG).show();
                return true;
            });
            // The id is URL-encoded into the query, while the credentials travel only in headers.
            video.setVideoURI(Uri.parse(CloudClient.BASE + "cloud_view.php?vid=" + Uri.encode(id)), headers);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override protected void onPause() {
        if (video != null) video.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (video != null) video.stopPlayback();
        super.onDestroy();
    }
}
