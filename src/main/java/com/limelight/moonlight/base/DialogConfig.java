/*
 * Holds the settings that BaseDialogFragment applies in onStart: how strongly to dim behind the
 * dialog, and whether back or an outside touch cancels it. Each setter returns the same object, so
 * calls chain, as in DialogConfig.create().setDimAmount(0.3f).setCancelable(false).
 */
package com.limelight.moonlight.base;

public class DialogConfig {
    private float dimAmount = 0.6f;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;

    public static DialogConfig create() {
        return new DialogConfig();
    }

    public DialogConfig setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public DialogConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogConfig setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public float getDimAmount() {
        return dimAmount;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }
}
