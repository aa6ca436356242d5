package vn.bririfen.app;

import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

/**
 * Appends an upload status line and a thin progress bar to a video card from a row map of the kind
 * Store returns, using MainActivity's label, append, colour and dp helpers.
 */
final class TurboUi {
    static long num(Map<String, String> v, String k) {
        // A missing or non-numeric value counts as 0.
        try { return Long.parseLong(v.get(k)); } catch (Exception e) { return 0; }
    }
    static String mb(long b) { return String.format(Locale.US, "%.1f MB", b / 1_048_576d); }
    /**
     * For example, 125 seconds gives "2p 5s" and 45 gives "45s".
     */
    static String eta(long s) { return (s >= 60 ? (s / 60) + "p " + (s % 60) : String.valueOf(s)) + "s"; }

    static void add(MainActivity a, LinearLayout card, Map<String, String> v) {
        String state = v.get("state");
        // Speed and time left are shown only while the state is "Đang tải" and the row was updated
        // within the last 90 seconds, so a stalled upload loses its live figures.
        boolean live = "Đang tải".equals(state) && System.currentTimeMillis() - num(v, "updated") < 90_000;
        long sent = num(v, "sent"), tot = num(v, "total"), rate = num(v, "rate");
        // Progress is clamped to 0..99, so the bar never reads full here.
        int p = (int) Math.max(0, Math.min(99, num(v, "progress")));
        String t = state + " · " + p + "%";
        if (tot > 0) t += " · " + mb(sent) + " / " + mb(tot);
        if (live && rate > 0 && tot > sent)
            t += "\n" + String.format(Locale.US, "%.2f MB/s", rate / 1_048_576d)
                    + " · Còn ~" + eta((tot - sent + rate - 1) / rate);
        else if (live) t += " · Đang đo tốc độ";
        TextView text = a.label(t, 11, a.muted, false);
        a.append(card, text, 2);
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(p);
        bar.setProgressTintList(ColorStateList.valueOf(a.blue));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(-1, a.dp(5)); lp.bottomMargin = a.dp(6);
        card.addView(bar, lp);
    }
}
