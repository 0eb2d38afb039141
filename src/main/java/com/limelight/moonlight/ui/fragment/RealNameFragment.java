/*
 * Lets a logged-in user submit a real name and ID number for identity verification, and shows
 * whether the account is verified. When the view is created, checkId2Verify asks UserService for
 * the current status and shows either the success panel or the failure panel. The button sends the
 * trimmed form fields to id2Verify. Both callbacks make their UI changes through the local
 * runOnUiThread helper, which drops the work when the fragment is detached.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.service.UserService;

public class RealNameFragment extends Fragment {
    private EditText etRealName, etIdCard;
    private TextView btnGoAuthenticate;
    /**
     * The two panels are shown one at a time: every branch that sets one VISIBLE sets the other
     * GONE.
     */
    LinearLayout  ll_certification_failed , ll_certification_successful;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_real_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etRealName = view.findViewById(R.id.et_real_name);
        etIdCard = view.findViewById(R.id.et_identify_num);
        btnGoAuthenticate = view.findViewById(R.id.btn_go_authenticate);
        ll_certification_successful = view.findViewById(R.id.ll_certification_successful);
        ll_certification_failed = view.findViewById(R.id.ll_certification_failed);
        checkId2Verify(); // 检查是否已认证
        setOnClickListener(); // 之后再设置点击事件
    }

    /**
     * Does nothing when logged out. A failed status query leaves the panels as the layout defines
     * them. The catch handles only exceptions thrown while the request is being started; for
     * example, a null getUserInfo() raises a NullPointerException whose message is shown in a
     * toast.
     */
    private void checkId2Verify() {
        try {
            if (!UserManager.isLoggedIn()) {
                return;
            }
            UserService userService = new UserService();
            userService.isRealNameAuth(UserManager.getUserInfo().getUserId(),new UserService.Id2VerifyCallback() {
                @Override
                public void onSuccess(Boolean verified) {
                    runOnUiThread(()->{
                        if (!verified) {
                            ll_certification_failed.setVisibility(View.VISIBLE);
                            ll_certification_successful.setVisibility(View.GONE);
                        }else{
                            ll_certification_successful.setVisibility(View.VISIBLE);
                            ll_certification_failed.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String errorMsg) {
                }
            });
        } catch (Exception e) {
            runOnUiThread(()->{
                runOnUiThread(()->{
                    showToast("检查身份认证出现异常：" + e.getMessage());
                });
            });
        }
    }

    private void setOnClickListener(){
        // Both fields are trimmed before checking, so input that is only spaces counts as empty.
        // The name is checked before the ID number.
        btnGoAuthenticate.setOnClickListener(view -> {
            String realName = etRealName.getText().toString().trim();
            String idCard = etIdCard.getText().toString().trim();

            if (TextUtils.isEmpty(realName)) {
                showToast("请输入真实姓名");
                return;
            }
            if (TextUtils.isEmpty(idCard)) {
                showToast("请输入身份证号");
                return;
            }
            if (UserManager.isLoggedIn()) {
                UserService userService = new UserService();
                userService.id2Verify(idCard, realName, UserManager.getUserInfo().getUserId(), new UserService.Id2VerifyCallback() {
                    @Override
                    public void onSuccess(Boolean verified) {
                        // A false result with no failure changes nothing and shows no toast. Only
                        // onFailure switches to the failure panel.
                        if (verified) {
                            runOnUiThread(()->{
                                ll_certification_successful.setVisibility(View.VISIBLE);
                                ll_certification_failed.setVisibility(View.GONE);
                                showToast("认证成功");
                            });
                        }

                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        runOnUiThread(()->{
                            ll_certification_successful.setVisibility(View.GONE);
                            ll_certification_failed.setVisibility(View.VISIBLE);
                            showToast("认证失败，信息不正确。");
                        });
                    }
                });
            }else{
                showToast("请先登录");
            }
        });
    }

    /**
     * A null action is ignored, and the action is dropped if no activity is attached.
     */
    final void runOnUiThread(Runnable action) {
        if (action == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    final void showToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
