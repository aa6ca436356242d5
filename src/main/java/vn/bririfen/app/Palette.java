/*
 * The app's colour themes. The index of the chosen one is stored as int "theme" in the
 * "appearance" preferences; MainActivity.chooseTheme writes it and every screen builder reads the
 * colours through get. Index 0, the dark navy theme, is the default and the fallback for an index
 * outside NAMES.
 */
package vn.bririfen.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class Palette {
    static final String[] NAMES = {"Xanh đêm (mặc định)", "Sáng", "Lục bảo tối"};
    private static final Palette[] ALL = {
            new Palette(0xfff1f5f9, 0xff94a3b8, 0xff15243a, 0xff2563eb, 0xff090e18, 0xff223a5c, false),
            new Palette(0xff0f172a, 0xff475569, 0xffffffff, 0xff2563eb, 0xffeef2f7, 0xffdbe6fb, true),
            new Palette(0xffecfdf5, 0xff9fb8ad, 0xff12291f, 0xff059669, 0xff07130e, 0xff1d4434, false)};

    final int ink, muted, panel, accent, surface, raised;
    final boolean light;

    private Palette(int ink, int muted, int panel, int accent, int surface, int raised, boolean light) {
        this.ink = ink; this.muted = muted; this.panel = panel; this.accent = accent;
        this.surface = surface; this.raised = raised; this.light = light;
    }

    static int index(Context c) {
        int i = c.getSharedPreferences("appearance", Context.MODE_PRIVATE).getInt("theme", 0);
        return i >= 0 && i < NAMES.length ? i : 0;
    }

    static Palette get(Context c) { return ALL[index(c)]; }

    /** A translucent rounded panel with a hairline edge, behind floating cards and the navigation. */
    Drawable glass(Context c) {
        float dp = c.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable();
        g.setColor((panel & 0x00ffffff) | 0xe6000000);
        g.setCornerRadius(22 * dp);
        g.setStroke(Math.max(1, Math.round(dp)), (muted & 0x00ffffff) | 0x33000000);
        return g;
    }
}
