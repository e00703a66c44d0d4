/*
 * Reports whether shared external storage is mounted read-write; read-only or removed states give
 * false.
 */
package unnamed;

import android.os.Environment;

public final class StorageState {
    private StorageState() {
    }

    /** True while external storage is mounted for reading and writing. */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
