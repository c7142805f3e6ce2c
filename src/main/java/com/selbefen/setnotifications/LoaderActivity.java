/*
 * Shows a themed splash screen while a background thread decodes and scales the clock artwork,
 * loads the sector list, and then opens the next screen. onCreate reads the shared Settings to
 * pick the light or dark theme, inflates the layout and starts ResourceLoader. The loader builds a
 * new ResourceHelper and fills its Sectors with scaled bitmaps and sector data. It publishes the
 * result through the static ResourceHelper.Current and reports progress to the UI thread at two
 * checkpoints. It then starts MainActivity or PayAppInfoActivity, depending on
 * SettingsHelper.isShowPlusApp, and onPause closes this screen once it is left.
 */
package com.selbefen.setnotifications;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selbefen.setnotifications.Classes.Draw.Threads.DrawSectorThread;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Helpers.SettingsHelper;
import com.selbefen.setnotifications.Classes.Sector;
import com.selbefen.setnotifications.Classes.Sectors;
import com.selbefen.setnotifications.Classes.Settings;
import com.selbefen.setnotifications.DataService.SectorService;

/**
 * The splash activity has no fields of its own; all loading state lives in the static
 * ResourceHelper and Settings.
 */
public class LoaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings is a shared singleton, created here only when no earlier screen has done so,
        // because the theme choice just below reads Settings.Instance.
        if (Settings.Instance == null) {
            Settings.InitSettings(this);
        }
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // up the light or dark style.
        if (Settings.Instance.ThemeType == Settings.ThemeTypes.Light) {
            super.setTheme(R.style.AppThemeLight);
        } else {
            super.setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loader);

        // Only the light theme needs changes in code: its background colour and splash image
        // replace the layout's own values, which the dark theme keeps unchanged.
        switch (Settings.Instance.ThemeType){
            case Light:
                findViewById(R.id.root).setBackgroundColor(getResources().getColor(R.color.other_bg_color_light));
                ImageView mainIcon = findViewById(R.id.main_icon);
                mainIcon.setBackgroundColor(getResources().getColor(R.color.other_bg_color_light));
                mainIcon.setImageResource(R.drawable.ic_splashscreen_light_260dp);
                break;
            default:
                break;
        }

        // Loading runs on a separate thread so that decoding many bitmaps does not block the UI
        // thread while the splash is visible.
        ResourceLoader loader = new ResourceLoader();
        loader.start();
    }


    /**
     * Finishing on pause removes the splash from the back stack, so pressing back on the next
     * screen does not return here; this also happens when the loader starts the next activity.
     */
    protected void onPause() {
        super.onPause();
        finish();
    }

    /**
     * Gives the inner thread and its anonymous classes a reference to this activity, where a bare
     * this would mean the thread or the Runnable.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Background loader, declared as an inner class so it can call the activity's getResources,
     * getPackageName, runOnUiThread and startActivity directly.
     */
    public class ResourceLoader extends Thread {

        /**
         * Looks up a drawable in this package by its resource name; Resources.getIdentifier
         * returns 0 when no drawable has that name.
         */
        public int getDrawableResourceId(String resourceId) {
            return getActivity()
                    .getResources()
                    .getIdentifier(resourceId, "drawable", getPackageName());
        }

        @Override
        public void run() {
            // Every drawable name below gets this theme suffix, e.g. clock_global_bg becomes
            // clock_global_bg_light, and the suffix is also stored in the static
            // ResourceHelper.Prefix.
            String prefix = Settings.Instance.ThemeType == Settings.ThemeTypes.Light ? "_light" : "_dark";
            ResourceHelper.Prefix = prefix;
            ResourceHelper resourceHelper = new ResourceHelper();
            // Each decoded image is appended to Sectors.Bitmaps in the order of the blocks below,
            // so moving a block changes the list index of every image after it.
            resourceHelper.Sectors = new Sectors();

            Bitmap iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_bg" + prefix));
            // size is the shorter of the screen's width and height, e.g. 1080 on a 1080 x 1920
            // screen.
            int size = getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;
            // Both scale factors come only from the width of the global background image and are
            // applied to every later image, so the pieces keep their sizes relative to that
            // background. With size 1080 and a background 540 pixels wide, scaleBg is 1080 * 0.8 /
            // 540 = 1.6 and scaleLocal is 1080 * 1.35 / 540 = 2.7.
            float scaleBg = size * 0.8f / iconGlobalClock.getWidth();
            ResourceHelper.Scale = scaleBg;
            float scaleLocal = size * 1.35f / iconGlobalClock.getWidth();
            ResourceHelper.ScaleLocal = scaleLocal;
            // The (int) casts truncate, so a side of 101 pixels at scale 1.6 becomes 161 pixels,
            // not 161.6.
            Bitmap currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            // Only the scaled copy is kept. The full-size decoded bitmap is released at once
            // instead of waiting for the garbage collector, and the variable is reused for the
            // next image.
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_s" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleBg), (int) (iconGlobalClock.getHeight() * scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(),  getDrawableResourceId("clock_global_m" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleBg), (int) (iconGlobalClock.getHeight() * scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_h" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            // Views may be changed only on the UI thread, so the progress bar is set through
            // runOnUiThread; the value 28 is posted after the first four images.
            runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ((ProgressBar) findViewById(R.id.progress_load_resource)).setProgress(28);
                    }
                }
            );

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_zone1" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_zone2" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleBg), (int) (iconGlobalClock.getHeight() * scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_zone3" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleBg), (int) (iconGlobalClock.getHeight() * scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(),  getDrawableResourceId("clock_global_zone4" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleBg), (int) (iconGlobalClock.getHeight() * scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_zone5" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            // scaleLocal
            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_local_bg" + prefix));
            // The local clock images use scaleLocal, so with the numbers above they come out 2.7 /
            // 1.6, about 1.69 times larger than a global image of the same source size.
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleLocal), (int) (iconGlobalClock.getHeight()* scaleLocal), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_local_s" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleLocal), (int) (iconGlobalClock.getHeight() * scaleLocal), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(),  getDrawableResourceId("clock_local_m" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth() * scaleLocal), (int) (iconGlobalClock.getHeight() * scaleLocal), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_local_h" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleLocal), (int) (iconGlobalClock.getHeight()* scaleLocal), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            // From here on, the global dial and line images go back to scaleBg.
            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_dial" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_lines" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_lines_london" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            iconGlobalClock = BitmapFactory.decodeResource(getResources(), getDrawableResourceId("clock_global_lines_ny" + prefix));
            currentBitmap = Bitmap.createScaledBitmap(iconGlobalClock, (int) (iconGlobalClock.getWidth()* scaleBg), (int) (iconGlobalClock.getHeight()* scaleBg), true);
            resourceHelper.Sectors.Bitmaps.add(currentBitmap);
            iconGlobalClock.recycle();

            // The value 60 is posted after all seventeen images have been decoded; nothing later
            // moves the bar further.
            runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ((ProgressBar) findViewById(R.id.progress_load_resource)).setProgress(60);
                    }
                }
            );

            // The sector list comes from SectorService, which is given this app's resources and
            // package name.
            resourceHelper.Sectors.Sectors = SectorService.getSectorsWithoutImage(getResources(), getPackageName());

            // The finished helper is published to the static Current only after its bitmaps and
            // sector list are complete, and before the per-sector pass and the image preload
            // below.
            ResourceHelper.Current = resourceHelper;
            for (Sector item : resourceHelper.Sectors.Sectors) {
                // Each sector's active flag is passed back through its setter unchanged, so
                // anything the setter does besides storing the flag runs once per sector at
                // startup.
                item.setIsActive(item.isActive());
            }
            // The preload runs on this background thread, after Current has been set.
            DrawSectorThread.preloadImages(getActivity());

            // The next screen depends on SettingsHelper.isShowPlusApp: true opens MainActivity and
            // false opens PayAppInfoActivity. Starting either one pauses this splash, which then
            // finishes it.
            if (SettingsHelper.isShowPlusApp()) {
                Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                startActivity(mainActivity);
            } else {
                Intent paySettings = new Intent(getActivity(), PayAppInfoActivity.class);
                startActivity(paySettings);
            }
        }
    }

}
