package u12bi.uefi;

import android.app.Activity;

/**
 * Stand-in for outside start-up code that no registry serves. MainActivity calls it first in
 * onCreate; here it does nothing.
 */
public final class pk {

    private pk() {}

    public static void process(Activity activity) {}
}
