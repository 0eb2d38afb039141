package com.limelight.binding.input.advance_setting;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.limelight.R;
import com.limelight.binding.input.advance_setting.keyborad.PageKeyboardController;
import com.limelight.binding.input.advance_setting.superpage.SuperPagesController;

/**
 * The stream screen's on-screen controller overlay: the keys of the current config, and above
 * them the overlay's pages (menu, key library, config preview).
 */
public class ControllerManager {
    private final Context context;
    private final FrameLayout keyLayer;
    private final SuperConfigDatabaseHelper superConfigDatabaseHelper;
    private final SuperPagesController superPagesController;
    private final PageKeyboardController pageKeyboardController;
    private final PageSuperMenuController pageSuperMenuController;
    private final PageWatchKeyboardController pageWatchKeyboardController;

    public ControllerManager(FrameLayout overlay, Context context) {
        this.context = context;
        keyLayer = new FrameLayout(context);
        overlay.addView(keyLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout pageLayer = new FrameLayout(context);
        overlay.addView(pageLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        superConfigDatabaseHelper = new SuperConfigDatabaseHelper(context);
        superPagesController = new SuperPagesController(pageLayer, context);
        pageKeyboardController = new PageKeyboardController(this, context);
        pageSuperMenuController = new PageSuperMenuController(this, context);
        pageWatchKeyboardController = new PageWatchKeyboardController(this, context);
        refreshLayout();
    }

    public SuperConfigDatabaseHelper getSuperConfigDatabaseHelper() {
        return superConfigDatabaseHelper;
    }

    public SuperPagesController getSuperPagesController() {
        return superPagesController;
    }

    public PageSuperMenuController getPageSuperMenuController() {
        return pageSuperMenuController;
    }

    public PageWatchKeyboardController getPageWatchKeyboardController() {
        return pageWatchKeyboardController;
    }

    public PageKeyboardController getPageKeyboardController() {
        return pageKeyboardController;
    }

    /** Lays out the keys of the current config, current_config_id in the default preferences. */
    public void refreshLayout() {
        keyLayer.removeAllViews();
        long configId = PreferenceManager.getDefaultSharedPreferences(context).getLong("current_config_id", 0);
        JSONObject config = SuperConfigDatabaseHelper.parse(superConfigDatabaseHelper.exportConfig(configId));
        JSONArray keys = config != null ? config.getJSONArray("keys") : null;
        if (keys == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < keys.size(); i++) {
            JSONObject key = keys.getJSONObject(i);
            TextView view = new TextView(context);
            view.setText(key.getString("label"));
            view.setGravity(Gravity.CENTER);
            view.setBackgroundResource(R.drawable.btn_bg_ripple_radius_13);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (48 * density), (int) (48 * density));
            params.leftMargin = (int) (key.getIntValue("x") * density);
            params.topMargin = (int) (key.getIntValue("y") * density);
            keyLayer.addView(view, params);
        }
    }
}
