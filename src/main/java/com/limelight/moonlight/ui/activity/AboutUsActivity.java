/*
 * Shows an about screen whose entries open the filing site in a browser, close the screen, or
 * export display metrics. The export builds one line of density, dp and pixel figures from the
 * current resources and logs it. It then writes that line to a cache file and offers it through
 * the system share sheet, both as an attached file and as plain text.
 */
package com.limelight.moonlight.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AboutUsActivity extends BaseActivity {
    private TextView tv_icp;
    private TextView btn_return;
    private TextView tv_export_log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us); // layout/activity_about_us.xml
        initViews();
        setupListener();
    }

    @Override
    public void initViews() {
        tv_icp = findViewById(R.id.tv_icp);
        btn_return = findViewById(R.id.btn_return);
        tv_export_log = findViewById(R.id.tv_export_log);
    }

    @Override
    public void setupListener() {
        tv_icp.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn")));
        });

        btn_return.setOnClickListener(v -> finish());

        // 导出日志 TextView 的点击事件
        if (tv_export_log != null) {
            tv_export_log.setOnClickListener(v -> exportDisplayMetricsLog());
        }
    }

    /**
     * 导出 DisplayMetrics 相关信息为日志文件，并通过系统分享面板导出。
     */
    private void exportDisplayMetricsLog() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();

        String log = "density=" + dm.density +
                " densityDpi=" + dm.densityDpi +
                " scaledDensity=" + dm.scaledDensity +
                " widthDp=" + config.screenWidthDp +
                " heightDp=" + config.screenHeightDp +
                " fontScale=" + config.fontScale +
                " widthPx=" + dm.widthPixels +
                " heightPx=" + dm.heightPixels;

        // 同时输出调试日志
        LimeLog.debug("[INFO] " + log);

        // 写入到应用缓存目录的日志文件，便于分享
        File logFile = new File(getCacheDir(), "display_metrics_log.txt");
        // Opening with append set to false replaces the previous export, so the file holds only
        // the latest snapshot.
        try (FileOutputStream fos = new FileOutputStream(logFile, false)) {
            fos.write(log.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (IOException e) {
            Toast.makeText(this, "导出失败，请重试", Toast.LENGTH_SHORT).show();
            // Stops here on a write error, so no share sheet is shown for an incomplete or missing
            // file.
            return;
        }

        // 通过 FileProvider 获取可分享的 Uri，并启动系统分享面板
        Uri fileUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                logFile
        );

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // 同时附带文本内容，便于直接粘贴查看
        shareIntent.putExtra(Intent.EXTRA_TEXT, log);
        // Lets the app chosen in the chooser read the content Uri, which it could not open
        // otherwise because the file lives in this app's private cache.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "导出日志"));
    }
}
