package com.limelight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.limelight.binding.input.advance_setting.ControllerManager;
import com.limelight.moonlight.utils.CountdownManager;
import com.limelight.stream.StreamEngine;

/**
 * The stream screen: the stream, and over it the on-screen controller overlay and its menu. While
 * it is open on an order, the order's hang-up countdown is kept alive.
 */
public class Game extends Activity {
    public static final String EXTRA_HOST = "Host";
    public static final String EXTRA_PORT = "Port";
    public static final String EXTRA_PC_NAME = "PcName";
    public static final String EXTRA_APP_NAME = "AppName";
    public static final String EXTRA_APP_ID = "AppId";
    public static final String EXTRA_UNIQUEID = "UniqueId";
    public static final String EXTRA_SERVER_CERT = "ServerCert";
    public static final String EXTRA_ORDER_ID = "OrderId";

    private StreamEngine engine;
    private CountdownManager countdownManager;
    ControllerManager controllerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        engine = new StreamEngine(intent.getStringExtra(EXTRA_HOST), intent.getIntExtra(EXTRA_PORT, 0),
                intent.getStringExtra(EXTRA_UNIQUEID), intent.getByteArrayExtra(EXTRA_SERVER_CERT));
        setContentView(R.layout.activity_game);
        ((FrameLayout) findViewById(R.id.stream_view)).addView(engine.start(this, intent.getIntExtra(EXTRA_APP_ID, 0),
                intent.getStringExtra(EXTRA_APP_NAME), intent.getStringExtra(EXTRA_PC_NAME)));
        controllerManager = new ControllerManager(findViewById(R.id.controller_overlay), this);
        findViewById(R.id.btn_stream_menu).setOnClickListener(v -> controllerManager.getPageSuperMenuController().open());

        long orderId = intent.getLongExtra(EXTRA_ORDER_ID, 0);
        if (orderId > 0) {
            countdownManager = new CountdownManager();
            countdownManager.resumeCountdown(orderId);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves an open overlay page first, and the stream only when none is open.
        if (!controllerManager.getSuperPagesController().returnOperation()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (countdownManager != null) {
            countdownManager.destroy();
        }
        engine.stop();
        super.onDestroy();
    }
}
