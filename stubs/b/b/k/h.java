// Stand-in for the obfuscated AppCompat activity (AndroidX is not served here): the screens use only
// android.app.Activity members, so it hands everything on to Activity.
package b.b.k;

import android.app.Activity;

public class h extends Activity {
}
