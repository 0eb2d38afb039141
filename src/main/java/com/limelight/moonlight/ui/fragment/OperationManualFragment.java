/*
 * Lists operation manual entries fetched from OperationManualService and opens the tapped entry,
 * either as a privacy-policy dialog or as a link in an outside activity. Loading starts in
 * onViewCreated, and both success and failure feed the adapter through withPrivacyPolicyItem. As a
 * result, the list ends with a privacy policy entry even when the fetch fails. Results are posted
 * to the UI thread only while the fragment is still added.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.model.adapter.OperationManualItem;
import com.limelight.moonlight.service.OperationManualService;
import com.limelight.moonlight.ui.adapter.OperationManualAdapter;
import com.limelight.moonlight.ui.dialog.RulesDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class OperationManualFragment extends Fragment {
    private final OperationManualService manualService = new OperationManualService();
    private ListView operationList;
    /**
     * Created in onViewCreated before the click listener and the load start, so the listener and
     * the callbacks find it set.
     */
    OperationManualAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_operation_manual, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        operationList = view.findViewById(R.id.operation_list);
        adapter = new OperationManualAdapter(getActivity());
        operationList.setAdapter(adapter);
        operationList.setOnItemClickListener(new ListView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up by list position, so it reflects whatever list the adapter
                // last received.
                OperationManualItem item = adapter.getItem(position);
                openManualItem(item);
            }
        });
        loadManualList();
    }

    private void loadManualList() {
        manualService.getOperationManualList(new OperationManualService.OperationManualCallback() {
            @Override
            public void onSuccess(List<OperationManualItem> operationManualList) {
                runOnUiThread(() -> adapter.setItems(withPrivacyPolicyItem(operationManualList)));
            }

            @Override
            public void onFailure(String errorMsg) {
                runOnUiThread(() -> {
                    // On failure the list still shows the privacy policy entry alone, followed by
                    // a toast with the server message, or a fallback string when that message is
                    // empty.
                    adapter.setItems(withPrivacyPolicyItem(null));
                    Toast.makeText(
                            getActivity(),
                            TextUtils.isEmpty(errorMsg)
                                    ? getString(R.string.user_center_order_load_failed)
                                    : errorMsg,
                            Toast.LENGTH_SHORT
                    ).show();
                });
            }
        });
    }
    private void openManualItem(OperationManualItem item) {
        // An entry without a URL only produces a toast.
        if (item == null || TextUtils.isEmpty(item.getUrl())) {
            Toast.makeText(getActivity(), "暂无可用链接", Toast.LENGTH_SHORT).show();
            return;
        }

        // The privacy policy entry carries a marker URL and is shown from the bundled asset file
        // in a dialog instead of a browser.
        if ("asset://PrivacyAgreement.html".equals(item.getUrl())) {
            //这个使用DialogFragment进行界面呈现
            RulesDialogFragment.show(getFragmentManager(), "隐私政策", "PrivacyAgreement.html");
            return;
        }

        // Any other URL is handed to whatever activity can view it; the catch covers a device with
        // no matching handler.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //进行toast
            Toast.makeText(getActivity(), "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the non-null entries in order and appends a local privacy policy entry with id -1
     * only when no entry matches by title or by the marker URL. For example, [A, null, B] becomes
     * [A, B, privacy]. A list already holding the privacy entry comes back with only its nulls
     * dropped, and null input yields just the privacy entry.
     */
    final List<OperationManualItem> withPrivacyPolicyItem(List<OperationManualItem> operationManualList) {
        List<OperationManualItem> allItems = new ArrayList<>();
        boolean hasPrivacyPolicy = false;
        if (operationManualList != null) {
            for (OperationManualItem item : operationManualList) {
                if (item == null) {
                    continue;
                }
                allItems.add(item);
                if ("隐私政策".equals(item.getTitle()) || "asset://PrivacyAgreement.html".equals(item.getUrl())) {
                    hasPrivacyPolicy = true;
                }
            }
        }
        if (!hasPrivacyPolicy) {
            OperationManualItem privacyItem = new OperationManualItem();
            privacyItem.setOperationId(-1L);
            privacyItem.setTitle("隐私政策");
            privacyItem.setUrl("asset://PrivacyAgreement.html");
            allItems.add(privacyItem);
        }
        return allItems;
    }

    /**
     * Skips the work once the fragment is no longer added, so a late callback does not call
     * getActivity() on a detached fragment.
     */
    final void runOnUiThread(Runnable runnable) {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(runnable);
    }
}
