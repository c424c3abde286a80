/*
 * Shows a grid of eight wallpaper thumbnails, and tapping one opens a preview whose drawable comes
 * from WallPaperHolder by position. The set button logs the choice, stores index in
 * WallPaperHolder and returns to MainActivity. When the preview is replaced or closed, its old
 * bitmap is recycled unless it is the holder's current wallpaper drawable. The back button and the
 * back key both close an open preview first and otherwise leave through ActivityTreeManager.
 */
package com.belrino.moplusapp.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.WallPaperHolder;

import java.util.HashMap;

public class WallPaperActivity extends BaseActivity {
    /**
     * Thumbnail resources; a grid position is both an index into this array and the position
     * passed to WallPaperHolder.
     */
    static int[] wallpaperIcons = new int[]{
            R.drawable.monkey_android_wallpaper_1, R.drawable.monkey_android_wallpaper_2,
            R.drawable.monkey_android_wallpaper_3, R.drawable.monkey_android_wallpaper_4,
            R.drawable.monkey_android_wallpaper_5, R.drawable.monkey_android_wallpaper_6,
            R.drawable.monkey_android_wallpaper_7, R.drawable.monkey_android_wallpaper_8,
    };
    ImageView iv_wallpaper;
    /**
     * Preview container; while it is visible, back closes the preview instead of leaving the
     * screen.
     */
    View rl_wallpaper;
    private GridView gv_select_wallpaper;
    private ImageView iv_set_wallpaper;
    /**
     * Position currently loaded in the preview; it is -1 until a thumbnail is tapped, and the set
     * button saves whatever it holds.
     */
    int index = -1;

    private void initUI() {
        iv_wallpaper = (ImageView) findViewById(R.id.iv_wallpaper);
        rl_wallpaper = findViewById(R.id.rl_wallpaper);
        iv_set_wallpaper = (ImageView) findViewById(R.id.iv_set_wallpaper);
        // The activity itself handles clicks in onClick.
        iv_set_wallpaper.setOnClickListener(this);
        gv_select_wallpaper = ((GridView) findViewById(R.id.gv_select_wallpaper));
        gv_select_wallpaper.setAdapter(new WallpaperAdapter(this));
        gv_select_wallpaper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                rl_wallpaper.setVisibility(View.VISIBLE);
                // Tapping the thumbnail still shown in the preview skips reloading its bitmap.
                if (arg2 != index || iv_wallpaper.getDrawable() == null) {
                    BitmapDrawable drawable = WallPaperHolder.getInstance().getWallPaperDrawable(arg2);
                    BitmapDrawable oldDrawable = (BitmapDrawable) iv_wallpaper.getDrawable();
                    iv_wallpaper.setImageDrawable(drawable);
                    // The old bitmap is recycled only when it is neither the new drawable nor the
                    // holder's current wallpaper, so the bitmaps still in use stay drawable.
                    // Recycling frees the pixel memory, clearing the callback detaches the
                    // drawable, and System.gc requests a collection.
                    if (oldDrawable != null && oldDrawable != drawable && oldDrawable != WallPaperHolder.getInstance().getWallPaperDrawable()) {
                        oldDrawable.getBitmap().recycle();
                        oldDrawable.setCallback(null);
                        System.gc();
                    }
                    index = arg2;
                }
            }
        });
        // Adapts the shared header for this screen by hiding unrelated icons and labelling the
        // back button.
        findViewById(R.id.iv_thunder).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_call).setVisibility(View.GONE);
        TextView backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(R.string.settings_wallpaper);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void onBackClicked() {
        if (rl_wallpaper.getVisibility() == View.VISIBLE) {
            rl_wallpaper.setVisibility(View.INVISIBLE);
            // The same recycling rule applies, minus the new-drawable check because nothing
            // replaces it; the view is cleared first so it never draws a recycled bitmap.
            BitmapDrawable oldDrawable = (BitmapDrawable) iv_wallpaper.getDrawable();
            iv_wallpaper.setImageDrawable(null);
            if (oldDrawable != null && oldDrawable != WallPaperHolder.getInstance().getWallPaperDrawable()) {
                oldDrawable.getBitmap().recycle();
                oldDrawable.setCallback(null);
                System.gc();
            }
            return;
        }
        ActivityTreeManager.backSuperActivity(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back)
            onBackClicked();
        else if (id == R.id.iv_set_wallpaper) {
            HashMap<String, String> map = new HashMap<String, String>();
            // Logs the index as text, for example the third thumbnail logs "2".
            map.put("Wallpaper", String.valueOf(index));
            AnalyticsTracker.logEvent("Settings_Wallpaper_Changed", map);
            WallPaperHolder.getInstance().setWallPaperIndex(index);
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and drops the
            // activities above it instead of stacking a new one, and finish removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_setting_wallpaper);
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acting only on a tracked, uncancelled key-up handles a
        // completed back press exactly once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.isTracking()) && (!event.isCanceled())) {
            onBackClicked();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Feeds wallpaperIcons to the grid, using each position as its item id.
     */
    class WallpaperAdapter extends BaseAdapter {
        private Context context;

        public WallpaperAdapter(Context activityContext) {
            context = activityContext;
        }

        @Override
        public int getCount() {
            return wallpaperIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return wallpaperIcons[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView img;
            // The row's ImageView is kept as its tag, so recycled rows skip the lookup.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.ac_wallpapers_item, null);
                img = (ImageView) convertView.findViewById(R.id.iv_wallpaper);
                convertView.setTag(img);
            } else
                img = (ImageView) convertView.getTag();
            // The thumbnail is set as the view's background, not its image source.
            img.setBackgroundResource(wallpaperIcons[position]);
            return convertView;
        }
    }
}
