/*
 * Draws two rotating hand bitmaps onto a SurfaceView from a background thread, about once a
 * minute. The run loop polls the clock, locks the canvas and clears it to transparent. It then
 * rotates the bitmaps at indexes 3 and 2 of the shared ResourceHelper list about the centre of
 * bitmap 0 and posts the frame. setRunning(true) must be called before start(), or the loop exits
 * at once; setRunning(false) stops it.
 */
package com.selbefen.setnotifications.Classes.Draw.Threads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;

import com.selbefen.setnotifications.BaseActivity;
import com.selbefen.setnotifications.Classes.Helpers.ResourceHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class DrawClockThread  extends Thread {
    /**
     * Surface size in pixels, read each frame to centre bitmap 0; left at 0, the offsets become
     * negative.
     */
    public int Width=0;
    public int Height=0;

    private long prevTime;
    private final SurfaceHolder _surfaceHolder;
    private final Context _context;
    private volatile boolean runFlag = false;

    Canvas _canvas;

    private int _hourIndex=3;
    private int _minutesIndex=2;

    public DrawClockThread(SurfaceHolder surfaceHolder, Context context) {
        _surfaceHolder = surfaceHolder;
        _context = context;
        prevTime = System.currentTimeMillis();
    }

    public void setRunning(boolean run) {
        runFlag = run;
    }

    @Override
    public void run() {
        // Zero makes the first frame draw at once; afterwards it holds the milliseconds left until
        // the next full minute.
        long wait =0;
        while (runFlag) {
            long nowTime = System.currentTimeMillis();
            // The loop spins without sleeping until the wait has passed.
            if(!((nowTime - prevTime)>=wait))
                continue;

            _canvas = null;

            try {
                _canvas = _surfaceHolder.lockCanvas(null);
                // Continuing here still runs the finally block, which skips the unlock because the
                // canvas is null.
                if (_canvas== null)
                    continue;

                if((ResourceHelper.isResourceNull())||(ResourceHelper.Current.Sectors.Bitmaps.size()==0)) {
                    BaseActivity.restartApp(_context);
                }

                int x_center = (Width - ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth()) / 2;
                int y_center = (Height - ResourceHelper.Current.Sectors.Bitmaps.get(0).getHeight()) / 2;


                prevTime = nowTime;

                synchronized (_surfaceHolder) {
                    _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    int iTimespan = today.get(Calendar.HOUR_OF_DAY)*3600+today.get(Calendar.MINUTE)*60+today.get(Calendar.SECOND);
                    // The UTC time of day as a fraction of a full turn, so one rotation takes 24
                    // hours: 06:00:00 gives 21600/86400*360 = 90 degrees.
                    int angle = Math.round((float)iTimespan/86400*360);

                    int iHourTimespan = today.get(Calendar.MINUTE)*60+today.get(Calendar.SECOND);
                    // One rotation per hour: 15 minutes past gives 900/3600*360 = 90 degrees.
                    int angleHour = Math.round((float)iHourTimespan/3600*360);

                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);

                    Matrix rotateMatrix = new Matrix();
                    // Pivots on the centre of bitmap 0, then shifts the result so that centre sits
                    // at the surface centre.
                    rotateMatrix.setRotate(angle, ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth() / 2, ResourceHelper.Current.Sectors.Bitmaps.get(0).getHeight() / 2);
                    rotateMatrix.postTranslate(x_center, y_center);
                    _canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(_hourIndex),rotateMatrix,paint);

                    rotateMatrix.setRotate(angleHour, ResourceHelper.Current.Sectors.Bitmaps.get(0).getWidth() / 2, ResourceHelper.Current.Sectors.Bitmaps.get(0).getHeight() / 2);
                    rotateMatrix.postTranslate(x_center, y_center);
                    _canvas.drawBitmap(ResourceHelper.Current.Sectors.Bitmaps.get(_minutesIndex),rotateMatrix,paint);


                }

                // Uses the local calendar's seconds: at second 45 the next frame waits 15000 ms
                // and lands on the minute.
                wait = (60-Calendar.getInstance().get(Calendar.SECOND))*1000;
            } finally {
                if (_canvas != null) {
                    _surfaceHolder.unlockCanvasAndPost(_canvas);
                }
            }
        }
    }

}
