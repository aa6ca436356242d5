/*
 * Runs the main screens of a video-recording app for packing and returns: a home dashboard, a
 * video library, statistics and settings. All screens are built in code and swapped by replacing
 * root. Each recording is a Store row of string fields that moves through named states, such as
 * recording, waiting, uploading, uploaded, trash, cancelled or needs-check. Uploads go to
 * WorkManager jobs keyed by row id. The history and statistics flags mark which screen is current,
 * and the tick runnable redraws that screen every two seconds. Signature strings skip the redraw
 * when nothing changed. The active preference keeps the id of an in-flight capture so
 * onActivityResult or the next start can settle it.
 */
package vn.bririfen.app;

import android.accounts.Account;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every screen builder resets root and calls setContentView, so view fields left from an earlier
 * screen (homeTotal, uploadCard, list) must be nulled or guarded by a screen flag before the
 * periodic refresh writes to them.
 */
public class MainActivity extends Activity {
    /**
     * Builds the Drive authorization request for the drive.file scope, shared by authorize,
     * checkDriveAfterReturn and syncDrive. When the account picker has stored an email, the
     * request is pinned to that Google account. With nothing stored, no account is set on the
     * request.
     */
    static AuthorizationRequest request(Context context) {
        AuthorizationRequest.Builder request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope("https://www.googleapis.com/auth/drive.file")));
        String account = context.getSharedPreferences("drive_account", MODE_PRIVATE).getString("email", "");
        if (!account.isEmpty()) request.setAccount(new Account(account, "com.google"));
        return request.build();
    }

    /**
     * Shows the Drive sheet, with a default-account subtitle when no email is stored. Index 0
     * re-authorizes with retry, 1 switches account, 2 pulls history from Drive, 4 opens the quota
     * screen, and the remaining index 3 opens the sharing settings.
     */
    void driveMenu() {
        String account=getSharedPreferences("drive_account",MODE_PRIVATE).getString("email","");
        Sheets.choose(this,"Google Drive",account.isEmpty()?"Tài khoản mặc định Google":account,
                new String[]{"Kết nối / tải lại","Đổi tài khoản Google","Đồng bộ lịch sử từ Drive","Quyền chia sẻ video","Dung lượng Google Drive"},i->{
                    if(i==0)authorize(true);else if(i==1)chooseDrive();else if(i==2)syncDrive();else if(i==4)DriveQuotaUi.open(this);else Sharing.settings(this);
                });
    }

    /**
     * Opens the Google account picker only when no authorization is outstanding. Every row must
     * also be stored in the cloud service or be uploaded, trashed or cancelled. Any other row
     * blocks the switch with a toast. The picker's answer arrives in onActivityResult under
     * request code 34.
     */
    void chooseDrive(){
        if(driveAuthBusy)return;
        // The blocking path also clears cleanPicking, so a later cleanReturn does not reopen the
        // Smart Clean settings.
        for(Map<String,String> row:db.all())if(!CloudClient.cloud(row)&&!java.util.Arrays.asList("Đã tải lên","Trong thùng rác","Đã hủy").contains(row.get("state"))){toast("Hãy xử lý hết video chưa tải trước khi đổi tài khoản Drive");cleanPicking=false;return;}
        // setAlwaysShowAccountPicker shows the chooser even when only one Google account is on the
        // device, so a different one can be picked. Any failure to build or start the intent only
        // produces a toast.
        try{startActivityForResult(com.google.android.gms.common.AccountPicker.newChooseAccountIntent(new com.google.android.gms.common.AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(Collections.singletonList("com.google")).setAlwaysShowAccountPicker(true).build()),34);}
        catch(Exception e){toast("Không mở được chọn tài khoản: "+e.getMessage());}
    }

    /**
     * db is the row store read by every screen. h drives the tick loop on the main thread. active
     * is the id of the row whose camera capture is in flight, mirrored in the activity preferences
     * under "active". history marks the library as the current screen.
     */
    Store db; Handler h = new Handler(); String active; boolean history = false;
    /**
     * filter holds the kind filter (all, packing, return) and stateFilter the status filter.
     * lastRender is the signature of the last library build; setting it to an empty string is how
     * callers force render to rebuild. syncing stops a second Drive sync from starting while one
     * runs.
     */
    String filter = "all", stateFilter = "all", lastRender = ""; boolean syncing; boolean statistics = false;
    /**
     * Either "all" or a dd/MM/yyyy day that rows must match in the library.
     */
    String dayFilter = "all";
    /**
     * Anchor day for the statistics window, in dd/MM/yyyy form.
     */
    String statsDay = "";
    /**
     * driveAuthBusy is set while an authorization is outstanding and is cleared by driveDone or
     * driveFailed. driveRetry tells driveDone to requeue uploads. cleanPicking marks a flow
     * started from Smart Clean, so cleanReturn can reopen those settings. All three are saved
     * across recreation because the consent screen can outlive this instance.
     */
    boolean driveAuthBusy = false, driveRetry = false, cleanPicking = false;
    /**
     * oldestFirst reverses the order of db.all in the library.
     */
    boolean oldestFirst = false, keepPaging = false;

    /**
     * Saves the three Drive flow flags in case the activity is destroyed behind the account picker
     * or consent screen. onCreate reads them back only when a saved bundle exists. The view fields
     * declared after it are reassigned every time a screen is built.
     */
    @Override protected void onSaveInstanceState(Bundle out){out.putBoolean("driveAuthBusy",driveAuthBusy);out.putBoolean("driveRetry",driveRetry);out.putBoolean("cleanPicking",cleanPicking);super.onSaveInstanceState(out);}  EditText query; LinearLayout root, list, recent; ScrollView libraryScroll;
    /**
     * View references for the current screen, which are stale or null while another screen shows.
     * The colour ints are defaults that applyPalette overwrites before any screen is built.
     */
    TextView homeDate, homeTotal, homePacking, homeReturn, homePending, homeUploaded, homeProgressText, summary, bulkButton, uploadLabel, statsBody, status; ProgressBar homeProgress, uploadBar; Spinner uploadStateSpinner; LinearLayout analytics,uploadCard; int ink=0xfff1f5f9, muted=0xff94a3b8, panel=0xff15243a, blue=0xff2563eb, surface=0xff090e18;
    // Refreshes the visible screen and the upload card every two seconds.
    String recentSignature=""; Runnable tick = new Runnable() { public void run(){ if(statistics)renderStats();else if(history)render();else if(homeTotal!=null)refreshDashboard();refreshUpload();h.postDelayed(this,2000);} };

    /**
     * Restores the Drive flow flags, opens the store and reads the in-flight capture id. Only a
     * recreated instance keeps that id, since a fresh start gets no camera result for it. Only when
     * no capture is in flight are interrupted recordings settled and uploads requeued, so a
     * capture still returning from the camera is left alone. A signed-out user sees the login
     * gate. A quick_record extra opens AutoCamera directly, in returns mode when its value is
     * "return", and only after sign-in and Commercial.guard both pass.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); if(b!=null){driveAuthBusy=b.getBoolean("driveAuthBusy");driveRetry=b.getBoolean("driveRetry");cleanPicking=b.getBoolean("cleanPicking");} db = new Store(this); if(b==null)getPreferences(MODE_PRIVATE).edit().remove("active").commit(); active = getPreferences(MODE_PRIVATE).getString("active", null); if(active == null) recoverInterrupted(); if(Commercial.signedIn(this))home();else loginGate(); SmartClean.schedule(this); String quick=getIntent().getStringExtra("quick_record"); if(quick!=null&&Commercial.signedIn(this)&&Commercial.guard(this))startActivity(new Intent(this,AutoCamera.class).putExtra("returns","return".equals(quick))); }

    /**
     * Clears the screen flags, homeTotal and uploadCard so the tick loop refreshes nothing while
     * signed out, then draws a minimal centred screen. The account dialog opens only when no
     * Commercial request is busy and the dialog is not already up, so repeated onResume calls do
     * not stack dialogs. loginReady moves to home once sign-in completes.
     */
    void loginGate(){history=false;statistics=false;homeTotal=null;uploadCard=null;applyPalette();root=column();root.setBackgroundColor(surface);root.setGravity(Gravity.CENTER);setContentView(root);TextView t=txt("RecCam",30);t.setGravity(Gravity.CENTER);root.addView(t);TextView s=txt("Đăng nhập để tiếp tục",15);s.setGravity(Gravity.CENTER);root.addView(s);if(!Commercial.busy&&!AccountUi.showing())AccountUi.auth(this,false);}  void loginReady(){home();}
    /**
     * Stops the refresh loop while hidden and calls AdminUi.lockActive before the activity leaves
     * the foreground.
     */
    @Override protected void onPause(){AdminUi.lockActive();h.removeCallbacks(tick);super.onPause();}
    /**
     * Re-checks sign-in whenever the activity comes back, and refreshes Commercial state for a
     * signed-in user. The tick is removed before it is posted, so resuming twice never leaves two
     * loops running.
     */
    @Override protected void onResume(){super.onResume();if(!Commercial.signedIn(this)){if(!Commercial.busy&&!AccountUi.showing())loginGate();}else Commercial.refresh(this);h.removeCallbacks(tick);h.post(tick);}

    /**
     * base is the frame shared by the library, settings and statistics screens. It nulls
     * uploadCard and homeTotal so that refreshUpload and refreshDashboard stop writing to detached
     * views until bottomNav adds a new card. txt makes a padded text view in the ink colour. btn
     * adds an accent-tinted button that runs its action on click.
     */
    void base(String title){uploadCard=null;applyPalette();homeTotal=null;root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(14),dp(8),dp(14),dp(4));root.setBackgroundColor(surface);setContentView(root);TextView t=txt(title,26);root.addView(t);} TextView txt(String s,int size){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(ink);t.setPadding(dp(4),dp(6),dp(4),dp(6));return t;} void btn(LinearLayout p,String s,Runnable r){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextColor(0xffffffff);b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(blue));p.addView(b);b.setOnClickListener(v->r.run());}

    /**
     * Copies the current Palette colours into the fields that every view factory reads, so it must
     * run before a screen creates its views. Light palettes switch the status bar to dark icons,
     * and also the navigation bar on API 26 or later where that flag exists. chooseTheme stores
     * the picked index under appearance/theme and rebuilds settings so the new colours show at
     * once.
     */
    void applyPalette(){Palette p=Palette.get(this);ink=p.ink;muted=p.muted;panel=p.panel;blue=p.accent;surface=p.surface;getWindow().setStatusBarColor(surface);getWindow().setNavigationBarColor(surface);getWindow().getDecorView().setSystemUiVisibility((p.light?View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR:0)|(p.light&&Build.VERSION.SDK_INT>=26?View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR:0));} void chooseTheme(){Sheets.choose(this,"Giao diện ứng dụng","Chọn màu sắc phù hợp với bạn",Palette.NAMES,i->{getSharedPreferences("appearance",MODE_PRIVATE).edit().putInt("theme",i).apply();settingsHub();});}
    /**
     * quickScan maps its four choices onto two extras: odd indexes are returns and indexes 2 and 3
     * are manual entry, so index 3 is a manual return. toggleGrid clears lastRender because the
     * grid flag is part of the render signature. refreshRecent rebuilds only when the whole row
     * list, compared as a string, has changed. It shows at most three rows, skipping cancelled and
     * recording ones, and tapping one opens the library with that code as the search text.
     */
    void quickScan(){if(!Commercial.guard(this))return;Sheets.choose(this,"Bắt đầu ghi hình","Chọn loại video",new String[]{"Quay đóng hàng","Quay trả hàng","Nhập mã đóng hàng","Nhập mã trả hàng"},i->startActivity(new Intent(this,AutoCamera.class).putExtra("returns",i%2==1).putExtra("manual",i>=2)));}  boolean gridVideos(){return getSharedPreferences("appearance",MODE_PRIVATE).getBoolean("grid",false);} void toggleGrid(){getSharedPreferences("appearance",MODE_PRIVATE).edit().putBoolean("grid",!gridVideos()).apply();lastRender="";render();} void refreshRecent(){if(recent==null)return;List<Map<String,String>> rows=db.all();String sig=rows.toString();if(sig.equals(recentSignature))return;recentSignature=sig;recent.removeAllViews();int shown=0;for(Map<String,String> r:rows){if("Đã hủy".equals(r.get("state"))||"Đang quay".equals(r.get("state")))continue;utility(recent,"▸",r.get("code"),("return".equals(r.get("kind"))?"Trả hàng":"Đóng hàng")+" · "+r.get("state"),()->{history();query.setText(r.get("code"));});if(++shown==3)break;}if(shown==0)recent.addView(label("Chưa có video. Bắt đầu bằng cách quét mã vận đơn.",13,muted,false));}

    /**
     * Bare text view factory, without the padding that txt adds.
     */
    TextView label(String text,int size,int color,boolean bold){TextView t=new TextView(this);t.setText(text);t.setTextSize(size);t.setTextColor(color);if(bold)t.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);return t;}
    /**
     * space adds a fixed-height blank view, append adds a full-width child with a top margin, tile
     * makes a padded rounded panel, and tap adds a ripple, haptic feedback and a click action.
     * metric adds an equal-weight cell to a row and returns its number view so the caller can set
     * the count. feature and utility build icon cards with a title, a description and a chevron.
     * home clears the screen flags and draws the header, whose gear opens settings.
     */
    LinearLayout column(){LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);return c;} void space(LinearLayout p,int px){p.addView(new android.view.View(this),new LinearLayout.LayoutParams(1,dp(px)));} void append(LinearLayout p,android.view.View v,int top){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(top);p.addView(v,lp);} LinearLayout tile(int color,int radius){LinearLayout l=column();l.setPadding(dp(radius),dp(radius),dp(radius),dp(radius));l.setBackground(bg(color,18));return l;} void tap(android.view.View v,Runnable r){v.setClickable(true);v.setFocusable(true);v.setForeground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x33ffffff),null,bg(0xffffffff,18)));v.setOnClickListener(x->{x.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);r.run();});} TextView metric(LinearLayout row,String text,int color){LinearLayout l=column();l.setPadding(dp(10),dp(10),dp(10),dp(10));l.setBackground(bg(Palette.get(this).raised,12));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(dp(3),0,dp(3),0);row.addView(l,lp);TextView n=label("0",25,ink,true);l.addView(n);space(l,3);l.addView(label(text,12,muted,false));return n;} void feature(LinearLayout p,String icon,String title,String desc,int color,Runnable r){LinearLayout card=tile(color,16);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);TextView ic=label(icon,29,0xffffffff,true);ic.setGravity(Gravity.CENTER);head.addView(ic,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout txt=column();txt.addView(label(title,19,0xffffffff,true));space(txt,4);txt.addView(label(desc,13,0xffe2e8f0,false));head.addView(txt,new LinearLayout.LayoutParams(0,-2,1));head.addView(label("›",30,0xffffffff,false));card.addView(head);append(p,card,10);tap(card,r);} void utility(LinearLayout p,String icon,String title,String desc,Runnable r){LinearLayout card=tile(panel,13);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);TextView ic=label(icon,22,blue,true);ic.setGravity(Gravity.CENTER);head.addView(ic,new LinearLayout.LayoutParams(dp(42),dp(42)));LinearLayout txt=column();txt.addView(label(title,16,ink,true));space(txt,3);txt.addView(label(desc,12,muted,false));head.addView(txt,new LinearLayout.LayoutParams(0,-2,1));head.addView(label("›",24,muted,false));card.addView(head);append(p,card,8);tap(card,r);} void home(){uploadCard=null;history=false;statistics=false;applyPalette();root=column();root.setBackgroundColor(surface);setContentView(root);ScrollView sc=new ScrollView(this);sc.setFillViewport(true);sc.setClipToPadding(false);root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));LinearLayout body=column();body.setPadding(dp(18),dp(16),dp(18),dp(24));sc.addView(body);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.reccam_brand);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);logo.setContentDescription("RecCam");logo.setBackground(bg(panel,14));head.addView(logo,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout title=column();title.setPadding(dp(12),0,0,0);title.addView(label("RecCam",26,ink,true));title.addView(label(getString(R.string.brand_slogan),12,muted,false));head.addView(title,new LinearLayout.LayoutParams(0,-2,1));TextView gear=label("⚙",26,ink,false);gear.setGravity(Gravity.CENTER);head.addView(gear,new LinearLayout.LayoutParams(dp(44),dp(44)));gear.setContentDescription("Cài đặt");tap(gear,this::settingsHub);body.addView(head);
        // Assigns the home view fields that refreshDashboard fills, then adds the work tiles, the
        // manual-entry buttons, the storage cards and the recent list. recentSignature is emptied
        // so the new recent container fills on the first refresh. The Drive quota card loads only
        // when the cloud service is not selected. bottomNav adds the upload card and the
        // navigation bar, and refreshDashboard runs at once so the counts do not sit at zero until
        // the next tick.
        homeDate=label("",13,muted,false);append(body,homeDate,14);LinearLayout overview=tile(panel,15);append(body,overview,10);overview.addView(label("HOẠT ĐỘNG HÔM NAY",12,blue,true));LinearLayout dashHead=new LinearLayout(this);dashHead.setGravity(Gravity.CENTER_VERTICAL);homeTotal=label("0",40,ink,true);dashHead.addView(homeTotal);TextView total=label("  video đã quay",15,muted,false);dashHead.addView(total,new LinearLayout.LayoutParams(0,-2,1));TextView open=label("Chi tiết ›",13,blue,true);open.setPadding(dp(8),dp(12),dp(4),dp(12));dashHead.addView(open);tap(open,this::statisticsScreen);overview.addView(dashHead);space(overview,10);LinearLayout counts=new LinearLayout(this);overview.addView(counts);homePacking=metric(counts,"Đóng hàng",0xff93c5fd);homeReturn=metric(counts,"Trả hàng",0xfffbbf24);homePending=metric(counts,"Chờ tải",0xfffbbf24);space(overview,12);homeUploaded=label("",13,Palette.get(this).light?0xff167849:0xff86efac,true);overview.addView(homeUploaded);homeProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);homeProgress.setMax(100);homeProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xff22c55e));append(overview,homeProgress,6);homeProgressText=label("",11,muted,false);append(overview,homeProgressText,3);append(body,label("BẮT ĐẦU CÔNG VIỆC",12,muted,true),20);LinearLayout actions=new LinearLayout(this);append(body,actions,10);workTile(actions,"▣","Đóng hàng","Quét & quay",blue,false);workTile(actions,"↶","Trả hàng","Mở kiện hoàn",0xff92510f,true);LinearLayout manual=new LinearLayout(this);append(body,manual,4);action(manual,"Nhập mã đóng hàng",0xff263850,()->startActivity(new Intent(this,AutoCamera.class).putExtra("manual",true)));action(manual,"Nhập mã trả hàng",0xff263850,()->startActivity(new Intent(this,AutoCamera.class).putExtra("returns",true).putExtra("manual",true)));append(body,label("LƯU TRỮ ĐÁM MÂY",12,muted,true),18);if("public".equals(Sharing.mode(this)))utility(body,"↗","Video mới: ai có link đều xem","Chỉ xem • có thể chứa thông tin người mua",()->Sharing.settings(this));String drive=getSharedPreferences("drive_account",MODE_PRIVATE).getString("email","");utility(body,"☁","Không gian lưu trữ",CloudClient.selected(this)?"RecCam Cloud · Do Admin cung cấp":drive.isEmpty()?"Drive cá nhân · Chọn tài khoản":drive,()->CloudUi.menu(this));if(!CloudClient.selected(this)){LinearLayout quotaCard=tile(panel,14);append(body,quotaCard,8);DriveQuotaUi.load(this,quotaCard,false);}utility(body,"◆","Dịch vụ RecCam","Gói dịch vụ · Đơn hàng · Hỗ trợ",()->BusinessUi.open(this));append(body,label("VIDEO GẦN ĐÂY",12,muted,true),18);recent=column();recentSignature="";body.addView(recent);TextView note=label("Video lưu trên Drive • "+Sharing.title(Sharing.mode(this)),12,muted,false);note.setGravity(Gravity.CENTER);append(body,note,12);bottomNav(0);refreshDashboard();}

    /**
     * Adds a half-width coloured card that opens AutoCamera, passing packing or returns mode in
     * the boolean extra returns.
     */
    void workTile(LinearLayout row,String symbol,String title,String subtitle,int color,boolean returns){LinearLayout card=tile(color,14);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(dp(3),0,dp(3),0);row.addView(card,p);card.addView(label(symbol,32,0xffffffff,true));space(card,12);card.addView(label(title,19,0xffffffff,true));space(card,4);card.addView(label(subtitle,12,0xffe2e8f0,false));space(card,8);TextView go=label("↗",20,0xffffffff,true);go.setGravity(Gravity.RIGHT);card.addView(go);tap(card,()->startActivity(new Intent(this,AutoCamera.class).putExtra("returns",returns)));}
    /**
     * Adds the upload card, then a five-item bar. Item 2 is the scan button and is never
     * highlighted. The others use icon index i for the first two and i-1 after the scan, so
     * statistics and settings use indexes 2 and 3. active is compared with that index: home passes
     * 0, the library 1, statistics 2 and settings 3. NavIcon draws in a 24 by 24 unit space scaled
     * to the view: a house, a folder, three bars or a gear with eight spokes.
     */
    void bottomNav(int active){addUpload();LinearLayout nav=new LinearLayout(this);nav.setGravity(Gravity.CENTER);nav.setPadding(dp(5),dp(5),dp(5),dp(5));nav.setBackground(Palette.get(this).glass(this));nav.setElevation(dp(8));String[] titles={"Trang chủ","Video","Quét","Thống kê","Cài đặt"};Runnable[] actions={this::home,this::history,this::quickScan,this::statisticsScreen,this::settingsHub};for(int i=0;i<5;i++){int index=i<2?i:i-1;LinearLayout item=column();item.setGravity(Gravity.CENTER);item.setPadding(dp(1),dp(4),dp(1),dp(4));boolean selected=i!=2&&index==active;if(selected)item.setBackground(bg(Palette.get(this).raised,22));int color=selected?blue:muted;if(i==2){ImageView scan=new ImageView(this);scan.setImageResource(R.drawable.ic_qr_scan);scan.setPadding(dp(10),dp(10),dp(10),dp(10));scan.setScaleType(ImageView.ScaleType.FIT_CENTER);scan.setContentDescription("Quét mã QR");scan.setBackground(bg(blue,28));item.addView(scan,new LinearLayout.LayoutParams(dp(48),dp(48)));}else{item.addView(new NavIcon(index,color),new LinearLayout.LayoutParams(dp(24),dp(24)));TextView text=label(titles[i],10,color,selected);text.setGravity(Gravity.CENTER);item.addView(text);}item.setContentDescription(titles[i]);nav.addView(item,new LinearLayout.LayoutParams(0,dp(60),1));tap(item,actions[i]);}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(dp(8),dp(5),dp(8),dp(8));root.addView(nav,lp);}class NavIcon extends android.view.View{final int kind,color;final Paint pen=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);NavIcon(int k,int c){super(MainActivity.this);kind=k;color=c;}protected void onDraw(Canvas c){super.onDraw(c);c.save();c.scale(getWidth()/24f,getHeight()/24f);pen.setColor(color);pen.setStrokeWidth(1.8f);pen.setStyle(Paint.Style.STROKE);pen.setStrokeJoin(Paint.Join.ROUND);pen.setStrokeCap(Paint.Cap.ROUND);Path p=new Path();if(kind==0){p.moveTo(3,11);p.lineTo(12,3);p.lineTo(21,11);p.lineTo(19,11);p.lineTo(19,21);p.lineTo(14,21);p.lineTo(14,15);p.lineTo(10,15);p.lineTo(10,21);p.lineTo(5,21);p.lineTo(5,11);p.close();c.drawPath(p,pen);}else if(kind==1){p.moveTo(3,7);p.lineTo(10,7);p.lineTo(12,9);p.lineTo(21,9);p.lineTo(21,20);p.lineTo(3,20);p.close();c.drawPath(p,pen);c.drawLine(3,7,3,4,pen);c.drawLine(3,4,10,4,pen);c.drawLine(10,4,12,7,pen);}else if(kind==2){c.drawRoundRect(3,13,7,21,1,1,pen);c.drawRoundRect(10,8,14,21,1,1,pen);c.drawRoundRect(17,3,21,21,1,1,pen);}else{c.drawCircle(12,12,7,pen);c.drawCircle(12,12,2.5f,pen);for(int i=0;i<8;i++){double a=Math.PI*i/4;c.drawLine((float)(12+7*Math.cos(a)),(float)(12+7*Math.sin(a)),(float)(12+10*Math.cos(a)),(float)(12+10*Math.sin(a)),pen);}}c.restore();}}

    /**
     * Lays out the settings cards; each one delegates to the helper that owns its area. The
     * account card offers sign-in when no token is stored, and otherwise shows the email and
     * whether Commercial allows use. The admin card appears only for AdminUi.owner.
     */
    void settingsHub(){history=false;statistics=false;homeTotal=null;base("Cài đặt");ScrollView sc=new ScrollView(this);root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));LinearLayout body=column();sc.addView(body);utility(body,"◆","Tài khoản & bản quyền",Commercial.p(this).getString("token","").isEmpty()?"Đăng nhập / Tạo tài khoản":Commercial.p(this).getString("email","")+" · "+(Commercial.allowed(this)?"Đang hoạt động":"Cần kích hoạt / đồng bộ"),()->Commercial.menu(this));if(AdminUi.owner(this))utility(body,"▦","Trung tâm quản trị","Admin Pro · Quản lý thành viên và bản quyền",()->AdminUi.open(this));utility(body,"◆","Dịch vụ RecCam","Mua gói, thanh toán, đơn hàng và hỗ trợ",()->BusinessUi.open(this));append(body,label("CÁ NHÂN HÓA",12,muted,true),16);utility(body,"◉","Giao diện & màu sắc",Palette.NAMES[Palette.index(this)],this::chooseTheme);append(body,label("QUAY & LƯU TRỮ",12,muted,true),16);utility(body,"⚙","Camera & tự động quay","Hiển thị, âm thanh, giọng nói và đóng dấu",()->AutoCamera.settings(this));utility(body,"☁","Không gian lưu trữ",CloudClient.selected(this)?"RecCam Cloud":"Google Drive cá nhân",()->CloudUi.menu(this));utility(body,"↗","Quyền chia sẻ video",Sharing.title(Sharing.mode(this)),()->Sharing.settings(this));utility(body,"♻","Smart Clean","Thời hạn lưu và bảo vệ video",()->SmartClean.settings(this));append(body,label("HỖ TRỢ",12,muted,true),16);utility(body,"ⓘ","Thông tin ứng dụng","RecCam • V2.5.2",this::aboutApp);utility(body,"✉","Liên hệ chủ ứng dụng","Hỗ trợ & góp ý",this::contactOwner);bottomNav(3);}

    /**
     * Recounts today's rows on every call. Cancelled and recording rows are left out entirely.
     * Each remaining row counts as packing or return by kind, and then as uploaded, needs-check or
     * pending. Trashed and removed-from-Cloud rows fall into the empty branch, so they add to the
     * total but to none of the three. Example: 4 rows with 2 uploaded, 1 trashed and 1 waiting
     * give total 4, pending 1, and progress round(200/4) = 50.
     */
    void refreshDashboard(){if(homeTotal==null)return;int pack=0,ret=0,upload=0,pending=0,check=0;String day=today();for(Map<String,String>x:db.all()){if(!day.equals(rowDay(x)))continue;String state=x.get("state");if("Đã hủy".equals(state)||"Đang quay".equals(state))continue;if("return".equals(x.get("kind")))ret++;else pack++;if("Đã tải lên".equals(state))upload++;else if("Trong thùng rác".equals(state)||"Đã xóa khỏi Cloud".equals(state));else if("Cần kiểm tra video".equals(state))check++;else pending++;}int total=pack+ret;homeDate.setText("Hôm nay  •  "+day);homeTotal.setText(String.valueOf(total));homePacking.setText(String.valueOf(pack));homeReturn.setText(String.valueOf(ret));homePending.setText(String.valueOf(pending));homeUploaded.setText("Đã lưu Google Drive: "+upload+" / "+total);homeProgress.setProgress(total==0?0:Math.round(upload*100f/total));homeProgressText.setText(check>0?check+" video cần kiểm tra":"Theo dõi trạng thái trong kho video");refreshRecent();}
    /**
     * Reopens Smart Clean settings after a Drive flow that started there ends. It clears the flag
     * first, so this happens only once.
     */
    void cleanReturn(){if(cleanPicking){cleanPicking=false;SmartClean.settings(this);}}
    // Request codes for the Drive consent screen and the camera capture.
    static final int DRIVE_AUTH=33,PICK_VIDEO=22;
    /**
     * A missing result, a pending resolution or an empty token all count as failure. On success it
     * clears the busy flag, requeues uploads when the flow was started with retry, and redraws
     * whichever screen is current.
     */
    void driveDone(AuthorizationResult r){if(r==null||r.hasResolution()||r.getAccessToken()==null||r.getAccessToken().isEmpty()){driveFailed("Google chưa cấp quyền Drive");return;}driveAuthBusy=false;toast("Đã kết nối Google Drive");if(driveRetry)retryAll();cleanReturn();if(history)render();else refreshDashboard();}
    /**
     * Common exit for failed Drive flows. Clearing driveAuthBusy here is what lets authorize and
     * chooseDrive run again.
     */
    void driveFailed(String message){driveAuthBusy=false;toast(message);cleanReturn();}
    /**
     * Used when the consent screen returns without a usable result: it asks again without UI and
     * reports the outcome. The busy flag stays set until a listener runs. The listeners do nothing
     * once the activity is finishing or destroyed.
     */
    void checkDriveAfterReturn(){driveAuthBusy=true;Identity.getAuthorizationClient(this).authorize(request(this)).addOnSuccessListener(r->{if(!isFinishing()&&!isDestroyed())driveDone(r);}).addOnFailureListener(e->{if(!isFinishing()&&!isDestroyed())driveFailed("Chưa kết nối Drive. Vui lòng thử lại: "+e.getMessage());});}
    /**
     * Refuses to start while another flow is outstanding. When Google needs consent, the pending
     * intent is launched with DRIVE_AUTH and the outcome comes back through onActivityResult;
     * otherwise the result goes straight to driveDone. retry is kept in driveRetry so it survives
     * that round trip.
     */
    void authorize(boolean retry){if(driveAuthBusy)return;driveAuthBusy=true;driveRetry=retry;Identity.getAuthorizationClient(this).authorize(request(this)).addOnSuccessListener(r->{if(!isFinishing()&&!isDestroyed()){if(r.hasResolution()){try{startIntentSenderForResult(r.getPendingIntent().getIntentSender(),DRIVE_AUTH,null,0,0,0);}catch(Exception e){driveFailed("Không mở được xác thực Google: "+e.getMessage());}}else driveDone(r);}}).addOnFailureListener(e->{if(!isFinishing()&&!isDestroyed())driveFailed("Không kết nối được: "+e.getMessage());});}

    /**
     * Opens the ML Kit code scanner. With lookup, the raw value becomes the library search text;
     * otherwise it goes to record. A null raw value is ignored.
     */
    void scan(boolean lookup){GmsBarcodeScanning.getClient(this).startScan().addOnSuccessListener(b->{String v=b.getRawValue();if(v==null)return;if(lookup)query.setText(v);else record(v);}).addOnFailureListener(e->toast("Không quét được: "+e.getMessage()));}
    /**
     * Rejects codes that are empty after trimming, longer than 180 characters, or contain any
     * control character; (?s) lets the pattern match across a newline. Only one capture may be in
     * flight at a time. If any non-cancelled row already has the code, the user must confirm
     * before another take starts, and the first match ends the loop.
     */
    static boolean badCode(String code){return code.isEmpty()||code.length()>180||code.matches("(?s).*[\\p{Cntrl}].*");}
    void record(String raw){String code=raw.trim();if(badCode(code)){toast("Mã không hợp lệ hoặc quá dài");return;}if(active!=null){toast("Có phiên quay chưa kết thúc; kiểm tra lịch sử");return;}Runnable go=()->startCamera(code);for(Map<String,String>x:db.all())if(code.equals(x.get("code"))&&!"Đã hủy".equals(x.get("state"))){Sheets.confirm(this,"Mã vận đơn đã tồn tại","Mã đã có video. Quay thêm bản mới?","Quay thêm","Bỏ qua",go,()->{});return;}go.run();}
    /**
     * Creates an empty UUID-named file under files/videos, adds the row and stores its id as
     * active. commit is used so the id is on disk before the camera app takes over. The
     * FileProvider URI is set both as EXTRA_OUTPUT and as ClipData so the read and write grants
     * reach the camera app. If anything throws after active is set, the row is marked cancelled
     * and the id cleared.
     */
    void startCamera(String code){if(!Commercial.guard(this))return;try{String id=UUID.randomUUID().toString();File dir=new File(getFilesDir(),"videos");dir.mkdirs();File file=new File(dir,id+".mp4");file.createNewFile();db.add(id,code,file.getAbsolutePath());active=id;getPreferences(MODE_PRIVATE).edit().putString("active",id).commit();Uri uri=FileProvider.getUriForFile(this,getPackageName()+".files",file);Intent intent=new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);intent.setClipData(ClipData.newRawUri("video",uri));intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);startActivityForResult(intent,PICK_VIDEO);}catch(Exception e){if(active!=null){db.put(active,"state","Đã hủy");active=null;getPreferences(MODE_PRIVATE).edit().remove("active").commit();}toast(e.toString());}}

    /**
     * Account picker (34): a cancel or missing data only runs cleanReturn; otherwise the email is
     * stored and authorize(true) runs. DRIVE_AUTH accepts a usable result at once and falls back
     * to checkDriveAfterReturn in every other case, including cancel. For PICK_VIDEO, the active
     * id is cleared before any outcome is decided. If the file is empty but a content URI came
     * back, the stream is copied in 64 KiB chunks. After success, a non-empty file is queued for
     * upload. Otherwise a non-empty file needs checking and an empty one is cancelled.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data); if(requestCode==34&&(resultCode!=RESULT_OK||data==null)){cleanReturn();return;} if(requestCode==34&&resultCode==RESULT_OK&&data!=null){String email=data.getStringExtra("authAccount");if(email!=null&&!email.isEmpty()){getSharedPreferences("drive_account",MODE_PRIVATE).edit().putString("email",email).commit();authorize(true);}return;} if(requestCode==DRIVE_AUTH){if(resultCode==RESULT_OK&&data!=null){try{AuthorizationResult result=Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);if(result!=null&&!result.hasResolution()&&result.getAccessToken()!=null&&!result.getAccessToken().isEmpty()){driveDone(result);return;}}catch(Exception e){Log.w("RecCamDrive","Authorization callback failed",e);}}checkDriveAfterReturn();return;} if(requestCode!=PICK_VIDEO||active==null)return; final String id=active; active=null; getPreferences(MODE_PRIVATE).edit().remove("active").commit(); Map<String,String> x=db.one(id); if(x==null){toast("Tài khoản đã thay đổi; video gốc vẫn được giữ");return;} File file=new File(x.get("path")); if(resultCode==RESULT_OK&&file.length()==0&&data!=null&&data.getData()!=null){try{copyIn(this,data.getData(),file);}catch(Exception e){toast(e.toString());}} if(resultCode==RESULT_OK&&file.length()>0){db.put(id,"state","Chờ tải"); enqueue(id); toast("Đã lưu, đang tải lên Drive");}else db.put(id,"state",file.length()>0?"Cần kiểm tra video":"Đã hủy");home();}
    static void copyIn(Context c,Uri uri,File file)throws Exception{try(java.io.InputStream in=c.getContentResolver().openInputStream(uri);java.io.OutputStream out=new java.io.FileOutputStream(file)){byte[] buffer=new byte[65536];int read;while((read=in.read(buffer))!=-1)out.write(buffer,0,read);}}

    /**
     * Settles rows left in the recording state by an earlier run: a file with bytes becomes
     * needs-check and an empty one is cancelled. It then requeues every unfinished upload.
     */
    void recoverInterrupted(){for(Map<String,String>x:db.all()) if("Đang quay".equals(x.get("state"))) { File f=new File(x.get("path")); db.put(x.get("id"),"state",f.length()>0?"Cần kiểm tra video":"Đã hủy"); } retryAll(); }
    /**
     * Gets a token without showing UI. A pending resolution or a missing token asks the user to
     * connect first. DriveSync.run blocks, so it runs on a new thread and only the toast and
     * redraw return to the UI thread. syncing is reset on every path so a later sync can start.
     */
    void syncDrive(){if(syncing)return;syncing=true;Identity.getAuthorizationClient(this).authorize(request(this)).addOnSuccessListener(r->{if(r.hasResolution()||r.getAccessToken()==null){syncing=false;toast("Kết nối Drive trước rồi đồng bộ lại");return;}String token=r.getAccessToken();new Thread(()->{try{int n=DriveSync.run(db,token);runOnUiThread(()->{syncing=false;toast("Đã thêm "+n+" video từ Drive");if(history)render();else refreshDashboard();});}catch(Exception e){runOnUiThread(()->{syncing=false;toast("Đồng bộ thất bại: "+e.getMessage());});}}).start();}).addOnFailureListener(e->{syncing=false;toast("Cần kết nối Drive");});}
    /**
     * One upload job per row id. The unique name upload-<id> with KEEP means a second call adds
     * nothing while that job is queued or running. The job waits for any network connection.
     */
    void enqueue(String id){enqueue(this,id);}
    static void enqueue(Context c,String id){WorkManager.getInstance(c).enqueueUniqueWork("upload-"+id,ExistingWorkPolicy.KEEP,new OneTimeWorkRequest.Builder(Upload.class).setInputData(new Data.Builder().putString("id",id).build()).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());}
    /**
     * Requeues every row that is not uploaded, trashed, cancelled, recording, needs-check or
     * removed from Cloud. Because enqueue keeps existing jobs, rows whose job is still queued are
     * not duplicated.
     */
    void retryAll(){for(Map<String,String>x:db.all()) if(!java.util.Arrays.asList("Đã tải lên","Trong thùng rác","Đã hủy","Đang quay","Cần kiểm tra video","Đã xóa khỏi Cloud").contains(x.get("state"))) enqueue(x.get("id"));}

    /**
     * dp converts density-independent units to pixels with rounding; for example, 14 at density
     * 2.75 gives round(38.5) = 39. bg makes a solid rounded rectangle, with the radius also given
     * in dp.
     */
    int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);} GradientDrawable bg(int color,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(radius));return g;}

    /**
     * Sizes the button by its parent: full width in a vertical layout, or an equal weighted share
     * of a horizontal row. It is always 46 dp tall.
     */
    void action(LinearLayout p,String text,int color,Runnable r){TextView b=txt(text,14);b.setGravity(Gravity.CENTER);b.setTextColor(0xffffffff);b.setBackground(bg(color,12));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(p.getOrientation()==LinearLayout.VERTICAL?-1:0,dp(46),p.getOrientation()==LinearLayout.VERTICAL?0:1);lp.setMargins(dp(3),dp(4),dp(3),dp(4));p.addView(b,lp);b.setOnClickListener(v->r.run());}

    /**
     * Opens the library on the last saved day filter, or on all days when none is saved.
     */
    void history(){ openHistory(getSharedPreferences("library_filters",MODE_PRIVATE).getString("day","all")); }

    /**
     * Text-only action kept 44 dp tall so it stays a usable touch target.
     */
    void smallAction(LinearLayout row,String title,Runnable run){TextView action=label(title,13,blue,true);action.setGravity(Gravity.CENTER);action.setPadding(dp(8),0,dp(8),0);row.addView(action,new LinearLayout.LayoutParams(-2,dp(44)));tap(action,run);}
    void iconAction(LinearLayout row,int icon,String description,Runnable run){ImageView button=new ImageView(this);button.setImageResource(icon);button.setColorFilter(blue);button.setPadding(dp(10),dp(10),dp(10),dp(10));button.setContentDescription(description);row.addView(button,new LinearLayout.LayoutParams(dp(44),dp(44)));tap(button,run);}
    /**
     * Resets selection and sets paging back to 60 rows. Kind, state and order come from
     * library_filters, but the day comes from the argument, so statistics can open a single day.
     * Focus moves to root so the search field does not take focus when the screen opens. The text
     * watcher is attached after the screen is built, and every query change resets paging and
     * renders.
     */
    void openHistory(String day){selectedVideos.clear();selecting=false;statistics=false;history=true;dayFilter=day;lastRender="";visibleLimit=60;android.content.SharedPreferences prefs=getSharedPreferences("library_filters",MODE_PRIVATE);filter=prefs.getString("kind","all");stateFilter=prefs.getString("state","all");oldestFirst=prefs.getBoolean("oldest",false);base("Kho video");LinearLayout search=new LinearLayout(this);search.setGravity(Gravity.CENTER_VERTICAL);root.addView(search);query=new EditText(this);query.setSingleLine();query.setTextSize(15);query.setTextColor(ink);query.setHintTextColor(muted);query.setHint("Tìm mã vận đơn…");query.setPadding(dp(10),0,dp(8),0);query.setBackground(bg(panel,12));search.addView(query,new LinearLayout.LayoutParams(0,dp(44),1));iconAction(search,R.drawable.ic_qr_scan,"Quét mã tìm video",()->scan(true));iconAction(search,R.drawable.ic_filter,"Bộ lọc",this::libraryFilters);iconAction(search,R.drawable.ic_grid,"Đổi danh sách / lưới",this::toggleGrid);LinearLayout filters=new LinearLayout(this);filters.setGravity(Gravity.CENTER_VERTICAL);root.addView(filters);summary=label("",12,muted,false);filters.addView(summary,new LinearLayout.LayoutParams(0,-2,1));bulkButton=label("Chọn",13,blue,true);bulkButton.setGravity(Gravity.CENTER);filters.addView(bulkButton,new LinearLayout.LayoutParams(dp(58),dp(44)));tap(bulkButton,()->{if(selecting)bulkMenu();else{selecting=true;selectedVideos.clear();lastRender="";render();}});smallAction(filters,"⋯",this::libraryMenu);libraryScroll=new ScrollView(this);list=column();libraryScroll.addView(list);root.addView(libraryScroll,new LinearLayout.LayoutParams(-1,0,1));bottomNav(1);root.setFocusableInTouchMode(true);root.requestFocus();query.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){visibleLimit=60;render();}public void afterTextChanged(Editable e){}});render();}
    /**
     * Select-all takes ids from displayedRows, which holds only the rows drawn on the current
     * page, not matches hidden by paging. Every selection change clears lastRender because the
     * signature includes the selection.
     */
    void libraryMenu(){Sheets.choose(this,"Kho video","",new String[]{"Lưu trữ / tải lại","Xóa tìm kiếm","Chọn tất cả video đang hiển thị","Thoát chế độ chọn"},i->{if(i==0)CloudUi.menu(this);else if(i==1)query.setText("");else if(i==2){selecting=true;selectedVideos.clear();for(Map<String,String>x:displayedRows)selectedVideos.add(x.get("id"));lastRender="";render();}else{selecting=false;selectedVideos.clear();lastRender="";render();}});}
    /**
     * Recolours the closed spinner's text to ink so it stays readable on dark palettes. A stored
     * value that is not in the list gives indexOf -1, which Math.max turns into the first entry.
     */
    Spinner filterSpinner(Sheets.Sheet sheet,String label,String[] values,int selected){sheet.body.addView(Sheets.text(this,label,13,muted));Spinner spinner=new Spinner(this);ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,values){public android.view.View getView(int position,android.view.View convert,android.view.ViewGroup parent){TextView v=(TextView)super.getView(position,convert,parent);v.setTextColor(ink);return v;}};adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(adapter);spinner.setSelection(Math.max(0,selected));sheet.body.addView(spinner,new LinearLayout.LayoutParams(-1,dp(44)));return spinner;}
    /**
     * Edits copies of the filters and commits them only on apply. Spinner positions index straight
     * into kindValues and statusValues, so each array must keep the same order as its labels. The
     * day sits in a one-element array because the lambdas need a mutable holder. Apply and reset
     * both save, dismiss the sheet, reset paging and force a render.
     */
    void libraryFilters(){Sheets.Sheet sheet=new Sheets.Sheet(this,"Bộ lọc video","");String[] kindValues={"all","packing","return"},statusValues={"all","done","pending","expiring","protected","trash"};Spinner kind=filterSpinner(sheet,"Loại video",new String[]{"Tất cả","Đóng hàng","Trả hàng"},java.util.Arrays.asList(kindValues).indexOf(filter));Spinner status=filterSpinner(sheet,"Trạng thái",new String[]{"Mọi trạng thái","Đã tải lên","Chưa tải xong","Sắp hết hạn","Được bảo vệ","Trong thùng rác"},java.util.Arrays.asList(statusValues).indexOf(stateFilter));Spinner order=filterSpinner(sheet,"Sắp xếp",new String[]{"Mới nhất","Cũ nhất"},oldestFirst?1:0);final String[] selectedDay={dayFilter};TextView dayText=Sheets.text(this,"Ngày: "+(selectedDay[0].equals("all")?"Mọi ngày":selectedDay[0]),14,ink);sheet.body.addView(dayText);sheet.button("Chọn ngày",false,()->pickDay(selectedDay[0],day->{selectedDay[0]=day;dayText.setText("Ngày: "+day);}));sheet.button("Mọi ngày",false,()->{selectedDay[0]="all";dayText.setText("Ngày: Mọi ngày");});sheet.button("Áp dụng",true,()->{filter=kindValues[kind.getSelectedItemPosition()];stateFilter=statusValues[status.getSelectedItemPosition()];oldestFirst=order.getSelectedItemPosition()==1;dayFilter=selectedDay[0];saveLibraryFilters();sheet.d.dismiss();visibleLimit=60;lastRender="";render();});sheet.button("Đặt lại",false,()->{dayFilter="all";stateFilter="all";filter="all";oldestFirst=false;saveLibraryFilters();sheet.d.dismiss();visibleLimit=60;lastRender="";render();});sheet.show();}
    /**
     * apply writes in the background; the saved day is read back by history the next time the
     * library opens.
     */
    void saveLibraryFilters(){getSharedPreferences("library_filters",MODE_PRIVATE).edit().putString("kind",filter).putString("state",stateFilter).putBoolean("oldest",oldestFirst).putString("day",dayFilter).apply();}

    /**
     * The contact button closes this sheet before opening the contact sheet, so the two are never
     * stacked.
     */
    void aboutApp(){Sheets.Sheet sheet=new Sheets.Sheet(this,"RecCam • V2.5.2",getString(R.string.brand_slogan));ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.reccam_brand);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);sheet.body.addView(logo,new LinearLayout.LayoutParams(-1,dp(110)));sheet.body.addView(Sheets.text(this,"Commercial Edition • Admin Pro\nQuay đóng hàng, trả hàng và lưu bằng chứng trên Google Drive.\nVideo cũ được giữ nguyên.\nChủ ứng dụng: Trần Minh Khoa\n© RecCam",15,ink));sheet.button("Liên hệ chủ ứng dụng",true,()->{sheet.d.dismiss();contactOwner();});sheet.button("Đóng",false,sheet.d::dismiss);sheet.show();}
    /**
     * Trims the contact strings from resources and shows a button only for each non-empty one, or
     * a notice when all four are empty. Every external intent goes through openExternal, so a
     * missing handler only shows a toast. The copy button joins the name, email, phone and
     * Facebook link with newlines, including empty ones.
     */
    void contactOwner(){String email=getString(R.string.owner_email).trim(),phone=getString(R.string.owner_phone).trim(),website=getString(R.string.owner_website).trim(),facebook=getString(R.string.owner_facebook).trim();Sheets.Sheet sheet=new Sheets.Sheet(this,"Liên hệ chủ ứng dụng","Hỗ trợ kỹ thuật • Góp ý • Báo lỗi");sheet.body.addView(Sheets.text(this,"Chủ ứng dụng: "+getString(R.string.owner_name),16,ink));if(email.isEmpty()&&phone.isEmpty()&&website.isEmpty()&&facebook.isEmpty())sheet.body.addView(Sheets.text(this,"Thông tin liên hệ chính thức chưa được cập nhật.",15,muted));if(!email.isEmpty())sheet.button("Email: "+email,true,()->openExternal(new Intent(Intent.ACTION_SENDTO,android.net.Uri.parse("mailto:"+email))));if(!phone.isEmpty())sheet.button("Điện thoại: "+phone,false,()->openExternal(new Intent(Intent.ACTION_DIAL,android.net.Uri.parse("tel:"+phone))));if(!website.isEmpty())sheet.button("Website",false,()->openExternal(new Intent(Intent.ACTION_VIEW,android.net.Uri.parse(website))));if(!facebook.isEmpty())sheet.button("Facebook: Trần Minh Khoa",false,()->openExternal(new Intent(Intent.ACTION_VIEW,android.net.Uri.parse(facebook))));sheet.button("Sao chép thông tin liên hệ",false,()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("RecCam",getString(R.string.owner_name)+"\n"+email+"\n"+phone+"\n"+facebook));toast("Đã sao chép thông tin liên hệ");});sheet.button("Sao chép thông tin ứng dụng",false,()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("RecCam","RecCam V2.5.2 • Android "+Build.VERSION.RELEASE));toast("Đã sao chép thông tin ứng dụng");});sheet.button("Đóng",false,sheet.d::dismiss);sheet.show();}
    /**
     * Catches the failure when no installed app handles the intent.
     */
    void openExternal(Intent intent){try{startActivity(intent);}catch(Exception e){toast("Không có ứng dụng phù hợp");}}

    /**
     * Reloads the row by id so the sheet shows the current state rather than the copy captured
     * when the list was drawn. A row no longer in the store opens nothing.
     */
    void videoDetails(Map<String,String> current){Map<String,String> row=db.one(current.get("id"));if(row==null)return;showVideoDetails(row);}
    /**
     * days is the retention setting (default 20) minus whole days since creation; a video 22 days
     * old under 20-day retention gives -2, which the text below shows as 0. Upload progress
     * appears only while the row is uploading.
     */
    void showVideoDetails(Map<String,String> row){boolean done="Đã tải lên".equals(row.get("state"));boolean trash="Trong thùng rác".equals(row.get("state"));boolean protectedVideo="1".equals(row.get("protected"));boolean returnVideo="return".equals(row.get("kind"));long days=SmartClean.prefs(this).getInt("days",20)-(System.currentTimeMillis()-Long.parseLong(row.get("created")))/86400000L;Sheets.Sheet sheet=new Sheets.Sheet(this,"Chi tiết video","");LinearLayout body=sheet.body;TextView kind=txt((returnVideo?"↩ TRẢ HÀNG":"▣ ĐÓNG HÀNG")+"  •  LẦN "+row.get("take"),12);kind.setTextColor(returnVideo?(Palette.get(this).light?0xff92400e:0xfffbbf24):blue);body.addView(kind);body.addView(txt(CloudClient.destination(row),13));TextView code=txt(row.get("code"),20);code.setTypeface(null,android.graphics.Typeface.BOLD);code.setTextIsSelectable(true);body.addView(code);TextView time=txt(new java.text.SimpleDateFormat("dd/MM/yyyy • HH:mm",Locale.ROOT).format(new Date(Long.parseLong(row.get("created")))),13);time.setTextColor(muted);body.addView(time);TextView status=txt((done?"✓ ":"● ")+row.get("state"),14);status.setTextColor(done?(Palette.get(this).light?0xff167849:0xff4ade80):(Palette.get(this).light?0xff92400e:0xfffbbf24));body.addView(status);if(!done&&"Đang tải".equals(row.get("state"))){ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);progress.setProgress(Integer.parseInt(row.get("progress")));body.addView(progress);body.addView(txt(row.get("progress")+"%",12));}
        // For uploaded or trashed rows, cloud videos report trash, protection or admin retention.
        // Drive videos report trash, protection, older rows (rec_generation not 1) that are never
        // auto-cleaned, Smart Clean off, or days left. Protect toggling is offered for uploaded
        // rows, the trash button only for unprotected uploaded ones, and restore for trashed ones.
        if(done||trash){body.addView(txt(CloudClient.cloud(row)?(trash?"Trong thùng rác":(protectedVideo?"Được bảo vệ trên Cloud":"Thời hạn lưu do Admin cấu hình")):(trash?"Trong thùng rác":(protectedVideo?"Được bảo vệ":(!"1".equals(row.get("rec_generation"))?"Video cũ • không tự dọn":(!SmartClean.prefs(this).getBoolean("enabled",true)?"Tự dọn đang tắt":"Còn "+Math.max(0,days)+" ngày lưu")))),13));LinearLayout clean=new LinearLayout(this);clean.setOrientation(LinearLayout.VERTICAL);body.addView(clean);if(done)action(clean,protectedVideo?"Bỏ bảo vệ":"Bảo vệ",0xff334155,()->{sheet.d.dismiss();protectRows(java.util.Collections.singletonList(row),!protectedVideo);});if(done&&!protectedVideo)action(clean,"Thùng rác",0xff92400e,()->{sheet.d.dismiss();SmartClean.manual(this,row,true);});else if(!done)action(clean,"Khôi phục",0xff2563eb,()->{sheet.d.dismiss();SmartClean.manual(this,row,false);});}
        // actions is added first and removed again when neither branch below puts a button in it.
        String link=row.get("link");LinearLayout actions=new LinearLayout(this);actions.setOrientation(LinearLayout.VERTICAL);body.addView(actions);
        // An uploaded row with a link gets sharing checks, viewing and copying. Cloud rows open
        // through CloudUi, and Drive rows open the link in any app that accepts it.
        if(done&&!link.isEmpty()){body.addView(txt(Sharing.status(row),13));action(actions,"Kiểm tra quyền xem",0xff334155,()->{sheet.d.dismiss();Sharing.run(this,java.util.Collections.singletonList(row),null,false);});action(actions,"Mở quyền xem qua link",0xff334155,()->{sheet.d.dismiss();Sharing.ask(this,java.util.Collections.singletonList(row),true);});action(actions,"Tắt quyền xem qua link",0xff334155,()->{sheet.d.dismiss();Sharing.ask(this,java.util.Collections.singletonList(row),false);});action(actions,"▶ Xem video",0xff334155,()->{if(CloudClient.cloud(row)){sheet.d.dismiss();CloudUi.view(this,row);}else try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));}catch(Exception e){toast("Không mở được link");}});action(actions,"Sao chép mã + link",0xff2563eb,()->{sheet.d.dismiss();copyRows(java.util.Collections.singletonList(row));});}
        else if(new File(row.get("path")).length()>0&&!"Đang quay".equals(row.get("state"))){action(actions,"Xem bản tạm",0xff334155,()->{Intent intent=new Intent(Intent.ACTION_VIEW);intent.setDataAndType(FileProvider.getUriForFile(this,getPackageName()+".files",new File(row.get("path"))),"video/mp4");intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);try{startActivity(intent);}catch(Exception e){toast("Không có trình xem video");}});action(actions,"Tải lại",0xff2563eb,()->{if(row.get("id").equals(active)){active=null;getPreferences(MODE_PRIVATE).edit().remove("active").commit();}db.put(row.get("id"),"state","Chờ tải");enqueue(row.get("id"));render();});}else body.removeView(actions);
        // Close is always the last button in the sheet.
        sheet.button("Đóng",false,sheet.d::dismiss);sheet.show();}

    /**
     * selectedVideos keeps ids in the order they were tapped. visibleLimit is the page size,
     * raised by 60 with each "see more".
     */
    Set<String> selectedVideos=new LinkedHashSet<>(); boolean selecting=false; int visibleLimit=60;
    /**
     * Toggles membership and enters selection mode. Clearing lastRender makes the checkboxes and
     * card colours redraw.
     */
    void selectVideo(Map<String,String> row){selecting=true;String id=row.get("id");if(selectedVideos.contains(id))selectedVideos.remove(id);else selectedVideos.add(id);lastRender="";render();}
    /**
     * Rows drawn by the last render, in display order, which select-all reads.
     */
    List<Map<String,String>> displayedRows=new ArrayList<>();
    /**
     * Rebuilds only when the signature changes. The signature covers every input, including the
     * whole row list, so an idle tick costs one string comparison. Filters apply in turn: state
     * (expiring means a Drive, new-generation, uploaded, unprotected row within 3 days), day,
     * case-insensitive code substring, kind, then done or pending. Every match counts toward total
     * and saved, but only the first visibleLimit are drawn. A day header appears whenever the day
     * changes, so headers group consecutive rows only. In grid mode, cards pair up two per line
     * and each header starts a new line.
     */
    void render(){if(!history||list==null||query==null||summary==null)return;List<Map<String,String>>rows=db.all();if(oldestFirst)java.util.Collections.reverse(rows);String q=query.getText().toString().trim().toLowerCase(Locale.ROOT);String signature=selecting+"|"+selectedVideos+"|"+gridVideos()+"|"+dayFilter+"|"+filter+"|"+stateFilter+"|"+q+"|"+oldestFirst+"|"+visibleLimit+"|"+rows.toString();if(signature.equals(lastRender))return;lastRender=signature;int savedScroll=libraryScroll==null?0:libraryScroll.getScrollY();list.removeAllViews();displayedRows.clear();String day="";int total=0,saved=0;LinearLayout gridLine=null;boolean grid=gridVideos();for(Map<String,String>x:rows){boolean done="Đã tải lên".equals(x.get("state"));boolean trash="Trong thùng rác".equals(x.get("state"));boolean isProtected="1".equals(x.get("protected"));long days=SmartClean.prefs(this).getInt("days",20)-(System.currentTimeMillis()-Long.parseLong(x.get("created")))/86400000L;if(stateFilter.equals("trash")&&!trash)continue;if(stateFilter.equals("protected")&&!isProtected)continue;if(stateFilter.equals("expiring")&&(CloudClient.cloud(x)||!"1".equals(x.get("rec_generation"))||!done||isProtected||days>3))continue;if(!dayFilter.equals("all")&&!dayFilter.equals(rowDay(x)))continue;if(!x.get("code").toLowerCase(Locale.ROOT).contains(q))continue;if(!filter.equals("all")&&!filter.equals(x.get("kind"))||stateFilter.equals("done")&&!done||stateFilter.equals("pending")&&(done||trash||"Đã hủy".equals(x.get("state"))))continue;total++;if(done)saved++;if(total>visibleLimit)continue;displayedRows.add(x);String itemDay=rowDay(x);if(!itemDay.equals(day)){day=itemDay;TextView section=label(day,12,muted,true);section.setPadding(dp(6),dp(5),0,dp(3));list.addView(section);gridLine=null;}boolean ret="return".equals(x.get("kind"));LinearLayout card=new SwipeCard(x);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(6),dp(2),dp(6),dp(2));card.setBackground(bg(selectedVideos.contains(x.get("id"))?Palette.get(this).raised:panel,10));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(grid?0:-1,-2,grid?1:0);cp.setMargins(dp(2),dp(1),dp(2),dp(2));if(grid){if(gridLine==null||gridLine.getChildCount()==2){gridLine=new LinearLayout(this);list.addView(gridLine);}gridLine.addView(card,cp);ImageView thumb=new ImageView(this);thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);thumb.setBackground(bg(Palette.get(this).raised,8));thumb.setClipToOutline(true);card.addView(thumb,new LinearLayout.LayoutParams(-1,dp(92)));Thumbs.load(this,x.get("id"),thumb);}else list.addView(card,cp);LinearLayout line=new LinearLayout(this);line.setGravity(Gravity.CENTER_VERTICAL);card.addView(line,new LinearLayout.LayoutParams(-1,dp(66)));if(selecting){CheckBox box=new CheckBox(this);box.setChecked(selectedVideos.contains(x.get("id")));line.addView(box,new LinearLayout.LayoutParams(dp(40),-1));box.setOnClickListener(v->selectVideo(x));}LinearLayout text=column();line.addView(text,new LinearLayout.LayoutParams(0,-2,1));TextView code=label(x.get("code"),grid?13:15,ink,true);code.setSingleLine();code.setEllipsize(TextUtils.TruncateAt.END);text.addView(code);String hour=new java.text.SimpleDateFormat("HH:mm",Locale.ROOT).format(new Date(Long.parseLong(x.get("created"))));TextView meta=label((ret?"Trả":"Đóng")+" · "+hour+" · L"+x.get("take")+(CloudClient.cloud(x)?" · Cloud":" · Drive")+(isProtected?" · Khóa":"")+(done?" · "+Sharing.status(x):""),11,ret?(Palette.get(this).light?0xff92400e:0xfffbbf24):muted,false);meta.setSingleLine();text.addView(meta);if(done&&!CloudClient.cloud(x)&&"1".equals(x.get("rec_generation"))&&!isProtected&&SmartClean.prefs(this).getBoolean("enabled",true)&&SmartClean.prefs(this).getBoolean(x.get("kind"),true)){TextView clean=label(days<=0?"Đến hạn":"Còn "+days+" ngày",10,muted,false);clean.setSingleLine();text.addView(clean);}TextView state=label(done?"✓":trash?"♻":"●",15,done?0xff22c55e:0xffd97706,true);state.setGravity(Gravity.CENTER);state.setContentDescription(x.get("state"));line.addView(state,new LinearLayout.LayoutParams(dp(20),-1));if(!selecting&&done&&!grid)iconAction(line,R.drawable.ic_copy,"Sao chép mã và link",()->copyRows(java.util.Collections.singletonList(x)));if(!selecting){TextView details=label("⋮",22,muted,true);details.setGravity(Gravity.CENTER);line.addView(details,new LinearLayout.LayoutParams(dp(30),dp(44)));tap(details,()->videoDetails(x));}if(!done&&!trash&&!java.util.Arrays.asList("Đang quay","Đã hủy").contains(x.get("state")))TurboUi.add(this,card,x);tap(card,()->{if(selecting)selectVideo(x);else videoDetails(x);});card.setOnLongClickListener(v->{selectVideo(x);return true;});}if(bulkButton!=null)bulkButton.setText(selecting?"Thao tác":"Chọn");summary.setText(selecting?"Đã chọn "+selectedVideos.size()+" video":total+" video · "+saved+" đã lưu"+(filter.equals("all")&&stateFilter.equals("all")&&dayFilter.equals("all")?"":" · Lọc"));
        // Shows how many matches are hidden, so 150 matches at limit 60 shows 90, and raises the
        // limit by 60.
        if(total>visibleLimit){TextView more=label("Xem thêm ("+(total-visibleLimit)+")",14,blue,true);more.setGravity(Gravity.CENTER);list.addView(more,new LinearLayout.LayoutParams(-1,dp(48)));tap(more,()->{visibleLimit+=60;lastRender="";render();});}
        // The scroll position taken before the list was cleared is restored after layout, and only
        // while the library is still showing.
        if(total==0)list.addView(txt("Không tìm thấy video. Thử đổi bộ lọc.",14));if(libraryScroll!=null)libraryScroll.post(()->{if(history&&libraryScroll!=null)libraryScroll.scrollTo(0,savedScroll);});}
    /**
     * Day keys use dd/MM/yyyy in the default time zone, so they compare as plain strings with
     * rowDay, dayFilter and statsDay.
     */
    String today(){return new java.text.SimpleDateFormat("dd/MM/yyyy",Locale.ROOT).format(new Date());}
    /**
     * created holds epoch milliseconds stored as text.
     */
    String rowDay(Map<String,String>x){return new java.text.SimpleDateFormat("dd/MM/yyyy",Locale.ROOT).format(new Date(Long.parseLong(x.get("created"))));}
    interface DayChoice{void selected(String day);}
    /**
     * Starts the dialog on current when it parses, and on today otherwise. DatePickerDialog months
     * are zero-based, hence month+1, so month index 0 is written as 01. Day and month are
     * zero-padded to two digits to match the other day keys.
     */
    void pickDay(String current,DayChoice choice){Calendar calendar=Calendar.getInstance();try{if(!current.equals("all"))calendar.setTime(new java.text.SimpleDateFormat("dd/MM/yyyy",Locale.ROOT).parse(current));}catch(Exception ignored){}new android.app.DatePickerDialog(this,(view,year,month,day)->choice.selected(String.format(Locale.ROOT,"%02d/%02d/%04d",day,month+1,year)),calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();}

    // Swiping a card left copies its code and link, swiping right protects the video.
    class SwipeCard extends LinearLayout{boolean swiping;float x,y;final Map<String,String> row;SwipeCard(Map<String,String> r){super(MainActivity.this);row=r;}
        /**
         * Records the start point on touch down. Outside selection mode, a move of more than 25 dp
         * across that is also over 1.6 times the vertical distance becomes a swipe and stops the
         * parent scroll view from intercepting. For example, 40 dp across and 20 dp down
         * qualifies, but 40 across and 30 down does not, since 1.6 × 30 = 48.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN){x=e.getRawX();y=e.getRawY();swiping=false;}if(!selecting&&e.getActionMasked()==MotionEvent.ACTION_MOVE&&Math.abs(e.getRawX()-x)>dp(25)&&Math.abs(e.getRawX()-x)>Math.abs(e.getRawY()-y)*1.6){swiping=true;getParent().requestDisallowInterceptTouchEvent(true);return true;}return super.onInterceptTouchEvent(e);}
        /**
         * While swiping, the card follows half the finger distance, clamped to ±75 dp. On up or
         * cancel it animates back. Only an up past 42 dp acts, so a cancelled gesture never copies
         * or protects. All other events during a swipe are consumed. A touch no child took comes
         * here without passing onInterceptTouchEvent, so the same swipe check runs here, and the
         * card's own press and long press are dropped once it swipes.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(!swiping&&!onInterceptTouchEvent(e))return super.onTouchEvent(e);if(e.getActionMasked()==MotionEvent.ACTION_MOVE){cancelLongPress();setPressed(false);setTranslationX(Math.max(-dp(75),Math.min(dp(75),(e.getRawX()-x)/2f)));return true;}if(e.getActionMasked()!=MotionEvent.ACTION_UP&&e.getActionMasked()!=MotionEvent.ACTION_CANCEL)return true;float delta=e.getRawX()-x;animate().translationX(0).setDuration(140).start();swiping=false;if(e.getActionMasked()==MotionEvent.ACTION_UP&&Math.abs(delta)>dp(42)){if(delta<0)copyRows(Collections.singletonList(row));else protectRows(Collections.singletonList(row),true);}return true;}}

    /**
     * Adds the floating upload card. Tapping it opens the library on all days, then sets the
     * pending status over the filters openHistory restored and forces a render. This override is
     * not saved.
     */
    void addUpload(){uploadCard=tile(panel,10);uploadCard.setPadding(dp(8),dp(3),dp(8),dp(3));uploadCard.setBackground(Palette.get(this).glass(this));uploadCard.setElevation(dp(5));uploadLabel=label("",13,ink,true);uploadCard.addView(uploadLabel);uploadBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);uploadBar.setMax(100);uploadCard.addView(uploadBar,new LinearLayout.LayoutParams(-1,dp(5)));tap(uploadCard,()->{openHistory("all");filter="all";stateFilter="pending";lastRender="";render();});append(root,uploadCard,4);refreshUpload();}
    /**
     * Counts rows still to sync, meaning any state other than uploaded, trashed, cancelled,
     * recording or removed from Cloud; needs-check rows count here. The local active counter hides
     * the field of the same name. The bar shows the mean progress of uploading rows, so two at 30
     * and 70 give 50. The card hides when nothing is pending.
     */
    void refreshUpload(){if(uploadCard==null)return;int pending=0,active=0,progress=0;for(Map<String,String>x:db.all()){String state=x.get("state");if(java.util.Arrays.asList("Đã tải lên","Trong thùng rác","Đã hủy","Đang quay","Đã xóa khỏi Cloud").contains(state))continue;pending++;if("Đang tải".equals(state)){active++;progress+=Integer.parseInt(x.get("progress"));}}uploadCard.setVisibility(pending==0?View.GONE:View.VISIBLE);uploadLabel.setText(active>0?"☁  Đang tải "+active+" • "+pending+" cần đồng bộ":"☁  "+pending+" video cần đồng bộ • Xem chi tiết ›");uploadBar.setVisibility(active>0?View.VISIBLE:View.GONE);uploadBar.setProgress(active==0?0:progress/active);}
    /**
     * Delegates copying the codes and links to Sharing.
     */
    void copyRows(List<Map<String,String>> rows){Sharing.copy(this,rows);}
    /**
     * Runs on a background thread. Each row is re-read under SmartClean.LOCK and must still be
     * uploaded; otherwise it counts as a failure. Cloud rows change through CloudClient, and Drive
     * rows by setting protected to 1 or 0. The counts are copied into final locals for the UI
     * lambda.
     */
    void protectRows(List<Map<String,String>> rows,boolean protectedValue){new Thread(()->{int ok=0,fail=0;for(Map<String,String>row:rows)try{synchronized(SmartClean.LOCK){Map<String,String> current=db.one(row.get("id"));if(current==null||!"Đã tải lên".equals(current.get("state")))throw new Exception();if(CloudClient.cloud(current))CloudClient.protect(this,current,protectedValue);else db.put(row.get("id"),"protected",protectedValue?"1":"0");ok++;}}catch(Exception e){fail++;}int a=ok,b=fail;runOnUiThread(()->{toast("Đã cập nhật bảo vệ: "+a+" • Lỗi: "+b);lastRender="";render();});}).start();}
    /**
     * Resolves selected ids to current rows, dropping ids no longer in the store. Index 0 copies,
     * 1 protects, 2 unprotects after confirmation and 3 trashes. Indexes 4 and 5 both go to
     * Sharing.ask, with true only for 4.
     */
    void bulkMenu(){List<Map<String,String>> rows=new ArrayList<>();for(String id:selectedVideos){Map<String,String> row=db.one(id);if(row!=null)rows.add(row);}if(rows.isEmpty()){toast("Chọn nhiều video trước");return;}Sheets.choose(this,rows.size()+" video đã chọn","Chỉ thao tác với video đủ điều kiện",new String[]{"Sao chép mã và link","Bảo vệ video","Bỏ bảo vệ","Chuyển vào thùng rác","Mở quyền xem qua link","Tắt quyền xem qua link"},i->{if(i==0)copyRows(rows);else if(i==1)protectRows(rows,true);else if(i==2)Sheets.confirm(this,"Bỏ bảo vệ?","Video mới có thể được Smart Clean dọn khi hết hạn.","Bỏ bảo vệ","Hủy",()->protectRows(rows,false),()->{});else if(i==3)bulkTrash(rows);else Sharing.ask(this,rows,i==4);});}
    /**
     * Only new-generation, uploaded, unprotected rows qualify, judged on the rows as loaded; each
     * id is re-read just before it moves. Cloud rows go through CloudClient.trash, and Drive rows
     * through SmartClean.change with the stored account and a token fetched per row. The work runs
     * off the UI thread and a tally is shown afterwards.
     */
    void bulkTrash(List<Map<String,String>>rows){List<String> ids=new ArrayList<>();for(Map<String,String>row:rows)if("1".equals(row.get("rec_generation"))&&"Đã tải lên".equals(row.get("state"))&&!"1".equals(row.get("protected")))ids.add(row.get("id"));if(ids.isEmpty()){toast("Không có video RecCam mới đủ điều kiện");return;}String account=SmartClean.email(this);Sheets.confirm(this,"Chuyển "+ids.size()+" video vào thùng rác?","Bỏ qua video cũ và video được bảo vệ. Không xóa vĩnh viễn.","Xác nhận","Hủy",()->new Thread(()->{int ok=0,fail=0;for(String id:ids)try{Map<String,String> current=db.one(id);if(CloudClient.cloud(current))CloudClient.trash(this,db,current,true);else SmartClean.change(this,db,id,account,SmartClean.token(this),true,false);ok++;}catch(Exception e){fail++;}int a=ok,b=fail;runOnUiThread(()->{toast("Đã chuyển: "+a+" • Không thành công: "+b);lastRender="";render();});}).start(),()->{});}

    /**
     * period is 0 to 3 for day, week, month or year, and analyticsSig is the last rendered
     * statistics signature. AnalyticsBars scales bars to the largest value, which is never below
     * 1, so an all-zero chart keeps a nonzero divisor. It draws five gridlines labelled from 0 up
     * to that maximum. Labels start at 0 for hours and at 1 otherwise, and with more than 12 bars
     * only every fifth bar is labelled.
     */
    int period = 0; String analyticsSig=""; class AnalyticsBars extends android.view.View{final int[] vals;final int mode;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);AnalyticsBars(int[] values,int mode){super(MainActivity.this);vals=values;this.mode=mode;setContentDescription("Biểu đồ số video: "+java.util.Arrays.toString(values));}protected void onDraw(Canvas c){int max=1;for(int v:vals)max=Math.max(max,v);float left=dp(25),top=dp(20),bottom=getHeight()-dp(25),step=(getWidth()-left-dp(8))/vals.length;p.setTextSize(dp(10));for(int i=0;i<=4;i++){float y=bottom-(bottom-top)*i/4;p.setColor(muted);c.drawText(""+Math.round(max*i/4f),0,y,p);p.setColor(Palette.get(MainActivity.this).raised);c.drawLine(left,y,getWidth(),y,p);}for(int i=0;i<vals.length;i++){float x=left+i*step,h=(bottom-top)*vals[i]/max;p.setColor(blue);c.drawRoundRect(x+step*.15f,bottom-h,x+step*.85f,bottom,dp(3),dp(3),p);if(vals.length<=12||i%5==0){p.setColor(muted);c.drawText(""+(mode==0?i:i+1),x,bottom+dp(15),p);}}}}
    /**
     * Opens on today with the day period. Each tab sets period and clears analyticsSig to force a
     * redraw. The date buttons change statsDay, which is already part of the signature.
     */
    void statisticsScreen(){history=false;statistics=true;statsDay=today();period=0;analyticsSig="";base("RecCam Analytics");LinearLayout tabs=new LinearLayout(this);root.addView(tabs);String[] names={"Ngày","Tuần","Tháng","Năm"};for(int i=0;i<4;i++){final int p=i;action(tabs,names[i],blue,()->{period=p;analyticsSig="";renderStats();});}LinearLayout date=new LinearLayout(this);root.addView(date);action(date,"Chọn ngày",blue,()->pickDay(statsDay,day->{statsDay=day;renderStats();}));action(date,"Hôm nay",blue,()->{statsDay=today();renderStats();});ScrollView sc=new ScrollView(this);analytics=column();sc.addView(analytics);root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));bottomNav(2);renderStats();}
    /**
     * Builds the window [start, end) from statsDay at midnight. Weeks start on Monday through
     * (DAY_OF_WEEK+5)%7, which maps Monday (2) to 0 and Sunday (1) to 6, so a Wednesday anchor
     * steps back 2 days. Months and years start on day 1, and years in January. Cancelled rows are
     * skipped and recording rows are only counted. The rest fill kind, state, retake and
     * distinct-code counts plus one bucket: hour, weekday, day minus 1, or month.
     */
    void renderStats(){if(!statistics||analytics==null)return;List<Map<String,String>> rows=db.all();String sig=period+"|"+statsDay+rows.toString();if(sig.equals(analyticsSig))return;analyticsSig=sig;analytics.removeAllViews();Calendar start=Calendar.getInstance();try{start.setTime(new java.text.SimpleDateFormat("dd/MM/yyyy",Locale.ROOT).parse(statsDay));}catch(Exception ignored){}start.set(Calendar.HOUR_OF_DAY,0);start.set(Calendar.MINUTE,0);start.set(Calendar.SECOND,0);start.set(Calendar.MILLISECOND,0);if(period==1)start.add(Calendar.DATE,-((start.get(Calendar.DAY_OF_WEEK)+5)%7));if(period>=2)start.set(Calendar.DATE,1);if(period==3)start.set(Calendar.MONTH,Calendar.JANUARY);Calendar end=(Calendar)start.clone();end.add(period==3?Calendar.YEAR:period==2?Calendar.MONTH:Calendar.DATE,period==1?7:1);int bars=period==0?24:(period==1?7:(period==2?start.getActualMaximum(Calendar.DATE):12));int[] values=new int[bars];int packing=0,returns=0,uploaded=0,pending=0,review=0,trashed=0,again=0,recording=0;Set<String> codes=new HashSet<>();for(Map<String,String>x:rows){long created=Long.parseLong(x.get("created"));if(created<start.getTimeInMillis()||created>=end.getTimeInMillis())continue;String state=x.get("state");if("Đã hủy".equals(state))continue;if("Đang quay".equals(state)){recording++;continue;}if("return".equals(x.get("kind")))returns++;else packing++;if("Đã tải lên".equals(state))uploaded++;else if("Trong thùng rác".equals(state))trashed++;else if("Cần kiểm tra video".equals(state))review++;else pending++;if(Integer.parseInt(x.get("take"))>1)again++;codes.add(x.get("code"));Calendar c=Calendar.getInstance();c.setTimeInMillis(created);int bucket=period==0?c.get(Calendar.HOUR_OF_DAY):(period==1?(c.get(Calendar.DAY_OF_WEEK)+5)%7:(period==2?c.get(Calendar.DATE)-1:c.get(Calendar.MONTH)));values[bucket]++;}int total=packing+returns;java.text.SimpleDateFormat fmt=new java.text.SimpleDateFormat("dd/MM/yyyy",Locale.ROOT);append(analytics,label(new String[]{"Theo ngày","Theo tuần","Theo tháng","Theo năm"}[period]+" • "+fmt.format(start.getTime()),13,muted,true),8);LinearLayout hero=tile(panel,16);hero.addView(label("TỔNG VIDEO",12,blue,true));hero.addView(label(String.valueOf(total),42,ink,true));hero.addView(label("Đã lưu Drive: "+uploaded+" / "+total,15,muted,false));ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(Math.max(1,total));bar.setProgress(uploaded);hero.addView(bar);append(analytics,hero,8);LinearLayout row=new LinearLayout(this);metric(row,"Đóng hàng",blue).setText(""+packing);metric(row,"Trả hàng",blue).setText(""+returns);append(analytics,row,10);LinearLayout chart=tile(panel,14);chart.addView(label("Hoạt động ghi hình",17,ink,true));chart.addView(new AnalyticsBars(values,period),new LinearLayout.LayoutParams(-1,dp(190)));append(analytics,chart,10);LinearLayout details=tile(panel,14);details.addView(label("Trạng thái & chất lượng",18,ink,true));details.addView(txt("Chờ / đang tải: "+pending+"\nCần kiểm tra: "+review+"\nTrong thùng rác: "+trashed+"\nĐang quay: "+recording+"\nQuay lại: "+again+"\nMã vận đơn khác nhau: "+codes.size(),15));append(analytics,details,10);btn(analytics,period==0?"Xem video ngày này":"Xem kho video",()->openHistory(period==0?statsDay:"all"));}

    /**
     * Every message, including errors, uses a long toast.
     */
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
}
