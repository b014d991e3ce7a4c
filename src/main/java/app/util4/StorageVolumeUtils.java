package app.util4;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

/** The removable storage volume (an SD card): its UUID and its mount path; null when there is none. */
public class StorageVolumeUtils {
    private static StorageVolume removableVolume(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (volume.isRemovable()) return volume;
        }
        return null;
    }

    public static String getRemovableVolumeUuid(Context context) {
        StorageVolume volume = removableVolume(context);
        return volume == null ? null : volume.getUuid();
    }

    public static String getRemovableVolumePath(Context context) {
        StorageVolume volume = removableVolume(context);
        if (volume == null) return null;
        // Before API 30 a removable volume is mounted under /storage/<uuid>.
        return Build.VERSION.SDK_INT >= 30 ? volume.getDirectory().getPath() : "/storage/" + volume.getUuid();
    }
}
