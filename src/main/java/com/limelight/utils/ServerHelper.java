package com.limelight.utils;

import android.app.Activity;
import android.content.Intent;

import com.limelight.Game;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

public class ServerHelper {
    /** The address that answered the host's last poll. */
    public static ComputerDetails.AddressTuple getCurrentAddressFromComputer(ComputerDetails computer) throws IOException {
        if (computer.activeAddress == null) {
            throw new IOException("No active address for " + computer.name);
        }
        return computer.activeAddress;
    }

    /** Opens the stream screen on that host and app. */
    public static void doStart(Activity parent, NvApp app, ComputerDetails computer, String uniqueId) {
        Intent intent = new Intent(parent, Game.class);
        intent.putExtra(Game.EXTRA_HOST, computer.activeAddress.address);
        intent.putExtra(Game.EXTRA_PORT, computer.activeAddress.port);
        intent.putExtra(Game.EXTRA_PC_NAME, computer.name);
        intent.putExtra(Game.EXTRA_APP_NAME, app.getAppName());
        intent.putExtra(Game.EXTRA_APP_ID, app.getAppId());
        intent.putExtra(Game.EXTRA_UNIQUEID, uniqueId);
        if (computer.orderInfo != null && computer.orderInfo.getOrderId() != null) {
            intent.putExtra(Game.EXTRA_ORDER_ID, computer.orderInfo.getOrderId().longValue());
        }
        try {
            if (computer.serverCert != null) {
                intent.putExtra(Game.EXTRA_SERVER_CERT, computer.serverCert.getEncoded());
            }
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
        parent.startActivity(intent);
    }
}
