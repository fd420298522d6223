/*
 * Starts the game in a Cordova web view: runs pk.process and bi.b, then Cordova's own onCreate,
 * copies the bundled js and data assets into app storage when the version has changed, asks for
 * all-files access on API 30 and up, loads the start page and gives page scripts a Provider as
 * AndroidSave.
 */
package nlch.game.Imouto;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.Provider;

import u12b.ueduec.bi;

import u12bi.uefi.pk;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pk.process(this);
        bi.b(this);
        super.onCreate(savedInstanceState);

        // Инициализация AssetCopier и вызов копирования
        AssetCopier assetCopier = new AssetCopier(this);
        try {
            // A failed copy is only logged, so startup goes on with whatever files are already in
            // place.
            assetCopier.copyJsAndData();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without all-files access this opens the system settings screen for this package; the
            // Provider made below checks this again.
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }

        super.loadUrl(launchUrl);
        WebView webView = (WebView) appView.getEngine().getView();
        // Включение отладки Web из DevTools для этого WebView
        WebView.setWebContentsDebuggingEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the save methods as window.AndroidSave; this needs the JavaScript
        // setting enabled just above.
        webView.addJavascriptInterface(new Provider(this), "AndroidSave");
    }
}
