// Stand-in for the ads SDK's interstitial ad. No ad service is rebuilt here: no ad ever loads, so
// a() stays false and b() shows nothing.
package c.b.b.a.a;

import android.content.Context;

import c.b.b.a.e.a.te2;

public class j {
    public te2 a = new te2();

    public j(Context context) {
    }

    /** Ad unit id. */
    public void a(String adUnitId) {
    }

    /** Load request: nothing is loaded. */
    public void a(d request) {
    }

    public void a(b_2 listener) {
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad; there never is one. */
    public void b() {
    }
}
