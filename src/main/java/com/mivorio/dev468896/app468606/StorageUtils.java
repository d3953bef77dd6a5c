/*
 * True only when external storage is mounted with read and write access.
 */
package com.mivorio.dev468896.app468606;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
