/*
 * SurfaceView that runs a DrawSectorThread, handing it the activity, this view's holder, a theme
 * background color and the view itself. The color is fixed at construction from Settings.Instance,
 * so InitSettings must have run first. The surface callbacks start the thread with the current
 * size, then pass it new sizes and raise its Init flag, and finally stop and join it when the
 * surface is destroyed.
 */
package com.selbefen.setnotifications.Classes.Draw.Surfaces;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selbefen.setnotifications.Classes.Draw.Threads.DrawSectorThread;
import com.selbefen.setnotifications.Classes.Settings;
import com.selbefen.setnotifications.R;

import java.util.Random;

public class DrawSectorSurface extends SurfaceView implements SurfaceHolder.Callback
{
    private Activity _context;

    private int _bgColor;

    /**
     * Does nothing while no thread exists, that is, before the first surfaceCreated.
     */
    public void setInitSector(boolean init)
    {
        if(drawThread != null)
        drawThread.InitSector = init;
    }

    private DrawSectorThread drawThread;

    public DrawSectorSurface(Activity context)
    {
        super(context);
        _context = context;

        // Any theme other than Light picks the main background color. API 23 and later resolve it
        // through the activity theme; older versions use the one-argument lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            _bgColor = getResources().getColor((Settings.Instance.ThemeType != Settings.ThemeTypes.Light)? R.color.background_color_main : R.color.background_color_main_light, context.getTheme());
        }
        else {
            _bgColor = getResources().getColor((Settings.Instance.ThemeType != Settings.ThemeTypes.Light)? R.color.background_color_main : R.color.background_color_main_light);
        }

        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        drawThread = new DrawSectorThread(_context, getHolder(), _bgColor, this);
        drawThread.setName(new Random().nextInt() + "");
        drawThread.setRunning(true);

        drawThread.Width = getWidth();
        drawThread.Height = getHeight();

        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        drawThread.Width = width;
        drawThread.Height = height;

        // Init is raised after the new size is stored, so the thread has the size before it sees
        // the flag.
        drawThread.Init = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        boolean retry = true;
        if(drawThread == null) return;

        drawThread.setRunning(false);
        while (retry)
        {
            try
            {
                drawThread.join();
                retry = false;
            }
            catch (InterruptedException e){}
        }
    }
}
