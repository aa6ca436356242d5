/*
 * Moves this app's own recent Drive uploads into the Drive trash once they pass an age limit, and
 * back out again on request. A periodic WorkManager job runs doWork, which gets an access token
 * for the chosen account, walks every Store row and hands each row that due accepts to change;
 * manual and the settings screen reach the same change path from the UI. Settings are kept in the
 * smart_clean preferences, and the chosen account is read from drive_account. change and
 * saveSettings share LOCK, and change re-reads the row and re-checks the rules under it before any
 * network call.
 */
package vn.bririfen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SmartClean extends Worker {
 /**
  * The state written after trashing, and also the state a row must already have before change will
  * restore it.
  */
 static final String TRASH="Trong thùng rác";
 /**
  * Guards change and the settings commit, so a background run reads either the old settings or the
  * new ones, never a half-written set.
  */
 static final Object LOCK=new Object();
 public SmartClean(Context c,WorkerParameters p){super(c,p);}
 static SharedPreferences prefs(Context c){return c.getSharedPreferences("smart_clean",Context.MODE_PRIVATE);}
 static String email(Context c){return c.getSharedPreferences("drive_account",Context.MODE_PRIVATE).getString("email","");}
 /**
  * A row is due only if it is not a cloud row, has rec_generation 1, is in the uploaded state, is
  * not protected, and the pref keyed by its kind is on (default true). Its age must also reach
  * days, which defaults to 20: 20 days is 20*86400000 = 1,728,000,000 ms. If created is missing or
  * not a number, parseLong throws and the catch returns false.
  */
 static boolean due(Context c,Map<String,String>v){SharedPreferences p=prefs(c);try{if(CloudClient.cloud(v))return false; return "1".equals(v.get("rec_generation"))&&"Đã tải lên".equals(v.get("state"))&&!"1".equals(v.get("protected"))&&p.getBoolean(v.get("kind"),true)
  &&System.currentTimeMillis()-Long.parseLong(v.get("created"))>=p.getInt("days",20)*86400000L;}catch(Exception e){return false;}}
 /**
  * Turning the feature off cancels both unique jobs. With KEEP, repeated saves neither restart the
  * 24-hour period nor queue a second immediate run while one is still pending.
  */
 static void schedule(Context c){WorkManager m=WorkManager.getInstance(c);if(!prefs(c).getBoolean("enabled",true)){m.cancelUniqueWork("clean_daily");m.cancelUniqueWork("clean_now");return;}Constraints k=new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
 m.enqueueUniquePeriodicWork("clean_daily",ExistingPeriodicWorkPolicy.KEEP,new PeriodicWorkRequest.Builder(SmartClean.class,24,TimeUnit.HOURS).setConstraints(k).build());
 m.enqueueUniqueWork("clean_now",ExistingWorkPolicy.KEEP,new OneTimeWorkRequest.Builder(SmartClean.class).setConstraints(k).build());}
 /**
  * Blocks for up to 30 seconds, so it must run off the main thread. A result that needs user
  * resolution, or has no token, is treated as missing Drive permission, because no UI can be shown
  * at this point.
  */
 static String token(Context c)throws Exception{if(email(c).isEmpty())throw new IOException("Hãy chọn tài khoản Google cụ thể");AuthorizationResult r=Tasks.await(Identity.getAuthorizationClient(c).authorize(MainActivity.request(c)),30,TimeUnit.SECONDS);if(r.hasResolution()||r.getAccessToken()==null)throw new IOException("Cần cấp quyền Drive");return r.getAccessToken();}
 /**
  * With trash null, this only fetches metadata. Otherwise it PATCHes the trashed flag (as a POST
  * with X-HTTP-Method-Override, since the JVM's HttpURLConnection refuses PATCH) and reads
  * the same fields back, so the caller can confirm the outcome from the response. Any status other
  * than 200 throws, and the whole body is read before the connection is closed.
  */
 static JSONObject call(String t,String id,Boolean trash)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("https://www.googleapis.com/drive/v3/files/"+URLEncoder.encode(id,"UTF-8")+"?fields=id,mimeType,trashed,ownedByMe,appProperties").openConnection();try{c.setConnectTimeout(20000);c.setReadTimeout(30000);c.setRequestProperty("Authorization","Bearer "+t);if(trash!=null){c.setRequestMethod("POST");c.setRequestProperty("X-HTTP-Method-Override","PATCH");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream o=c.getOutputStream()){o.write(new JSONObject().put("trashed",trash).toString().getBytes("UTF-8"));}}if(c.getResponseCode()!=200)throw new IOException("Drive HTTP "+c.getResponseCode());try(InputStream i=c.getInputStream();ByteArrayOutputStream b=new ByteArrayOutputStream()){byte[]x=new byte[4096];int n;while((n=i.read(x))!=-1)b.write(x,0,n);return new JSONObject(b.toString("UTF-8"));}}finally{c.disconnect();}}
 // Moves a Drive video to or from the trash after verifying it is this app's own upload.
 static void change(Context c,Store db,String id,String account,String token,boolean trash,boolean background)throws Exception{synchronized(LOCK){Map<String,String>v=db.one(id);if(v==null||CloudClient.cloud(v)||!account.equals(email(c))||account.isEmpty())throw new IOException("Tài khoản đã thay đổi");if(background&&(!prefs(c).getBoolean("enabled",true)||!due(c,v)))return;if(trash&&"1".equals(v.get("protected")))throw new IOException("Video được bảo vệ");
   // The row's state must be the opposite of the target: uploaded to trash, trashed to restore.
   // Drive must report the file as owned by this account, video/mp4, and carrying a packingId
   // equal to the local id; background runs also need recGeneration 1 on the Drive side. The PATCH
   // is skipped when Drive already has the wanted value. The final check throws if Drive still
   // disagrees, and in that case the row is left unchanged.
   String oldState=trash?"Đã tải lên":TRASH;if(!oldState.equals(v.get("state")))throw new IOException("Trạng thái không phù hợp");String remote=v.get("remote");if(remote==null||remote.isEmpty())throw new IOException("Thiếu ID Drive");JSONObject m=call(token,remote,null);JSONObject p=m.optJSONObject("appProperties");if(!m.optBoolean("ownedByMe")||!"video/mp4".equals(m.optString("mimeType"))||p==null||!id.equals(p.optString("packingId")))throw new IOException("Không xác minh được video RecCam");if(background&&!"1".equals(p.optString("recGeneration")))throw new IOException("Bỏ qua video cũ");if(m.optBoolean("trashed")!=trash)m=call(token,remote,trash);if(m.optBoolean("trashed")!=trash)throw new IOException("Drive chưa xác nhận");
   // The row is written only after Drive confirms. Trashing stores the time in cleaned and keeps
   // protected as it was. Restoring resets cleaned to 0 and sets protected to 1, so due skips the
   // row from then on and trashing it throws.
   db.put(id,"state",trash?TRASH:"Đã tải lên","cleaned",trash?String.valueOf(System.currentTimeMillis()):"0","protected",trash?v.get("protected"):"1");}}
 /**
  * Always returns success, so a failure never makes WorkManager retry; the result is kept in the
  * last pref instead, either the counts or the exception message. The loop stops if the work is
  * stopped or the chosen account changes mid-run. An error on one row only raises bad.
  */
 @Override public Result doWork(){Context c=getApplicationContext();if(!prefs(c).getBoolean("enabled",true)||email(c).isEmpty())return Result.success();String a=email(c);try(Store db=new Store(c)){String t=token(c);int ok=0,bad=0;for(Map<String,String>v:db.all()){if(isStopped()||!a.equals(email(c)))break;if(due(c,v)){try{change(c,db,v.get("id"),a,t,true,true);ok++;}catch(Exception e){bad++;}}}prefs(c).edit().putString("last","Đã kiểm tra: "+new Date()+" • xử lý "+ok+" • cần kiểm tra "+bad).apply();}catch(Exception e){prefs(c).edit().putString("last",e.getMessage()).apply();}return Result.success();}
 /**
  * Runs on a new thread after confirmation because token blocks. Cloud rows go to
  * CloudClient.trash. Other rows go through change with background false, which skips the enabled
  * and due checks but still verifies the Drive file.
  */
 static void manual(MainActivity a,Map<String,String>v,boolean trash){Sheets.confirm(a,trash?"Chuyển vào thùng rác?":"Khôi phục video?",v.get("code")+(trash?"\nVideo không bị xóa vĩnh viễn.":"\nVideo sẽ được khóa bảo vệ sau khi khôi phục."),"Xác nhận","Hủy",()->new Thread(()->{try{if(CloudClient.cloud(v))CloudClient.trash(a,a.db,v,trash);else change(a,a.db,v.get("id"),email(a),token(a),trash,false);a.runOnUiThread(()->{a.toast("Đã cập nhật Drive");a.render();});}catch(Exception e){a.runOnUiThread(()->a.toast(e.getMessage()));}}).start(),()->{});}
 /**
  * A value that is not a number, or lies outside 7 to 365, throws and shows the range error.
  * Turning the feature on without an account starts account selection and saves nothing. The
  * commit is synchronous inside LOCK, on a new thread because a running change holds LOCK across
  * its Drive calls; schedule then applies the new enabled state.
  */
 static void saveSettings(EditText days,Switch enabled,MainActivity a,SharedPreferences p,Switch pack,Switch back){try{int d=Integer.parseInt(days.getText().toString());if(d<7||d>365)throw new Exception();if(enabled.isChecked()&&email(a).isEmpty()){a.toast("Chọn tài khoản Google để tiếp tục");a.cleanPicking=true;a.chooseDrive();return;}boolean on=enabled.isChecked(),packing=pack.isChecked(),returns=back.isChecked();new Thread(()->{synchronized(LOCK){p.edit().putBoolean("enabled",on).putInt("days",d).putBoolean("packing",packing).putBoolean("return",returns).commit();}schedule(a);a.runOnUiThread(()->a.toast("Đã lưu"));}).start();}catch(Exception ex){days.setError("7–365 ngày");}}
 /**
  * Builds the settings screen inside a ScrollView. Both account buttons set cleanPicking before
  * they start account selection or authorization.
  */
 static void settings(MainActivity a){SharedPreferences p=prefs(a);a.base("Smart Clean • Dọn dẹp Drive");a.history=false;a.statistics=false;a.homeTotal=null;ScrollView scroll=new ScrollView(a);a.root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));LinearLayout l=a.column();scroll.addView(l);a.btn(l,"‹ Trang chủ",a::home);LinearLayout acc=a.tile(a.panel,14);a.append(l,acc,10);acc.addView(a.label("TÀI KHOẢN GOOGLE DRIVE",12,a.blue,true));acc.addView(a.txt(email(a).isEmpty()?"Chưa chọn tài khoản":email(a),16));a.btn(acc,email(a).isEmpty()?"Chọn tài khoản Google":"Đổi tài khoản Google",()->{a.cleanPicking=true;a.chooseDrive();});a.btn(acc,"Cấp quyền / kết nối lại",()->{a.cleanPicking=true;a.authorize(true);});
   // The preview lists the rows that due accepts right now. Its action only calls schedule, so the
   // cleaning itself happens in the worker. Because of KEEP, a pending immediate run can stand in
   // for a new one.
   l.addView(a.txt("Chỉ tự dọn video mới trên Drive cá nhân. RecCam Cloud có thời hạn riêng do Admin cấu hình. Video cũ được giữ nguyên. Chuyển vào thùng rác, không xóa vĩnh viễn.",15));Switch enabled=new Switch(a);enabled.setText("Tự động dọn dẹp");enabled.setTextColor(a.ink);enabled.setChecked(p.getBoolean("enabled",true));l.addView(enabled);EditText days=new EditText(a);days.setTextColor(a.ink);days.setInputType(InputType.TYPE_CLASS_NUMBER);days.setText(p.getInt("days",20)+"");l.addView(a.txt("Số ngày giữ video (7–365)",15));l.addView(days);Switch pack=new Switch(a),back=new Switch(a);pack.setText("Đóng hàng");back.setText("Trả hàng");for(Switch s:new Switch[]{pack,back}){s.setTextColor(a.ink);l.addView(s);}pack.setChecked(p.getBoolean("packing",true));back.setChecked(p.getBoolean("return",true));a.btn(l,"Lưu cài đặt",()->saveSettings(days,enabled,a,p,pack,back));a.btn(l,"Xem danh sách đủ hạn / dọn ngay",()->{ArrayList<String>x=new ArrayList<>();for(Map<String,String>v:a.db.all())if(due(a,v))x.add(v.get("code")+" • lần "+v.get("take"));Sheets.confirm(a,x.size()+" video đủ hạn",x.isEmpty()?"Không có video":TextUtils.join("\n",x),"Dọn ngay","Đóng",()->{if(!p.getBoolean("enabled",true))a.toast("Bật và lưu cài đặt trước");else{schedule(a);a.toast("Đã yêu cầu kiểm tra");}},()->{});});l.addView(a.txt("Nhật ký gần nhất: "+p.getString("last","Chưa kiểm tra"),13));}
}
