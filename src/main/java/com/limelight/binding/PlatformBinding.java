package com.limelight.binding;

import android.content.Context;

import com.limelight.binding.crypto.AndroidCryptoProvider;
import com.limelight.nvstream.http.LimelightCryptoProvider;

public class PlatformBinding {
    private static AndroidCryptoProvider cryptoProvider;

    public static synchronized LimelightCryptoProvider getCryptoProvider(Context context) {
        if (cryptoProvider == null) {
            cryptoProvider = new AndroidCryptoProvider(context.getApplicationContext());
        }
        return cryptoProvider;
    }
}
