/*
 * Shows the logged-in user's recharge records, orders and coupons in one list, or a no-order label
 * when all three are empty. onViewCreated shows the label, then loadData asks OrderDetailSerivice
 * for the data by user id. The result is posted to bindOrderData on the UI thread, which toggles
 * the label against the list and builds a fresh adapter.
 */
package com.limelight.moonlight.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.R;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.entity.OrderDetailData;
import com.limelight.moonlight.model.entity.OrdersResponse;
import com.limelight.moonlight.model.entity.RechargeRecord;
import com.limelight.moonlight.model.response.CouponResponse;
import com.limelight.moonlight.service.Order.OrderDetailSerivice;
import com.limelight.moonlight.ui.adapter.OrderDetailAdapter;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailFragment extends Fragment {
    private TextView tv_no_order;
    private ListView orderDetailListView;
    private OrderDetailSerivice orderDetailSerivice;
    private OrderDetailAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_no_order = view.findViewById(R.id.tv_no_order);
        orderDetailListView = view.findViewById(R.id.orderDetialList);
        orderDetailSerivice = new OrderDetailSerivice();

        // The label is visible before data arrives and stays visible if the user is not logged in,
        // because loadData then returns without a request.
        tv_no_order.setVisibility(View.VISIBLE);
        loadData();
    }

    private void loadData() {
        if (!UserManager.isLoggedIn()) {
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.user_center_login_required, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Only a success callback is handled here, so the screen changes only when data comes
        // back.
        orderDetailSerivice.getOrderDetailList(UserManager.getUserInfo().getUserId(), new OrderDetailSerivice.OrderDetailCallback() {
            @Override
            public void onSuccess(OrderDetailData orderDetailData) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // A null activity means the fragment is gone, and the result is dropped.
                activity.runOnUiThread(() -> bindOrderData(orderDetailData));
            }
        });
    }

    final void bindOrderData(OrderDetailData data) {
        // Checked again on the UI thread because the fragment may have been removed between the
        // callback and this run.
        if (!isAdded() || data == null) {
            return;
        }
        List<OrdersResponse> ordersList = data.getOrdersList();
        List<RechargeRecord> rechargeRecordList = data.getRechargeRecordList();
        List<CouponResponse> mergedCoupons = data.getCouponList();
        // The screen counts as empty only when orders are empty and recharges and coupons are each
        // null or empty; a single record of any kind shows the list.
        if (ordersList.isEmpty()
                && (rechargeRecordList == null || rechargeRecordList.isEmpty())
                && (mergedCoupons == null || mergedCoupons.isEmpty())) {
            tv_no_order.setVisibility(View.VISIBLE);
            orderDetailListView.setVisibility(View.GONE); //这里不进行展示了
        } else {
            tv_no_order.setVisibility(View.GONE);
            orderDetailListView.setVisibility(View.VISIBLE);
        }
        // Null lists are replaced with empty ones so the adapter always receives three lists.
        if (rechargeRecordList == null) {
            rechargeRecordList = new ArrayList<RechargeRecord>();
        }
        if (mergedCoupons == null) {
            mergedCoupons = new ArrayList<CouponResponse>();
        }
        // A new adapter is built on every bind rather than updating the previous one.
        adapter = new OrderDetailAdapter(getActivity(), rechargeRecordList, ordersList, mergedCoupons);
        orderDetailListView.setAdapter(adapter);
    }
}
