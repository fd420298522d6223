package org.apache.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rufus.lzstring4java.LZString;

/**
 * JavaScript bridge that keeps save slots as files under Documents/sister_save. The context must
 * be an Activity, because the permission code casts it.
 */
public class Provider {

    private Context context;
    private static final int REQ_CODE_WRITE = 1001;
    private static final int REQ_CODE_MANAGE = 1002;
    // Saves are written one at a time, in the order they are made, on this one thread.
    private static final ExecutorService SAVE_THREAD = Executors.newSingleThreadExecutor();

    public Provider(Context context) {
        this.context = context;
        // The permission request starts as soon as the bridge is built. On API 30+ the settings
        // screen opens only while all-files access is not granted.
        requestStoragePermission();
    }

    /**
     * Запрашивает необходимое разрешение на доступ к память.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Для API < 30 запрашиваем обычные разрешения
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQ_CODE_WRITE);
            }
        } else {
            // Для API >= 30 проверяем разрешение MANAGE_EXTERNAL_STORAGE
            if (!Environment.isExternalStorageManager()) {
                try {
                    // Пытаемся открыть экран, где можно запросить доступ ко всем файлам
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    ((Activity) context).startActivityForResult(intent, REQ_CODE_MANAGE);
                } catch (ActivityNotFoundException e) {
                    // Если на устройстве отсутствует данный экран, открываем общий экран доступа ко всем файлам
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    ((Activity) context).startActivityForResult(intent, REQ_CODE_MANAGE);
                }
            }
        }
    }

    /**
     * Возвращает объект File для файла в "Documents/sister_save".
     */
    private File getExternalFile(String fileName) {
        // Получаем публичную папку Documents
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Создаём вложенную папку "sister_save"
        File nlchDir = new File(docs, "sister_save");
        if (!nlchDir.exists()) {
            nlchDir.mkdirs();
        }
        File file = new File(nlchDir, fileName);
        try {
            // A name like "../x" that resolves outside sister_save throws
            // IllegalArgumentException. The trailing separator stops a sibling such as
            // "sister_save2" from passing the prefix test.
            String base = nlchDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Недопустимое имя файла: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Недопустимое имя файла: " + fileName, e);
        }
        return file;
    }

    // Методы генерации имён файлов – измените по необходимости
    private String getSaveFileName(String slot) {
        return slot;
    }

    private String getBackupFileName(String slot) {
        // The backup for slot "1" is "1.bak", in the same folder as the save.
        return slot + ".bak";
    }

    /**
     * Загружает сохранённые данные из файла и возвращает их как декодированную строку.
     */
    @JavascriptInterface
    public String loadSave(String slot) {
        FileInputStream fis = null;
        try {
            // Waits until the saves made before this call are written.
            SAVE_THREAD.submit(() -> { }).get();
            File file = getExternalFile(getSaveFileName(slot));
            // A missing file returns "", the same as a read or decode error, so callers cannot
            // tell the two cases apart.
            if (!file.exists()) return "";
            byte[] buf = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            int read = fis.read(buf);
            // Save files hold the LZString Base64 text that saveGame writes.
            String compressed = new String(buf, 0, read, "UTF-8");
            return LZString.decompressFromBase64(compressed);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Игнорируем ошибки закрытия
                }
            }
        }
        return "";
    }

    /**
     * Сохраняет переданную строку в файл.
     */
    @JavascriptInterface
    public void saveGame(String slot, String json) {
        // The write runs on the save thread, so the bridge call returns at once. The caller gets no
        // result, and errors are only logged.
        SAVE_THREAD.execute(() -> {
            try {
                String compressed = LZString.compressToBase64(json);
                File file = getExternalFile(getSaveFileName(slot));
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(compressed.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Загружает backup-файл и возвращает его содержимое.
     */
    @JavascriptInterface
    public String loadBackup(String slot) {
        try {
            String fileName = getBackupFileName(slot);
            File file = getExternalFile(fileName);
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();
            // The backup is returned as stored, without LZString decompression.
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Проверяет существование backup-файла.
     */
    @JavascriptInterface
    public boolean backupExists(String slot) {
        try {
            String fileName = getBackupFileName(slot);
            File file = getExternalFile(fileName);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes a raw file name rather than a slot. For a save slot it matches getSaveFileName, which
     * returns the slot unchanged.
     */
    @JavascriptInterface
    public boolean loadSaveExists(String fileName) {
        try {
            File file = getExternalFile(fileName);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Удаляет файл сохранения.
     */
    @JavascriptInterface
    public void removeSave(String slot) {
        try {
            String fileName = getSaveFileName(slot);
            File file = getExternalFile(fileName);
            // Only the main save is removed. The ".bak" file stays, and the result of delete is
            // ignored.
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
