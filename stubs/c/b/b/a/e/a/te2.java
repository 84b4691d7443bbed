// Stand-in for the ads SDK's interstitial state: no ad loads, so the loader e stays null.
package c.b.b.a.e.a;

import android.os.RemoteException;

public class te2 {
    public Loader e;

    public interface Loader {
        /** Whether an ad is still loading. */
        boolean t() throws RemoteException;
    }
}
