/*
 * Burns a text overlay into an already recorded video using the per-video settings saved beside
 * it. settings gathers the current preferences and the recording's row values into a JSON object,
 * and snapshot writes that object next to the video. Later, prepare reads the JSON back, builds
 * the overlay text with text, and runs a Media3 Transformer on the main looper while the calling
 * thread waits. The result goes to a temporary file, which is renamed to the stamped path only
 * after a non-empty export. cleanup removes every file derived from a source, and the source
 * itself.
 */
package vn.bririfen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.common.OverlaySettings;
import androidx.media3.effect.TextOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Đóng dấu sau ghi: mỗi video dùng cấu hình JSON lưu kèm file.
 * Kết quả được ghi ra file tạm rồi đổi tên; file gốc không bao giờ bị ghi đè.
 */
final class Watermark {
    /**
     * Every derived file is named by appending a suffix to the source path, so each video keeps
     * its own config and stamped output.
     */
    static File config(File source) { return new File(source.getPath()+".stamp.json"); }
    static File output(File source) { return new File(source.getPath()+".stamp.mp4"); }
    /**
     * A missing preference means "off", so nothing is stamped until a mode is chosen.
     */
    static String mode(Context context){return AutoCamera.prefs(context).getString("wm_mode","off");}
    static boolean wantsLive(Context c){String m=mode(c);return "auto".equals(m)||"live".equals(m);}

    /**
     * Toggles default to on only for code, date and kind. The device time zone is captured at
     * snapshot time, so rendering later shows the same clock. A row key that is absent is not
     * added, because JSONObject.put with a null value removes the name, and text then reads it as
     * an empty string.
     */
    static JSONObject settings(Context c, Map<String,String> row) throws Exception {
        SharedPreferences p = AutoCamera.prefs(c); JSONObject o=new JSONObject();
        for (String k : new String[]{"code","date","kind","shop","take","staff"}) o.put(k,p.getBoolean("wm_"+k,k.equals("code")||k.equals("date")||k.equals("kind")));
        o.put("brand",p.getBoolean("wm_brand",false)); o.put("shopText",p.getString("wm_shop_text",""));
        o.put("staffText",p.getString("wm_staff_text","")); o.put("position",p.getInt("wm_position",2)); o.put("size",p.getInt("wm_size",24));
        o.put("opacity",p.getInt("wm_opacity",80)); o.put("zone",TimeZone.getDefault().getID());
        for (String k : new String[]{"code","kind","take","created"}) o.put("row_"+k,row.get(k)); return o;
    }

    /** Ghi cấu hình dấu ra file JSON và đồng bộ xuống đĩa. */
    static void snapshot(File source, JSONObject o) throws Exception {
        try (FileOutputStream output=new FileOutputStream(config(source))) {
            output.write(o.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
        }
    }

    /**
     * The parameter us is media time in microseconds. The date line adds us/1000 milliseconds to
     * row_created: row_created 1000000 with us 2500000 gives 1002500 ms. Negative times are
     * clamped to 0. With every toggle off the result is empty, which prepare treats as "no stamp
     * needed".
     */
    static String text(JSONObject o,long us){
        ArrayList<String> lines=new ArrayList<>();
        if(o.optBoolean("brand")) lines.add("RecCam");
        if(o.optBoolean("shop")&&!o.optString("shopText").trim().isEmpty()) lines.add(o.optString("shopText"));
        if(o.optBoolean("code")) lines.add(o.optString("row_code"));
        if(o.optBoolean("date")){SimpleDateFormat f=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone(o.optString("zone"))); lines.add(f.format(new Date(o.optLong("row_created")+Math.max(0,us)/1000)));}
        if(o.optBoolean("kind")) lines.add("return".equals(o.optString("row_kind"))?"TRẢ HÀNG":"ĐÓNG HÀNG");
        if(o.optBoolean("take")) lines.add("LẦN "+o.optString("row_take"));
        if(o.optBoolean("staff")&&!o.optString("staffText").trim().isEmpty()) lines.add("NV: "+o.optString("staffText"));
        return TextUtils.join("\n",lines);
    }

    /** Trả file video đã đóng dấu, hoặc file gốc nếu không cần dấu. Lỗi không làm thay đổi file gốc. */
    static File prepare(Context context, File source) throws Exception {
        // A missing config means the video was never meant to be stamped. A non-empty stamped file
        // from an earlier call is reused rather than rendered again.
        File config=config(source), result=output(source);
        if(!config.isFile()) return source;
        if(result.isFile()&&result.length()>0) return result;
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        try(InputStream input=new FileInputStream(config)){byte[] data=new byte[4096];int n;while((n=input.read(data))!=-1)buffer.write(data,0,n);}
        JSONObject render=new JSONObject(buffer.toString("UTF-8")); if(text(render,0).isEmpty()) return source;
        // A leftover temporary file from a failed run would otherwise be mixed into the new
        // export.
        File temporary=new File(source.getPath()+".stamp.tmp.mp4"); if(temporary.exists()&&!temporary.delete())throw new IOException("Không xóa được file dấu tạm");
        // Requires twice the source size plus 64 MiB free. A 100 MB source needs about 264 MB.
        if(source.getParentFile().getUsableSpace()<source.length()*2+64L*1024*1024)throw new IOException("Không đủ dung lượng đóng dấu");
        int position=render.optInt("position",2);
        // Positions map to 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right: even numbers
        // anchor left (x=-1), and values below 2 anchor top (y=1). Opacity 80 becomes an alpha of
        // 0.8, clamped to the range 0.2 to 1.
        float x=position%2==0?-1:1,y=position<2?1:-1;
        OverlaySettings settings=new androidx.media3.effect.StaticOverlaySettings.Builder().setOverlayFrameAnchor(x,y)
            .setBackgroundFrameAnchor(x*.95f,y*.95f).setAlphaScale(Math.max(.2f,Math.min(1,render.optInt("opacity",80)/100f))).build();
        // Text is rebuilt at most once per second of video time; long lines wrap at 32 characters.
        TextOverlay overlay=new TextOverlay(){private long last=-1;private SpannableString cached;@Override public SpannableString getText(long us){
            long second=Math.max(0,us)/1_000_000; if(cached!=null&&last==second)return cached; last=second; String value=text(render,us);
            // A 70-character line becomes three lines of 32, 32 and 6 characters. The trim on the
            // next line removes the final newline.
            StringBuilder wrapped=new StringBuilder(); for(String line:value.split("\n")){while(line.length()>32){wrapped.append(line.substring(0,32)).append('\n');line=line.substring(32);}  wrapped.append(line).append('\n');}
            cached=new SpannableString(wrapped.toString().trim()); int length=cached.length();
            // Font size is clamped to 14..32. The background 0xB0000000 is a partly transparent
            // black behind white bold text.
            cached.setSpan(new AbsoluteSizeSpan(Math.max(14,Math.min(32,render.optInt("size",24)))),0,length,0);
            cached.setSpan(new ForegroundColorSpan(Color.WHITE),0,length,0); cached.setSpan(new BackgroundColorSpan(0xB0000000),0,length,0);
            cached.setSpan(new StyleSpan(Typeface.BOLD),0,length,0); return cached;}
            @Override public OverlaySettings getOverlaySettings(long timeUs){return settings;}};
        // The Transformer is built and started on the main looper while this thread blocks on the
        // latch. prepare must therefore run off the main thread, or the posted start can never run
        // and the wait ends in the timeout.
        Handler main=new Handler(Looper.getMainLooper()); CountDownLatch done=new CountDownLatch(1);
        // error carries a failure from the build or the listener. live lets the timeout path reach
        // the Transformer, and cancelled stops a start that has not yet run.
        AtomicReference<Exception> error=new AtomicReference<>(); AtomicReference<Transformer> live=new AtomicReference<>(); AtomicBoolean cancelled=new AtomicBoolean();
        // If the wait has already timed out, the export is never started.
        main.post(()->{ if(cancelled.get()){done.countDown();return;}
            try{Transformer transformer=new Transformer.Builder(context).addListener(new Transformer.Listener(){
                public void onCompleted(Composition c, ExportResult r){done.countDown();}
                public void onError(Composition c,ExportResult r,ExportException e){error.set(e);done.countDown();}}).build();
                live.set(transformer);EditedMediaItem item=new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(source)))
                    .setEffects(new Effects(Collections.emptyList(),Collections.singletonList(new OverlayEffect(Collections.singletonList(overlay))))).build();
                transformer.start(item,temporary.getPath());}catch(Exception e){error.set(e);done.countDown();}});
        // When the wait ends without completion, including by interruption, the flag is set and a
        // cancel is posted to the main thread, where the Transformer lives.
        boolean completed=false; try{completed=done.await(6,TimeUnit.MINUTES);}finally{ if(!completed){cancelled.set(true);main.post(()->{Transformer t=live.get();if(t!=null)t.cancel();});}}
        if(!completed)throw new IOException("Đóng dấu quá thời gian; giữ video gốc"); if(error.get()!=null)throw error.get();
        // The rename happens only for a non-empty temporary file, so the source is never touched
        // and a partial export never appears under the stamped name.
        if(!temporary.isFile()||temporary.length()==0||!temporary.renameTo(result))throw new IOException("Không hoàn tất file đóng dấu");
        return result;
    }

    /**
     * Deletes the stamped output, the config, the temporary file and the source video. Each
     * delete's result is ignored.
     */
    static void cleanup(File source){output(source).delete();config(source).delete();
        new File(source.getPath()+".stamp.tmp.mp4").delete();source.delete();}
}
