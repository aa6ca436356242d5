/*
 * Builds the storage screens: a sheet choosing between personal Drive and the cloud, a background
 * sync of cloud history, the storage menu, and the launch of the cloud player. Network calls run
 * on plain threads and come back through runOnUiThread, where each callback first checks that the
 * sheet or activity still exists. Choosing the cloud writes cloud_mode into Commercial's
 * preferences, which CloudClient.selected() reads to decide where new videos go.
 */
package vn.bririfen.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

final class CloudUi {
    /**
     * The sheet appears at once with a loading line and fixed buttons. A status call then replaces
     * that line with a quota card, or on failure rewrites the loading text.
     */
    static void open(MainActivity host) {
        Sheets.Sheet sheet = new Sheets.Sheet(host, "Không gian lưu trữ",
                "Lựa chọn riêng cho từng video mới. Video cũ và đang chờ tải giữ nguyên nơi lưu. "
                        + "RecCam Cloud lưu video trên Drive chủ sở hữu; chủ sở hữu có thể truy cập video. "
                        + "Mặc định người có link có thể xem.");
        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        sheet.body.addView(panel);
        TextView loading = Sheets.text(host, "Đang kiểm tra quyền RecCam Cloud…", 14, sheet.p.muted);
        panel.addView(loading);
        sheet.button("Drive cá nhân · " + (CloudClient.selected(host) ? "Chọn" : "Đang dùng"),
                !CloudClient.selected(host), () -> {
            Commercial.p(host).edit().putBoolean("cloud_mode", false).apply();
            sheet.d.dismiss();
            host.settingsHub();
            host.toast("Video mới sẽ lưu Drive cá nhân");
        });
        sheet.button("Kết nối Google Drive cá nhân", false, () -> {
            sheet.d.dismiss();
            host.driveMenu();
        });
        sheet.button("Đóng", false, sheet.d::dismiss);
        sheet.show();
        new Thread(() -> {
            try {
                CloudClient.Session session = new CloudClient.Session(host);
                JSONObject reply = session.call("status", new JSONObject());
                host.runOnUiThread(() -> {
                    // The reply can arrive after the sheet was dismissed or the activity began
                    // finishing; nothing is drawn then.
                    if (!sheet.d.isShowing() || host.isFinishing()) return;
                    panel.removeAllViews();
                    LinearLayout card = new LinearLayout(host);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setPadding(host.dp(14), host.dp(10), host.dp(14), host.dp(14));
                    card.setBackground(Sheets.bg(host, sheet.p.raised, 20));
                    panel.addView(card);
                    TextView title = Sheets.text(host, "RecCam Cloud", 22, sheet.p.ink);
                    title.setTypeface(null, Typeface.BOLD);
                    card.addView(title);
                    boolean enabled = reply.optBoolean("enabled");
                    boolean granted = reply.optBoolean("granted");
                    // enabled takes precedence; the middle label applies only when access was
                    // granted but is not enabled.
                    String status = enabled ? "Đã được cấp quyền"
                            : granted ? "Tạm dừng / hết hạn" : "Chưa được Admin cấp quyền";
                    card.addView(Sheets.text(host, status, 14,
                            enabled ? sheet.p.accent : sheet.p.muted));
                    // Usage details appear whenever access was granted, even when it is not
                    // currently enabled.
                    if (granted) {
                        long used = reply.optLong("used");
                        long quota = reply.optLong("quota");
                        card.addView(Sheets.text(host, CloudClient.gib(used) + " / "
                                + CloudClient.gib(quota), 23, sheet.p.ink));
                        ProgressBar bar = new ProgressBar(host, null,
                                android.R.attr.progressBarStyleHorizontal);
                        bar.setMax(100);
                        // Capped at 100 and fixed at 0 for a zero quota to avoid dividing by zero;
                        // 3 GiB used of 4 GiB gives 75.
                        bar.setProgress(quota == 0 ? 0
                                : (int) Math.min(100, used * 100d / quota));
                        bar.setProgressTintList(ColorStateList.valueOf(sheet.p.accent));
                        card.addView(bar);
                        // The warning line appears from 80 percent of a non-zero quota, e.g. from
                        // 3.2 GiB used of 4 GiB.
                        card.addView(Sheets.text(host, "Hạn: "
                                + CloudClient.date(reply.optLong("expires")) + "\nTự dọn: "
                                + (reply.optInt("retention") == 0 ? "Tắt"
                                : reply.optInt("retention") + " ngày")
                                + (quota > 0 && used >= quota * .80
                                ? "\nDung lượng sắp đầy / đã đầy" : ""), 14, sheet.p.muted));
                    }
                    TextView use = Sheets.text(host, CloudClient.selected(host)
                            ? "✓ Đang chọn RecCam Cloud" : "Sử dụng RecCam Cloud", 16,
                            enabled ? android.graphics.Color.WHITE : sheet.p.muted);
                    use.setGravity(Gravity.CENTER);
                    use.setBackground(Sheets.bg(host, enabled ? sheet.p.accent
                            : sheet.p.panel, 15));
                    card.addView(use, new LinearLayout.LayoutParams(-1, host.dp(50)));
                    // The cloud button responds only when enabled is true; granted alone is not
                    // enough.
                    use.setEnabled(enabled);
                    use.setOnClickListener(v -> {
                        try {
                            // Re-checks the Session taken when the sheet loaded, so a sign-out or
                            // account switch while the sheet was open blocks the switch to cloud.
                            session.check();
                            Commercial.p(host).edit().putBoolean("cloud_mode", true).apply();
                            sheet.d.dismiss();
                            host.settingsHub();
                            host.toast("Video mới sẽ lưu RecCam Cloud");
                            // Pending uploads are retried right after the mode changes.
                            host.retryAll();
                        } catch (Exception e) { host.toast(e.getMessage()); }
                    });
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    // Only the loading line changes on failure; the personal Drive buttons stay
                    // usable.
                    if (sheet.d.isShowing())
                        loading.setText("Không kiểm tra được Cloud. Drive cá nhân vẫn dùng bình thường.\n"
                                + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Runs Session.sync off the UI thread and, on success, resets lastRender before redrawing the
     * list and dashboard. Any failure, including an import stopped partway by an account change,
     * shows only the error message.
     */
    static void sync(MainActivity host) {
        host.toast("Đang đồng bộ RecCam Cloud…");
        new Thread(() -> {
            try {
                int imported = new CloudClient.Session(host).sync(host.db);
                host.runOnUiThread(() -> {
                    host.toast("Đã đồng bộ " + imported + " video Cloud");
                    host.lastRender = "";
                    host.render();
                    host.refreshDashboard();
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> host.toast("Cloud: " + e.getMessage()));
            }
        }).start();
    }

    static void menu(MainActivity host) {
        Sheets.choose(host, "Không gian lưu trữ",
                CloudClient.selected(host) ? "Đang dùng RecCam Cloud" : "Đang dùng Drive cá nhân",
                new String[]{"Chọn nơi lưu trữ", "Kết nối Google Drive cá nhân",
                        "Đồng bộ lịch sử Drive cá nhân", "Đồng bộ lịch sử RecCam Cloud",
                        "Tải lại video đang chờ", "Quyền chia sẻ video",
                        "Dung lượng Drive cá nhân", "Mua / gia hạn Cloud"}, which -> {
                    // Index 5, sharing permissions, is handled by the default branch.
                    switch (which) {
                        case 0: open(host); break;
                        case 1: host.driveMenu(); break;
                        case 2: host.syncDrive(); break;
                        case 3: sync(host); break;
                        case 4: host.retryAll(); host.toast("Đã yêu cầu tải lại"); break;
                        case 6: DriveQuotaUi.open(host); break;
                        case 7: BusinessUi.open(host); break;
                        default: Sharing.settings(host); break;
                    }
                });
    }

    /**
     * Checks ownership before launching; CloudPlayer reads the row again by id and repeats its own
     * checks.
     */
    static void view(MainActivity host, Map<String, String> row) {
        try {
            CloudClient.checkRow(host, row);
            Intent intent = new Intent(host, CloudPlayer.class);
            intent.putExtra("id", row.get("id"));
            host.startActivity(intent);
        } catch (Exception e) { host.toast(e.getMessage()); }
    }
}
