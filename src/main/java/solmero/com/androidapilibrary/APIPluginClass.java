/*
 * Writes a fixed debug message under the Unity log tag.
 */
package solmero.com.androidapilibrary;

import android.util.Log;

public class APIPluginClass {

    public void DebugTest() {
        Log.d("Unity", "Test!");

    }
}
