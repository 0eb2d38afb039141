package com.limelight.binding.input.advance_setting.superpage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A page of the controller overlay. Leaving it runs its return listener. */
public class SuperPageLayout extends FrameLayout {
    public interface ReturnListener {
        void returnCallBack();
    }

    private ReturnListener returnListener;

    public SuperPageLayout(Context context) {
        super(context);
    }

    public SuperPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageReturnListener(ReturnListener returnListener) {
        this.returnListener = returnListener;
    }

    ReturnListener getPageReturnListener() {
        return returnListener;
    }
}
