/*
 * Asks the user to confirm force-deleting a named computer and reports confirmation to the host.
 * newInstance stores the name in the arguments and makes the dialog cancelable by back but not by
 * an outside touch. onInitView fills the title and a message formatted with the name, and
 * onBindListeners wires the two buttons. The listener is the host captured in onAttach, so a host
 * that does not implement it still gets a dialog that dismisses but no callback.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.base.BaseDialogFragment;
import com.limelight.moonlight.base.DialogConfig;

/**
 * 强制删除设备弹窗
 */
public class ForceDeleteEquipmentDialogFragment extends BaseDialogFragment {
    
    /**
     * Set only in onAttach; stays null when the host does not implement ForceDeleteListener.
     */
    private ForceDeleteListener listener;
    
    public interface ForceDeleteListener {
        void onForceDeleteConfirmed(String computerName);
    }
    
    public static ForceDeleteEquipmentDialogFragment newInstance(String computerName) {
        ForceDeleteEquipmentDialogFragment dialog = new ForceDeleteEquipmentDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_computer_name", computerName);
        dialog.setArguments(args);
        dialog.setDialogConfig(DialogConfig.create()
                .setCancelable(true)
                .setCanceledOnTouchOutside(false));
        return dialog;
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.dialog_force_delete_equipment;
    }
    
    @Override
    protected void onInitView(View rootView, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String computerName = "";
        if (args != null) {
            // Defaults to an empty string so the formatted message never receives null.
            computerName = args.getString("arg_computer_name", "");
        }
        
        TextView titleView = rootView.findViewById(R.id.tv_force_delete_title);
        TextView messageView = rootView.findViewById(R.id.tv_force_delete_message);
        
        // Each view is null-checked, so a layout lacking one of these ids still fills the others.
        if (titleView != null) {
            titleView.setText(R.string.force_delete_title);
        }
        
        if (messageView != null) {
            String message = getString(R.string.force_delete_message, computerName);
            messageView.setText(message);
        }
    }
    
    @Override
    protected void onBindListeners(View rootView) {
        TextView btnCancel = rootView.findViewById(R.id.tv_force_delete_cancel);
        TextView btnConfirm = rootView.findViewById(R.id.tv_force_delete_confirm);
        
        if (btnCancel != null) {
            // dismissAllowingStateLoss closes the dialog even after the host has saved its state,
            // where plain dismiss would throw.
            btnCancel.setOnClickListener(v -> dismissAllowingStateLoss());
        }
        
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                if (listener != null) {
                    Bundle args = getArguments();
                    if (args != null) {
                        // A missing name is passed here as null, unlike the empty default used for
                        // the message text.
                        String computerName = args.getString("arg_computer_name", null);
                        listener.onForceDeleteConfirmed(computerName);
                    }
                }
                dismissAllowingStateLoss();
            });
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads assign the listener because which one the framework calls
        // depends on the API level. Where both run, they assign the same host.
        if (context instanceof ForceDeleteListener) {
            listener = (ForceDeleteListener) context;
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ForceDeleteListener) {
            listener = (ForceDeleteListener) activity;
        }
    }
}
