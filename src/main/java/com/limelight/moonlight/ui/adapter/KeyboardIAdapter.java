/*
 * Lists keyboard entries by name for an AdapterView and forwards three kinds of taps to one
 * OnClickListener. The type given at construction decides which action button each row shows: type
 * 0 or 1 shows the "used" button, and any other value shows the "upload" button. Tapping the row
 * card reports the item with that type. The two buttons report the item to onClickUsedListener or
 * onClickUploadListener.
 */
package com.limelight.moonlight.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.model.adapter.KeyboardItem;

import java.util.List;

public class KeyboardIAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private OnClickListener onClickListener;
    /**
     * Held by reference; getCount, getItem and the click handlers all read it directly.
     */
    private List keyboardItemList;
    private int selectedPosition = 0;
    /**
     * Set once in the constructor. It picks which button is shown and is passed along with every
     * card click.
     */
    private int type = 0;

    public interface OnClickListener {
        void onClickListener(KeyboardItem item, int type);

        void onClickUploadListener(KeyboardItem item);

        void onClickUsedListener(KeyboardItem item);
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.keyboardItemList.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        return this.keyboardItemList.get(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        LinearLayout keyboard_item_card;
        TextView keyboard_item_name;
        TextView keyboard_item_upload;
        TextView keyboard_item_used;

        private ViewHolder() {
        }
    }

    public KeyboardIAdapter(Context context, List keyboardItemList, OnClickListener onClickListener, int type) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.keyboardItemList = keyboardItemList;
        this.onClickListener = onClickListener;
        this.type = type;
    }

    @Override // android.widget.Adapter
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so each row gets a
        // fresh holder and fresh listeners.
        View itemView = this.inflater.inflate(R.layout.keyboard_item, (ViewGroup) null);
        ViewHolder holder = new ViewHolder();
        holder.keyboard_item_name = (TextView) itemView.findViewById(R.id.keyboard_item_name);
        holder.keyboard_item_card = (LinearLayout) itemView.findViewById(R.id.keyboard_item_card);
        holder.keyboard_item_used = (TextView) itemView.findViewById(R.id.keyboard_item_used);
        holder.keyboard_item_upload = (TextView) itemView.findViewById(R.id.keyboard_item_upload);
        KeyboardItem item = (KeyboardItem) getItem(position);
        holder.keyboard_item_name.setText(item.getName());
        // Exactly one of the two buttons is visible; the other is GONE and takes no space.
        if (this.type == 0 || this.type == 1) {
            holder.keyboard_item_upload.setVisibility(View.GONE);
            holder.keyboard_item_used.setVisibility(View.VISIBLE);
        } else {
            holder.keyboard_item_upload.setVisibility(View.VISIBLE);
            holder.keyboard_item_used.setVisibility(View.GONE);
        }
        // The handlers look the item up by position at tap time rather than using item, so they
        // see whatever the list holds then; a null listener makes each tap do nothing.
        holder.keyboard_item_card.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                if (KeyboardIAdapter.this.onClickListener != null) {
                    KeyboardIAdapter.this.onClickListener.onClickListener((KeyboardItem) KeyboardIAdapter.this.keyboardItemList.get(position), KeyboardIAdapter.this.type);
                }
            }
        });
        holder.keyboard_item_used.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                if (KeyboardIAdapter.this.onClickListener != null) {
                    KeyboardIAdapter.this.onClickListener.onClickUsedListener((KeyboardItem) KeyboardIAdapter.this.keyboardItemList.get(position));
                }
            }
        });
        holder.keyboard_item_upload.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                if (KeyboardIAdapter.this.onClickListener != null) {
                    KeyboardIAdapter.this.onClickListener.onClickUploadListener((KeyboardItem) KeyboardIAdapter.this.keyboardItemList.get(position));
                }
            }
        });
        return itemView;
    }
}
