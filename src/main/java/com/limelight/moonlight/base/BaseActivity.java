package com.limelight.moonlight.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens. Each subclass calls initViews, setupListener and loadData itself,
 * once its content view is set. The background that the user picked shows behind each screen.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackgroundManager.applyBackground(this);
    }

    public void initViews() {
    }

    public void setupListener() {
    }

    public void loadData() {
    }
}
