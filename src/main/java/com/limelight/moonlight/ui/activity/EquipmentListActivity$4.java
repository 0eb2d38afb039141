/*
 * A GL renderer used only to learn the device's GL renderer string. When the surface is created,
 * it stores that string and the build fingerprint in the GL preferences and writes them. It then
 * hands off to the UI thread to continue activity setup. Drawing and size changes do nothing.
 */
package com.limelight.moonlight.ui.activity;

import android.opengl.GLSurfaceView;
import android.os.Build;

import com.limelight.preferences.GlPreferences;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class EquipmentListActivity$4 implements GLSurfaceView.Renderer {
    final EquipmentListActivity activity;

    final GlPreferences glPrefs;

    EquipmentListActivity$4(EquipmentListActivity activity, GlPreferences glPrefs) {
        this.activity = activity;
        this.glPrefs = glPrefs;
    }

    /**
     * @param gl     Interface to encompass all GL surface functions.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.glPrefs.glRenderer = gl.glGetString(GL10.GL_RENDERER);
        this.glPrefs.savedFingerprint = Build.FINGERPRINT;
        // Preferences are written before the hand-off, so initAfterGlReady runs after they are
        // saved.
        this.glPrefs.writePreferences();
        this.activity.runOnUiThread(new EquipmentListActivity$4$1(this));
    }

    /**
     * @param gl Interface to encompass all GL surface functions.
     */
    public void onDrawFrame(GL10 gl) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }
}
