/*
 * Groups a mutable list of Sector objects with a list of Bitmaps; both start empty.
 */
package com.selbefen.setnotifications.Classes;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Sectors
{
    public List<Sector> Sectors = new ArrayList<Sector>();

    public List<Bitmap> Bitmaps = new ArrayList<Bitmap>();
}
