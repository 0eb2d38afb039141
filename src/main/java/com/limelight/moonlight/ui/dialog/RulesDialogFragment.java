/*
 * Shows a cancelable dialog with a title and read-only text built from an HTML file in the app
 * assets. The show helper packs the title and asset path into the arguments and turns on dimming
 * and outside-touch cancellation. onInitView reads them back once the base class has inflated the
 * layout. loadAssetContent reads the whole file as UTF-8 and removes blocks a TextView cannot use.
 * It converts the rest with Html.fromHtml and falls back to a load-failed string.
 */
package com.limelight.moonlight.ui.dialog;

import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.base.BaseDialogFragment;
import com.limelight.moonlight.base.DialogConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 通用规则弹窗类，显示标题并从assets加载HTML内容
 * 特点：
 * - 可配置标题和内容文件
 */
public class RulesDialogFragment extends BaseDialogFragment {

    /**
     * 显示规则弹窗
     * @param fragmentManager FragmentManager
     * @param title 弹窗标题
     * @param urlFile 内容文件路径 (在assets目录下)
     */
    public static void show(FragmentManager fragmentManager, String title, String urlFile) {
        // Title and path travel in the arguments Bundle rather than in fields, so they survive the
        // fragment being recreated.
        RulesDialogFragment dialog = new RulesDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_title", title);
        args.putString("arg_asset", urlFile);
        dialog.setArguments(args);
        dialog.setDialogConfig(DialogConfig.create()
                .setDimAmount(0.7f)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true));
        dialog.show(fragmentManager, "rules_dialog");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_rules;
    }

    @Override
    protected void onInitView(View rootView, Bundle savedInstanceState) {
        TextView titleView = rootView.findViewById(R.id.dialog_title);
        TextView contentView = rootView.findViewById(R.id.tv_gold_coin_rules_content);
        TextView cancelBtn = rootView.findViewById(R.id.dialog_gold_coin_rules_cancel);

        Bundle args = getArguments();
        String title = args != null ? args.getString("arg_title") : null;
        String asset = args != null ? args.getString("arg_asset") : null;

        // An empty or missing title keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        loadAssetContent(contentView, asset);

        cancelBtn.setOnClickListener(v -> dismiss());
    }

    private void loadAssetContent(TextView target, String assetPath) {
        if (target == null) return;
        String fallback = target.getContext().getString(R.string.user_center_order_load_failed);
        // With no path or no host activity there is nothing to read, so the fallback text is shown
        // at once.
        if (TextUtils.isEmpty(assetPath) || getActivity() == null) {
            target.setText(fallback);
            return;
        }
        try {
            InputStream inputStream = getActivity().getAssets().open(assetPath);
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            String html = new String(buffer, StandardCharsets.UTF_8);
            html = sanitizeHtmlForTextView(html);
            // FROM_HTML_MODE_LEGACY on API 24 and above keeps the same paragraph handling as the
            // one-argument fromHtml used on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                target.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } else {
                target.setText(Html.fromHtml(html));
            }
        } catch (IOException e) {
            target.setText(fallback);
        }
    }

    private String sanitizeHtmlForTextView(String html) {
        if (html == null) return "";
        String output = html;
        // Head, style and script blocks are removed together with their inner text, so none of it
        // reaches the TextView. (?is) makes the match case-insensitive and lets . cross line
        // breaks, and .*? stops at the first closing tag.
        output = output.replaceAll("(?is)<head\\b[^>]*>.*?</head>", "");
        output = output.replaceAll("(?is)<style\\b[^>]*>.*?</style>", "");
        output = output.replaceAll("(?is)<script\\b[^>]*>.*?</script>", "");
        // html and body tags are dropped but their content is kept, so <body class="x">Hi</body>
        // becomes Hi.
        output = output.replaceAll("(?is)</?(html|body)\\b[^>]*>", "");
        return output;
    }
}
