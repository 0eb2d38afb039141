/*
 * Turns a Throwable into a stable error code plus a user-facing message, checking types in a fixed
 * order so that the first match wins. Two formatters append that code in brackets.
 */
package com.limelight.moonlight.utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 * 异常类型 -> （用户提示 + 错误码）映射工具类。
 *
 * 把网络层/JSON 层/应用内部常见异常统一映射为稳定错误码。
 */
public abstract class ErrorCodeMapper {

    public static final class Mapped {
        public final String code;
        public final String userMessage;
        public Mapped(String code, String userMessage) {
            this.code = code;
            this.userMessage = userMessage;
        }
    }

    /**
     * Order matters: UnknownHostException, SocketTimeoutException, ConnectException and
     * SSLException are all IOException subtypes, and ConnectException is also a SocketException,
     * so each specific check must come before the broader one.
     */
    public static Mapped map(Throwable throwable) {
        if (throwable == null) {
            return new Mapped("E9999", "未知错误");
        }

        // DNS/无网络
        if (throwable instanceof UnknownHostException) {
            return new Mapped("E1001", "网络异常，请检查网络连接");
        }
        if (throwable instanceof SocketTimeoutException) {
            return new Mapped("E1002", "请求超时，请稍后重试");
        }
        if (throwable instanceof ConnectException) {
            return new Mapped("E1003", "无法连接服务器，请稍后重试");
        }
        if (throwable instanceof SSLException) {
            return new Mapped("E1004", "安全连接异常，请稍后重试");
        }
        if (throwable instanceof SocketException) {
            return new Mapped("E1005", "网络连接已断开，请重试");
        }
        if (throwable instanceof IOException) {
            return new Mapped("E1099", "网络请求失败，请稍后重试");
        }

        // JSON 解析
        if (throwable instanceof JSONException) {
            return new Mapped("E2001", "数据解析失败，请稍后重试");
        }
        // fastjson/fastjson2 的解析异常按类名判断
        if (isFastjsonParseException(throwable)) {
            return new Mapped("E2001", "数据解析失败，请稍后重试");
        }

        if (throwable instanceof NullPointerException) {
            return new Mapped("E9001", "应用内部异常，请稍后重试");
        }

        // Null input and unmatched types share code E9999 but carry different message texts.
        return new Mapped("E9999", "未知错误，请稍后重试");
    }

    /**
     * Uses the caller's scene text instead of the mapped message; for example, a scene plus a
     * SocketTimeoutException gives that scene followed by [E1002].
     */
    public static String formatUserMessage(String scene, Throwable throwable) {
        Mapped mapped = map(throwable);
        return scene + " [" + mapped.code + "]";
    }

    /**
     * A SocketTimeoutException, for example, yields the timeout message followed by [E1002].
     */
    public static String formatNetworkMessage(Throwable throwable) {
        Mapped mapped = map(throwable);
        return mapped.userMessage + " [" + mapped.code + "]";
    }

    private static boolean isFastjsonParseException(Throwable throwable) {
        String cn = throwable.getClass().getName();
        return "com.alibaba.fastjson.JSONException".equals(cn) || "com.alibaba.fastjson2.JSONException".equals(cn);
    }
}
