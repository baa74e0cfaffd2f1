/*
 * Stand-in for the one call the plug-in makes on androidx.core's ContextCompat. It is compiled for
 * the build and the tests only and kept out of the plug-in's jar: the engine's app brings the real
 * androidx.core library. It hands on to the Android framework's own call.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat
{
    public static int checkSelfPermission( Context context, String permission )
    {
        // Unlike androidx.core, which rejects a null permission, this passes it straight on.
        return context.checkSelfPermission( permission );
    }
}
