// Stand-in for the ads SDK's initialiser: there is no ad service to start, so it does nothing.
package c.b.b.a.e.a;

import android.content.Context;

import c.b.b.a.a.u.c_2;

public class se2 {
    private static final se2 instance = new se2();

    public static se2 b() {
        return instance;
    }

    public void a(Context context, String appId, c_2 listener) {
    }
}
