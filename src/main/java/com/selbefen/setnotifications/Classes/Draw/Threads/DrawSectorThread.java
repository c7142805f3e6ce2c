/*
 * Renders a 24-hour dial of time-zone sectors onto a SurfaceView from a background thread,
 * checking once a second whether anything changed. On each pass, run asks checkReDraw whether a
 * sector's active state or the current UTC zone changed and reloads sector images through
 * preloadImages. It then draws the base bitmap, a zone disc, overlay bitmaps and every sector
 * rotated to its UTC start time. Bitmaps come from fixed indexes of the shared ResourceHelper
 * list, and Init, InitSector, _zone and _zone_dop carry state between passes. After the first
 * frame, the view's own background is switched to transparent on the UI thread.
 */
package com.selbefen.setnotifications.Classes.Draw.Threads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.selbefen.setnotifications.BaseActivity;
import com.selbefen.setnotifications.Classes.Draw.Surfaces.DrawSectorSurface;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;
import com.selbefen.setnotifications.Classes.Sector;

import java.util.Calendar;
import java.util.TimeZone;

public class DrawSectorThread extends Thread{
    public int Width=0;
    public int Height=0;

    private long prevTime;
    private final SurfaceHolder surfaceHolder;
    private volatile boolean runFlag = false;

    Canvas canvas;

    private Activity _context;

    public int _bgColor;

    private int _zone=0;
    private int _zone_dop=0; //Вспомогательная зона, для отрисовки двух сразу

    /**
     * Set true once the first frame has been drawn; while true, every one-second tick triggers a
     * redraw.
     */
    public boolean InitSector;


    private DrawSectorSurface _sectorSurface;

    /**
     * Forces a redraw on the first tick and skips preloadImages for that frame; it is cleared
     * before the canvas is locked.
     */
    public boolean Init = true;


    public DrawSectorThread(Activity context, SurfaceHolder surfaceHolder, int backgroundColor, DrawSectorSurface surface) {
        this.surfaceHolder = surfaceHolder;
        _bgColor = backgroundColor;
        prevTime = System.currentTimeMillis();
        _sectorSurface = surface;
        _context = context;
    }

    /**
     * Returns true when a redraw is needed. A sector whose computed isActive() differs from its
     * stored flag is updated, and the method returns true at once, leaving the other sectors and
     * the zone for the next call. Otherwise the UTC seconds of the day pick a zone, and the result
     * is true only if _zone changed.
     */
    private boolean checkReDraw() {
        boolean result = false;

        for(Sector sec: ResourceHelper.Current.Sectors.Sectors) {
            boolean tmp = sec.isActive();

            if(tmp!=sec.getIsActive()) {
                sec.setIsActive(tmp);
                return true;
            }
        }

        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int iTimespan = today.get(Calendar.HOUR_OF_DAY)*3600+today.get(Calendar.MINUTE)*60+today.get(Calendar.SECOND);

        Calendar todayEst = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        // Whether New York is on DST decides if zone 4 ends at 20:00 or 21:00 UTC.
        boolean isEstDST =  todayEst.get(Calendar.DST_OFFSET)!=0;


        // Bounds are exclusive, so exactly 00:00 or 02:00 UTC falls to zone 0. Zone 1 is
        // 00:00–02:00, zone 2 is 07:00–11:00, zone 3 is 12:30–17:00 and zone 4 starts at 19:00.
        if((0<iTimespan)&&(iTimespan<7200)) {
            if (_zone!=1) {
                _zone=1;
                result = true;
            }
        } else if((25200<iTimespan)&&(iTimespan<39600)) {
            if (_zone!=2) {
                _zone=2;
                result = true;
            }
        } else if((45000<iTimespan)&&(iTimespan<61200)) {
            if (_zone!=3) {
                _zone=3;
                result = true;
            }
        } else if((isEstDST)&&(68400<iTimespan)&&(iTimespan<72000)) {
            if (_zone!=4) {
                _zone=4;
                result = true;
            }
        } else if((!isEstDST)&&(68400<iTimespan)&&(iTimespan<75600)) {
            if (_zone!=4) {
                _zone=4;
                // At 20:30 UTC (73800 s) with New York off DST, this branch gives zone 4 plus
                // helper zone 5; with DST on, 73800 misses the previous branch and falls to zone
                // 0.
                _zone_dop=5;
                result = true;
            }
        } else {
            if (_zone!=0) {
                _zone=0;
                result = true;
            }
        }
        // The helper zone is drawn only beside the non-DST zone 4.
        if (_zone != 4) _zone_dop = 0;

        return result;
    }


    public void setRunning(boolean run) {
        runFlag = run;
    }

    @Override
    public void run() {
        long wait =1000;
        while (runFlag) {
            long nowTime = System.currentTimeMillis();

            boolean redraw = false;
            if (nowTime - prevTime >= wait) {
                // Short-circuit order matters: while Init is true, checkReDraw is not evaluated.
                // After that it runs on every tick, so zone and active flags stay current even
                // though InitSector alone already forces the redraw.
                redraw = (Init || checkReDraw()||InitSector);
            }

            if(!redraw)
                continue;

            // Images are reloaded only from the second frame on; the first frame uses whatever
            // sector images are already loaded.
            if (!Init)
                preloadImages(_context);


            if((ResourceHelper.isResourceNull())||(ResourceHelper.Current.Sectors.Bitmaps.size()==0)) {
                BaseActivity.restartApp(_context);
            }

            int x_center = (Width-ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth())/2;
            int y_center = (Height-ResourceHelper.Current.Sectors.Bitmaps.get(0).getHeight())/2;

            Init = false;

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            // prevTime is updated before locking, so a null canvas also delays the next attempt by
            // a full second.
            prevTime = nowTime;
            canvas = surfaceHolder.lockCanvas(null);
            if (canvas== null)
                continue;

            synchronized (surfaceHolder) {
                // Both the colour fill and the rectangle paint the opaque background, because each
                // frame is redrawn from scratch.
                canvas.drawColor(_bgColor);
                Paint paint1 = new Paint();
                paint1.setColor(_bgColor);
                canvas.drawRect(new Rect(0,0,Width, Height), paint1);

                // Подложку рисуем на месте
                canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(0), x_center, y_center, paint);

                // Если зона определена, дорисовываем диск зоны
                if (_zone>0) {
                    // Zones 1 to 5 map to bitmaps 4 to 8; zone 0 draws no disc.
                    canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(3+_zone), x_center, y_center, paint);
                    if(_zone_dop>0)
                        canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(3+_zone_dop), x_center, y_center, paint);
                }

                if(ResourceHelper.Current.Sectors.Bitmaps.get(13)!=null) {
                    try {
                        canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(13), x_center, y_center, paint);
                    } catch (Exception ex) {
                        BaseActivity.restartApp(_context);
                    }
                } else {
                    BaseActivity.restartApp(_context);
                }

                // Отрисовка стрелок
                canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(14), x_center, y_center, paint);

                // Each sector is rotated about the centre of bitmap 0 to its UTC start:
                // UtcBeginTime 43200 gives 180 degrees. Sectors numbered 9 and 6 first draw
                // bitmaps 16 and 15, turned back 15 degrees (one hour) when isDstSectorTime() is
                // true.
                for(int i=0;i<ResourceHelper.Current.Sectors.Sectors.size(); i++) {

                    Sector sec = ResourceHelper.Current.Sectors.Sectors.get(i);

                    Matrix rotateMatrix = new Matrix();

                    if(sec.Number==9) {
                        float angle = ((float) ((sec.isDstSectorTime()) ? -3600 : 0) / 86400 * 360);
                        rotateMatrix.setRotate(angle, ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth() / 2, ResourceHelper.Current.Sectors.Bitmaps.get(0).getHeight() / 2);
                        rotateMatrix.postTranslate(x_center, y_center);

                        canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(16), rotateMatrix, paint);
                    }

                    if(sec.Number==6) {
                        float angle = ((float) ((sec.isDstSectorTime()) ? -3600 : 0) / 86400 * 360);
                        rotateMatrix.setRotate(angle, ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth() / 2, ResourceHelper.Current.Sectors.Bitmaps.get(0).getHeight() / 2);
                        rotateMatrix.postTranslate(x_center, y_center);

                        canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(15), rotateMatrix, paint);
                    }

                    rotateMatrix.setRotate((float) sec.UtcBeginTime / 86400 * 360, ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth() / 2, ResourceHelper.Current.Sectors.Bitmaps.get(0).getHeight() / 2);
                    rotateMatrix.postTranslate(x_center, y_center);



                    try {
                        canvas.drawBitmap(sec.getSectorImage(0), rotateMatrix, paint);
                    } catch (Exception ex) {
                        BaseActivity.restartApp(_context);
                    }
                }

                // Only after the first full frame is the view's background made transparent; view
                // properties must be changed on the UI thread, hence runOnUiThread.
                if(!InitSector) {
                    _context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _sectorSurface.setBackgroundColor(Color.TRANSPARENT);
                        }
                    });

                    InitSector = true;
                }
            }

            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }

        }
    }

    /**
     * For each sector flagged IsReload, frees the bitmaps of the opposite active state and loads
     * the current state's image. isTurnImage(0) picks whether it goes into the turned or the plain
     * field. Active sectors fill SectorImageActive or SectorImageTurnActive; inactive ones fill
     * SectorImage or SectorImageTurn.
     */
    public static void preloadImages(Context context) {
        for(Sector sec: ResourceHelper.Current.Sectors.Sectors) {
            if(sec.IsReload) {
                if (sec.getIsActive()) {
                    if (sec.SectorImage!=null) {
                        // recycle() frees the pixel memory, and the field is nulled so the bitmap
                        // is neither drawn nor recycled again.
                        sec.SectorImage.recycle();
                        sec.SectorImage = null;
                    }
                    if(sec.SectorImageTurn!=null) {
                        sec.SectorImageTurn.recycle();
                        sec.SectorImageTurn = null;
                    }
                    if(sec.isTurnImage(0)) {
                        sec.SectorImageTurnActive = ResourceHelper.loadSectorImage(sec.getImageName(),sec.getIsActive(), context.getResources(), context.getPackageName());
                    } else {
                        sec.SectorImageActive = ResourceHelper.loadSectorImage(sec.getImageName(),sec.getIsActive(), context.getResources(), context.getPackageName());
                    }
                } else {
                    if (sec.SectorImageActive!=null) {
                        sec.SectorImageActive.recycle();
                        sec.SectorImageActive = null;
                    }
                    if(sec.SectorImageTurnActive!=null) {
                        sec.SectorImageTurnActive.recycle();
                        sec.SectorImageTurnActive = null;
                    }
                    if(sec.isTurnImage(0)) {
                        sec.SectorImageTurn = ResourceHelper.loadSectorImage(sec.getImageName(),sec.getIsActive(), context.getResources(), context.getPackageName());
                    } else {
                        sec.SectorImage = ResourceHelper.loadSectorImage(sec.getImageName(),sec.getIsActive(), context.getResources(), context.getPackageName());
                    }
                }
            }
        }
    }

}
