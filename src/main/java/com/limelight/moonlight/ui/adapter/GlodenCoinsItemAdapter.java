/*
 * Lists gold-coin recharge packages for an AdapterView, showing each row's coin amount, price and
 * optional gift label, and highlights one chosen row. getView looks up the row's text views on
 * every call, stores them in fields, sizes them, and binds the package at that position.
 * setSelectedPosition stores the index and calls notifyDataSetChanged, which makes the AdapterView
 * rebind its visible rows so the highlight moves.
 */
package com.limelight.moonlight.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.limelight.R;
import com.limelight.moonlight.model.adapter.GlodenCoinsItem;

import java.util.List;

public class GlodenCoinsItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes to the caller's list appear on the next getCount
     * or getView.
     */
    private List glodenCoinsItems;
    /**
     * These point at the views of the row bound most recently; applyTextSizing reads them, so it
     * must run after they are looked up in getView.
     */
    private TextView tv_gift_gold_coins;
    private TextView tv_gold_coins_amount;
    private TextView tv_price;
    /**
     * -1 means no row is highlighted; with no range check, any value that matches no position also
     * highlights nothing.
     */
    private int selectedPosition = -1;

    public GlodenCoinsItemAdapter(Context context, List glodenCoinsItems) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.glodenCoinsItems = glodenCoinsItems;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.glodenCoinsItems.size();
    }

    @Override // android.widget.Adapter
    public GlodenCoinsItem getItem(int position) {
        return (GlodenCoinsItem) this.glodenCoinsItems.get(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, but its child views are looked up again each time
        // because no holder is kept.
        View itemView = convertView;
        if (itemView == null) {
            itemView = this.inflater.inflate(R.layout.custom_recharge_card_item, parent, false);
        }
        this.tv_gift_gold_coins = (TextView) itemView.findViewById(R.id.tv_gift_gold_coins);
        this.tv_gold_coins_amount = (TextView) itemView.findViewById(R.id.tv_gold_coins_amount);
        this.tv_price = (TextView) itemView.findViewById(R.id.tv_price);
        applyTextSizing();
        this.tv_gold_coins_amount.setText(((GlodenCoinsItem) this.glodenCoinsItems.get(position)).getNumberOfGoldCoins().toString());
        this.tv_price.setText(((GlodenCoinsItem) this.glodenCoinsItems.get(position)).getPrice().toString());
        if (((GlodenCoinsItem) this.glodenCoinsItems.get(position)).getIsGiftGoldCoins()) {
            this.tv_gift_gold_coins.setVisibility(View.VISIBLE);
            this.tv_gift_gold_coins.setEnabled(true);
            this.tv_gift_gold_coins.setText("赠" + ((GlodenCoinsItem) this.glodenCoinsItems.get(position)).getNumberOfGoldCoinsGifted().toString() + "金币");
        } else {
            // INVISIBLE, unlike GONE, keeps the gift label's space in the layout, and clearing its
            // text and disabling it leaves no earlier gift showing on a recycled row.
            this.tv_gift_gold_coins.setVisibility(View.INVISIBLE);
            this.tv_gift_gold_coins.setEnabled(false);
            this.tv_gift_gold_coins.setText("");
        }
        // The background is set on both branches so a recycled view never keeps the highlight of
        // the row it last showed.
        if (this.selectedPosition != position) {
            itemView.setBackgroundResource(R.drawable.btn_bg_ripple_radius_6);
        } else {
            itemView.setBackgroundResource(R.drawable.btn_bg_ripple_check_radius_6);
        }
        return itemView;
    }

    /**
     * Auto-size is disabled first because setTextSize has no effect while it is on. The amount
     * gets 12dp, and the gift label and price get 8dp.
     */
    private void applyTextSizing() {
        disableAutoSize(this.tv_gift_gold_coins);
        disableAutoSize(this.tv_gold_coins_amount);
        disableAutoSize(this.tv_price);
        if (this.tv_gift_gold_coins != null) {
            this.tv_gift_gold_coins.setIncludeFontPadding(false);
            this.tv_gift_gold_coins.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.0f);
        }
        if (this.tv_gold_coins_amount != null) {
            this.tv_gold_coins_amount.setIncludeFontPadding(false);
            this.tv_gold_coins_amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        }
        if (this.tv_price != null) {
            this.tv_price.setIncludeFontPadding(false);
            this.tv_price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.0f);
        }
    }

    private void disableAutoSize(TextView textView) {
        if (textView == null) {
            return;
        }
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
    }

    /**
     * Any row, including one already highlighted, triggers a full rebind of the visible rows.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
