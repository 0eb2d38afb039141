/*
 * Runs the account security page and the account-cancellation flow inside one layout, switching
 * between an overview container and a confirmation container. The user must type a confirmation
 * phrase read from string resources. The confirm button is enabled only while the field matches
 * that phrase exactly, and the click handler checks again before calling
 * UserService.cancelAccount. While the request runs, setCancelAccountProcessing locks every
 * control. On success the local session is cleared and the host shows the login page; on failure
 * the controls are unlocked and an error toast appears. Navigation goes through
 * PersonalCenterActivity when that activity is the host.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import com.limelight.moonlight.service.UserService;
import com.limelight.moonlight.ui.activity.EquipmentListActivity;
import com.limelight.moonlight.ui.activity.PersonalCenterActivity;

public class PersonalCenterAccountSecurityFragment extends Fragment {
    /**
     * A single service instance for the fragment's lifetime, used only for the cancellation
     * request.
     */
    private final UserService userService = new UserService();

    /**
     * showCancelConfirmPage and showOverviewPage each hide one of these two containers and show
     * the other.
     */
    private View overviewContainer;
    private View cancelConfirmContainer;
    private Button btnBack;
    private Button btnCancelAccount;
    private Button btnCancelConfirmBack;
    private Button btnCancelConfirm;
    private EditText etCancelAccountPhrase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_account_security, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        overviewContainer = view.findViewById(R.id.account_security_overview_container);
        cancelConfirmContainer = view.findViewById(R.id.account_cancel_confirm_container);
        btnBack = view.findViewById(R.id.btn_account_security_back);
        btnCancelAccount = view.findViewById(R.id.btn_cancel_account);
        btnCancelConfirmBack = view.findViewById(R.id.btn_cancel_account_confirm_back);
        btnCancelConfirm = view.findViewById(R.id.btn_cancel_account_confirm);
        etCancelAccountPhrase = view.findViewById(R.id.et_cancel_account_phrase);

        TextView tvCancelAccountDetail = view.findViewById(R.id.tv_cancel_account_detail);
        // Read once and captured by both the click handler and the watcher, so they compare
        // against the same string.
        String confirmationPhrase = getString(R.string.user_center_cancel_account_phrase);
        tvCancelAccountDetail.setText(buildCancelAccountDetailText(confirmationPhrase));

        // Back goes to the user info page only when the host is PersonalCenterActivity; with any
        // other host the tap does nothing.
        btnBack.setOnClickListener(v -> showUserInfoFragment());
        btnCancelAccount.setOnClickListener(v -> showCancelConfirmPage());
        btnCancelConfirmBack.setOnClickListener(v -> showOverviewPage());
        btnCancelConfirm.setOnClickListener(v -> {
            // Exact, case-sensitive comparison; a mismatch puts an error on the field and sends
            // nothing. Repeating the watcher's test here means a request never starts on a
            // mismatch.
            if (!confirmationPhrase.equals(etCancelAccountPhrase.getText().toString())) {
                etCancelAccountPhrase.setError(getString(R.string.user_center_cancel_account_input_error));
                return;
            }
            performCancelAccount();
        });
        etCancelAccountPhrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit, so adding or removing a single character can toggle
                // the button.
                boolean matched = confirmationPhrase.equals(s.toString());
                btnCancelConfirm.setEnabled(matched);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private SpannableString buildCancelAccountDetailText(String phrase) {
        // The detail string is formatted with the phrase as its argument, and then the first
        // occurrence of the phrase is located. For example, a 4-character phrase starting at index
        // 10 gets spans covering 10 to 14, end exclusive. If the formatted text does not contain
        // the phrase, indexOf returns -1 and the text is shown unstyled.
        String rawText = getString(R.string.user_center_cancel_account_detail, phrase);
        SpannableString spannableString = new SpannableString(rawText);
        int start = rawText.indexOf(phrase);
        if (start >= 0) {
            int end = start + phrase.length();
            spannableString.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.btn_red)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return spannableString;
    }

    private void showUserInfoFragment() {
        PersonalCenterActivity activity = getHostActivity();
        if (activity != null) {
            activity.showUserInfoFragment();
        }
    }

    private void showCancelConfirmPage() {
        // A logged-out user gets a toast and stays on the overview.
        if (!ensureLoggedIn()) {
            return;
        }
        if (overviewContainer != null) {
            overviewContainer.setVisibility(View.GONE);
        }
        if (cancelConfirmContainer != null) {
            cancelConfirmContainer.setVisibility(View.VISIBLE);
        }
        if (etCancelAccountPhrase != null) {
            // Clearing the field and disabling confirm keeps text from an earlier visit from
            // carrying over into a new attempt.
            etCancelAccountPhrase.setText("");
            etCancelAccountPhrase.requestFocus();
        }
        if (btnCancelConfirm != null) {
            btnCancelConfirm.setEnabled(false);
        }
    }

    private void showOverviewPage() {
        if (cancelConfirmContainer != null) {
            cancelConfirmContainer.setVisibility(View.GONE);
        }
        if (overviewContainer != null) {
            overviewContainer.setVisibility(View.VISIBLE);
        }
    }

    private void performCancelAccount() {
        UserInfo userInfo = UserManager.getUserInfo();
        // Without an activity, a stored user or a user id, no request is sent and only the default
        // failure toast is attempted.
        if (getActivity() == null || userInfo == null || userInfo.getUserId() == null) {
            showToast(R.string.user_center_cancel_account_failed_default);
            return;
        }
        // Controls are locked before the request so no second cancellation or navigation can start
        // while it runs.
        setCancelAccountProcessing(true);
        // Taken before the async call because the success callback may run after the fragment has
        // lost its activity and still needs a context.
        Context appContext = getActivity().getApplicationContext();
        userService.cancelAccount(userInfo.getUserId(), new UserService.AccountCancellationCallback() {
            @Override
            public void onSuccess(String message) {
                // If the fragment has been detached, nothing is shown, but the account is gone on
                // the server, so the local session still ends.
                Activity activity = getActivity();
                if (activity == null) {
                    EquipmentListActivity.requestClearOnLogout(appContext);
                    UserManager.logout();
                    return;
                }
                // Controls are unlocked before the session is cleared and the view is replaced.
                // The toast uses the server message, or a default text when that message is empty.
                activity.runOnUiThread(() -> {
                    setCancelAccountProcessing(false);
                    clearSessionAndShowLogin();
                    Toast.makeText(
                            activity,
                            TextUtils.isEmpty(message) ? getString(R.string.user_center_cancel_account_success) : message,
                            Toast.LENGTH_SHORT
                    ).show();
                });
            }

            @Override
            public void onFailure(String errorMsg) {
                Activity activity = getActivity();
                // A failure after detach is dropped, since there is no view left to unlock or
                // notify.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    setCancelAccountProcessing(false);
                    Toast.makeText(
                            activity,
                            TextUtils.isEmpty(errorMsg)
                                    ? getString(R.string.user_center_cancel_account_failed_default)
                                    : errorMsg,
                            Toast.LENGTH_SHORT
                    ).show();
                });
            }
        });
    }

    /**
     * Runs the same two clearing steps as the detached success path, in the same order. It then
     * shows the login page in PersonalCenterActivity, or finishes any other host.
     */
    final void clearSessionAndShowLogin() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        EquipmentListActivity.requestClearOnLogout(activity);
        UserManager.logout();
        PersonalCenterActivity personalCenterActivity = getHostActivity();
        if (personalCenterActivity != null) {
            personalCenterActivity.showLoginFragment();
        } else {
            activity.finish();
        }
    }

    /**
     * Locks or unlocks all controls together. On unlock, the confirm button is enabled only if the
     * field still matches the phrase, following the watcher's rule; for example, after a failure
     * with the phrase still typed, it becomes tappable again.
     */
    final void setCancelAccountProcessing(boolean processing) {
        if (btnCancelAccount != null) {
            btnCancelAccount.setEnabled(!processing);
        }
        if (btnBack != null) {
            btnBack.setEnabled(!processing);
        }
        if (btnCancelConfirmBack != null) {
            btnCancelConfirmBack.setEnabled(!processing);
        }
        if (btnCancelConfirm != null) {
            btnCancelConfirm.setEnabled(!processing && etCancelAccountPhrase != null
                    && getString(R.string.user_center_cancel_account_phrase).equals(etCancelAccountPhrase.getText().toString()));
        }
        if (etCancelAccountPhrase != null) {
            etCancelAccountPhrase.setEnabled(!processing);
        }
    }

    /**
     * Returns true for a logged-in user; otherwise it shows the login-required toast when an
     * activity exists and returns false.
     */
    private boolean ensureLoggedIn() {
        if (UserManager.isLoggedIn()) {
            return true;
        }
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, R.string.user_center_login_required, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Null when the fragment is detached or hosted by another activity, which callers treat as no
     * navigation.
     */
    private PersonalCenterActivity getHostActivity() {
        Activity activity = getActivity();
        return activity instanceof PersonalCenterActivity ? (PersonalCenterActivity) activity : null;
    }

    /**
     * Both overloads skip the toast when no activity is attached.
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
