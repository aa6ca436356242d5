/*
 * Creates and shows JPEG thumbnails cached per video id in a thumbs folder under the app's files
 * directory. save grabs a frame near the start of the video, shrinks it so its longer side is at
 * most 320 px, and writes it through a temporary file that is then renamed. load shows the cached
 * image, or a stock play icon when there is none. save does blocking media and file work.
 */
package vn.bririfen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

final class Thumbs {
    static File file(Context c, String id) {
        return new File(new File(c.getFilesDir(), "thumbs"), id + ".jpg");
    }

    static void save(Context c, String id, File video) {
        File out = file(c, id);
        // An existing thumbnail is never regenerated; the file must be deleted for save to rebuild
        // it.
        if (out.exists()) return;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        Bitmap src = null, scaled = null; File tmp = null;
        try {
            r.setDataSource(video.getAbsolutePath());
            // From API 27 the retriever returns an already scaled frame; older devices decode the
            // full frame and rely on the scaling below.
            src = Build.VERSION.SDK_INT >= 27
                    ? r.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 180)
                    : r.getFrameAtTime(0);
            if (src == null) return;
            // A 1920x1080 frame gives k = 1/6 and becomes 320x180. Frames already within 320 px
            // keep k = 1, and Math.max(1, …) keeps both sides at least 1 px.
            float k = Math.min(1f, 320f / Math.max(src.getWidth(), src.getHeight()));
            scaled = Bitmap.createScaledBitmap(src, Math.max(1, (int)(src.getWidth() * k)),
                    Math.max(1, (int)(src.getHeight() * k)), true);
            out.getParentFile().mkdirs();
            // Writing to a temp file and renaming it means load never decodes a half-written JPEG.
            tmp = new File(out.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 78, fos);
            }
            tmp.renameTo(out);
        } catch (Exception ignored) {
        } finally {
            // After a successful rename the temp file is gone. On any failure the leftover temp
            // file is removed, and the swallowed exception simply leaves no thumbnail.
            if (tmp != null) tmp.delete();
            // createScaledBitmap can return the source itself when the size is unchanged, so the
            // check avoids recycling the same bitmap twice.
            if (scaled != null && scaled != src) scaled.recycle();
            if (src != null) src.recycle();
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    static void load(Context c, String id, ImageView target) {
        File f = file(c, id);
        Bitmap bmp = f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        if (bmp != null) { target.setImageBitmap(bmp); return; }
        target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        target.setImageResource(android.R.drawable.ic_media_play);
        target.setContentDescription("Chưa có ảnh thu nhỏ");
    }
}
