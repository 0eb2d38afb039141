package com.limelight.nvstream.http;

import java.security.cert.X509Certificate;

/** The client's identity, which it hands to a host when pairing. */
public interface CryptoProvider {
    X509Certificate getClientCertificate();
}
