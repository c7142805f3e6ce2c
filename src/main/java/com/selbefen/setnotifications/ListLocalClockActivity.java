/*
 * Lays out one LocalClockView per sector from ResourceHelper.Current, spread round-robin over two
 * columns in portrait or three in landscape, each sized to its column width. Tapping a clock
 * starts LocalClock with the sector's Id as the "Sector" extra. The sectors' local bitmaps are
 * recycled and released on onPause and again on onDestroy.
 */
package com.selbefen.setnotifications;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;

public class ListLocalClockActivity extends BaseActivity {
    @Override
    protected void onPause() {
        super.onPause();

        clearLocalImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearLocalImages();
    }

    /**
     * Recycles each sector's two local bitmaps and drops the references; the second call from
     * onDestroy finds nulls and skips recycling.
     */
    private void clearLocalImages() {
        for(Sector sect: ResourceHelper.Current.Sectors.Sectors) {
            if(sect.SectorLocalImage != null) {
                sect.SectorLocalImage.recycle();
            }

            sect.SectorLocalImage = null;

            if(sect.SectorLocalImageActive != null) {
                sect.SectorLocalImageActive.recycle();
            }

            sect.SectorLocalImageActive = null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IdLayout = R.layout.activity_list_local_clock;
        super.onCreate(savedInstanceState);

        setTitleToolbar(R.string.local_clocks_link);

        // Column count, also used as the divisor for each clock's width.
        int mode = 2;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mode = 2;
        } else {
            mode = 3;
        }

        // Prevent app crash after close and stay on this page
        if(ResourceHelper.isResourceNull()) {
            // Returns at once so the loop below never reads the missing sector list.
            restartApp(ListLocalClockActivity.this);
            return;
        }

        // i is the next column index; in portrait, five sectors land left, right, left, right,
        // left, and in landscape the cycle is left, center, right.
        int i = 0;
        LinearLayout parent = null;
        for(final Sector s: ResourceHelper.Current.Sectors.Sectors) {
            if(mode == 2) { // portrait
                if(i == 0) { // left
                    parent = findViewById(R.id.local_clocks_list_left);
                    i = 1;
                } else { // right
                    i = 0;
                    parent = findViewById(R.id.local_clocks_list_right);
                }
            } else { // landscape
                if(i == 0) { // left
                    parent = findViewById(R.id.local_clocks_list_left);
                    i = 1;
                } else if(i == 1) { // center
                    parent = findViewById(R.id.local_clocks_list_center);
                    i = 2;
                } else {
                    i = 0;
                    parent = findViewById(R.id.local_clocks_list_right);
                }
            }

            LocalClockView view = new LocalClockView(this);
            view.DisplaySectorName = true;

            // Get device size
            DisplayMetrics screenSize = new DisplayMetrics();
            // Width per clock is the screen width in pixels divided by the column count, e.g. 1080
            // / 2 = 540 in portrait; the height adds bitmap 9's height, twice the clock font size
            // and 36 dp.
            getWindowManager().getDefaultDisplay().getMetrics(screenSize);

            // Calculation of the height of an element
            int height = ResourceHelper.Current.Sectors.Bitmaps.get(9).getHeight() +
                    view.dpToPx(getResources().getDimension(R.dimen.font_size_local_clock_font_size)) * 2 +
                    view.dpToPx(36);

            // Set size of element
            view.setLayoutParams(new ViewGroup.LayoutParams(screenSize.widthPixels / mode, height));

            // Set sector
            view.setSector(s, getPackageName());

            // Captures this iteration's final sector s, so each clock opens its own sector.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callLocal(s.Id);
                }
            });

            // parent is always set here, because every branch above assigns one of the column
            // layouts.
            parent.addView(view);
        }
    }

    private void callLocal(String sectorId) {
        Intent intent = new Intent(this, LocalClock.class);
        intent.putExtra("Sector", sectorId);
        startActivity(intent);
    }

}
