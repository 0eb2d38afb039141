package com.limelight.binding;

import android.content.Context;

import com.limelight.binding.crypto.AndroidCryptoProvider;
import com.limelight.nvstream.http.CryptoProvider;

public class PlatformBinding {
    private static AndroidCryptoProvider cryptoProvider;

    public static synchronized CryptoProvider getCryptoProvider(Context context) {
        if (cryptoProvider == null) {
            cryptoProvider = new AndroidCryptoProvider(context.getApplicationContext());
        }
        return cryptoProvider;
    }
}
