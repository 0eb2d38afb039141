package com.limelight.nvstream.mdns;

public interface MdnsDiscoveryListener {
    void notifyComputerAdded(MdnsComputer computer);

    void notifyDiscoveryFailure(Exception e);
}
