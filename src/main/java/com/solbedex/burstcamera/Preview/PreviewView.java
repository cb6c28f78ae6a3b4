/*
 * Passes drawing and sizing to a CameraPreview and runs a refresh loop. Each pass flags a redraw,
 * invalidates the view and reposts itself after the renderer's delay; stopRefresh cancels the
 * pending post.
 */
package com.solbedex.burstcamera.Preview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

/** View that delegates drawing and measuring to CameraPreview. */
public class PreviewView extends View
{
    private final Runnable refreshTask;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the view must be built
     * on a thread that has one.
     */
    private final Handler handler = new Handler();
    private final CameraPreview renderer;
    /**
     * Reused on every measure. The renderer writes the width and height specs into slots 0 and 1.
     */
    private final int[] measuredSize = new int[2];

    PreviewView(Context context, CameraPreview renderer)
    {
        super(context);
        this.renderer = renderer;
        this.refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                renderer.redrawNeeded = true;
                invalidate();
                // The delay is read again on each pass, so a new getRefreshDelay value applies
                // from the next cycle.
                handler.postDelayed(this, renderer.getRefreshDelay());
            }
        };
    }

    void stopRefresh()
    {
        handler.removeCallbacks(refreshTask);
    }

    void refreshNow()
    {
        refreshTask.run();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        renderer.drawPreview(canvas);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        renderer.getMeasureSpecs(measuredSize, widthSpec, heightSpec);
        super.onMeasure(measuredSize[0], measuredSize[1]);
    }

}
