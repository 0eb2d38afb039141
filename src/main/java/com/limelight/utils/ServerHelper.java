package com.limelight.utils;

import com.limelight.nvstream.http.ComputerDetails;

import java.io.IOException;

public class ServerHelper {
    /** The address that answered the host's last poll. */
    public static ComputerDetails.AddressTuple getCurrentAddressFromComputer(ComputerDetails computer) throws IOException {
        if (computer.activeAddress == null) {
            throw new IOException("No active address for " + computer.name);
        }
        return computer.activeAddress;
    }
}
