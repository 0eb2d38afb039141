/*
 * Shows three kinds of account records in one ListView: recharge records, device usage orders and
 * coupon redemptions. The constructor merges the three lists into a single untyped list and sorts
 * it newest first by each record's own timestamp. getItemViewType maps each record's class to a
 * layout type of 0, 1 or 2. getView uses that type both to inflate and tag a new row with the
 * matching holder and to fill the row's text views from the record. The ListView hands a recycled
 * row back only for the same type, so the holder read from its tag matches the record.
 */
package com.limelight.moonlight.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.OrdersResponse;
import com.limelight.moonlight.model.entity.RechargeRecord;
import com.limelight.moonlight.model.response.CouponResponse;
import com.limelight.utils.MathUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>Name: OrderDetailAdapter</p>
 * <p>Package: com.limelight.moonlight.ui.adapter</p>
 * <p>Description:用于订单详情的适配器</p>
 */


public class OrderDetailAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds RechargeRecord, OrdersResponse and CouponResponse objects side by side, which is why
     * it is a raw List and every use tests or casts the class.
     */
    private List data = new ArrayList<>();
    /**
     * Orders records newest first, using the timestamp that getTime picks for each class.
     */
    private static class MyComparator implements Comparator{


        @Override
        public int compare(Object o1, Object o2) {
            // 返回一个基本类型的整型，
            // 返回负数表示：o1 小于o2，
            // 返回0 表示：o1和o2相等，
            // 返回正数表示：o1大于o2。
            // 按时间倒序排列，最新的在前

            long targetTime = getTime(o1);
            long currentTime = getTime(o2);

            // The arguments are swapped to sort in descending order. With o1 at 1000 and o2 at
            // 2000, Long.compare(2000, 1000) returns 1, so o1 lands after the newer o2.
            return Long.compare(currentTime, targetTime);
        }

        /**
         * Picks the creation time for recharge records, the service start time for orders and the
         * redemption time for coupons. A null time or any other class counts as 0, so such entries
         * sort to the end.
         */
        private long getTime(Object obj){
            if (obj instanceof RechargeRecord){
                RechargeRecord rechargeRecord = (RechargeRecord) obj;
                if (rechargeRecord.getCreatedAt()!=null){
                    return rechargeRecord.getCreatedAt().getTime();
                }else return 0;
            }
            if (obj instanceof OrdersResponse){
                OrdersResponse ordersResponse = (OrdersResponse) obj;
                if (ordersResponse.getServiceStartTime()!=null){
                    return ordersResponse.getServiceStartTime().getTime();
                }else return 0;

            }
            if (obj instanceof CouponResponse){
                CouponResponse couponResponse = (CouponResponse) obj;
                if (couponResponse.getRedeemedAt() !=null){
                    return couponResponse.getRedeemedAt().getTime();
                }else return 0;
            }

            return 0;
        }
    }

    public OrderDetailAdapter(Context context, List<RechargeRecord> rechargeRecordList, List<OrdersResponse> dataList, List<CouponResponse> couponResponseList) {
        this.context = context;
        if (rechargeRecordList!=null){
            data.addAll(rechargeRecordList);
        }
        if (dataList!=null){
            data.addAll(dataList);
        }
        if (couponResponseList!=null){
            data.addAll(couponResponseList);
        }
        // Collections.sort is stable, so records with equal times keep the merge order: recharges
        // first, then orders, then coupons.
        Collections.sort(data,new MyComparator());
    }

    /**
     * Must match the number of distinct values getItemViewType can return, 0 to 2, so the ListView
     * keeps a separate recycling bin for each layout.
     */
    @Override
    public int getViewTypeCount() {
        // 返回item布局的种类数，这里是三种
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // 返回你的布局种类标识符，以便ListView根据这个标识符缓存不同的item视图
        if (data.get(position) instanceof RechargeRecord){
            return 0;
        }//服务购买记录
        if (data.get(position) instanceof OrdersResponse){
            return 1;
        }//计费订单
        if (data.get(position) instanceof CouponResponse){
            return 2;
        }//优惠券
        // Any other class falls back to the recharge layout type.
        return 0;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id names a slot in the sorted list rather than a
        // particular record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the holder for this row's type gets its views looked up and stored in the tag; the
        // other two stay empty or null for this call.
        ViewHolderGoldCoin viewHolderGoldCoin = null;
        ViewHolderDeviceOrder viewHolderDeviceOrder =null;
        ViewHolderCoupon  viewHolderCoupon = null;
        int type = getItemViewType(position);
        if (convertView == null){
            viewHolderGoldCoin = new ViewHolderGoldCoin();
            viewHolderDeviceOrder = new ViewHolderDeviceOrder();
            viewHolderCoupon = new ViewHolderCoupon();
            switch (type){
                case 0:
                    // Each layout's holder is stored under its own tag key, and the else branch
                    // below reads it back with the same key for the same type.
                    convertView = View.inflate(context, R.layout.gold_coin_detail_item,null);
                    viewHolderGoldCoin.tv_gold_coin_order_amout = (TextView) convertView.findViewById(R.id.tv_gold_coin_order_amout);
                    viewHolderGoldCoin.tv_gold_coin_order_num = (TextView) convertView.findViewById(R.id.tv_gold_coin_order_num);
                    viewHolderGoldCoin.tv_gold_coin_order_pay_method = (TextView) convertView.findViewById(R.id.tv_gold_coin_order_pay_method);
                    viewHolderGoldCoin.tv_gold_coin_order_id = (TextView) convertView.findViewById(R.id.tv_gold_coin_order_id);
                    viewHolderGoldCoin.tv_gold_coin_order_status = (TextView) convertView.findViewById(R.id.tv_gold_coin_order_status);
                    viewHolderGoldCoin.tv_gold_coin_order_buy_time = (TextView) convertView.findViewById(R.id.tv_gold_coin_order_buy_time);
                    convertView.setTag(R.id.tag_first,viewHolderGoldCoin);
                    break;
                case 1:
                    convertView = View.inflate(context, R.layout.device_order_detail_item,null);
                    viewHolderDeviceOrder.tv_device_order_billing_type = (TextView) convertView.findViewById(R.id.tv_device_order_billing_type);
                    viewHolderDeviceOrder.tv_device_order_coin_num = (TextView) convertView.findViewById(R.id.tv_device_order_coin_num);
                    viewHolderDeviceOrder.tv_device_order_name = (TextView) convertView.findViewById(R.id.tv_device_order_name);
                    viewHolderDeviceOrder.tv_device_order_start_time = (TextView) convertView.findViewById(R.id.tv_device_order_start_time);
                    viewHolderDeviceOrder.tv_device_order_used_time = (TextView) convertView.findViewById(R.id.tv_device_order_used_time);
                    viewHolderDeviceOrder.tv_device_order_end_time = (TextView) convertView.findViewById(R.id.tv_device_order_end_time);
                    viewHolderDeviceOrder.tv_device_order_status = (TextView) convertView.findViewById(R.id.tv_device_order_status);
                    convertView.setTag(R.id.tag_second,viewHolderDeviceOrder);
                    break;
                case 2:
                    convertView = View.inflate(context, R.layout.coupon_detail_item,null);
                    viewHolderCoupon.tv_coupon_amount = (TextView) convertView.findViewById(R.id.tv_coupon_amount);
                    viewHolderCoupon.tv_coupon_discount_code = (TextView) convertView.findViewById(R.id.tv_coupon_discount_code);
                    viewHolderCoupon.tv_coupon_redeemed_at = (TextView) convertView.findViewById(R.id.tv_coupon_redeemed_at);
                    convertView.setTag(R.id.tag_third,viewHolderCoupon);
                    break;
            }
        }else {
            switch (type){
                case 0:
                    viewHolderGoldCoin = (ViewHolderGoldCoin) convertView.getTag(R.id.tag_first);
                    break;
                case 1:
                    viewHolderDeviceOrder = (ViewHolderDeviceOrder) convertView.getTag(R.id.tag_second);
                    break;
                case 2:
                    viewHolderCoupon = (ViewHolderCoupon) convertView.getTag(R.id.tag_third);
                    break;
            }
        }
        //时间格式
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //开始赋值
        Object object = data.get(position);
        // This switch uses the same type as the holder lookup above, so each cast to a record
        // class pairs with the holder that was filled for it.
        switch (type){
            case 0:
                RechargeRecord rechargeRecord = (RechargeRecord) object;
                viewHolderGoldCoin.tv_gold_coin_order_amout.setText(rechargeRecord.getRechargeAmount().toString());
                viewHolderGoldCoin.tv_gold_coin_order_id.setText(rechargeRecord.getTransactionId());
                viewHolderGoldCoin.tv_gold_coin_order_num.setText(rechargeRecord.getCoins().toString());
                viewHolderGoldCoin.tv_gold_coin_order_pay_method.setText(rechargeRecord.getPaymentMethod());
                // getStatus is used directly as an index into the status text array, so its value
                // must lie within that array's range.
                viewHolderGoldCoin.tv_gold_coin_order_status.setText(DeviceConstant.order_status[rechargeRecord.getStatus()]);
                viewHolderGoldCoin.tv_gold_coin_order_buy_time.setText(dateFormat.format(rechargeRecord.getCreatedAt()));
                break;
            case 1:
                OrdersResponse ordersResponse = (OrdersResponse) object;
                // The billing type and, further down, the status are both indices into text tables
                // and must lie inside them.
                viewHolderDeviceOrder.tv_device_order_billing_type.setText(DeviceConstant.BillingTypeText[ordersResponse.getBillingType()]);
                viewHolderDeviceOrder.tv_device_order_coin_num.setText(ordersResponse.getCoins().toString());
                viewHolderDeviceOrder.tv_device_order_name.setText(ordersResponse.getDeviceName());
                viewHolderDeviceOrder.tv_device_order_start_time.setText(dateFormat.format(ordersResponse.getServiceStartTime()));
                // The used-time text is whatever MathUtils builds from the start and end times;
                // the end can be null here for an order that is still running.
                viewHolderDeviceOrder.tv_device_order_used_time.setText(MathUtils.calculateTimeDifference(ordersResponse.getServiceStartTime(),ordersResponse.getServiceEndTime()));
                viewHolderDeviceOrder.tv_device_order_end_time.setText(ordersResponse.getServiceEndTime()==null?"未结束":dateFormat.format(ordersResponse.getServiceEndTime()));
                viewHolderDeviceOrder.tv_device_order_status.setText(DeviceConstant.recharge_status[ordersResponse.getStatus()]);
                break;
            case 2:
                CouponResponse couponResponse = (CouponResponse) object;
                viewHolderCoupon.tv_coupon_amount.setText(String.valueOf(couponResponse.getAmount()));
                viewHolderCoupon.tv_coupon_discount_code.setText(couponResponse.getDiscountCode());
                // Coupon rows print the redemption time, which is the same field the sort orders
                // them by.
                viewHolderCoupon.tv_coupon_redeemed_at.setText(dateFormat.format(couponResponse.getRedeemedAt()));
                break;
        }


        return convertView;
    }
    /**
     * Holds the six text views of a recharge row, looked up once when the row is inflated.
     */
    private static class ViewHolderGoldCoin{
        TextView tv_gold_coin_order_amout;
        TextView tv_gold_coin_order_num;
        TextView tv_gold_coin_order_pay_method;
        TextView tv_gold_coin_order_id;
        TextView tv_gold_coin_order_status;
        TextView tv_gold_coin_order_buy_time;
    }
    /**
     * Holds the seven text views of a usage order row.
     */
    private static class ViewHolderDeviceOrder{
        TextView tv_device_order_billing_type;
        TextView tv_device_order_coin_num;
        TextView tv_device_order_name;
        TextView tv_device_order_start_time;
        TextView tv_device_order_used_time;
        TextView tv_device_order_end_time;
        TextView tv_device_order_status;
    }
    /**
     * Holds the three text views of a coupon row.
     */
    private static  class ViewHolderCoupon{
        TextView tv_coupon_amount;
        TextView tv_coupon_discount_code;
        TextView tv_coupon_redeemed_at;
    }
}
