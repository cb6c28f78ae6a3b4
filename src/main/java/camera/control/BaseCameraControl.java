package camera.control;

import android.app.Activity;

public abstract class BaseCameraControl
        implements CameraControl
{
    @Override
    public int getRotation2()
    {
        // The context is expected to be the hosting Activity
        return ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
    }
}
