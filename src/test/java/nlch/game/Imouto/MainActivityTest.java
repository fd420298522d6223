/*
 * Starts MainActivity under Robolectric and checks what start-up leaves behind. It expects the
 * assets to be copied into the files directory and two all-files access settings screens to be
 * requested. It also expects the WebView to load the local index page with JavaScript on and a
 * Provider bound as AndroidSave. ProviderTest reuses the launch helper to get the same started
 * activity and bridge.
 */
package nlch.game.Imouto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;

import org.apache.cordova.Provider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Gives the host an external volume and denies all-files access, then starts the app. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // Setting the MANAGE_EXTERNAL_STORAGE app-op to MODE_ERRORED for this uid and package
        // makes all-files access read as not granted, which is the state the two settings intents
        // checked below are expected from.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // setup() takes the activity through create, start and resume, so all start-up work has
        // run before any assertion.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startCopiesAssetsAsksForAccessAndLoadsThePageWithTheBridge() {
        MainActivity activity = launch();

        File files = activity.getFilesDir();
        assertTrue(new File(files, "js/main.js").isFile());
        assertTrue(new File(files, "data/System.json").isFile());
        assertEquals(BuildConfig.VERSION_CODE, activity
                .getSharedPreferences("asset_prefs", Context.MODE_PRIVATE)
                .getInt("assets_copied_version", -1));

        ShadowActivity shadow = shadowOf(activity);
        // Two intents must have been started, both for this package's all-files access screen; if
        // one is missing, getNextStartedActivity returns null and the test fails on getAction.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
            assertEquals("package:nlch.game.Imouto", intent.getDataString());
        }

        // The WebView is found by the id 100; ProviderTest looks it up the same way.
        WebView webView = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidSave") instanceof Provider);
    }
}
