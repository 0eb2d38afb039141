/*
 * Shows a notice dialog that opens with a loading text and fills in the latest notice once
 * NoticeService answers. show puts the loading text in the arguments and starts the request before
 * showing the fragment. The answer is posted to the main thread and goes through updateContent,
 * which stores it in the arguments and redraws the text if the dialog is attached. onInitView
 * reads the same argument, so the answer is shown whether it arrives before or after the view is
 * built. Content is rendered as legacy-mode HTML, and an empty value is replaced by a no-notice
 * text.
 */
package com.limelight.moonlight.ui.dialog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.base.BaseDialogFragment;
import com.limelight.moonlight.base.DialogConfig;
import com.limelight.moonlight.service.NoticeService;

public class NoticeDialogFragment extends BaseDialogFragment {

    private static final String ARG_CONTENT = "arg_content";

    public static void show(FragmentManager fragmentManager) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        Bundle args = new Bundle();
        // Placeholder text, shown until an answer arrives and kept if none does.
        args.putString(ARG_CONTENT, "加载中...");
        fragment.setArguments(args);
        fragment.setDialogConfig(DialogConfig.create()
                .setDimAmount(0.65f)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true));
        // 先显示加载中，同时拉取最新公告
        fragment.fetchAndShow();
        fragment.show(fragmentManager, "notice_dialog");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_notice;
    }

    @Override
    protected void onInitView(View rootView, Bundle savedInstanceState) {
        TextView tvContent = rootView.findViewById(R.id.tv_notice_content);
        String content = getArguments() != null ? getArguments().getString(ARG_CONTENT, "") : "";
        // Empty or missing content shows the no-notice text, and any HTML tags in the notice are
        // rendered rather than printed.
        tvContent.setText(HtmlCompat.fromHtml(TextUtils.isEmpty(content) ? "暂无公告" : content, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private void fetchAndShow() {
        LimeLog.debug("NoticeDialogFragment 获取公告");
        new NoticeService().getLatestNotice(new NoticeService.GetLatestNoticeCallback() {
            @Override
            public void onSuccess(String noticeContent) {
                // The arguments and the view are touched on the UI thread only.
                new Handler(Looper.getMainLooper()).post(() ->
                        updateContent(TextUtils.isEmpty(noticeContent) ? "暂无公告" : noticeContent));
            }
        });
    }

    private void updateContent(String content) {
        if (TextUtils.isEmpty(content)) {
            content = "暂无公告";
        }
        // Saving the content in the arguments lets onInitView display it if the answer arrives
        // before the view is built.
        // setArguments is called only when there are none: an added fragment refuses it on older
        // platform versions.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(ARG_CONTENT, content);

        // The view is touched only while the dialog is attached.
        if (isAdded() && getActivity() != null) {
            final String finalContent = content;
            // This code already runs on the main thread, posted there by fetchAndShow, so
            // runOnUiThread executes the update at once.
            getActivity().runOnUiThread(() -> {
                View v = getView();
                // getView is null before the view is created or after it is destroyed; in that
                // case only the stored argument changes.
                if (v != null) {
                    TextView tvContent = v.findViewById(R.id.tv_notice_content);
                    if (tvContent != null) {
                        tvContent.setText(HtmlCompat.fromHtml(finalContent, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    }
                }
            });
        }
    }
}
