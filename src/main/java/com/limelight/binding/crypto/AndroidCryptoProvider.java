package com.limelight.binding.crypto;

import android.content.Context;

import com.limelight.LimeLog;
import com.limelight.nvstream.http.CryptoProvider;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The client's certificate and private key: made once, then kept in the app's files.
 */
public class AndroidCryptoProvider implements CryptoProvider {
    private static final long VALIDITY_MS = 20L * 365 * 24 * 3600 * 1000;

    private final File certFile;
    private final File keyFile;
    private X509Certificate cert;

    public AndroidCryptoProvider(Context context) {
        certFile = new File(context.getFilesDir(), "client.crt");
        keyFile = new File(context.getFilesDir(), "client.key");
    }

    @Override
    public synchronized X509Certificate getClientCertificate() {
        if (cert == null) {
            try {
                if (certFile.exists() && keyFile.exists()) {
                    try (FileInputStream in = new FileInputStream(certFile)) {
                        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                    }
                } else {
                    generate();
                }
            } catch (Exception e) {
                throw new IllegalStateException("client certificate unavailable", e);
            }
        }
        return cert;
    }

    private void generate() throws Exception {
        LimeLog.debug("[INFO] Generating the client certificate");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=com.limelight");
        long now = System.currentTimeMillis();
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now), new Date(now + VALIDITY_MS), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        write(keyFile, keys.getPrivate().getEncoded());
        write(certFile, cert.getEncoded());
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
