package com.limelight.binding.input.advance_setting;

import android.content.Context;
import android.view.LayoutInflater;

import com.limelight.R;
import com.limelight.binding.input.advance_setting.superpage.SuperPageLayout;

/** The overlay's menu page; the key library opens from it. */
public class PageSuperMenuController {
    private final SuperPageLayout page;
    private final ControllerManager controllerManager;

    public PageSuperMenuController(ControllerManager controllerManager, Context context) {
        this.controllerManager = controllerManager;
        page = (SuperPageLayout) LayoutInflater.from(context).inflate(R.layout.page_super_menu, null);
        page.findViewById(R.id.super_menu_key_library).setOnClickListener(v -> controllerManager.getPageKeyboardController().open());
        page.findViewById(R.id.super_menu_close).setOnClickListener(v ->
                controllerManager.getSuperPagesController().openNewPage(controllerManager.getSuperPagesController().getPageNull()));
    }

    public void open() {
        controllerManager.getSuperPagesController().openNewPage(page);
    }
}
