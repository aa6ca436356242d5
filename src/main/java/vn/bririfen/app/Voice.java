package vn.bririfen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

/**
 * Plays short recorded voice prompts for recording events. KEYS, LABELS and IDS are parallel
 * arrays sharing one index, and KEYS also names the per-prompt preference switches. Only one
 * MediaPlayer is held at a time.
 */
final class Voice {
    static final String[] KEYS = {
        "start","return","end","duplicate","replay","pause","resume","error"
    }, LABELS = {
        "Bắt đầu quay","Quay trả hàng","Kết thúc quay",
        "Trùng mã","Quay lại","Tạm dừng","Tiếp tục","Lỗi tải lên"
    };
    static final int[] IDS = {
        R.raw.voice_start, R.raw.voice_return, R.raw.voice_end,
        R.raw.voice_duplicate, R.raw.voice_replay, R.raw.voice_pause,
        R.raw.voice_resume, R.raw.voice_error
    };
    final Context c; MediaPlayer player; boolean ready = true;
    Voice(Context c) { this.c = c; }
    void say(String s) {
        // Maps message text to a prompt index using substring checks in a fixed order, where the
        // first match wins. For example, text containing both "trả hàng" and "Lỗi" plays the
        // return prompt. Text that matches nothing plays the start prompt.
        int i = s.contains("trả hàng") ? 1 : s.contains("trùng") || s.contains("Trùng")
                || s.contains("tồn tại") ? 3 : s.equals("Quay lại") ? 4 : s.contains("Lỗi") ? 7
                : s.contains("Tạm dừng") ? 5 : s.contains("Tiếp tục") ? 6
                : s.contains("kết thúc") || s.contains("xong") ? 2 : 0;
        // Messages beginning with "Ba," play nothing.
        if (!s.startsWith("Ba,")) play(i, false);
    }
    void play(int i, boolean force) {
        SharedPreferences p = AutoCamera.prefs(c);
        // force bypasses the master switch and the per-prompt switch; the volume preference still
        // applies.
        if (!force && (!p.getBoolean("voice", true) || !p.getBoolean("voice_" + KEYS[i], true))) return;
        // The previous prompt is released first, so a new prompt cuts off the old one.
        close();
        try {
            player = MediaPlayer.create(c, IDS[i]); if (player == null) return;
            float v = p.getInt("volume", 100) / 100f; player.setVolume(v, v);
            // The player is released only if it is still the current one, so a late completion
            // cannot release a newer player.
            player.setOnCompletionListener(m -> { if (player == m) close(); });
            player.start();
        } catch (Exception e) { close(); }
    }
    void close() { if (player != null) { player.release(); player = null; } }
}
