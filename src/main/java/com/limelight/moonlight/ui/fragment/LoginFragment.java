/*
 * Shows the login form and turns a button press into a login request through UserService,
 * reporting the result by toast and by the button's look. If the host activity implements
 * LoginNavigation, it receives the register, forgot-password and login-completed events; without
 * it, the fragment stores the user info itself. The login button is disabled for each attempt and
 * re-enabled on every outcome. A failure switches the button to an error text and a red
 * background, which the next edit in either field clears. loginErrorState is the shared flag that
 * showLoginErrorState sets and restoreLoginButtonAppearance clears.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.model.request.LoginRequest;
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.utils.ValidUtils;

public class LoginFragment extends Fragment {

    protected Context mContext;
    protected View mRootView;

    /**
     * Callbacks the host activity implements; the fragment calls them only when onAttach found the
     * host implementing this interface.
     */
    public interface LoginNavigation {
        void showRegisterFragment();
        void showForgetPasswordFragment();
        void onLoginCompleted(UserInfo userInfo);
    }

    /**
     * Null whenever the host does not implement LoginNavigation, and again after onDetach, so
     * every call site checks it first.
     */
    private LoginNavigation loginNavigation;
    private TextView tv_no_register;
    private Button btn_login;
    private TextView btn_forget_password;
    private EditText et_login_account;
    private EditText et_login_password;
    private UserService userService;
    /**
     * Label read from the layout before any error state is shown, so restoreLoginButtonAppearance
     * can put the original text back.
     */
    private String defaultLoginButtonText;
    /**
     * True from a failed login until the button look is restored; it lets the text watchers skip
     * work when no error is showing.
     */
    private boolean loginErrorState = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginNavigation) {
            loginNavigation = (LoginNavigation) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so a login result that arrives afterwards does not call into an
        // activity that no longer hosts the fragment.
        loginNavigation = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Used as the context for toasts and cast to Activity in the login callbacks to post work
        // to the UI thread.
        mContext = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_login, container, false);
        // 查找视图
        tv_no_register = mRootView.findViewById(R.id.tv_no_register);
        btn_login = mRootView.findViewById(R.id.btn_login);
        et_login_account = mRootView.findViewById(R.id.et_login_account);
        et_login_password = mRootView.findViewById(R.id.et_login_password);
        btn_forget_password = mRootView.findViewById(R.id.btn_forget_password);
        tv_no_register = mRootView.findViewById(R.id.tv_no_register);

        // 初始化 UserService
        userService = new UserService();
        defaultLoginButtonText = btn_login.getText().toString();
        // Both fields share the same watcher, so typing in either one clears a displayed error.
        attachResetWatcher(et_login_account);
        attachResetWatcher(et_login_password);

        // 注册
        tv_no_register.setOnClickListener(v -> {
            if (loginNavigation != null) {
                loginNavigation.showRegisterFragment();
            }
        });
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot start a second request; each exit path
                // below turns it back on.
                btn_login.setEnabled(false);
                String username = et_login_account.getText().toString();
                String password = et_login_password.getText().toString();

                // Only the password is checked locally; if the check fails, no request is sent and
                // the button is released at once.
                if (!ValidUtils.isValidPassword(password)) {
                    Toast.makeText(mContext, "密码必须至少8位，且包含字母和数字", Toast.LENGTH_SHORT).show();
                    btn_login.setEnabled(true);
                    return;
                }
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setUsername(username);
                loginRequest.setPassword(password);
                loginRequest.setType(1);

                // 调用 UserService.login 方法进行登录
                userService.login(loginRequest, new UserService.LoginCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "登录成功!", Toast.LENGTH_SHORT).show();
                                restoreLoginButtonAppearance();
                                btn_login.setEnabled(true);
                                // With a navigating host, the user info goes to onLoginCompleted;
                                // otherwise it is saved through UserManager directly.
                                if (loginNavigation != null) {
                                    loginNavigation.onLoginCompleted(userInfo);
                                } else {
                                    UserManager.saveUserInfo(userInfo);
                                }
                            }
                        });
                    }
                    @Override
                    public void onFailure(final String errorMsg) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                                // Puts the button into the error look until the user edits a
                                // field.
                                showLoginErrorState();
                                btn_login.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
        // 忘记密码
        btn_forget_password.setOnClickListener(v -> {
            if (loginNavigation != null) {
                loginNavigation.showForgetPasswordFragment();
            }
        });


        return mRootView;
    }

    /**
     * Registers a watcher that restores the normal button look on any text change while an error
     * is showing; other changes cost only the flag check.
     */
    private void attachResetWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (loginErrorState) {
                    restoreLoginButtonAppearance();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Sets the flag first so the watchers know a reset is due, then swaps the text and background.
     */
    private void showLoginErrorState() {
        loginErrorState = true;
        btn_login.setText(R.string.login_button_error);
        btn_login.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6_red);
    }

    private void restoreLoginButtonAppearance() {
        // Without a pending error, only the blue background is reapplied, which covers the success
        // path; the text is left as it is.
        if (!loginErrorState) {
            btn_login.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6_blue);
            return;
        }
        // Clearing the flag stops later keystrokes from repeating this reset.
        loginErrorState = false;
        btn_login.setText(defaultLoginButtonText);
        btn_login.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6_blue);
    }
}
