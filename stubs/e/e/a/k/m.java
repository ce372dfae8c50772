/*
 * Stand-in for an unidentified status-bar helper that the picture remote calls once: it makes the
 * window full-screen.
 */
package e.e.a.k;

import android.app.Activity;
import android.view.WindowManager;

public class m {
    public static void d(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
