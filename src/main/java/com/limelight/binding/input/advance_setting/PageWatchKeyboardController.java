package com.limelight.binding.input.advance_setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.limelight.R;
import com.limelight.binding.input.advance_setting.superpage.SuperPageLayout;

/** Previews a key config: its name and its keys. */
public class PageWatchKeyboardController {
    private final SuperPageLayout page;
    private final ControllerManager controllerManager;
    private final TextView name;
    private final TextView keys;

    public PageWatchKeyboardController(ControllerManager controllerManager, Context context) {
        this.controllerManager = controllerManager;
        page = (SuperPageLayout) LayoutInflater.from(context).inflate(R.layout.page_watch_keyboard, null);
        name = page.findViewById(R.id.watch_keyboard_name);
        keys = page.findViewById(R.id.watch_keyboard_keys);
        page.findViewById(R.id.watch_keyboard_back).setOnClickListener(v -> controllerManager.getPageKeyboardController().open());
    }

    public void open(String config) {
        JSONObject json = SuperConfigDatabaseHelper.parse(config);
        JSONArray keyList = json != null ? json.getJSONArray("keys") : null;
        if (keyList == null) {
            name.setText("无法读取该配置");
            keys.setText("");
        } else {
            name.setText(json.getString("name"));
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < keyList.size(); i++) {
                labels.append(i > 0 ? "  " : "").append(keyList.getJSONObject(i).getString("label"));
            }
            keys.setText(labels);
        }
        controllerManager.getSuperPagesController().openNewPage(page);
    }
}
