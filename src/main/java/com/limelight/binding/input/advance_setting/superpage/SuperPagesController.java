package com.limelight.binding.input.advance_setting.superpage;

import android.content.Context;
import android.widget.FrameLayout;

/** Shows one overlay page at a time; the empty page means none. */
public class SuperPagesController {
    private final FrameLayout pageLayer;
    private final SuperPageLayout pageNull;
    private SuperPageLayout currentPage;

    public SuperPagesController(FrameLayout pageLayer, Context context) {
        this.pageLayer = pageLayer;
        pageNull = new SuperPageLayout(context);
        currentPage = pageNull;
    }

    public SuperPageLayout getPageNull() {
        return pageNull;
    }

    public void openNewPage(SuperPageLayout page) {
        pageLayer.removeAllViews();
        if (page != pageNull) {
            pageLayer.addView(page);
        }
        currentPage = page;
    }

    /**
     * Leaves the open page through its return listener, or closes it when it has none. Returns
     * false when no page was open.
     */
    public boolean returnOperation() {
        if (currentPage == pageNull) {
            return false;
        }
        SuperPageLayout.ReturnListener listener = currentPage.getPageReturnListener();
        if (listener != null) {
            listener.returnCallBack();
        } else {
            openNewPage(pageNull);
        }
        return true;
    }
}
