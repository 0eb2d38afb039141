package com.limelight.moonlight.base;

import android.app.Activity;

/**
 * Base of the app's screens. Each subclass calls initViews, setupListener and loadData itself,
 * once its content view is set.
 */
public abstract class BaseActivity extends Activity {

    public void initViews() {
    }

    public void setupListener() {
    }

    public void loadData() {
    }
}
