/*
 * Lets a logged-in user enter a redeem code and submit it through CouponService. The button
 * handler checks the host activity, then the login state, then that the trimmed code is not empty.
 * It then shows a spinner and passes the user id and code to exchangeCoupon. Each callback returns
 * to the UI thread through the current activity, dismisses the spinner and toasts either the
 * server message or a default one. Success also clears the input.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.service.CouponService;
import com.limelight.utils.SpinnerDialog;

/**
 * 兑换码激活页面
 */
public class ActivateExperienceCodeFragment extends Fragment {

    /**
     * 兑换码
     */
    EditText etActivateCode;
    /**
     * 确定
     */
    private TextView btn_ok;

    /**
     * One service instance per fragment, created with it and reused for every submit.
     */
    private final CouponService couponService = new CouponService();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activate_experience_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etActivateCode = view.findViewById(R.id.et_activate_code);

        btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> handleExchange());
    }

    private void handleExchange() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Login is checked before the code, so a logged-out user is told to log in even when the
        // field is empty.
        if (!UserManager.isLoggedIn()) {
            Toast.makeText(activity, R.string.user_center_login_required, Toast.LENGTH_SHORT).show();
            return;
        }

        String redeemCode = etActivateCode.getText().toString().trim();
        if (TextUtils.isEmpty(redeemCode)) {
            Toast.makeText(activity, R.string.user_center_redeem_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner stays up until the null-user branch or one of the callbacks below dismisses
        // it.
        SpinnerDialog loadingDialog = SpinnerDialog.displayDialog(
                activity,
                getString(R.string.user_center_redeem_loading_title),
                getString(R.string.user_center_redeem_loading_message),
                false);

        // User info is read after the login check and can still be null, in which case the spinner
        // is closed and the login prompt is shown again.
        UserInfo userInfo = UserManager.getUserInfo();
        if (userInfo == null) {
            loadingDialog.dismiss();
            Toast.makeText(activity, R.string.user_center_login_required, Toast.LENGTH_SHORT).show();
        } else {
            couponService.exchangeCoupon(userInfo.getUserId(), redeemCode, new CouponService.ExchangeCouponCallback() {
                @Override
                public void onSuccess(String message) {
                    // If the fragment has lost its activity, the result is dropped, since both the
                    // thread switch and the toast need it.
                    Activity currentActivity = getActivity();
                    if (currentActivity == null) {
                        return;
                    }
                    // UI work is posted to the main thread because the callback thread is not
                    // assumed to be it.
                    currentActivity.runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        String toastMessage = TextUtils.isEmpty(message)
                                ? currentActivity.getString(R.string.user_center_redeem_success_default)
                                : message;
                        Toast.makeText(currentActivity, toastMessage, Toast.LENGTH_SHORT).show();
                        // Only success clears the field; on failure the code stays so it can be
                        // corrected and sent again.
                        etActivateCode.setText("");
                    });
                }

                @Override
                public void onFailure(String errorMessage) {
                    Activity currentActivity = getActivity();
                    if (currentActivity == null) {
                        return;
                    }
                    currentActivity.runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        String message = TextUtils.isEmpty(errorMessage)
                                ? currentActivity.getString(R.string.user_center_redeem_failed_default)
                                : errorMessage;
                        Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }
}
