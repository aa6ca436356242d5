package vn.bririfen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Shared test steps: the stand-in servers, a signed-in user's preferences, and the app's views as a person sees them. */
final class Env {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the stand-ins with fresh data and runs WorkManager's jobs on the calling thread. */
    static void init() {
        // FileProvider keeps its roots per authority across tests, and each test has its own files folder.
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        // The app's statics outlive a test: an earlier test's account dialog, request or admin console.
        Commercial.busy = false;
        AccountUi.current = new java.lang.ref.WeakReference<>(null);
        AdminUi.lockActive();
        StubServer.start();
        StubServer.reset();
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setDefaultProcessName(app().getPackageName()).build());
    }

    /** The preferences a signed-in user has; never a lease, so the licence check still refuses. */
    static void signIn(String token, String email, boolean admin) {
        Commercial.p(app()).edit().putString("token", token).putString("email", email).putBoolean("admin", admin).commit();
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, as background calls post their answers back. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; screen:\n" + screen());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every window on screen, bottom first: the activity, then the dialogs in the order they opened. */
    static List<View> windows() {
        List<View> out = new ArrayList<>();
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name);
            if (v != null && v.getVisibility() == View.VISIBLE) out.add(v);
        }
        out.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        return out;
    }

    /** The visible views below v, v first. */
    static void views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    static List<View> views() {
        List<View> out = new ArrayList<>();
        for (View w : windows()) views(w, out);
        return out;
    }

    static void texts(View v, List<TextView> out) {
        List<View> all = new ArrayList<>();
        views(v, all);
        for (View t : all) if (t instanceof TextView) out.add((TextView) t);
    }

    static List<TextView> texts() {
        List<TextView> out = new ArrayList<>();
        for (View w : windows()) texts(w, out);
        return out;
    }

    /** The newest view whose content description starts with d (icon buttons, the bottom bar, the chart). */
    static View described(String d) { return described(d, false); }

    static View described(String d, boolean clickable) {
        View found = null;
        for (View v : views())
            if (v.getContentDescription() != null && v.getContentDescription().toString().startsWith(d) && (!clickable || v.isClickable())) found = v;
        assertNotNull("no view described \"" + d + "\"; screen:\n" + screen(), found);
        return found;
    }

    /** Taps the newest clickable view whose content description starts with d. */
    static void tap(String d) {
        described(d, true).performClick();
        idle();
    }

    /** The texts of the visible views (fields show their hint when empty), one a line. */
    static String screen() {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts()) {
            CharSequence s = t.getText().length() == 0 && t.getHint() != null ? t.getHint() : t.getText();
            if (s.length() > 0) b.append(s).append('\n');
        }
        return b.toString();
    }

    static boolean shows(String text) { return screen().contains(text); }

    /** The newest view showing exactly text, else the newest whose text or hint contains it. */
    static TextView find(String text) {
        TextView found = null, exact = null;
        for (TextView t : texts()) {
            if (t.getText().toString().equals(text)) exact = t;
            if (t.getText().toString().contains(text) || (t.getHint() != null && t.getHint().toString().contains(text))) found = t;
        }
        if (exact != null) return exact;
        assertNotNull("no view shows \"" + text + "\"; screen:\n" + screen(), found);
        return found;
    }

    /** Taps the view showing text, or the nearest clickable view around it. */
    static void click(String text) {
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void type(String hint, String value) {
        EditText e = null;
        for (TextView t : texts()) if (t instanceof EditText && t.getHint() != null && t.getHint().toString().contains(hint)) e = (EditText) t;
        assertNotNull("no field " + hint + "; screen:\n" + screen(), e);
        e.setText(value);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** A recording the camera app has finished, under files/videos, waiting to upload. */
    static File recorded(Store db, String id, String code, byte[] video) throws IOException {
        File f = new File(app().getFilesDir(), "videos/" + id + ".mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), video);
        db.add(id, code, f.getPath());
        db.put(id, "state", "Chờ tải");
        return f;
    }

    /** The row's upload-<id> jobs. */
    static List<WorkInfo> uploads(String id) throws Exception {
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("upload-" + id).get();
    }

    /** Lets the queued upload-<id> job run, off the main thread as workers run. */
    static void runUpload(String id) throws Exception {
        UUID job = uploads(id).get(0).getId();
        Thread t = new Thread(() -> WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(job));
        t.start();
        t.join();
    }

    /** Records, queues as the app does and uploads a video of size bytes. */
    static void upload(MainActivity a, String id, String code, int size) throws Exception {
        recorded(a.db, id, code, new byte[size]);
        a.enqueue(id);
        runUpload(id);
        assertEquals("Đã tải lên", a.db.one(id).get("state"));
    }
}
