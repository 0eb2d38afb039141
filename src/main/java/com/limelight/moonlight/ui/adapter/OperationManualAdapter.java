/*
 * Feeds a ListView with operation manual entries, one title per row. setItems replaces the
 * adapter's own copy of the entries and triggers a refresh. The ListView then pulls counts, items,
 * ids and rows through the BaseAdapter methods. getView inflates a row once and afterwards reuses
 * it through the holder kept in the row's tag.
 */
package com.limelight.moonlight.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.limelight.R;
import com.limelight.moonlight.model.adapter.OperationManualItem;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter for operation manual items.
 * Shows the title of each item and reuses row views through a ViewHolder.
 */
public class OperationManualAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<OperationManualItem> items = new ArrayList<>();

    public OperationManualAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the entries into the adapter's own list, so later edits to the caller's list are not
     * seen until the next call; null just empties the list.
     */
    public void setItems(List<OperationManualItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OperationManualItem getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's operation id when it is set and falls back to the position otherwise, so
        // row 3 with no id gets id 3.
        OperationManualItem item = getItem(position);
        if (item != null && item.getOperationId() != null) {
            return item.getOperationId();
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.operation_info_item, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.tv_operation_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OperationManualItem item = getItem(position);
        // A missing item or a null title shows as empty text, which also clears whatever a
        // recycled row showed before.
        String title = item != null && item.getTitle() != null ? item.getTitle() : "";
        holder.title.setText(title);
        return convertView;
    }

    static class ViewHolder {
        TextView title;
    }
}
