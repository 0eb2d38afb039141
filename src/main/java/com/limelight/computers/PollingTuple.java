package com.limelight.computers;

import com.limelight.nvstream.http.ComputerDetails;

class PollingTuple {
    public Thread thread;
    public final ComputerDetails computer;
    public final Object networkLock = new Object();
    public long lastSuccessfulPollMs;

    public PollingTuple(ComputerDetails computer, Thread thread) {
        this.computer = computer;
        this.thread = thread;
    }
}
