/*
 * Reports whether shared external storage is currently mounted with read and write access.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
