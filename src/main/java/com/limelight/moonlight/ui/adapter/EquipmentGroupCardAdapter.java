/*
 * Shows equipment groups as cards with a name and an availability line, and keeps one card
 * highlighted in the container that holds them. setItems replaces the list and keeps the current
 * selection only while it is still in range. getView binds a card, fixes its text sizes, marks it
 * with a string tag and draws it blue when it matches selectedPosition. Clicks go through
 * onCardItemClick, which moves the selection and repaints via updateCardSelection before telling
 * the listener. The listener is called on every tap, whether or not the card was already selected.
 */
package com.limelight.moonlight.ui.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.limelight.R;
import com.limelight.moonlight.model.response.EquipmentSelectionResponse;

import java.util.ArrayList;
import java.util.List;

public class EquipmentGroupCardAdapter {
    private final ViewGroup cardContainer;
    private final OnCardClickListener listener;
    private final List groupItems = new ArrayList();
    /**
     * Starts at 0, so the first card is highlighted before any tap; no value here stands for
     * "nothing selected".
     */
    private int selectedPosition = 0;

    public interface OnCardClickListener {
        void onCardClick(int position, EquipmentSelectionResponse.EquipmentSelectionGroup item);
    }

    public EquipmentGroupCardAdapter(ViewGroup cardContainer, OnCardClickListener listener) {
        this.cardContainer = cardContainer;
        this.listener = listener;
    }

    /**
     * Copies the given references, so later additions to or removals from the caller's list do not
     * reach this adapter; null just empties it. Example: with 4 selected and a new list of 3
     * items, the selection resets to 0.
     */
    public void setItems(List items) {
        this.groupItems.clear();
        if (items != null) {
            this.groupItems.addAll(items);
        }
        if (this.selectedPosition >= this.groupItems.size()) {
            this.selectedPosition = 0;
        }
        // Repaints only cards already in the container; cards for new items come from getView.
        updateCardSelection();
    }

    static class GroupCardViewHolder {
        TextView tvCount;

        TextView tvName;

        TextView tvStatusLabel;

        TextView tvStatusSuffix;

        GroupCardViewHolder() {
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GroupCardViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.equipment_group_card_item, parent, false);
            holder = new GroupCardViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_pc_name);
            holder.tvStatusLabel = (TextView) convertView.findViewById(R.id.tv_device_status_label);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_device_count);
            holder.tvStatusSuffix = (TextView) convertView.findViewById(R.id.tv_device_status_suffix);
            // The holder goes under a keyed tag because the plain tag is overwritten below with
            // the card marker string; the two tags are stored separately.
            convertView.setTag(R.id.tag_equipment_group_holder, holder);
        } else {
            holder = (GroupCardViewHolder) convertView.getTag(R.id.tag_equipment_group_holder);
            // A recycled view with nothing under the key gets a holder built here instead of
            // failing on a null holder.
            if (holder == null) {
                holder = new GroupCardViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_pc_name);
                holder.tvStatusLabel = (TextView) convertView.findViewById(R.id.tv_device_status_label);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_device_count);
                holder.tvStatusSuffix = (TextView) convertView.findViewById(R.id.tv_device_status_suffix);
                convertView.setTag(R.id.tag_equipment_group_holder, holder);
            }
        }
        // There is no range check here, so a position outside groupItems throws from List.get.
        EquipmentSelectionResponse.EquipmentSelectionGroup group = (EquipmentSelectionResponse.EquipmentSelectionGroup) this.groupItems.get(position);
        // Sizing is reapplied on every bind, recycled views included, so each card ends up with
        // the same fixed sizes.
        applyTextSizing(holder);
        holder.tvName.setText(group.getName());
        bindAvailability(holder, group.getAvailableCount());
        // Marker that updateCardSelection looks for to recognize cards among the container's
        // children.
        convertView.setTag("equipment_group_card_item");
        applySelectedStyle(convertView, position == this.selectedPosition);
        // group and position are captured per bind, so a recycled view gets a new listener for its
        // current group each time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                EquipmentGroupCardAdapter.this.onCardItemClick(group, position, view);
            }
        });
        return convertView;
    }

    /**
     * The selection moves and repaints before the callback. If setSelectedPosition ignores an
     * out-of-range position, the listener is still called.
     */
    void onCardItemClick(EquipmentSelectionResponse.EquipmentSelectionGroup group, int position, View v) {
        if (this.selectedPosition != position) {
            setSelectedPosition(position);
            if (this.listener != null) {
                this.listener.onCardClick(position, group);
                return;
            }
            return;
        }
        if (this.listener != null) {
            this.listener.onCardClick(position, group);
        }
    }

    /**
     * Auto-size is switched off first because a TextView with auto-size on ignores setTextSize.
     * The name then gets 9dp and the three status views 6dp, all without font padding.
     */
    private void applyTextSizing(GroupCardViewHolder holder) {
        if (holder == null) {
            return;
        }
        disableAutoSize(holder.tvName);
        disableAutoSize(holder.tvStatusLabel);
        disableAutoSize(holder.tvCount);
        disableAutoSize(holder.tvStatusSuffix);
        if (holder.tvName != null) {
            holder.tvName.setIncludeFontPadding(false);
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);
        }
        if (holder.tvStatusLabel != null) {
            holder.tvStatusLabel.setIncludeFontPadding(false);
            holder.tvStatusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6.0f);
        }
        if (holder.tvCount != null) {
            holder.tvCount.setIncludeFontPadding(false);
            holder.tvCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6.0f);
        }
        if (holder.tvStatusSuffix != null) {
            holder.tvStatusSuffix.setIncludeFontPadding(false);
            holder.tvStatusSuffix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6.0f);
        }
    }

    private void disableAutoSize(TextView textView) {
        if (textView == null) {
            return;
        }
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
    }

    /**
     * Out-of-range values are ignored, so the selection can be moved but never cleared. It
     * repaints even when the index is unchanged.
     */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= this.groupItems.size()) {
            return;
        }
        this.selectedPosition = position;
        updateCardSelection();
    }

    public void updateCardSelection() {
        if (this.cardContainer == null) {
            return;
        }
        // Matching uses the raw child index i, and unmarked children still count toward it, so
        // cards must sit in the container in list order starting at child 0.
        for (int i = 0; i < this.cardContainer.getChildCount(); i++) {
            View child = this.cardContainer.getChildAt(i);
            if (child != null && "equipment_group_card_item".equals(child.getTag())) {
                applySelectedStyle(child, i == this.selectedPosition);
            }
        }
    }

    private void applySelectedStyle(View itemView, boolean selected) {
        if (itemView == null) {
            return;
        }
        itemView.setBackgroundResource(selected ? R.drawable.btn_bg_ripple_radius_6_blue : R.drawable.btn_bg_ripple_radius_6);
    }

    /**
     * A null or non-positive count shows the full wording and hides the suffix with GONE. A count
     * of 3 shows the label, "3" and the unit suffix. The count color is set in both cases.
     */
    private void bindAvailability(GroupCardViewHolder holder, Integer availableCount) {
        if (holder == null) {
            return;
        }
        if (availableCount != null && availableCount.intValue() > 0) {
            holder.tvStatusLabel.setText("该型号还剩：");
            holder.tvCount.setText(String.valueOf(availableCount));
            holder.tvStatusSuffix.setText(" 台");
            holder.tvStatusSuffix.setVisibility(View.VISIBLE);
        } else {
            holder.tvStatusLabel.setText("该型号现已");
            holder.tvCount.setText("爆满");
            holder.tvStatusSuffix.setText("");
            holder.tvStatusSuffix.setVisibility(View.GONE);
        }
        holder.tvCount.setTextColor(holder.tvCount.getResources().getColor(R.color.color_golden));
    }
}
