/*
 * Empties and removes one host's image folder, named by its uuid, under the cache's boxart folder.
 */
package com.limelight.grid.assets;

import android.content.Context;

import java.io.File;

/** The app images cached on disk, one folder per host. */
public class DiskAssetLoader {
    private final File cacheDir;

    public DiskAssetLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "boxart");
    }

    public void deleteAssetsForComputer(String uuid) {
        File[] files = new File(cacheDir, uuid).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        // Deleting a folder only succeeds once it is empty, so its files are deleted first.
        new File(cacheDir, uuid).delete();
    }
}
