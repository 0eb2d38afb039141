/*
 * Shows a chosen image behind the app's screens. openBackgroundPicker opens the system chooser for
 * any image. The activity must pass the returned Intent to handleBackgroundPickerResult, which
 * copies the content into one fixed file and then applies it. applyBackground only re-reads that
 * file, so a new pick replaces the old one for every later screen.
 */
package com.limelight.moonlight.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.limelight.LimeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The background image that the user picks: copied into the app's files, and shown behind every
 * screen whose layout lets the window show through.
 */
public class BackgroundManager {
    private static final String FILE_NAME = "background_image";

    public static void openBackgroundPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "选择背景图片"), requestCode);
    }

    /**
     * data must not be null. A result with no URI leaves the current background as it is.
     */
    public static void handleBackgroundPickerResult(Activity activity, Intent data) {
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        File target = new File(activity.getFilesDir(), FILE_NAME);
        // FileOutputStream truncates the kept file first. Both streams are closed before
        // applyBackground runs, and the NullPointerException catch covers a resolver that returns
        // no stream.
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException | NullPointerException e) {
            LimeLog.warning("background not saved: " + e.getMessage());
            Toast.makeText(activity, "背景设置失败", Toast.LENGTH_SHORT).show();
            return;
        }
        applyBackground(activity);
    }

    /** Shows the kept image as the window's background, if there is one. */
    public static void applyBackground(Activity activity) {
        File file = new File(activity.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            // createFromPath returns null for a file it cannot decode, and the window then keeps
            // its current background.
            Drawable image = Drawable.createFromPath(file.getPath());
            if (image != null) {
                activity.getWindow().setBackgroundDrawable(image);
            }
        }
    }
}
