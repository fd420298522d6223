/*
 * Checks that AssetCopier copies every asset under www/js and www/data into the files directory
 * and stores the version code in the asset_prefs preferences. It then checks that later calls do
 * nothing until the package manager reports a different version code. The single test makes three
 * copyJsAndData calls, in order, on the same copier and preferences, so each step depends on the
 * state the one before it left.
 */
package nlch.game.Imouto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetCopierTest {

    @Test
    public void copiesOncePerVersionCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("asset_prefs", Context.MODE_PRIVATE);
        AssetCopier copier = new AssetCopier(app);

        copier.copyJsAndData();
        // Compares each asset listed under www/js and www/data byte for byte with its copy, so a
        // missing or cut-short file fails here.
        for (String dir : new String[] {"js", "data"}) {
            for (String name : app.getAssets().list("www/" + dir)) {
                try (InputStream in = app.getAssets().open("www/" + dir + "/" + name)) {
                    assertArrayEquals(in.readAllBytes(), Files.readAllBytes(
                            new File(app.getFilesDir(), dir + "/" + name).toPath()));
                }
            }
        }
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt("assets_copied_version", -1));

        Path script = new File(app.getFilesDir(), "js/main.js").toPath();
        // Editing main.js marks the copy: if the second call, made with an unchanged version code,
        // copied again, the original text would come back and the next assertion would fail.
        Files.writeString(script, "changed");
        copier.copyJsAndData();
        assertEquals("changed", Files.readString(script));

        // Installing package info with version code 8300 changes what the package manager reports,
        // so the third call must overwrite the edited script and store 8300.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.setLongVersionCode(8300);
        shadowOf(app.getPackageManager()).installPackage(info);
        copier.copyJsAndData();
        try (InputStream in = app.getAssets().open("www/js/main.js")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(script));
        }
        assertEquals(8300, prefs.getInt("assets_copied_version", -1));
    }
}
