/*
 * Rescales the app's and an activity's DisplayMetrics so that a design width in dp spans the
 * usable window width. init records the original density and scaled density, and
 * adaptToDesignWidth derives new values from the measured width and writes them into both metric
 * objects. The static originals persist across calls, so the font-to-layout ratio survives each
 * rescale.
 */
package com.limelight.moonlight.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;

/**
 * 基于“去除系统栏与刘海区域后的可用宽度”进行设计稿适配。
 */
public abstract class ScreenAdaptUtil {

    /**
     * These must hold unscaled values, because adaptToDesignWidth divides by appDensity to keep
     * the font ratio.
     */
    private static float appDensity;
    private static float appScaledDensity;

    /**
     * 在 Application 中初始化，记录原始密度并跟随字体缩放变化。
     */
    public static void init(Application application) {
        if (application == null) return;
        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();
        appDensity = displayMetrics.density;
        appScaledDensity = displayMetrics.scaledDensity;

        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Rereads the metrics after a configuration change so that a new system font scale
                // reaches later adaptations.
                if (newConfig != null && newConfig.fontScale > 0) {
                    appScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                }
            }

            @Override
            public void onLowMemory() {
                // no-op
            }
        });
    }

    /**
     * 适配设计稿宽度。
     */
    public static void adaptToDesignWidth(Activity activity, float designWidthDp) {
        if (activity == null || designWidthDp <= 0) return;

        DisplayMetrics appDisplayMetrics = activity.getApplication().getResources().getDisplayMetrics();
        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();

        // Fallback for when init was not called: the current app metrics are taken as the
        // originals.
        if (appDensity == 0) {
            appDensity = appDisplayMetrics.density;
        }
        if (appScaledDensity == 0) {
            appScaledDensity = appDisplayMetrics.scaledDensity;
        }

        int layoutWidth = getUsableWidth(activity);
        // getUsableWidth returns zero when no width could be measured.
        if (layoutWidth <= 0) {
            DisplayMetrics fallbackMetrics = new DisplayMetrics();
            try {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(fallbackMetrics);
            } catch (Exception ignored) {
                fallbackMetrics = activityDisplayMetrics;
            }
            // Fallback takes the width of the full display, system bars included.
            layoutWidth = fallbackMetrics.widthPixels;
        }

        // Example: 1080 px of usable width over a 360 dp design gives density 3.0 and densityDpi
        // 480; with originals 2.5 and 2.75, the scaled density is 2.75 / 2.5 × 3.0 = 3.3, which
        // keeps the user's font scale.
        float targetDensity = layoutWidth / designWidthDp;
        int targetDensityDpi = (int) (targetDensity * 160);
        float targetScaledDensity = appScaledDensity / appDensity * targetDensity;

        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;
        appDisplayMetrics.scaledDensity = targetScaledDensity;

        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
    }

    /**
     * 获取去除系统栏与刘海区域后的可用屏幕宽度，取不到时返回 0。
     */
    private static int getUsableWidth(Activity activity) {
        if (activity == null) return 0;

        // On API 30 and later, insets are read ignoring visibility, so hidden bars and cutouts
        // still reduce the width; for example, 2400 px bounds with 100 px insets on each side give
        // 2200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = wm.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int maxW = wm.getBounds().width();
            return Math.max(maxW - insets.left - insets.right, 0);
        }

        // Older releases use the decor view's visible frame, and an empty frame returns 0 so that
        // the caller falls back to the full display width.
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor != null) {
            Rect r = new Rect();
            decor.getWindowVisibleDisplayFrame(r);
            if (r.width() > 0) return r.width();
        }
        return 0;
    }
}
