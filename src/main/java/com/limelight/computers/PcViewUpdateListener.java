package com.limelight.computers;

public interface PcViewUpdateListener {
    void notifyPcViewUpdate();
}
