/*
 * OkHttp interceptor that copies the UserManager token into a header on each outgoing request.
 */
package com.limelight.moonlight.utils;

import com.limelight.moonlight.base.UserManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the logged-in user's token on every request, read at call time.
 */
public class TokenInterceptor implements Interceptor {
    public static final String HEADER = "token";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read on each request, so a login or logout changes the next call without rebuilding the
        // client. A null or empty token sends the request unchanged.
        String token = UserManager.getToken();
        if (token != null && !token.isEmpty()) {
            request = request.newBuilder().header(HEADER, token).build();
        }
        return chain.proceed(request);
    }
}
