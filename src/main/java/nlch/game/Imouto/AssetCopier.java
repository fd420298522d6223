package nlch.game.Imouto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies assets/www/js and assets/www/data into the app's files directory, at most once per
 * version code. The stored version code decides whether a copy is needed.
 */
public class AssetCopier {

    private static final String PREFS_NAME = "asset_prefs";
    private static final String KEY_VERSION_STORED = "assets_copied_version";

    private final Context context;

    public AssetCopier(Context context) {
        this.context = context;
    }

    /**
     * Вызывать при старте (например, в MainActivity.onCreate),
     * чтобы скопировать папки js/ и data/, если версия приложения меняеться.
     */
    public void copyJsAndData() throws IOException {
        int currentVersion = getCurrentVersionCode();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The -1 default means a first run, with nothing stored yet, differs from any normal
        // version code and triggers the copy.
        int savedVersion = prefs.getInt(KEY_VERSION_STORED, -1);

        if (currentVersion != savedVersion) {
            // The version is stored only after the copy returns. If copyAssetFolders throws, the
            // key is left unchanged and the copy is tried again on the next call.
            copyAssetFolders();
            // Обновляем версию в SharedPreferences
            prefs.edit().putInt(KEY_VERSION_STORED, currentVersion).apply();
        }
    }

    /**
     * Непосредственно копирует папки из assets/www/js и assets/www/data
     * в соответствующие каталоги в файловой системе приложения.
     */
    private void copyAssetFolders() throws IOException {
        // Папка в assets: "www/js" и "www/data"
        AssetManager am = context.getAssets();
        String destRoot = context.getFilesDir().getPath(); // /data/user/xx/<package>/files
        String root = "www";
        String[] dirsToCopy = new String[]{"js", "data"};

        for (String dir : dirsToCopy) {
            String assetPath = root + "/" + dir;
            String[] list = am.list(assetPath);
            // A missing asset folder lists as empty, so it is skipped and no empty target
            // directory is created for it.
            if (list != null && list.length > 0) {
                // Копировать assets/www/js -> <package>/files/js
                // Копировать assets/www/data -> <package>/files/data
                copyAssetFolder(assetPath, destRoot + "/" + dir);
            }
        }
    }

    /** Возвращает VERSION_CODE приложения (int), API-ориентировано. */
    private int getCurrentVersionCode() {
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Для API 28+ инт возвращается из getLongVersionCode(), приводим к int
                return (int) pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Если по какой-то причине не нашли PackageInfo, падаем с ошибкой.
            throw new RuntimeException("Не удалось получить версию приложения", e);
        }
    }

    /** Рекурсивно копирует содержимое папки assets/<assetFolder> в destFolder. */
    private void copyAssetFolder(String assetFolder, String destFolder) throws IOException {
        AssetManager am = context.getAssets();
        String[] files = am.list(assetFolder);

        File dir = new File(destFolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The destination is created before this check, so it exists even when the listing returns
        // null.
        if (null == files) return;

        for (String file : files) {
            String assetPath = assetFolder + "/" + file;
            String[] sub = am.list(assetPath);
            // An asset folder with no entries also lists as empty. It cannot be told apart from a
            // file here, so it goes to copyAssetFile.
            if (sub != null && sub.length > 0) {
                // директория
                copyAssetFolder(assetPath, destFolder + "/" + file);
            } else {
                // файл
                copyAssetFile(assetPath, destFolder);
            }
        }
    }

    /** Копирует один файл из assets -> в destFolder/<имя файла> */
    private void copyAssetFile(String assetPath, String destFolder) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            File outDir = new File(destFolder);
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            // Only the last path segment is used, because destFolder already mirrors the subfolder
            // path.
            File outFile = new File(outDir, new File(assetPath).getName());
            // FileOutputStream truncates an existing file, so each new version overwrites the old
            // copies. Files dropped from the APK stay on disk.
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        }
    }
}
