/*
 * Shows a dialog that cannot be cancelled and has no title bar. It renders a bundled HTML privacy
 * agreement in a WebView and lets the user accept or decline. The static show helper first looks
 * up its tag, so it adds at most one instance per fragment manager. Accepting records consent
 * through PrivacyPolicyManager, runs the app's deferred privacy-sensitive initialization,
 * dismisses the dialog and then notifies the host activity. Declining only dismisses and notifies.
 */
package com.limelight.moonlight.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.limelight.App;
import com.limelight.R;
import com.limelight.moonlight.base.PrivacyPolicyManager;

/**
 * 隐私政策确认弹窗。
 */
public class PrivacyPolicyConsentDialogFragment extends DialogFragment {
    /**
     * Serves as both the transaction tag and the lookup key in show, so a second call while the
     * dialog is attached does nothing.
     */
    private static final String TAG = "PrivacyPolicyConsent";

    /**
     * The host activity is found by an instanceof check on getActivity rather than by
     * registration, so a host that does not implement this gets no callback.
     */
    public interface PrivacyPolicyConsentListener {
        void onPrivacyPolicyAccepted();

        void onPrivacyPolicyDeclined();
    }

    public static void show(FragmentManager fragmentManager) {
        Fragment existing = fragmentManager.findFragmentByTag(TAG);
        if (existing != null) {
            return;
        }
        new PrivacyPolicyConsentDialogFragment().show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This runs before the activity check, so even the fallback dialog cannot be dismissed
        // with back.
        setCancelable(false);
        Activity activity = getActivity();
        // With no host, or one that is finishing, the framework's default dialog is returned
        // instead of building the WebView layout.
        if (activity == null || activity.isFinishing()) {
            return super.onCreateDialog(savedInstanceState);
        }

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_policy, null, false);
        dialog.setContentView(contentView);

        WebView webView = contentView.findViewById(R.id.wv_privacy_content);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.loadUrl("file:///android_asset/PrivacyAgreement.html");

        TextView declineButton = contentView.findViewById(R.id.btn_decline);
        TextView acceptButton = contentView.findViewById(R.id.btn_accept);
        declineButton.setOnClickListener(v -> {
            dismiss();
            Activity currentActivity = getActivity();
            if (currentActivity instanceof PrivacyPolicyConsentListener) {
                ((PrivacyPolicyConsentListener) currentActivity).onPrivacyPolicyDeclined();
            }
        });
        acceptButton.setOnClickListener(v -> {
            Activity currentActivity = getActivity();
            if (currentActivity == null) {
                return;
            }
            // Consent is stored and the deferred components initialized before dismissing and
            // notifying, so the listener already sees the accepted state.
            PrivacyPolicyManager.markAccepted(currentActivity);
            App.initializePrivacySensitiveComponentsIfNeeded();
            dismiss();
            if (currentActivity instanceof PrivacyPolicyConsentListener) {
                ((PrivacyPolicyConsentListener) currentActivity).onPrivacyPolicyAccepted();
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Despite the names these are the dialog's width and height: 85% and 80% of the
            // screen, so a 1080x2400 display gives 918x1920 pixels.
            int horizontalMargin = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            int verticalMargin = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.8);
            window.setLayout(horizontalMargin, verticalMargin);
            window.setGravity(Gravity.CENTER);
        }
        return dialog;
    }
}
