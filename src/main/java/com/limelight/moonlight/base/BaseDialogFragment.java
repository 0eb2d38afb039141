/*
 * Gives subclasses a dialog with no title and a transparent, dimmed window. A subclass supplies a
 * layout id and sets up its views in onInitView. The system calls onCreateDialog, onCreateView,
 * onViewCreated and onStart in that order. Call setDialogConfig before the dialog starts, because
 * the cancel and dim settings are read in onStart.
 */
package com.limelight.moonlight.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Inflates getLayoutId(), then calls onInitView and onBindListeners. The config lives only in
 * this instance; a dialog that the system re-creates falls back to the defaults.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Never null: a null passed to setDialogConfig is replaced by the defaults.
     */
    private DialogConfig dialogConfig = DialogConfig.create();

    protected abstract int getLayoutId();

    protected abstract void onInitView(View rootView, Bundle savedInstanceState);

    protected void onBindListeners(View rootView) {
    }

    public void setDialogConfig(DialogConfig dialogConfig) {
        this.dialogConfig = dialogConfig != null ? dialogConfig : DialogConfig.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature must run before the dialog's content is added, which is why it
        // happens here and not in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onInitView(view, savedInstanceState);
        onBindListeners(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied on every start, so a config set while the dialog is hidden takes effect the next
        // time it shows.
        setCancelable(dialogConfig.isCancelable());
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(dialogConfig.isCanceledOnTouchOutside());
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window lets the layout's own shape show. FLAG_DIM_BEHIND is needed
            // for setDimAmount to darken what lies behind.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dialogConfig.getDimAmount());
        }
    }
}
