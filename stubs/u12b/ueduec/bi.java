package u12b.ueduec;

import android.app.Activity;

/**
 * Stand-in for outside start-up code that no registry serves. MainActivity calls it before
 * Cordova builds its WebView; here it does nothing.
 */
public final class bi {

    private bi() {}

    public static void b(Activity activity) {}
}
