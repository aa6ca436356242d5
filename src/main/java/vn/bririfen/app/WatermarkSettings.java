/*
 * Adds the watermark controls to a given layout and persists each change at once with apply, under
 * the same wm_ keys that Watermark reads. A radio group picks the mode and shows or hides the
 * options block, which is hidden for "off". The options block holds the fallback switch, one
 * switch per text line, the shop and staff names, a position spinner, and size and opacity
 * sliders.
 */
package vn.bririfen.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class WatermarkSettings {
    static void add(Activity a, LinearLayout v, SharedPreferences p) {
        String[] modes={"off","auto","live","post"}, labels={"Không đóng dấu • nhanh nhất","Thông minh (AUTO)","Trong khi quay","Sau khi quay"};
        RadioGroup group=new RadioGroup(a); group.setOrientation(LinearLayout.VERTICAL); v.addView(group);
        // The button whose mode matches the stored value is checked. An unrecognised stored value
        // leaves no button checked.
        for(int i=0;i<modes.length;i++){RadioButton b=new RadioButton(a);b.setId(View.generateViewId());b.setText(labels[i]);b.setTextColor(Color.WHITE);group.addView(b);if(modes[i].equals(Watermark.mode(a)))group.check(b.getId());}
        final LinearLayout options=new LinearLayout(a);options.setOrientation(LinearLayout.VERTICAL);v.addView(options);options.setVisibility("off".equals(Watermark.mode(a))?View.GONE:View.VISIBLE);
        // The checked id is matched by child index, which works because the buttons are the
        // group's only children, added in the same order as modes. Index 0 is "off".
        group.setOnCheckedChangeListener((g,id)->{for(int i=0;i<modes.length;i++)if(g.getChildAt(i).getId()==id){p.edit().putString("wm_mode",modes[i]).apply();options.setVisibility(i==0?View.GONE:View.VISIBLE);}});
        Switch fallback=new Switch(a);fallback.setText("Chuyển sang đóng dấu sau quay nếu không hỗ trợ");fallback.setTextColor(Color.WHITE);fallback.setChecked(p.getBoolean("wm_fallback",true));
        options.addView(fallback);fallback.setOnCheckedChangeListener((x,ok)->p.edit().putBoolean("wm_fallback",ok).apply());
        String[] keys={"code","date","kind","shop","take","staff","brand"}, names={"Mã vận đơn","Ngày giờ theo video","Loại đóng / trả hàng","Tên cửa hàng","Số lần quay","Tên nhân viên","Thương hiệu RecCam"};
        // Defaults of i<3 turn on code, date and kind, matching the defaults in
        // Watermark.settings.
        for(int i=0;i<keys.length;i++){String key="wm_"+keys[i];Switch s=new Switch(a);s.setText(names[i]);s.setTextColor(Color.WHITE);s.setChecked(p.getBoolean(key,i<3));options.addView(s);s.setOnCheckedChangeListener((x,ok)->p.edit().putBoolean(key,ok).apply());}
        edit(a,options,p,"wm_shop_text","Tên cửa hàng");edit(a,options,p,"wm_staff_text","Tên nhân viên");
        TextView label=new TextView(a);label.setText("Vị trí đóng dấu");label.setTextColor(Color.WHITE);options.addView(label);
        // The labels follow the 0..3 position mapping used in Watermark.prepare. A stored value
        // outside that range is clamped only for the selection.
        Spinner position=new Spinner(a);position.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,new String[]{"Trên trái","Trên phải","Dưới trái","Dưới phải"}));position.setSelection(Math.max(0,Math.min(3,p.getInt("wm_position",2))));
        options.addView(position);position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>x,View y,int i,long id){p.edit().putInt("wm_position",i).apply();}public void onNothingSelected(AdapterView<?>x){}});
        // These bounds and defaults match the clamps that prepare applies to size and opacity.
        range(a,options,p,"wm_size","Cỡ chữ",24,14,32);range(a,options,p,"wm_opacity","Độ đậm (%)",80,20,100);
        TextView note=new TextView(a);note.setText("Áp dụng từ video tiếp theo. AUTO thử hiệu ứng trực tiếp trước khi quay; nếu không hỗ trợ, chuyển sang xử lý sau quay khi được phép. Không đổi phương thức giữa video.");note.setTextColor(0xFF94A3B8);options.addView(note);}
    /**
     * Input is limited to 60 characters on one line and saved on every keystroke.
     */
    static void edit(Activity a,LinearLayout p,SharedPreferences s,String k,String h){EditText e=new EditText(a);e.setSingleLine();e.setTextColor(Color.WHITE);e.setHintTextColor(0xFF94A3B8);e.setHint(h);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});e.setText(s.getString(k,""));p.addView(e);e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence c,int a,int b,int after){}public void onTextChanged(CharSequence c,int a,int b,int count){s.edit().putString(k,c.toString()).apply();}public void afterTextChanged(Editable x){}});}
    /**
     * Progress is stored as an offset from min. A size of 24 on the range 14..32 is progress 10 of
     * 18. Only changes made by the user are saved, so setting the initial progress writes nothing.
     */
    static void range(Activity a,LinearLayout p,SharedPreferences s,String k,String l,int d,int min,int max){TextView t=new TextView(a);t.setTextColor(Color.WHITE);t.setText(l+": "+s.getInt(k,d));p.addView(t);SeekBar b=new SeekBar(a);b.setMax(max-min);b.setProgress(s.getInt(k,d)-min);p.addView(b);b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar x,int v,boolean user){if(user){s.edit().putInt(k,min+v).apply();t.setText(l+": "+(min+v));}}public void onStartTrackingTouch(SeekBar x){}public void onStopTrackingTouch(SeekBar x){}});}
}
