package com.selbefen.setnotifications.Classes.Helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbefen.setnotifications.Classes.Sectors;

/**
 * Work with resources
 */
public class ResourceHelper {
    /**
     * Shared instance. isResourceNull reports whether it is ready.
     */
    public static ResourceHelper Current;

    /**
     * Scale applies to global sector images and ScaleLocal to local ones. Prefix is appended to
     * every drawable name.
     */
    public static float Scale;
    public static float ScaleLocal;
    public static String Prefix;

    public Sectors Sectors = new Sectors();

    /**
     * Load sector images
     *
     * @param name name sector
     * @param isOr use alternative image
     * @param r    resources
     * @param pack package name
     * @return Sector image
     */
    public static Bitmap loadSectorImage(String name, boolean isOr, Resources r, String pack) {
        String file_name = "clock_global_sector_" + name;
        if (isOr) file_name += "_or";
        // The name is clock_global_sector_<name>[_or]<Prefix>. A drawable with that name must
        // exist, because the decoded bitmap is used without a null check.
        Bitmap tmp = BitmapFactory.decodeResource(r, r.getIdentifier(file_name + Prefix, "drawable", pack));
        // Sizes are truncated to int, e.g. 200 px at 0.75 gives 150.
        return Bitmap.createScaledBitmap(tmp, (int) (tmp.getWidth() * Scale), (int) (tmp.getHeight() * Scale), true);
    }

    /**
     * Load local sector images
     *
     * @param name name sector
     * @param isOr use alternative image
     * @param r    resources
     * @param pack package name
     * @return Local sector image
     */
    public static Bitmap loadLocalSectorImage(String name, boolean isOr, Resources r, String pack) {
        String file_name = isOr ? name + "_or" : name;
        Bitmap tmp = BitmapFactory.decodeResource(r, r.getIdentifier(file_name + Prefix, "drawable", pack));
        return Bitmap.createScaledBitmap(tmp, (int) (tmp.getWidth() * ScaleLocal), (int) (tmp.getHeight() * ScaleLocal), true);
    }

    /**
     * Checks whether the sector resources are not loaded yet
     *
     * @return true if sectors or their bitmaps are missing
     */
    public static boolean isResourceNull() {
        // Checks run in order, so each one only dereferences what the earlier ones found non-null.
        return Current == null || Current.Sectors == null || Current.Sectors.Sectors == null || Current.Sectors.Bitmaps.size() == 0;
    }
}
