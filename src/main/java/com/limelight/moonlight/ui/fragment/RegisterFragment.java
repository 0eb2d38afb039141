/*
 * Registration form that checks the password, its confirmation and the optional email and phone
 * locally, then sends a RegisterRequest through UserService. On success the button shows a green
 * success state for 600 ms, after which the host is asked to show the login page. The host is
 * reached through RegisterNavigation, which is captured in onAttach only if the context implements
 * it and is cleared in onDetach. The register button is disabled while a submission is in progress
 * and re-enabled after any validation or service failure.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.model.entity.User;
import com.limelight.moonlight.model.request.RegisterRequest;
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.utils.ValidUtils;

public class RegisterFragment extends Fragment {
    /*
        et_register_account 注册账号
        et_register_password 注册密码
        et_passwordValid 再次输入密码
        tv_has_account 已有账号控件
        btn_register 注册按钮
    */
    protected Context mContext;
    protected View mRootView;
    private TextView tv_has_account;
    private Button btn_register;
    private EditText et_register_account;
    private EditText et_register_password;
    private EditText et_passwordValid;
    private EditText et_email;
    private EditText et_phone;
    private String defaultRegisterButtonText;
    /**
     * Null when the host does not implement the interface, or after detach. Every use is
     * null-checked.
     */
    private RegisterNavigation registerNavigation;
    private UserService userService;


    public RegisterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RegisterNavigation) {
            registerNavigation = (RegisterNavigation) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        registerNavigation = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is captured at inflation time. The service callbacks cast it to Activity to
        // reach runOnUiThread.
        mContext = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_register, container, false);
        tv_has_account = (TextView) mRootView.findViewById(R.id.tv_has_account);
        btn_register = (Button) mRootView.findViewById(R.id.btn_register);
        et_register_account = (EditText) mRootView.findViewById(R.id.et_register_account);
        et_register_password = (EditText) mRootView.findViewById(R.id.et_register_password);
        et_passwordValid = (EditText) mRootView.findViewById(R.id.et_passwordValid);
        et_email = (EditText) mRootView.findViewById(R.id.et_email);
        et_phone = (EditText) mRootView.findViewById(R.id.et_phone);
        userService = new UserService();
        // Saves the layout's label so resetRegisterButtonAppearance can restore it after the
        // success text has replaced it.
        defaultRegisterButtonText = btn_register.getText().toString();
        tv_has_account.setOnClickListener(view -> {
            if (registerNavigation != null) {
                registerNavigation.showLoginFragment();
            }
        });

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before validation so repeated taps cannot send a second request. Each
                // early return below turns it back on.
                btn_register.setEnabled(false);
                // The account is not checked or trimmed locally and goes into the request as
                // typed.
                String account = et_register_account.getText().toString();
                String password = et_register_password.getText().toString();
                String passwordValid = et_passwordValid.getText().toString();
                String email = et_email.getText().toString();
                String phone = et_phone.getText().toString();
                // 1. 密码长度/复杂度校验（示例：至少8位，含字母和数字）
                if (!ValidUtils.isValidPassword(password)) {
                    Toast.makeText(mContext, "密码必须至少8位，且包含字母和数字", Toast.LENGTH_SHORT).show();
                    btn_register.setEnabled(true); // 恢复按钮，允许用户修改
                    return;
                }
                // 2. 密码和确认密码一致性校验
                if (!password.equals(passwordValid)) {
                    Toast.makeText(mContext, "密码和确认密码不一致", Toast.LENGTH_SHORT).show();
                    btn_register.setEnabled(true); // 恢复按钮，允许用户修改
                    return;
                }

                // 3. 邮箱格式校验（如果填写了邮箱）
                if (!email.isEmpty() && !ValidUtils.isValidEmail(email)) {
                    Toast.makeText(mContext, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
                    btn_register.setEnabled(true);
                    return;
                }
                // 4. 手机号格式校验（如果填写了手机号）
                if (!phone.isEmpty() && !ValidUtils.isValidPhone(phone)) {
                    Toast.makeText(mContext, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    btn_register.setEnabled(true);
                    return;
                }
                // 创建注册请求对象
                RegisterRequest request = new RegisterRequest();
                request.setUsername(et_register_account.getText().toString());
                request.setPassword(et_register_password.getText().toString());
                request.setEmail(et_email.getText().toString());
                request.setPhone(et_phone.getText().toString());
                // 调用服务层注册
                userService.register(request, new UserService.RegisterCallback() {
                    @Override
                    public void onSuccess(User user) {
                        // 切换到主线程显示结果
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRegisterSuccessState();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                                // Restores the default label and the blue background before
                                // re-enabling the button for a retry.
                                resetRegisterButtonAppearance();
                                btn_register.setEnabled(true); // 恢复按钮，允许用户重试
                            }
                        });
                    }
                });
            }
        });
        return mRootView;
    }

    /**
     * Shows the success label on a green background and keeps the button disabled. After 600 ms it
     * asks the host for the login page, then restores the button only if the fragment is still
     * added.
     */
    private void showRegisterSuccessState() {
        btn_register.setText(R.string.register_button_success);
        btn_register.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6_green);
        btn_register.setEnabled(false);
        Toast.makeText(mContext, R.string.register_button_success, Toast.LENGTH_SHORT).show();
        btn_register.postDelayed(() -> {
            if (registerNavigation != null) {
                registerNavigation.showLoginFragment();
            }
            // Skips the button reset if the fragment is no longer added when the delayed action
            // runs.
            if (isAdded()) {
                resetRegisterButtonAppearance();
                btn_register.setEnabled(true);
            }
        }, 600);
    }

    /**
     * The only place where the default label and the blue background are restored, used after both
     * failure and success.
     */
    private void resetRegisterButtonAppearance() {
        btn_register.setText(defaultRegisterButtonText);
        btn_register.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6_blue);
    }

    /**
     * RegisterFragment与其宿主之间的回调接口，用于请求切换回登录页。
     */
    public interface RegisterNavigation {
        void showLoginFragment();
    }
}
