/*
 * Transparent SurfaceView that runs a DrawClockThread while its surface exists. surfaceCreated
 * builds the thread on this view's holder, gives it the current size and starts it; surfaceChanged
 * passes later sizes to the same thread; surfaceDestroyed stops it and waits for it to end.
 */
package com.selbefen.setnotifications.Classes.Draw.Surfaces;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selbefen.setnotifications.Classes.Draw.Threads.DrawClockThread;

import java.util.Random;

public class DrawClockSurface extends SurfaceView implements SurfaceHolder.Callback
{
    private DrawClockThread drawThread;

    public DrawClockSurface(Context context)
    {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        drawThread = new DrawClockThread(getHolder(), getContext());
        drawThread.setName(new Random().nextInt() + "");
        drawThread.setRunning(true);

        // The size is set before start() so the thread has it from its first frame.
        drawThread.Width = getWidth();
        drawThread.Height = getHeight();

        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        drawThread.Width = width;
        drawThread.Height = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        boolean retry = true;
        if(drawThread == null) return;

        drawThread.setRunning(false);
        // The join is retried after each interruption, so this callback returns only once the
        // thread has ended and no longer draws on the surface.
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
