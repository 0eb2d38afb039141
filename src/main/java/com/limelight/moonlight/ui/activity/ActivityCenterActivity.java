/*
 * Displays a promotional image passed in by intent and opens its linked page when the image is
 * tapped. onCreate reads the image and link extras and closes the screen if no image address is
 * given. loadImage then runs on a worker thread and reuses a single cached PNG in internal storage
 * when its recorded source URL matches; otherwise it downloads and caches a fresh copy. The URL of
 * the cached image is kept in private shared preferences. The result is posted back to the UI
 * thread, where a missing bitmap also closes the screen.
 */
package com.limelight.moonlight.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActivityCenterActivity extends BaseActivity {
    private TextView btnReturn;
    private ImageView ivActivity;
    private String activityUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_center);

        initViews();
        setupListener();

        String imageUrl = getIntent().getStringExtra("extra_activity_image_url");
        // The link may be absent; it is only checked when the image is tapped.
        activityUrl = getIntent().getStringExtra("extra_activity_url");
        if (TextUtils.isEmpty(imageUrl)) {
            Toast.makeText(this, "暂无活动", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadImage(imageUrl);
    }

    @Override
    public void initViews() {
        btnReturn = findViewById(R.id.btn_return);
        ivActivity = findViewById(R.id.iv_activity);
    }

    @Override
    public void setupListener() {
        if (btnReturn != null) {
            btnReturn.setOnClickListener(v -> finish());
        }
        if (ivActivity != null) {
            ivActivity.setOnClickListener(v -> openActivityUrl());
        }
    }

    // 优先使用本地缓存的图片，地址变化或缓存失效时重新下载
    private void loadImage(String imageUrl) {
        new Thread(() -> {
            Bitmap bitmap = null;
            File cacheFile = new File(getFilesDir(), "activity_center_image_cache.png");
            String cachedUrl = getCachedImageUrl();
            boolean needDownload = true;
            // The cached file is used only if it was saved for this exact URL and still decodes. A
            // changed address, a deleted file or an unreadable file all leave needDownload true.
            if (imageUrl.equals(cachedUrl) && cacheFile.exists()) {
                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (bitmap != null) {
                    needDownload = false;
                }
            }

            if (needDownload) {
                bitmap = downloadBitmap(imageUrl);
                if (bitmap != null) {
                    // The file is written before the URL is recorded. If the write fails silently,
                    // the URL is still stored, but the next load falls back to downloading because
                    // the file is missing or cannot be decoded.
                    saveBitmapToCache(cacheFile, bitmap);
                    saveCachedImageUrl(imageUrl);
                }
            }

            Bitmap finalBitmap = bitmap;
            // Views and toasts must be touched on the main thread, so the outcome is handed back
            // there from the worker.
            runOnUiThread(() -> {
                if (finalBitmap == null) {
                    Toast.makeText(this, "暂无活动", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                if (ivActivity != null) {
                    ivActivity.setImageBitmap(finalBitmap);
                }
            });
        }).start();
    }

    private Bitmap downloadBitmap(String imageUrl) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each give up after 10000 ms (10 s). A timeout, a malformed URL or
            // an HTTP error status lands in the catch and returns null, as does data BitmapFactory
            // cannot decode.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void saveBitmapToCache(File cacheFile, Bitmap bitmap) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
        } catch (Exception ignored) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private SharedPreferences getCachePreferences() {
        return getSharedPreferences("activity_center_cache", MODE_PRIVATE);
    }

    private String getCachedImageUrl() {
        return getCachePreferences().getString("activity_center_image_url", "");
    }

    private void saveCachedImageUrl(String imageUrl) {
        getCachePreferences().edit().putString("activity_center_image_url", imageUrl).apply();
    }

    private void openActivityUrl() {
        if (TextUtils.isEmpty(activityUrl)) {
            Toast.makeText(this, "暂无活动", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse(activityUrl);
        if (uri.getScheme() == null) {
            uri = Uri.parse("https://" + activityUrl);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
