/*
 * Shows a dialog whose title, message and two button labels all come from the fragment arguments.
 * Either button simply dismisses it.
 */
package com.limelight.moonlight.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.base.BaseDialogFragment;

/**
 * 简单通用弹窗
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_simple;
    }

    @Override
    protected void onInitView(View rootView, Bundle savedInstanceState) {
        // 获取传入的参数
        Bundle bundle = getArguments();
        // Without any arguments, every text falls back to an empty string.
        String title = bundle != null ? bundle.getString("arg_title") : "";
        String message = bundle != null ? bundle.getString("arg_message") : "";
        String positiveText = bundle != null ? bundle.getString("arg_positive") : "";
        String negativeText = bundle != null ? bundle.getString("arg_negative") : "";

        // 初始化视图
        TextView titleView = rootView.findViewById(R.id.dialog_title);
        TextView messageView = rootView.findViewById(R.id.dialog_message);
        TextView positiveView = rootView.findViewById(R.id.dialog_positive);
        TextView negativeView = rootView.findViewById(R.id.dialog_negative);

        // 设置标题、消息内容
        titleView.setText(title);
        messageView.setText(message);

        // 设置按钮文本
        positiveView.setText(positiveText);
        negativeView.setText(negativeText);

        // 设置按钮监听
        positiveView.setOnClickListener(v -> dismiss());
        negativeView.setOnClickListener(v -> dismiss());
    }

}
