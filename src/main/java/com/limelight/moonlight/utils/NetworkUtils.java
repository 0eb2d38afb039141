/*
 * Reports whether the device has an active network connection, using NetworkCapabilities on API 23
 * and later and NetworkInfo on older releases. It never contacts a server.
 */
package com.limelight.moonlight.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 网络工具。
 *
 * 说明：
 * - 这里检测强调“网络接口是否可用”，不一定等同于服务器可达。
 */
public abstract class NetworkUtils {
    /**
     * 判断当前设备是否处于可用网络状态。
     *
     * @param context Context（建议传 ApplicationContext，避免持有 Activity 引用）
     * @return true：存在可用网络；false：不可用（无网/飞行模式/断网）
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context or a missing ConnectivityManager is treated as offline rather than
        // thrown.
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        // Android 23+：使用 NetworkCapabilities 判断当前网络。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            // Only transport types are checked, not whether the network is validated, so a
            // connected network without internet access still returns true.
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) {
                return false;
            }

            // 存在 WiFi/蜂窝/以太网/蓝牙 任一传输即视为“可用网络”。
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        }

        // 兼容：旧系统使用 NetworkInfo。
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Before API 23, the active NetworkInfo must exist and report connected.
        return info != null && info.isConnected();
    }
}
