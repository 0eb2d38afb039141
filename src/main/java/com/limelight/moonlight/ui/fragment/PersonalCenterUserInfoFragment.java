/*
 * Shows a user-info screen that greets the current user and lets a logged-in user change their
 * account name, email, password or phone. Each row click goes through promptEditField. Account
 * edits open one dialog. Email, password and phone open two chained InputDialogFragment prompts,
 * first for the original value and then for the new one. Every path ends in
 * submitTwoStepVerification, which checks the values again, copies the stored UserInfo from
 * UserManager with one field replaced, and sends it to UserService with the original value and a
 * lowercased field name. The service callbacks switch to the UI thread to store the returned user
 * and refresh the greeting, and they log the user out after a password change.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.UserInfo;
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.ui.activity.EquipmentListActivity;
import com.limelight.moonlight.ui.activity.PersonalCenterActivity;
import com.limelight.moonlight.ui.dialog.InputDialogFragment;
import com.limelight.moonlight.utils.ValidUtils;

import java.util.Locale;

public class PersonalCenterUserInfoFragment extends Fragment {

    private LinearLayout llModifyAccount;
    private LinearLayout llModifyEmail;
    private LinearLayout llModifyPassword;
    private LinearLayout llModifyPhone;
    private LinearLayout llAccountSecurity;
    private TextView tvWelcome;
    private Button btnLogout;

    /**
     * One service instance per fragment. Only submitTwoStepVerification uses it.
     */
    private final UserService userService = new UserService();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llModifyAccount = view.findViewById(R.id.ll_modify_account);
        llModifyEmail = view.findViewById(R.id.ll_modify_email);
        llModifyPassword = view.findViewById(R.id.ll_modify_password);
        llModifyPhone = view.findViewById(R.id.ll_modify_phone);
        llAccountSecurity = view.findViewById(R.id.ll_account_security);
        tvWelcome = view.findViewById(R.id.tv_welcome);
        btnLogout = view.findViewById(R.id.btn_logout);

        // Runs only after tvWelcome is bound, because updateWelcomeText returns early while the
        // view is null. The success callback calls it again after a change.
        updateWelcomeText();

        // The hint id is resolved inside promptEditField, but only the ACCOUNT dialog shows it.
        // The other three fields choose their own hints in promptTwoStepVerification.
        llModifyAccount.setOnClickListener(v -> promptEditField(EditField.ACCOUNT, R.string.user_center_hint_modify_account));
        llModifyEmail.setOnClickListener(v -> promptEditField(EditField.EMAIL, R.string.user_center_hint_modify_email));
        llModifyPassword.setOnClickListener(v -> promptEditField(EditField.PASSWORD, R.string.user_center_hint_modify_password));
        llModifyPhone.setOnClickListener(v -> promptEditField(EditField.PHONE, R.string.user_center_hint_modify_phone));
        btnLogout.setOnClickListener(v -> handleLogout());
        // When the host is not a PersonalCenterActivity, this row does nothing.
        llAccountSecurity.setOnClickListener(v -> {
            PersonalCenterActivity activity = getHostActivity();
            if (activity != null) {
                activity.showAccountSecurityFragment();
            }
        });
    }

    /**
     * The username is trimmed. The guest label is used when no user is logged in, when the user
     * info is null, or when the name is empty after trimming. For example, "  Li " shows as
     * "你好，Li", and "   " falls back to "游客".
     */
    final void updateWelcomeText() {
        if (tvWelcome == null) {
            return;
        }
        String displayName = null;
        if (UserManager.isLoggedIn()) {
            UserInfo userInfo = UserManager.getUserInfo();
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getUsername())) {
                displayName = userInfo.getUsername().trim();
            }
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = "游客";
        }
        tvWelcome.setText("你好，" + displayName);
    }

    /**
     * When logged in, logout goes to the host's onLogout if the host is a PersonalCenterActivity.
     * Under any other host, the fragment requests the equipment-list clear and then calls
     * UserManager.logout itself. When logged out with no matching host, the click does nothing.
     */
    private void handleLogout() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean loggedIn = UserManager.isLoggedIn();
        PersonalCenterActivity hostActivity = getHostActivity();
        if (loggedIn) {
            if (hostActivity != null) {
                hostActivity.onLogout();
            } else {
                // The clear request comes before logout, the same order used after a password
                // change.
                EquipmentListActivity.requestClearOnLogout(activity);
                UserManager.logout();
            }
        } else if (hostActivity != null) {
            // 游客状态下点击按钮时引导用户重新登录
            hostActivity.showLoginFragment();
        }
    }

    /**
     * Constant names are sent to the service lowercased, for example PHONE becomes "phone", so
     * renaming a constant changes the field name the request carries.
     */
    enum EditField {
        ACCOUNT,
        EMAIL,
        PASSWORD,
        PHONE
    }

    /**
     * Turns a null dialog result into "", so the later isEmpty checks treat null as empty input.
     */
    private String normalizeInput(String value) {
        return value == null ? "" : value;
    }

    private boolean validateNewValue(EditField field, String value) {
        if (hasBlankOrControlCharacter(value)) {
            showToast(R.string.user_center_update_invalid_character);
            return false;
        }
        switch (field) {
            case PASSWORD:
                if (!ValidUtils.isValidPassword(value)) {
                    showToast(R.string.user_center_password_invalid);
                    return false;
                }
                break;
            case EMAIL:
                if (!ValidUtils.isValidEmail(value)) {
                    showToast(R.string.user_center_email_invalid);
                    return false;
                }
                break;
            case PHONE:
                if (!ValidUtils.isValidPhone(value)) {
                    showToast(R.string.user_center_phone_invalid);
                    return false;
                }
                break;
            case ACCOUNT:
            default:
                break;
        }
        return true;
    }

    /**
     * Null counts as clean, because callers test for emptiness separately. Any whitespace or ISO
     * control character rejects the value, so "abc\t" returns true at index 3.
     */
    private boolean hasBlankOrControlCharacter(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isWhitespace(ch) || Character.isISOControl(ch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验当前用户登录状态。
     *
     * @return true 表示已登录可以继续操作，false 表示游客状态并已提示。
     */
    private boolean ensureLoggedIn() {
        // Returns false when logged out even if no activity is attached to show the toast.
        if (!UserManager.isLoggedIn()) {
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.user_center_login_required, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null when the fragment is detached or hosted elsewhere, and callers then skip host
     * navigation.
     */
    private PersonalCenterActivity getHostActivity() {
        Activity activity = getActivity();
        return activity instanceof PersonalCenterActivity ? (PersonalCenterActivity) activity : null;
    }

    private void promptEditField(EditField field, int hintResId) {
        if (!ensureLoggedIn()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        UserInfo currentUserInfo = UserManager.getUserInfo();
        if (currentUserInfo == null) {
            // ensureLoggedIn shows the login-required toast here only if isLoggedIn now reports
            // false. Otherwise this branch returns silently.
            ensureLoggedIn();
            return;
        }
        String initialValue = null;
        // Only the account dialog is pre-filled, and only with a non-empty current username.
        if (field == EditField.ACCOUNT) {
            String username = currentUserInfo.getUsername();
            if (!TextUtils.isEmpty(username)) {
                initialValue = username;
            }
        }
        String hint = getString(hintResId);
        // These three fields go through the two-step flow, which asks for the current value before
        // the new one.
        if (field == EditField.PASSWORD || field == EditField.EMAIL || field == EditField.PHONE) {
            promptTwoStepVerification(field);
        } else {
            InputDialogFragment.show(getFragmentManager(), hint, initialValue, input -> {
                String value = normalizeInput(input);
                if (TextUtils.isEmpty(value)) {
                    showToast(R.string.user_center_update_empty);
                    return;
                }
                if (!validateNewValue(field, value)) {
                    return;
                }
                // For ACCOUNT, the stored username stands in as the original value, so the user
                // never retypes it.
                submitTwoStepVerification(field, currentUserInfo.getUsername(), value);
            });
        }
    }

    /**
     * The second dialog is opened inside the first dialog's callback, so the new value is always
     * requested after the original has passed its checks. The lambda captures originalValue for
     * the final submit. isPassword is passed as the extra flag to both dialogs only for PASSWORD.
     */
    private void promptTwoStepVerification(EditField field) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (UserManager.getUserInfo() == null) {
            ensureLoggedIn();
            return;
        }
        // Starts at the password hint. ACCOUNT never arrives here from promptEditField, and if it
        // did it would keep this default.
        int originalHintResId = R.string.user_center_hint_original_password;
        switch (field) {
            case EMAIL:
                originalHintResId = R.string.user_center_hint_original_email;
                break;
            case PHONE:
                originalHintResId = R.string.user_center_hint_original_phone;
                break;
            case PASSWORD:
                originalHintResId = R.string.user_center_hint_original_password;
                break;
            case ACCOUNT:
            default:
                break;
        }
        String originalHint = getString(originalHintResId);
        boolean isPassword = field == EditField.PASSWORD;
        InputDialogFragment.show(getFragmentManager(), originalHint, null, isPassword, originalInput -> {
            String originalValue = normalizeInput(originalInput);
            if (TextUtils.isEmpty(originalValue)) {
                showToast(R.string.user_center_original_empty);
                return;
            }
            // The original value is checked only for being empty and for bad characters, not for
            // email, phone or password format.
            if (hasBlankOrControlCharacter(originalValue)) {
                showToast(R.string.user_center_update_invalid_character);
                return;
            }
            int newHintResId = R.string.user_center_hint_modify_password;
            switch (field) {
                case EMAIL:
                    newHintResId = R.string.user_center_hint_modify_email;
                    break;
                case PHONE:
                    newHintResId = R.string.user_center_hint_modify_phone;
                    break;
                case PASSWORD:
                    newHintResId = R.string.user_center_hint_modify_password;
                    break;
                case ACCOUNT:
                default:
                    break;
            }
            String newHint = getString(newHintResId);
            InputDialogFragment.show(getFragmentManager(), newHint, null, isPassword, newInput -> {
                String newValue = normalizeInput(newInput);
                if (TextUtils.isEmpty(newValue)) {
                    showToast(R.string.user_center_update_empty);
                    return;
                }
                if (!validateNewValue(field, newValue)) {
                    return;
                }
                // submitTwoStepVerification repeats these checks before sending anything.
                submitTwoStepVerification(field, originalValue, newValue);
            });
        });
    }

    /**
     * Repeats every input check, so it does not depend on the dialogs having run them. It reads
     * UserInfo from UserManager again at submit time, not the copy held when the prompt opened.
     */
    private void submitTwoStepVerification(EditField field, String originalValue, String newValue) {
        String normalizedOriginal = normalizeInput(originalValue);
        String normalizedNew = normalizeInput(newValue);
        if (TextUtils.isEmpty(normalizedOriginal)) {
            showToast(R.string.user_center_original_empty);
            return;
        }
        // The ACCOUNT original is the stored username, so it skips the character check.
        if (field != EditField.ACCOUNT && hasBlankOrControlCharacter(normalizedOriginal)) {
            showToast(R.string.user_center_update_invalid_character);
            return;
        }
        if (TextUtils.isEmpty(normalizedNew)) {
            showToast(R.string.user_center_update_empty);
            return;
        }
        if (!validateNewValue(field, normalizedNew)) {
            return;
        }
        UserInfo currentUserInfo = UserManager.getUserInfo();
        if (currentUserInfo == null) {
            ensureLoggedIn();
            return;
        }
        // The update is built on a copy, so the stored user stays unchanged until onSuccess
        // replaces it with the user the service returns.
        UserInfo updateInfo = copyUserInfo(currentUserInfo);
        switch (field) {
            case ACCOUNT:
                updateInfo.setUsername(normalizedNew);
                break;
            case EMAIL:
                updateInfo.setEmail(normalizedNew);
                break;
            case PASSWORD:
                updateInfo.setPassword(normalizedNew);
                break;
            case PHONE:
                updateInfo.setPhone(normalizedNew);
                break;
            default:
                break;
        }
        // Locale.ROOT keeps the field name independent of the device language. Under Turkish
        // lowercasing rules, EMAIL would come out with a dotless ı instead of "email".
        userService.updateUserInfoWithVerification(updateInfo, normalizedOriginal, field.toString().toLowerCase(Locale.ROOT),
                new UserService.UpdateUserInfoCallback() {
                    @Override
                    public void onSuccess(String message, UserInfo userInfo) {
                        // If the fragment has detached by the time the result arrives, the result
                        // is dropped, including the UserManager update.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            UserManager.setUserInfo(userInfo);
                            updateWelcomeText();
                            showToast(message != null && !message.isEmpty()
                                    ? message
                                    : getString(R.string.user_center_update_success));
                            // After a password change, two toasts are shown in turn. The clear
                            // request is made before logout, and the host's onLogout runs only
                            // under a PersonalCenterActivity.
                            if (field == EditField.PASSWORD) {
                                // 密码已更新，引导用户重新登录以获取最新凭据
                                EquipmentListActivity.requestClearOnLogout(activity);
                                UserManager.logout();
                                showToast(R.string.user_center_password_logout);
                                PersonalCenterActivity hostActivity = getHostActivity();
                                if (hostActivity != null) {
                                    hostActivity.onLogout();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            // Email failures always show the fixed message and ignore the service
                            // text. The other fields show the service text, or a generic message
                            // when that text is empty.
                            if (field == EditField.EMAIL) {
                                showToast(R.string.user_center_email_update_failed);
                            } else {
                                String message = errorMessage;
                                if (TextUtils.isEmpty(message)) {
                                    message = getString(R.string.user_center_update_failed);
                                }
                                showToast(message);
                            }
                        });
                    }
                });
    }

    /**
     * Copies fourteen properties one by one. Any UserInfo property not listed here keeps its
     * default value in the update sent to the service.
     */
    private UserInfo copyUserInfo(UserInfo source) {
        UserInfo copy = new UserInfo();
        copy.setUserId(source.getUserId());
        copy.setRole(source.getRole());
        copy.setUsername(source.getUsername());
        copy.setIdCard(source.getIdCard());
        copy.setRealName(source.getRealName());
        copy.setPassword(source.getPassword());
        copy.setRemark(source.getRemark());
        copy.setPhone(source.getPhone());
        copy.setAvatar(source.getAvatar());
        copy.setBalance(source.getBalance());
        copy.setEmail(source.getEmail());
        copy.setStatus(source.getStatus());
        copy.setLastLoginTime(source.getLastLoginTime());
        copy.setToken(source.getToken());
        return copy;
    }

    /**
     * Both toast helpers do nothing while the fragment is detached, so late callbacks cannot show
     * a toast.
     */
    private void showToast(int messageResId) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
