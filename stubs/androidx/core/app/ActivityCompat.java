/*
 * Stand-in for the two calls the plug-in makes on androidx.core's ActivityCompat. It is compiled for
 * the build and the tests only and kept out of the plug-in's jar: the engine's app brings the real
 * androidx.core library. Each call hands on to the Android framework's own call on the activity.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat
{
    public static boolean shouldShowRequestPermissionRationale( Activity activity, String permission )
    {
        return activity.shouldShowRequestPermissionRationale( permission );
    }

    /**
     * Unlike androidx.core, nothing here throws on a null or empty permission name.
     */
    public static void requestPermissions( Activity activity, String[] permissions, int requestCode )
    {
        activity.requestPermissions( permissions, requestCode );
    }
}
