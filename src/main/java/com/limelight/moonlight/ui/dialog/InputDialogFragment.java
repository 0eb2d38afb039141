/*
 * Shows a dimmed, cancelable dialog with one text field and a confirm button, and hands the typed
 * text to a callback. The shorter show overloads pass defaults on to the five-argument one. That
 * overload stores the listener on the instance and passes the hint, prefill and password mode
 * through the fragment arguments. onInitView reads those arguments back to set up the field, and
 * pressing confirm reports the text and then closes the dialog.
 */
package com.limelight.moonlight.ui.dialog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.base.BaseDialogFragment;
import com.limelight.moonlight.base.DialogConfig;

/**
 * <p>Name: InputDialogFragment</p>
 * <p>Package: com.limelight.moonlight.ui.dialog</p>
 * <p>Description:通用输入弹窗，点击确定提交内容。</p>
 */
public class InputDialogFragment extends BaseDialogFragment {

    private static final String ARG_HINT = "arg_hint";
    private static final String ARG_PREFILL = "arg_prefill";
    private static final String ARG_PASSWORD_MODE = "arg_password_mode";

    /**
     * Kept only in this field and not in the arguments, so a copy rebuilt by the system through
     * the no-argument constructor has no listener; confirm then only closes the dialog.
     */
    private OnInputDialogContentSubmitListener listener;

    /**
     * 显示输入弹窗。
     */
    public static void show(FragmentManager fragmentManager, String hint,
                            OnInputDialogContentSubmitListener listener) {
        show(fragmentManager, hint, null, listener);
    }

    public static void show(FragmentManager fragmentManager, String hint, String prefill,
                            OnInputDialogContentSubmitListener listener) {
        show(fragmentManager, hint, prefill, false, listener);
    }

    public static void show(FragmentManager fragmentManager,
                            String hint,
                            String prefill,
                            boolean passwordMode,
                            OnInputDialogContentSubmitListener listener) {

        InputDialogFragment fragment = new InputDialogFragment();
        fragment.listener = listener;
        fragment.setDialogConfig(DialogConfig.create()
                .setDimAmount(0.65f)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true));

        Bundle args = new Bundle();
        // An empty hint or prefill is left out of the bundle, so onInitView falls back to the
        // default hint string and leaves the field blank.
        if (!TextUtils.isEmpty(hint)) {
            args.putString(ARG_HINT, hint);
        }
        if (!TextUtils.isEmpty(prefill)) {
            args.putString(ARG_PREFILL, prefill);
        }
        args.putBoolean(ARG_PASSWORD_MODE, passwordMode);
        fragment.setArguments(args);
        fragment.show(fragmentManager, "add_input_dialog");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_input;
    }

    @Override
    protected void onInitView(View rootView, Bundle savedInstanceState) {
        EditText etContent = rootView.findViewById(R.id.et_content);
        TextView submitButton = rootView.findViewById(R.id.btn_ok);

        String hint = null;
        String prefill = null;
        boolean passwordMode = false;

        Bundle args = getArguments();
        if (args != null) {
            hint = args.getString(ARG_HINT);
            prefill = args.getString(ARG_PREFILL);
            passwordMode = args.getBoolean(ARG_PASSWORD_MODE, false);
        }

        if (TextUtils.isEmpty(hint)) {
            hint = getString(R.string.input_dialog_default_hint);
        }
        etContent.setHint(hint);

        if (passwordMode) {
            // The password variation masks the typed characters; without the flag the field keeps
            // the input type set by the layout.
            etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (!TextUtils.isEmpty(prefill)) {
            etContent.setText(prefill);
            // Places the cursor after the prefilled text, for example at index 5 for a
            // five-character value.
            etContent.setSelection(prefill.length());
        }

        submitButton.setOnClickListener(v -> {
            // The text is passed on exactly as typed, with no trimming, and may be empty.
            String content = etContent.getText().toString();
            if (listener != null) {
                listener.onSubmit(content);
            }
            dismiss();
        });
    }

    public interface OnInputDialogContentSubmitListener {
        void onSubmit(String content);
    }
}
