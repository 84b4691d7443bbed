// Stand-in for the ads SDK's logger.
package c.b.b.a.b.j;

import android.util.Log;

public class j {
    public static void e(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
