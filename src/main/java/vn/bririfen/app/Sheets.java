/*
 * Builds bottom-sheet dialogs in code. A Sheet holds a Dialog whose scrolling vertical body starts
 * with a handle bar, a bold title and optional detail text; callers add buttons and then call
 * show. choose, confirm and number are built on it, and each reports the user's pick through a
 * Runnable or the Choice callback after dismissing the dialog. Colors come from Palette, and sizes
 * are given in dp and converted by dp.
 */
package vn.bririfen.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Sheets {
    /**
     * Converts dp to pixels by screen density and rounds the result; for example, 20 dp at density
     * 2.75 gives 55 px.
     */
    static int dp(Activity activity, int value) {
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    static GradientDrawable bg(Activity activity, int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(activity, radius));
        return shape;
    }

    /**
     * Adds 8 dp of padding above and below, which also gives button labels their vertical spacing.
     */
    static TextView text(Activity activity, String value, int size, int color) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        return label;
    }

    /**
     * Each button dismisses the sheet and then passes its own index; value is a per-iteration
     * copy, so every lambda keeps its own number. The close button dismisses without calling
     * selected.
     */
    static void choose(Activity activity, String title, String detail, String[] choices, Choice selected) {
        Sheet sheet = new Sheet(activity, title, detail);
        for (int index = 0; index < choices.length; index++) {
            int value = index;
            sheet.button(choices[index], false, () -> { sheet.d.dismiss(); selected.accept(value); });
        }
        sheet.button("Đóng", false, sheet.d::dismiss);
        sheet.show();
    }

    static void confirm(Activity activity, String title, String detail, String yes, String no, Runnable accept, Runnable cancel) {
        Sheet sheet = new Sheet(activity, title, detail);
        // A one-element array lets the lambdas share a mutable flag.
        boolean[] done = {false};
        // Dismissing the sheet without approving counts as cancelling
        sheet.d.setOnDismissListener((d) -> { if (!done[0]) cancel.run(); });
        // done is set before dismiss, so the dismiss listener sees the approval and does not also
        // run cancel.
        sheet.button(yes, true, () -> { done[0] = true; sheet.d.dismiss(); accept.run(); });
        // This button only dismisses, so cancel runs through the dismiss listener, just as it does
        // when the sheet is closed any other way.
        sheet.button(no, false, sheet.d::dismiss);
        sheet.show();
    }

    /**
     * save runs only with a value in min..max inclusive. Empty or non-numeric text makes parseInt
     * throw, and an out-of-range value fails the check; either way the field shows an error and
     * the sheet stays open.
     */
    static void number(Activity activity, String title, int current, int min, int max, Choice save) {
        Sheet sheet = new Sheet(activity, title, "Giá trị từ " + min + " đến " + max);
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setTextColor(sheet.p.ink);
        field.setText(String.valueOf(current));
        sheet.body.addView(field);
        sheet.button("Lưu", true, () -> {
            try {
                int next = Integer.parseInt(field.getText().toString());
                if (next < min || next > max) throw new Exception();
                sheet.d.dismiss(); save.accept(next);
            } catch (Exception e) { field.setError("Nhập từ " + min + " đến " + max); }
        });
        sheet.button("Hủy", false, sheet.d::dismiss);
        sheet.show();
    }

    interface Choice { void accept(int value); }

    /**
     * Owns one dialog; buttons are added to body in call order below the heading.
     */
    static class Sheet {
        final Activity a;
        final Palette p;
        final Dialog d;
        final ScrollView scroll;
        final LinearLayout body;
        /**
         * The dialog's title bar is removed, and the content is wrapped in a scroll view so a tall
         * body can scroll. An empty detail adds no text line.
         */
        Sheet(Activity activity, String title, String detail) {
            this.a = activity;
            p = Palette.get(activity);
            d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            scroll = new ScrollView(activity);
            body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 20));
            body.setBackground(bg(activity, p.panel, 28));
            scroll.addView(body);
            View handle = new View(activity);
            handle.setBackground(bg(activity, p.muted, 4));
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 4));
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(handle, handleParams);
            TextView heading = text(activity, title, 23, p.ink);
            heading.setTypeface(null, Typeface.BOLD);
            body.addView(heading);
            if (!detail.isEmpty()) body.addView(text(activity, detail, 15, p.muted));
            d.setContentView(scroll);
        }
        /**
         * -1 is MATCH_PARENT, so each button spans the full width at 50 dp tall with 8 dp above
         * it. Primary buttons use the accent color with white text.
         */
        void button(String label, boolean primary, Runnable action) {
            TextView button = text(a, label, 16, primary ? Color.WHITE : p.ink);
            button.setGravity(Gravity.CENTER);
            button.setBackground(bg(a, primary ? p.accent : p.raised, 16));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(a, 50));
            params.topMargin = dp(a, 8);
            body.addView(button, params);
            button.setOnClickListener((v) -> action.run());
        }
        /**
         * Window styling is applied after d.show(). The sheet is full width, wraps its height,
         * sits at the bottom, and has a transparent window background so only the body's rounded
         * shape shows. On Android 12 and later, when cross-window blur is enabled, the backdrop
         * gets a 22 dp blur and the dim drops from 0.55 to 0.22.
         */
        void show() {
            d.show();
            Window window = d.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(-1, -2);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.55f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    WindowManager manager = a.getSystemService(WindowManager.class);
                    if (manager != null && manager.isCrossWindowBlurEnabled()) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                        WindowManager.LayoutParams attrs = window.getAttributes();
                        attrs.setBlurBehindRadius(dp(a, 22));
                        window.setAttributes(attrs);
                        window.setDimAmount(0.22f);
                    }
                }
                // The body starts 24 dp lower and partly transparent, then slides up and fades in
                // over 180 ms.
                body.setTranslationY(dp(a, 24));
                body.setAlpha(0.7f);
                body.animate().translationY(0).alpha(1).setDuration(180).start();
                // Cap the sheet at 80% of the screen height once it has been laid out
                body.post(() -> {
                    // For example, on a 2400 px tall screen the window is capped at 1920 px and
                    // the scroll view scrolls the rest. The isShowing check skips this if the
                    // sheet was closed first.
                    if (d.isShowing() && body.getHeight() > a.getResources()
                            .getDisplayMetrics().heightPixels * 0.8) {
                        window.setLayout(-1, (int) (a.getResources()
                                .getDisplayMetrics().heightPixels * 0.8));
                    }
                });
            }
        }
    }
}
