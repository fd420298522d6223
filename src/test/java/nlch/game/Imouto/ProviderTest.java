/*
 * Exercises the Provider bridge that MainActivity exposes to JavaScript as AndroidSave. It covers
 * saving, loading, existence checks, removal and backups of named slots, each kept as a file under
 * Documents/sister_save on external storage. setUp launches a fresh activity through
 * MainActivityTest.launch and takes the bridge from its WebView, so no test sees another's files
 * or intents. The tests also fix the on-disk format to lz-string Base64 and check that slot names
 * leading out of the save folder are refused.
 */
package nlch.game.Imouto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.Provider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * The Cyrillic name has characters above 255, which the compressor writes as 16-bit literals
     * rather than 8-bit ones.
     */
    private static final String JSON = "{\"gold\":100,\"name\":\"Сестра\"}";
    /** JSON as the lz-string 1.4.4 JavaScript library's compressToBase64 writes it. */
    private static final String JSON_LZ = "N4Ig5g9gNgJiBcBGADMgNCAdgQwLYFMERBCEEFYQQQRBAhEEAEQQBhAQBfIA";

    private MainActivity activity;
    private Provider bridge;
    private File saves;

    @Before
    public void setUp() {
        activity = MainActivityTest.launch();
        WebView webView = activity.findViewById(100);
        bridge = (Provider) shadowOf(webView).getJavascriptInterface("AndroidSave");
        saves = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "sister_save");
    }

    @Test
    public void slotsSaveCompressedAndLoadApart() throws Exception {
        // An unused slot reports absent and loads as the empty string, not null.
        assertFalse(bridge.loadSaveExists("1"));
        assertEquals("", bridge.loadSave("1"));

        // Slot 1 is saved twice, the second time with shorter text, so the exact file check below
        // also proves that no bytes of the longer first save remain.
        bridge.saveGame("1", "{\"gold\":0,\"items\":[1,2,3,4,5,6,7,8,9,10]}");
        bridge.saveGame("1", JSON);
        bridge.saveGame("2", "{\"gold\":5}");
        assertEquals(JSON, bridge.loadSave("1"));
        assertEquals("{\"gold\":5}", bridge.loadSave("2"));
        assertTrue(bridge.loadSaveExists("1"));
        // The slot file holds the compressed Base64 text, not the JSON.
        assertEquals(JSON_LZ, Files.readString(new File(saves, "1").toPath()));
    }

    @Test
    public void removeSaveKeepsTheBackupWhichLoadsAsStored() throws Exception {
        assertFalse(bridge.backupExists("1"));
        assertEquals("", bridge.loadBackup("1"));

        bridge.saveGame("1", JSON);
        assertEquals(JSON, bridge.loadSave("1"));
        Files.writeString(new File(saves, "1.bak").toPath(), JSON_LZ);
        bridge.removeSave("1");

        assertFalse(new File(saves, "1").exists());
        assertTrue(bridge.backupExists("1"));
        // loadBackup returns the file text unchanged, so the expected value is the compressed
        // form, not JSON.
        assertEquals(JSON_LZ, bridge.loadBackup("1"));
    }

    @Test
    public void withoutTheAppsSettingsScreenTheGeneralOneIsAskedFor() {
        ShadowActivity shadow = shadowOf(activity);
        // Drains the two settings intents that launch already caused, so the next intent seen
        // comes from the new Provider.
        while (shadow.getNextStartedActivity() != null) {}
        ComponentName settings = new ComponentName("com.android.settings", "AllFilesAccess");
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
        // With checkActivities(true), starting an intent that no registered activity resolves
        // throws, so only the general all-files action, given a matching filter here, can start.
        shadowOf(activity.getApplication()).checkActivities(true);

        // Constructing the Provider alone is expected to start the request, as the next assertion
        // checks.
        new Provider(activity);

        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
    }

    @Test
    public void namesOutsideTheSaveFolderAreRefused() throws Exception {
        // x and x.bak sit in Documents itself, one level above the save folder, which is where
        // ../x leads.
        File outside = new File(saves.getParentFile(), "x");
        Files.writeString(outside.toPath(), JSON_LZ);
        Files.writeString(new File(saves.getParentFile(), "x.bak").toPath(), "b");

        // With ../x, the save must leave x unchanged and the load must give the empty string. Both
        // existence checks must give false even though both files exist.
        bridge.saveGame("../x", "{}");
        assertEquals("", bridge.loadSave("../x"));
        assertFalse(bridge.loadSaveExists("../x"));
        assertFalse(bridge.backupExists("../x"));
        assertEquals(JSON_LZ, Files.readString(outside.toPath()));
    }
}
