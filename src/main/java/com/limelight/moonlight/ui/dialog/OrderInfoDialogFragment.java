/*
 * Shows an order dialog for a gold coin package with the coin count and any gift, the unit price,
 * a quantity stepper, the total and two payment buttons. show stores the item and the quantity,
 * clamped to at least 1, in the arguments and keeps the listener on the instance. onInitView reads
 * them back, wires the buttons and calls updateDisplay, which every quantity change calls again to
 * redraw all fields. A payment button passes the pay type, item and quantity to the listener and
 * closes the dialog.
 */
package com.limelight.moonlight.ui.dialog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.base.BaseDialogFragment;
import com.limelight.moonlight.base.DialogConfig;
import com.limelight.moonlight.model.adapter.GlodenCoinsItem;

import java.math.BigDecimal;

/**
 * 订单信息弹窗：展示金币商品信息与支付选项
 */
public class OrderInfoDialogFragment extends BaseDialogFragment {

    private static final String ARG_ITEM = "arg_item";
    private static final String ARG_QUANTITY = "arg_quantity";

    private GlodenCoinsItem goldItem;
    /**
     * Starts at 1 and never drops below it, because both argument reads clamp it and the minus
     * button stops at 1; the plus button has no upper bound.
     */
    private int currentQuantity = 1;

    private TextView tvGoldCoin;
    private TextView tvGoldCoinPrice;
    private TextView tvTotal;
    private TextView tvQuantity;

    private LinearLayout btnZfb;
    private LinearLayout btnWx;
    /**
     * Held only in this field, so an instance rebuilt from its arguments alone has no listener,
     * and a payment press then just closes the dialog.
     */
    private OnOrderPaymentListener paymentListener;

    public interface OnOrderPaymentListener {
        void onRequestPayment(int payType, GlodenCoinsItem item, int quantity);
    }

    /**
     * 显示订单信息弹窗。
     */
    public static void show(FragmentManager fragmentManager, GlodenCoinsItem item, int quantity, OnOrderPaymentListener listener) {
        OrderInfoDialogFragment fragment = new OrderInfoDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_QUANTITY, Math.max(1, quantity));
        fragment.setArguments(args);
        fragment.setOnOrderPaymentListener(listener);
        fragment.setDialogConfig(DialogConfig.create()
                .setDimAmount(0.7f)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true));
        fragment.show(fragmentManager, "order_info_dialog");
    }

    public void setOnOrderPaymentListener(OnOrderPaymentListener listener) {
        this.paymentListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_order_info;
    }

    @Override
    protected void onInitView(View rootView, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            goldItem = (GlodenCoinsItem) args.getSerializable(ARG_ITEM);
            // Clamped again on read, so a stored zero or negative value still shows as 1.
            currentQuantity = Math.max(1, args.getInt(ARG_QUANTITY, 1));
        }

        tvGoldCoin = rootView.findViewById(R.id.tv_gold_coin);
        tvGoldCoinPrice = rootView.findViewById(R.id.tv_gold_coin_price);
        tvTotal = rootView.findViewById(R.id.tv_total);
        tvQuantity = rootView.findViewById(R.id.number_seekbar_number);
        View btnMinus = rootView.findViewById(R.id.number_seekbar_minus);
        View btnAdd = rootView.findViewById(R.id.number_seekbar_add);

        btnZfb = rootView.findViewById(R.id.btn_zfb);
        btnWx = rootView.findViewById(R.id.btn_wx);

        btnMinus.setOnClickListener(v -> {
            if (currentQuantity > 1) {
                currentQuantity--;
                updateDisplay();
            }
        });

        btnAdd.setOnClickListener(v -> {
            currentQuantity++;
            updateDisplay();
        });

        // 0: 支付宝, 1: 微信
        btnZfb.setOnClickListener(v -> dispatchPayment(0));
        btnWx.setOnClickListener(v -> dispatchPayment(1));

        updateDisplay();
    }

    private void updateDisplay() {
        if (goldItem == null) {
            tvGoldCoin.setText("0.00");
            tvGoldCoinPrice.setText("0");
            tvTotal.setText("0");
            tvQuantity.setText(String.valueOf(currentQuantity));
            setPaymentSelected(btnZfb, true);
            setPaymentSelected(btnWx, false);
            return;
        }

        int baseCoins = goldItem.getNumberOfGoldCoins() == null ? 0 : goldItem.getNumberOfGoldCoins();
        // Gift coins count only when the gift flag is TRUE and a gifted amount is set; a null flag
        // counts as false.
        int giftCoins = Boolean.TRUE.equals(goldItem.getIsGiftGoldCoins())
                && goldItem.getNumberOfGoldCoinsGifted() != null
                ? goldItem.getNumberOfGoldCoinsGifted() : 0;
        // With 100 base coins and 20 gifted this shows 100 （赠20）; with no gift it shows just 100.
        String text = giftCoins > 0 ? (baseCoins + " （赠" + giftCoins + "）") : String.valueOf(baseCoins);
        tvGoldCoin.setText(text);

        BigDecimal price = goldItem.getPrice() == null ? BigDecimal.ZERO : goldItem.getPrice();
        tvGoldCoinPrice.setText(formatPrice(price));

        // For example, a price of 6.00 with quantity 3 gives 18.00, which formatPrice prints as
        // 18.
        BigDecimal total = price.multiply(BigDecimal.valueOf(currentQuantity));
        tvTotal.setText(formatPrice(total));
        tvQuantity.setText(String.valueOf(currentQuantity));

        setPaymentSelected(btnZfb, true);
        setPaymentSelected(btnWx, false);
    }

    /**
     * 设置支付方式选中状态（选中与未选中使用相同背景）
     */
    private void setPaymentSelected(View view, boolean selected) {
        if (view == null) return;
        view.setBackgroundResource(selected ? R.drawable.btn_bg_ripple_radius_6 : R.drawable.btn_bg_ripple_radius_6);
    }

    private void dispatchPayment(int payType) {
        // Without an item no payment is requested, but the dialog closes either way.
        if (paymentListener != null && goldItem != null) {
            paymentListener.onRequestPayment(payType, goldItem, currentQuantity);
        }
        dismiss();
    }

    private String formatPrice(BigDecimal price) {
        if (price == null) return "0";
        // Drops trailing zeros without switching to exponent form: 18.00 becomes 18, 0.50 becomes
        // 0.5, and 100 stays 100.
        return price.stripTrailingZeros().toPlainString();
    }
}
