/*
 * Collects an account name, a new password and identity information, checks them locally and
 * submits a password reset through UserService.changePassword. The host activity is held as
 * navigation from onAttach to onDetach if it implements ForgetPasswordNavigation. It is used to
 * return to login, either from the back link or after a successful reset. While a request is
 * pending the confirm button is disabled and relabeled. Both callback paths restore it on the UI
 * thread through a helper that does nothing when the fragment has no activity.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.utils.ValidUtils;

/**
 * 忘记密码页面
 */
public class ForgetPasswordFragment extends Fragment {

    /**
     * 返回登录按钮
     */
    private TextView tvBackLogin;

    /**
     * 忘记密码页面导航回调
     */
    ForgetPasswordNavigation navigation;

    /**
     * 账号输入框
     */
    private EditText etUsername;

    /**
     * 新密码输入框
     */
    private EditText etNewPassword;

    /**
     * 身份信息输入框
     */
    private EditText etIdentityInfo;

    /**
     * 确定按钮
     */
    private Button btnConfirm;
    
    /**
     * 用户服务类
     */
    private UserService userService;
    
    /**
     * 按钮默认文本
     */
    private String defaultButtonText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ForgetPasswordNavigation) {
            navigation = (ForgetPasswordNavigation) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a callback arriving after detach cannot navigate through the old
        // activity.
        navigation = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        
        // 初始化视图
        etUsername = view.findViewById(R.id.et_forget_username);
        etNewPassword = view.findViewById(R.id.et_forget_new_password);
        etIdentityInfo = view.findViewById(R.id.et_forget_identity_info);
        btnConfirm = view.findViewById(R.id.btn_forget_confirm);
        tvBackLogin = view.findViewById(R.id.tv_back_login);
        
        // 初始化用户服务
        userService = new UserService();
        
        // 保存按钮默认文本
        defaultButtonText = btnConfirm.getText().toString();
        
        // 设置点击事件
        tvBackLogin.setOnClickListener(v -> {
            if (navigation != null) {
                navigation.showLoginFragment();
            }
        });
        
        // The button's layout label was saved just above, before any change, so
        // setButtonProcessing(false) can put it back.
        btnConfirm.setOnClickListener(v -> submitResetRequest());
        
        return view;
    }
    
    /**
     * 提交重置请求
     */
    private void submitResetRequest() {
        // All three inputs are trimmed, so text of only spaces counts as empty and outer spaces
        // never reach the server, the password included.
        String username = etUsername.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        String identityText = etIdentityInfo.getText().toString().trim();
        
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(getActivity(), "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (TextUtils.isEmpty(newPassword)) {
            Toast.makeText(getActivity(), "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The format is checked only after the emptiness check, so an empty password gets its own
        // message; the rule itself lives in ValidUtils.
        if (!ValidUtils.isValidPassword(newPassword)) {
            Toast.makeText(getActivity(), "密码必须至少8位，且包含字母和数字", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (TextUtils.isEmpty(identityText)) {
            Toast.makeText(getActivity(), "请输入身份信息", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disabling the button before the call blocks repeated submits until a callback re-enables
        // it.
        setButtonProcessing(true);  // 按钮进入处理（禁用状态）
        
        userService.changePassword(username, newPassword, identityText, new UserService.Id2VerifyCallback() {
            @Override
            public void onSuccess(Boolean d) {
                runOnUiThread(() -> {
                    setButtonProcessing(false);  // 恢复按钮状态
                    // Only an explicit true counts as success; false or null both show the failure
                    // toast and keep the user on this screen.
                    if (Boolean.TRUE.equals(d)) {
                        Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                        if (navigation != null) {
                            navigation.showLoginFragment();
                        }
                    } else {
                        Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            
            @Override
            public void onFailure(String errorMessage) {
                runOnUiThread(() -> {
                    setButtonProcessing(false);  // 恢复按钮状态
                    // A server error text is shown when present, otherwise the generic failure
                    // message.
                    Toast.makeText(getActivity(), 
                        TextUtils.isEmpty(errorMessage) ? "修改失败" : errorMessage, 
                        Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * 设置按钮处理状态
     */
    final void setButtonProcessing(boolean processing) {
        // The enabled flag, label and background change together, so the button always looks like
        // its state: busy uses the grey ripple background, idle the blue one with the saved label.
        btnConfirm.setEnabled(!processing);
        if (processing) {
            btnConfirm.setText("处理中...");
            btnConfirm.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6); // 禁用状态背景
        } else {
            btnConfirm.setText(defaultButtonText);
            btnConfirm.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6_blue);
        }
    }
    
    /**
     * 在 UI 线程上运行代码（仅在 Activity 存在时执行）
     */
    final void runOnUiThread(Runnable runnable) {
        // With no activity the runnable is dropped rather than queued, so neither the button reset
        // nor the toast runs after detach.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * 忘记密码页面的导航回调接口
     */
    public interface ForgetPasswordNavigation {
        void showLoginFragment();
    }
}
